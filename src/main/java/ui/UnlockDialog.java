/*
 * Password prompt that opens the settings screen when the entered text equals the stored
 * "password" preference. The constructor wires the OK and Cancel buttons and the keyboard action
 * to one click handler and shows the dialog at once. A wrong password keeps the dialog open and
 * reveals an error view. A correct password or Cancel dismisses it.
 */
package ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.BaseActivity;
import com.quanolix.app.activities.SettingsActivity;

import app.core.LanguageManager;

public final class UnlockDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

    private final BaseActivity activity;
    private final EditText passwordField;
    private final View errorView;

    public UnlockDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unlock_dialog);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);
        errorView = findViewById(R.id.error);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        LanguageManager.getInstance().translateView(findViewById(R.id.root));
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // On a match the settings activity starts and the break falls through to dismiss. On a
            // mismatch the early return keeps the dialog open so the user can retry.
            case R.id.ok: {
                String password = passwordField.getText().toString();
                if (password.equals(Application.getInstance().getPreferences().getString("password", ""))) {
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                    break;
                }
                errorView.setVisibility(View.VISIBLE);
                return;
            }
        }
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        onClick(findViewById(R.id.ok));
        return true;
    }
}
