/*
 * Gives screens a shared base for working with the relay client. onCreate gets the client and
 * registers as its listener, and onDestroy unregisters. setContentView translates the layout,
 * wires the optional header and toolbar views, and syncs them with the connection state. Incoming
 * packets pass through onPacket to handle methods that decode fields and call empty hooks for
 * subclasses to override. Subclasses must call super.onCreate before setContentView, because
 * setContentView reads connection.
 */
package com.quanolix.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.views.SwipeLinearLayout;

import app.core.LanguageManager;
import app.relay.MessageType;
import app.relay.ProtocolReader;
import app.relay.RelayClient;
import ui.UnlockDialog;

import java.io.IOException;

public abstract class BaseActivity extends Activity implements RelayClient.Listener, View.OnClickListener,  SwipeLinearLayout.SwipeListener {

    protected RelayClient  connection;
    /**
     * True between onResume and the next onPause or onDestroy; nothing in this class reads it, so
     * it is there for subclasses.
     */
    protected boolean      resumed;
    /**
     * These views are looked up in setContentView and stay null when the layout lacks the matching
     * id, so every use is null-checked.
     */
    protected ImageView backButton;
    protected TextView  titleView;
    protected ImageView connectionIcon;
    protected Button   connectButton;
    protected ProgressBar connectProgress;
    protected Button   settingsButton;
    protected Button   menuButton;

    /**
     * Checked in onResume; returning false stops the activity from calling reconnectIfContinuous
     * each time it comes to the foreground.
     */
    protected boolean isAutoConnectEnabled() {
        return true;
    }

    /**
     * When false, setContentView hides the header back button; the swipe gesture is governed
     * separately by canSwipeBack.
     */
    public boolean allowsBackNavigation() {
        return true;
    }

    @Override
    public boolean canSwipeBack() {
        return false;
    }

    @Override
    public boolean onSwipeBack() {
        onBackPressed();
        return true;
    }

    /**
     * Dispatches by view identity rather than id; menuButton receives this listener but has no
     * branch here, so a subclass override must handle its clicks.
     */
    @Override
    public void onClick(final View v) {
        if (v == backButton) {
            onBackPressed();
        } else if (v == connectButton) {
            onConnectClicked();
        } else if (v == settingsButton) {
            openSettings();
        }
    }

    /**
     * Toggles the connection: an active or pending one is dropped, otherwise a reconnect is
     * attempted and any exception it throws is shown in a dialog titled with the translated
     * network error text.
     */
    protected void onConnectClicked() {
        if (connection.isConnected() || connection.isConnecting()) {
            connection.disconnect();
        } else {
            try {
                connection.reconnect();
            } catch (Exception e) {
                MessageDialog.showException(this, LanguageManager.translate("Network.ErrorTitle"), e);
            }
        }
    }

    protected void openSettings() {

        final Application application = Application.getInstance();

        // While settings are locked, an UnlockDialog is constructed instead of starting
        // SettingsActivity.
        if (application.isSettingsLocked()) {
            new UnlockDialog(this);
        } else {
            startActivity(new Intent(this, SettingsActivity.class));
        }

    }

    /**
     * Re-applies translated labels; the connect button label is rebuilt through onStateChanged
     * because its text depends on the current connection state.
     */
    protected void refreshToolbarButtons() {

        if (connectButton != null) {
            onStateChanged(connection);
        }

        if (settingsButton != null) {
            settingsButton.setText(LanguageManager.translate("Toolbar.Settings"));
        }

        if (menuButton != null) {
            menuButton.setText(LanguageManager.translate("System.Menu"));
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must happen before setContentView, which passes connection to onStateChanged.
        connection = RelayClient.getInstance(this);
        connection.addListener(this);

    }

    /**
     * Packet types not listed fall through to return false; the handlers in this class also return
     * false, though overrides may return otherwise.
     */
    @Override
    public boolean onPacket(final RelayClient client, final MessageType type, final ProtocolReader reader) throws IOException {

        switch (type) {

            case S2C_UPDATE_PROJECT:
                return handleUpdateProject(reader);

            case S2C_REMOVE_PROJECT:
                return handleRemoveProject(reader);

            case S2C_OUT_SESSION:
                return handleOutSession(reader);

            case S2C_LANGUAGE_PAYLOAD:
                return handleLanguagePayload(reader);

        }

        return false;

    }

    protected boolean handleLanguagePayload(final ProtocolReader reader) throws IOException {
        // Toolbar labels are refreshed only when this unsigned 16-bit value is 0; other values are
        // read and ignored.
        final int seq = reader.readUnsignedShort();
        if (seq == 0) refreshToolbarButtons();
        return false;
    }

    protected boolean handleOutSession(final ProtocolReader reader) throws IOException {
        onOutSession(reader.readString(), reader.readInt());
        return false;
    }

    protected void onOutSession(final String token, final int sessionId) {
    }

    @Override
    public void onProgress(final RelayClient client, final int percent) {
    }

    @Override
    public void onError(final RelayClient client, final String reason) {
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        // Pairs with the addListener call in onCreate.
        connection.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onStateChanged(final RelayClient client) {

        // Icon priority is connected, then connecting, then disconnected, matching the order of
        // the button text branches below.
        if (connectionIcon != null) {
            connectionIcon.setImageResource(
                client.isConnected() ?
                    R.drawable.ic_connected_white_24dp :
                        client.isConnecting() ?
                            R.drawable.ic_connecting_white_24dp :
                                R.drawable.ic_disconnected_white_24dp
            );
        }

        if (connectButton != null) {
            final boolean showProgress;
            if (client.isConnected()) {
                connectButton.setText(LanguageManager.translate("Toolbar.Connected"));
                showProgress = false;
            } else if (client.isConnecting()) {
                connectButton.setText(LanguageManager.translate("Toolbar.Connecting"));
                showProgress = true;
            } else {
                connectButton.setText(LanguageManager.translate("Toolbar.Connect"));
                showProgress = false;
            }
            // The progress bar is only toggled on API 21 and later; on older devices its
            // visibility stays as the layout sets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (connectProgress != null) {
                    connectProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        resumed = true;
        if (isAutoConnectEnabled()) {
            connection.reconnectIfContinuous();
        }
        super.onResume();
    }

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(layoutResId);
        // Translation covers the whole content tree, but swipe listeners go only to direct
        // children of the content frame; a SwipeLinearLayout nested deeper gets no listener.
        final View content = findViewById(android.R.id.content);
        LanguageManager.getInstance().translateView(content);
        if (content instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) content;
            for (int i = 0; i < group.getChildCount(); ++i) {
                final View view = group.getChildAt(i);
                if (view instanceof SwipeLinearLayout) {
                    ((SwipeLinearLayout)view).setListener(this);
                }
            }
        }
        backButton = findViewById(R.id.header_back);
        titleView = findViewById(R.id.header_title);
        connectionIcon = findViewById(R.id.header_connection);
        connectButton = findViewById(R.id.connect);
        connectProgress = findViewById(R.id.connect_progress);
        settingsButton = findViewById(R.id.settings);
        menuButton = findViewById(R.id.menu);
        if (backButton != null) {
            backButton.setOnClickListener(this);
            if (!allowsBackNavigation()) {
                backButton.setVisibility(View.GONE);
            }
        }
        if (connectButton != null) {
            connectButton.setOnClickListener(this);
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this);
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }
        // Brings the freshly found header and button views into line with the current connection
        // state at once, rather than waiting for the next state change.
        onStateChanged(connection);
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
        // Mirrors the title into the custom header view when the layout has one.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void onRemoveProject(final String token, final int projectId) {
    }

    protected boolean handleRemoveProject(final ProtocolReader reader) throws IOException {
        onRemoveProject(reader.readString(), reader.readInt());
        return false;
    }

    protected void onUpdateProject(final String token, final int projectId) {
    }

    /**
     * Fields are read in the order token, project id, then an unsigned 16-bit value;
     * onUpdateProject fires only when that value is 0, whereas handleRemoveProject always calls
     * its hook.
     */
    protected boolean handleUpdateProject(final ProtocolReader reader) throws IOException {
        final String  token     = reader.readString();
        final int     projectId = reader.readInt();
        final int     seq       = reader.readUnsignedShort();
        if (seq == 0) {
            onUpdateProject(token, projectId);
        }
        return false;
    }

}
