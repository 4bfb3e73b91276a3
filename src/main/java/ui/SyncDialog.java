/*
 * Modal dialog that sends a chosen list of saved sessions for one project through the shared relay
 * client and shows progress. The constructor connects if needed and registers as a listener. Once
 * the client is connected, onStateChanged sends check-project and push-sessions requests, and
 * onPacket routes server replies to handlers. After a successful check, sessions are sent one at a
 * time, and each matching acknowledgment triggers the next. When all sessions are sent and the
 * push is complete, the dialog either closes or, for an outdated project, offers an update. The
 * finished and failed flags stop all later callbacks, and finish unregisters the dialog and
 * notifies the host.
 */
package ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.SessionSendActivity;
import com.quanolix.app.project.ProjectHeader;

import app.relay.MessageType;
import app.relay.ProtocolReader;
import app.relay.RelayClient;
import app.relay.Session;
import app.relay.SessionStore;

import app.core.LanguageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public final class SyncDialog extends Dialog implements RelayClient.Listener, View.OnClickListener, Handler.Callback {
    private final SessionSendActivity host;
    private final ProjectHeader project;
    private final SessionStore outbox;
    private final ArrayList<UUID> sessionIds;
    private final RelayClient client;
    private final TextView titleView;
    private final View workingView;
    private final TextView messageView;
    private final ProgressBar progressBar, linearProgressBar;
    private final TextView questionView, errorView;
    private final Button cancelButton;
    private final View buttonsPanel, ruleView, lineView;
    private final Button yesButton, noButton;
    /**
     * Set once by finish; after that, clicks, packets and errors are ignored.
     */
    private boolean finished;
    /**
     * Set by showError; packet, state and progress callbacks stop doing anything once it is true.
     */
    private boolean failed;
    /**
     * Non-null only between finishDelayed and the delayed dismissal or the next finish call.
     */
    private Handler timeoutHandler;
    // set when this dialog opened the connection itself
    private boolean connectionStarted;
    /**
     * Guards against sending the check and push requests more than once, even if the connection
     * state changes again.
     */
    private boolean checkRequested;
    private boolean projectChecked;
    private boolean projectOutdated;
    private boolean updating;
    private boolean pushComplete;
    /**
     * Index in sessionIds of the session currently being sent; it also counts sessions already
     * acknowledged or skipped.
     */
    private int sentIndex;

    public SyncDialog(SessionSendActivity activity, ProjectHeader project, ArrayList<UUID> sessionIds) {
        super(activity);
        host = activity;
        this.project = project;
        outbox = project.getContent();
        this.sessionIds = sessionIds;
        client = RelayClient.getInstance(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_dialog);
        LanguageManager.getInstance().translateView(findViewById(R.id.root));
        titleView = (TextView)findViewById(R.id.title);
        workingView = findViewById(R.id.working);
        messageView = (TextView)findViewById(R.id.message);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        linearProgressBar = (ProgressBar)findViewById(R.id.linear);
        questionView = (TextView)findViewById(R.id.question);
        errorView = (TextView)findViewById(R.id.error);
        cancelButton = (Button)findViewById(R.id.cancel);
        buttonsPanel = findViewById(R.id.buttons);
        ruleView = findViewById(R.id.button_rule);
        lineView = findViewById(R.id.button_line);
        yesButton = (Button)findViewById(R.id.button_yes);
        noButton = (Button)findViewById(R.id.button_no);
        messageView.setText(LanguageManager.translate("Sync.Connecting").trim());
        progressBar.setProgress(0);
        // One step each for the check request, the check reply and the push-complete reply, plus
        // one per session. With 2 sessions the maximum is 5, reached only after every step.
        progressBar.setMax(sessionIds.size() + 3);
        cancelButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // A reconnect starts only when the client is neither connected nor connecting. A failure
        // shows the error without stopping construction.
        if (!client.isConnected() && !client.isConnecting()) {
            connectionStarted = true;
            try {
                client.reconnect();
            } catch (Exception ex) {
                showError(ex.getLocalizedMessage());
            }
        }
        client.addListener(this);
        // A client that is already connected will not report a state change, so the first step is
        // started directly.
        if (client.isConnected()) {
            onStateChanged(client);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        show();
    }

    private void startProjectUpdate() {
        // The flags make repeated Yes clicks send a single update request, and no request is sent
        // after a failure.
        if (!failed && projectOutdated && !updating) {
            updating = true;
            questionView.setVisibility(View.GONE);
            workingView.setVisibility(View.VISIBLE);
            messageView.setText(LanguageManager.translate("Sync.UpdatingProject").trim());
            cancelButton.setVisibility(View.VISIBLE);
            buttonsPanel.setVisibility(View.GONE);
            ruleView.setVisibility(View.GONE);
            client.sendUpdateProject(project);
        }
    }

    /**
     * Leaves only the No button, relabelled OK, which aborts the dialog. Does nothing once the
     * dialog has finished.
     */
    private void showError(String message) {
        if (finished) {
            return;
        }
        failed = true;
        titleView.setBackgroundColor(Color.argb(255, 204, 0, 0));
        workingView.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        cancelButton.setVisibility(View.GONE);
        buttonsPanel.setVisibility(View.VISIBLE);
        ruleView.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setText(LanguageManager.translate("System.OK"));
    }

    private void finish() {
        // The pending delayed dismissal is cancelled before the finished check, so every call
        // clears it, not just the first.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
            timeoutHandler = null;
        }
        if (finished) {
            return;
        }
        finished = true;
        client.removeListener(this);
        // close a connection opened only for this sync unless continuous mode is on
        if (connectionStarted && (client.isConnecting() || client.isConnected()) && !Application.getInstance().getPreferences().getBoolean("continuous", true) && client.getPendingUpgrade() == null && !client.isLanguageUpdateOffered()) {
            client.disconnect();
        }
        host.onSyncTaskFinished(this);
    }

    private void finishDelayed() {
        // finish runs before the handler is created; in the other order finish would cancel the
        // delayed dismissal straight away.
        finish();
        timeoutHandler = new Handler(this);
        timeoutHandler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Returns false to leave the packet unclaimed when it comes too late, arrives during an
     * update, or names a different file or revision. Outdated and success both continue to the
     * first session; outdated only records that the update question should be asked at the end.
     * Any other status shows an error but still claims the packet.
     */
    private boolean handleCheckProject(ProtocolReader r) throws IOException {
        if (projectChecked) {
            return false;
        }
        if (updating) {
            return false;
        }
        if (!r.readString().equals(project.getFileName())) {
            return false;
        }
        if (r.readInt() != project.getRevision()) {
            return false;
        }
        int errorCode = r.readUnsignedShort();
        switch (MessageType.StatusCode.fromOrdinal(errorCode)) {
            case OUTDATED: {
                projectOutdated = true;
                break;
            }
            case SUCCESS: {
                break;
            }
            case LOCKED: {
                showError(LanguageManager.translate("Network.ErrorProjectLocked"));
                return true;
            }
            case UNAVAILABLE: {
                showError(LanguageManager.translate("Network.ErrorProjectUnavailable"));
                return true;
            }
            case NOT_OPEN: {
                showError(LanguageManager.translate("Network.ErrorProjectNotOpen"));
                return true;
            }
            default: {
                showError(LanguageManager.translate("Network.ErrorProjectUnknown"));
                return true;
            }
        }
        projectChecked = true;
        progressBar.incrementProgressBy(1);
        sendNextSession();
        return true;
    }

    /**
     * Accepted only after a successful check and outside an update. A success advances only when
     * the returned UUID equals the session at sentIndex; any other acknowledgment is claimed but
     * ignored. A matching one fills the per-session bar, marks the session SENT in the outbox and
     * sends the next.
     */
    private boolean handleInSession(ProtocolReader r) throws IOException {
        if (!projectChecked) {
            return false;
        }
        if (updating) {
            return false;
        }
        if (!r.readString().equals(project.getFileName())) {
            return false;
        }
        if (r.readInt() != project.getRevision()) {
            return false;
        }
        int errorCode = r.readUnsignedShort();
        switch (MessageType.StatusCode.fromOrdinal(errorCode)) {
            case SUCCESS: {
                if (sentIndex < sessionIds.size()) {
                    UUID sessionId = r.readUuid();
                    if (sessionId != null && sessionId.equals(sessionIds.get(sentIndex))) {
                        progressBar.incrementProgressBy(1);
                        linearProgressBar.setProgress(100);
                        sentIndex++;
                        outbox.markSessionWithStatus(sessionId, SessionStore.SessionStatus.SENT);
                        sendNextSession();
                    }
                }
                break;
            }
            case LOCKED: {
                showError(LanguageManager.translate("Network.ErrorProjectLocked"));
                return true;
            }
            case UNAVAILABLE: {
                showError(LanguageManager.translate("Network.ErrorProjectUnavailable"));
                return true;
            }
            case NOT_OPEN: {
                showError(LanguageManager.translate("Network.ErrorProjectNotOpen"));
                return true;
            }
            default: {
                showError(LanguageManager.translate("Network.ErrorProjectUnknown"));
                return true;
            }
        }
        return true;
    }

    /**
     * Accepted once per dialog. The final buttons appear here only if every session has already
     * been sent; otherwise sendNextSession shows them once it runs out. Whichever of the two
     * finishes last moves the dialog to its end state.
     */
    private boolean handlePushComplete(ProtocolReader r) throws IOException {
        if (pushComplete) {
            return false;
        }
        if (updating) {
            return false;
        }
        if (!r.readString().equals(project.getFileName())) {
            return false;
        }
        if (r.readInt() != project.getRevision()) {
            return false;
        }
        pushComplete = true;
        progressBar.incrementProgressBy(1);
        if (projectChecked && sentIndex >= sessionIds.size()) {
            showFinalButtons();
        }
        return true;
    }

    /**
     * Reply to the update request. A status of 0 closes the dialog after a short delay; any other
     * status is reported as the project being unavailable.
     */
    private boolean handleUpdateProject(ProtocolReader r) throws IOException {
        if (!updating) {
            return false;
        }
        if (!r.readString().equals(project.getFileName())) {
            return false;
        }
        if (r.readInt() != project.getRevision()) {
            return false;
        }
        int errorCode = r.readUnsignedShort();
        if (errorCode == 0) {
            finishDelayed();
        } else {
            showError(LanguageManager.translate("Network.ErrorProjectUnavailable"));
        }
        return true;
    }

    private void sendNextSession() {
        Session outboxSession = null;
        // skip sessions that can no longer be loaded
        while (sentIndex < sessionIds.size()) {
            outboxSession = outbox.load(project, sessionIds.get(sentIndex), false, true);
            if (outboxSession != null) {
                break;
            }
            sentIndex++;
            progressBar.incrementProgressBy(1);
        }
        if (outboxSession != null) {
            // The counter is one-based: with sentIndex 0 and 3 sessions it shows 1 of 3.
            messageView.setText(LanguageManager.format("Sync.SendingSessions", Integer.toString(sentIndex + 1), Integer.toString(sessionIds.size())).trim());
            client.sendInSession(outboxSession);
        } else {
            if (pushComplete) {
                showFinalButtons();
            }
        }
    }

    private void showFinalButtons() {
        // An outdated project swaps the progress view for the update question with Yes and No.
        // Once an update is running, nothing changes here, and the update reply closes the dialog
        // instead.
        if (projectOutdated) {
            if (!updating) {
                workingView.setVisibility(View.GONE);
                questionView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                buttonsPanel.setVisibility(View.VISIBLE);
                ruleView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.VISIBLE);
            }
        } else {
            finishDelayed();
        }
    }

    /**
     * Used by the No and Cancel buttons to close the dialog at once without the delayed dismissal.
     */
    public void abort() {
        finish();
        host.clearSyncTask(this);
        dismiss();
    }

    @Override
    public void onProgress(RelayClient client, int progress) {
        if (finished || failed) {
            return;
        }
        // Per-session progress is shown only once the project check has passed, which is when
        // sessions start being sent.
        if (projectChecked) {
            linearProgressBar.setProgress(progress);
            linearProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPacket(RelayClient client, MessageType type, ProtocolReader r) throws IOException {
        // Returning false after a finish or a failure lets every later packet go unclaimed.
        if (finished || failed) {
            return false;
        }
        switch (type) {
            case S2C_CHECK_PROJECT: {
                return handleCheckProject(r);
            }
            case S2C_PUSH_COMPLETE: {
                return handlePushComplete(r);
            }
            case S2C_IN_SESSION: {
                return handleInSession(r);
            }
            case S2C_UPDATE_PROJECT: {
                return handleUpdateProject(r);
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onStateChanged(RelayClient client) {
        if (finished || failed) {
            return;
        }
        if (client.isConnected()) {
            if (!checkRequested) {
                checkRequested = true;
                messageView.setText(LanguageManager.translate("Sync.CheckingProject").trim());
                progressBar.incrementProgressBy(1);
                client.sendCheckProject(project);
                client.sendPushSessions(project);
            }
        } else if (!client.isConnecting()) {
            // A disconnected client that is not reconnecting shows an error only when it reports
            // one.
            String errorMessage = client.getError(false);
            if (errorMessage != null) {
                showError(errorMessage);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        host.clearSyncTask(this);
        dismiss();
        return true;
    }

    @Override
    public void onError(RelayClient client, String message) {
        showError(message);
    }

    @Override
    public void onClick(View view) {
        // After finishing, button clicks are ignored.
        if (finished) {
            return;
        }
        switch (view.getId()) {
            case R.id.button_yes: {
                startProjectUpdate();
                break;
            }
            case R.id.button_no:
            case R.id.cancel: {
                abort();
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        // finish returns early after the first call, so reaching here after an abort or a delayed
        // dismissal does not notify the host twice.
        finish();
        host.clearSyncTask(this);
        super.onStop();
    }
}
