/*
 * Edits the connection and behaviour preferences: onCreate fills each field from SharedPreferences
 * with defaults, and onPause writes them back through saveSettings, then restarts the relay
 * client. The save button only finishes the activity and relies on onPause to persist. A launching
 * intent whose data path is /configure can prefill fields from query parameters unless settings
 * are locked. Edits to the hostname field rerun updateVisibility through the TextWatcher, and an
 * input filter strips rejected characters from it. The purge spinner's adapter returns each
 * delay's day count as its item id, which is the value saved.
 */
package com.quanolix.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolix.app.R;

import app.core.LanguageManager;
import app.core.PurgeDelays;

import java.util.Calendar;

public final class SettingsActivity extends BaseActivity implements TextWatcher {

    private TextView   portLabel;
    private TextView   portInput;
    private EditText   hostnameInput;
    private TextView   relayLabel;
    private CheckBox   encryptionBox;

    /**
     * Keeps BaseActivity.onResume from reconnecting while settings are being edited; saveSettings
     * decides on reconnection instead.
     */
    @Override
    protected boolean isAutoConnectEnabled() {
        return false;
    }

    /**
     * Runs after every change to hostnameInput, the only view this watcher is attached to,
     * including text set by applyConfigUri.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        updateVisibility();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void onClick(final View v) {

        // Saving happens in onPause, which finish leads to, so this only needs to close the
        // screen.
        if (v.getId() == R.id.save) {
            finish();
        } else {
            super.onClick(v);
        }

    }

    /**
     * Only the exact strings "0" and "1" change the box; a missing parameter or any other value
     * such as "true" leaves its current state.
     */
    private void applyCheckBoxParam(final int id, final String value) {

        if (value != null) {

            final CheckBox checkbox = findViewById(id);
            boolean        checked;

            if (value.equals("0")) {
                checked = false;
            } else if (value.equals("1")) {
                checked = true;
            } else {
                return;
            }

            checkbox.setChecked(checked);

        }

    }

    /**
     * Each absent query parameter leaves its field with the value loaded from preferences; nothing
     * is persisted here, the values are saved by onPause like manual edits.
     */
    private void applyConfigUri(final Uri uri) {

        applyTextParam      (R.id.unit_id,          uri.getQueryParameter("unit_id"));
        applyTextParam      (R.id.hostname,         uri.getQueryParameter("server_address"));
        applyTextParam      (R.id.port,             uri.getQueryParameter("server_port"));
        applyTextParam      (R.id.password,         uri.getQueryParameter("server_password"));
        applyCheckBoxParam  (R.id.encryption,       uri.getQueryParameter("encryption"));
        applyCheckBoxParam  (R.id.continuous,       uri.getQueryParameter("auto_connect"));
        applyCheckBoxParam  (R.id.push,             uri.getQueryParameter("push_sessions"));
        applyCheckBoxParam  (R.id.send_new,         uri.getQueryParameter("auto_send_new"));
        applyCheckBoxParam  (R.id.send_old,         uri.getQueryParameter("auto_send_old"));
        applyCheckBoxParam  (R.id.settings_locked,  uri.getQueryParameter("settings_locked"));
        applyCheckBoxParam  (R.id.prevent_duplicate,uri.getQueryParameter("prevent_duplicate"));
        applySpinnerParam   (R.id.spinnerPurgeDuration, uri.getQueryParameter("purge_days"));

        // Called explicitly because the hostname watcher only fires when server_address was
        // present, and the checkbox and spinner changes never trigger it.
        updateVisibility();
        MessageDialog.showMessage(this, "Settings", "Settings configured.");

    }

    private void applySpinnerParam(final int id, final String value) {

        Integer number = null;

        // Integer.valueOf throws NumberFormatException for a null or non-numeric value, so an
        // absent purge_days parameter leaves number null and the spinner untouched.
        try {
            number = Integer.valueOf(value);
        } catch (NumberFormatException ignore) {
        }

        if (number != null) {
            final Spinner  spinner = findViewById(id);
            // Selects the first delay whose day count equals the parameter; purge_days=7 picks the
            // 7-day entry if the list has one, and an unmatched number leaves the selection as is.
            for (PurgeDelays.PurgeDelay item : PurgeDelays.purgeDelays) {
                if (item.days == number) {
                    spinner.setSelection(PurgeDelays.purgeDelays.indexOf(item));
                    break;
                }
            }
        }

    }

    /**
     * A null value means the parameter was absent, so the field keeps its loaded text; a present
     * but empty parameter yields an empty string and clears the field.
     */
    private void applyTextParam(final int id, final String value) {

        if (value != null) {
            final TextView textView = findViewById(id);
            textView.setText(value);
        }

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the base class already has connection, and before any
        // findViewById, since it inflates the layout and binds the header views.
        setContentView(R.layout.settings_activity);

        final Application      application      = Application.getInstance();
        final SharedPreferences sharedPreferences = application.getPreferences();

        ((TextView) findViewById(R.id.version)).setText(LanguageManager.translate("System.Application") + " " + application.getVersionName() + " (" + application.getVersionCode() + ")");
        ((TextView) findViewById(R.id.copyright)).setText(String.format("Copyright © %d", Calendar.getInstance().get(Calendar.YEAR)));

        hostnameInput = findViewById(R.id.hostname);
        // The stored hostname is set before the TextWatcher is added, so this setText does not
        // call updateVisibility while relayLabel and the port views are still null.
        hostnameInput.setText(sharedPreferences.getString("hostname", ""));
        hostnameInput.setHint(LanguageManager.translate("Settings.ServerIPAddressPlaceholder"));
        hostnameInput.addTextChangedListener(this);

        // attachFilter appends to any filters the field already has rather than replacing them.
        InputSanitizerFilter.attachFilter(hostnameInput);

        relayLabel = findViewById(R.id.relay_label);
        relayLabel.setText(LanguageManager.translate("Settings.WillUseRelay"));

        portLabel = findViewById(R.id.port_label);
        portInput = findViewById(R.id.port);
        // 2001 is the default port here and also the fallback in saveSettings when the field can't
        // be parsed.
        portInput.setText(String.valueOf(sharedPreferences.getInt("port", 2001)));
        portInput.setHint(LanguageManager.translate("Settings.ServerPortPlaceholder"));

        final TextView passwordInput = findViewById(R.id.password);
        passwordInput.setText(sharedPreferences.getString("password", ""));
        passwordInput.setHint(LanguageManager.translate("Settings.PasswordPlaceholder"));

        final TextView unitIdInput = findViewById(R.id.unit_id);
        unitIdInput.setText(sharedPreferences.getString("unit_id", ""));
        unitIdInput.setHint(LanguageManager.translate("Settings.UnitIDPlaceholder"));

        ((CheckBox)findViewById(R.id.continuous)).setChecked(sharedPreferences.getBoolean("continuous", true));
        encryptionBox = findViewById(R.id.encryption);
        encryptionBox.setChecked(sharedPreferences.getBoolean("encryption", true));
        ((CheckBox) findViewById(R.id.push)).setChecked(sharedPreferences.getBoolean("push", true));
        ((CheckBox) findViewById(R.id.send_new)).setChecked(sharedPreferences.getBoolean("send_new", false));
        ((CheckBox) findViewById(R.id.send_old)).setChecked(sharedPreferences.getBoolean("send_old", false));
        ((CheckBox) findViewById(R.id.prevent_duplicate)).setChecked(sharedPreferences.getBoolean("prevent_duplicate", false));

        final Spinner spinnerPurgeDuration = findViewById(R.id.spinnerPurgeDuration);
        spinnerPurgeDuration.setAdapter(new PurgeDurationAdapter());
        // Defaults to 7 days; if the stored count matches no entry, the spinner keeps its initial
        // selection at position 0.
        final int purgeDays = sharedPreferences.getInt("purge_days", 7);
        for (PurgeDelays.PurgeDelay entry: PurgeDelays.purgeDelays) {
            if (entry.days == purgeDays) {
                spinnerPurgeDuration.setSelection(PurgeDelays.purgeDelays.indexOf(entry));
                break;
            }
        }

        ((CheckBox) findViewById(R.id.settings_locked)).setChecked(sharedPreferences.getBoolean("settings_locked", false));
        // Must follow the lookups of hostnameInput, relayLabel, portLabel, portInput and
        // encryptionBox, all of which it dereferences.
        updateVisibility();
        findViewById(R.id.save).setOnClickListener(this);

        final Intent intent = getIntent();
        final Uri     uri    = intent.getData();

        // Configuration URIs are applied only for the /configure path and only while
        // application.isSettingsLocked() returns false.
        if ((uri != null) && (uri.getPath() != null) && uri.getPath().equals("/configure") && !application.isSettingsLocked()) {
            applyConfigUri(uri);
        }

    }

    @Override
    protected void onPause() {
        // Every pause persists the form, including the one that follows the save button's finish
        // and the one from leaving the app.
        saveSettings();
        super.onPause();
    }

    private void saveSettings() {

        final SharedPreferences.Editor preferenceEditor = Application.getInstance().getPreferences().edit();
        int   port;

        // Any parse failure, such as an empty field or text like "abc", stores 2001 instead.
        try {
            final String portText = ((TextView)findViewById(R.id.port)).getText().toString().trim();
            port = Integer.parseInt(portText);
        } catch (Exception ignore) {
            port = 2001;
        }

        preferenceEditor.putInt("port", port);
        preferenceEditor.putString("hostname", ((TextView) findViewById(R.id.hostname)).getText().toString().trim());
        preferenceEditor.putString("password", ((TextView) findViewById(R.id.password)).getText().toString().trim());
        preferenceEditor.putString("unit_id", ((TextView) findViewById(R.id.unit_id)).getText().toString().trim());
        preferenceEditor.putBoolean("continuous", ((CheckBox)findViewById(R.id.continuous)).isChecked());
        preferenceEditor.putBoolean("encryption", ((CheckBox)findViewById(R.id.encryption)).isChecked());
        preferenceEditor.putBoolean("push", ((CheckBox) findViewById(R.id.push)).isChecked());
        preferenceEditor.putBoolean("send_new", ((CheckBox) findViewById(R.id.send_new)).isChecked());
        preferenceEditor.putBoolean("send_old", ((CheckBox) findViewById(R.id.send_old)).isChecked());
        preferenceEditor.putBoolean("prevent_duplicate", ((CheckBox) findViewById(R.id.prevent_duplicate)).isChecked());
        // The adapter's getItemId returns the delay's day count, so this is a number of days, not
        // a spinner position; INVALID_ROW_ID means nothing is selected and the stored value is
        // left as it was.
        long purgeDuration = ((Spinner) findViewById(R.id.spinnerPurgeDuration)).getSelectedItemId();
        if (purgeDuration != Spinner.INVALID_ROW_ID)
            preferenceEditor.putInt("purge_days", (int)purgeDuration);
        preferenceEditor.putBoolean("settings_locked", ((CheckBox) findViewById(R.id.settings_locked)).isChecked());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferenceEditor.apply();

        // Captured before disconnect, so a session that was live when the screen paused is
        // restored even when continuous is unchecked.
        final boolean wasConnected = connection.isConnected();
        connection.disconnect();
        connection.switchRelay();
        connection.resetConnectAttempts();

        final TextView    hostnameText = findViewById(R.id.hostname);
        final CheckBox continuousCheckbox = findViewById(R.id.continuous);

        // Reconnects only with a non-empty hostname and only if the client was connected or
        // continuous is checked; an empty hostname never reconnects, and any exception from
        // reconnect is discarded.
        if ((hostnameText.getText().length() > 0) && (wasConnected || continuousCheckbox.isChecked())) {
            try {
                connection.reconnect();
            } catch (Exception ignore) {
            }
        }

    }

    // A hostname starting with "$" means the relay is used, so port and encryption are hidden.
    private void updateVisibility() {
        // Trimmed, so surrounding whitespace does not affect the check; saveSettings also trims
        // the value it stores.
        final boolean useRelay = hostnameInput.getText().toString().trim().startsWith("$");
        relayLabel.setVisibility(useRelay ? View.VISIBLE : View.GONE);
        portLabel.setVisibility(useRelay ? View.GONE : View.VISIBLE);
        portInput.setVisibility(useRelay ? View.GONE : View.VISIBLE);
        encryptionBox.setVisibility(useRelay ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds the shared PurgeDelays.purgeDelays list to the spinner, using the same TextView setup
     * for the collapsed view and the dropdown rows, which differ only in padding.
     */
    private final class PurgeDurationAdapter extends BaseAdapter {

        private final int padding;

        public PurgeDurationAdapter() {
            // Converts 8dp to pixels for the current screen; at a density of 2.0 that is 16 px,
            // and the int cast drops any fraction.
            padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8,
                getResources().getDisplayMetrics()
            );
        }

        private View bindView(final int position, final View convertView) {

            // convertView is cast straight to TextView; when it is null, a new black-text TextView
            // is created, otherwise the recycled one is rebound to the delay at this position.
            TextView textView = (TextView) convertView;

            if (textView == null) {
                textView = new TextView(SettingsActivity.this);
                textView.setTextColor(Color.BLACK);
            }

            final PurgeDelays.PurgeDelay delay = PurgeDelays.purgeDelays.get(position);
            textView.setTag(delay);
            textView.setText(delay.label());
            return textView;

        }

        @Override
        public int getCount() {
            return PurgeDelays.purgeDelays.size();
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final View rowView = bindView(position, convertView);
            // Dropdown rows get 8dp padding on all sides, while getView sets zero padding
            // explicitly, so each kind of row looks right whichever way its TextView was last
            // bound.
            rowView.setPadding(padding, padding, padding, padding);
            return rowView;
        }

        @Override
        public Object getItem(final int position) {
            return PurgeDelays.purgeDelays.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The day count serves as the row id; saveSettings reads it back through
            // getSelectedItemId and stores it as purge_days.
            return PurgeDelays.purgeDelays.get(position).days;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View rowView = bindView(position, convertView);
            rowView.setPadding(0, 0, 0, 0);
            return rowView;
        }

    }

    // Strips characters that are not accepted in the server address field.
    private static final class InputSanitizerFilter implements InputFilter {

        /**
         * Adds the filter at most once: if an InputSanitizerFilter is already installed it returns
         * without change; otherwise it copies the existing filters into an array one longer and
         * puts the new filter last.
         */
        static void attachFilter(final EditText editText) {

            final InputFilter[] filters = editText.getFilters();
            final InputFilter[] addFilters;

            if (filters == null) {
                addFilters = new InputFilter[1];
            } else {
                for (final InputFilter filter : filters) {
                    if (filter instanceof InputSanitizerFilter) {
                        return;
                    }
                }
                addFilters = new InputFilter[filters.length + 1];
                System.arraycopy(filters, 0, addFilters, 0, filters.length);
            }

            addFilters[addFilters.length - 1] = new InputSanitizerFilter();
            editText.setFilters(addFilters);

        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, int end, final Spanned dest, final int dstart, final int dend) {

            // Under the InputFilter contract, returning null accepts the proposed text unchanged,
            // and a non-null result replaces source between start and end.
            if (source != null) {

                final int length = source.length();

                // Empty or out-of-range replacement spans, such as a deletion where start equals
                // end, are accepted untouched.
                if ((start >= 0) && (start < end) && (end <= length)) {

                    boolean    changed = false;
                    final String rejectedChars = "!#%&€₵¢£¥^~|/()[]{}=+?,;@*\\\"' ";

                    // A SpannableStringBuilder is edited in place so its spans survive; after each
                    // deletion, i and end both step back, so the character shifted into position i
                    // is checked next. For example, "a b" with start 0 and end 3 loses the space
                    // and finishes with end 2.
                    if (source instanceof SpannableStringBuilder) {

                        final SpannableStringBuilder builder = (SpannableStringBuilder)source;

                        for (int i = start; i < end; ++i) {
                            if (rejectedChars.indexOf(builder.charAt(i)) >= 0) {
                                builder.delete(i, i + 1);
                                changed = true;
                                --i;
                                --end;
                            }
                        }

                        if (changed) {
                            return builder;
                        }

                    } else {

                        // Other sources are copied into a plain StringBuilder that keeps only the
                        // accepted characters between start and end, so "host/1" becomes "host1";
                        // spans are not carried over.
                        final StringBuilder builder = new StringBuilder();

                        for (int i = start; i < end; ++i) {
                            final char c = source.charAt(i);
                            if (rejectedChars.indexOf(c) >= 0) {
                                changed = true;
                            } else {
                                builder.append(c);
                            }
                        }

                        // If nothing was rejected, the method falls through to return null and the
                        // original text is kept.
                        if (changed) {
                            return builder;
                        }

                    }

                }

            }

            return null;

        }

        /**
         * Instances are created only through attachFilter.
         */
        private InputSanitizerFilter() {
        }

    }

}
