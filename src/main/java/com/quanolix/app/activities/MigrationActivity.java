/*
 * Copies every project file, each project's optional database file and then the saved settings
 * from another app's migration content provider into this app's private storage, showing progress
 * on screen. onResume starts one TransferThread, which runs transferAllProjects: it lists the
 * project names, then for each project closes any open copy and copies the project file and its
 * database through copyUriToFile, and finally imports the settings. The worker never touches
 * views; it posts messages through the shared handler, and handleMessage applies them on the main
 * thread. stopTransfer interrupts the worker, cancels the shared CancellationSignal and waits for
 * the thread to end; it runs on completion, on either button and in onDestroy.
 */
package com.quanolix.app.activities;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.project.Project;
import com.quanolix.app.project.ProjectHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class MigrationActivity extends BaseActivity implements Handler.Callback {
    /**
     * Runs the whole transfer off the main thread and always ends by posting exactly one
     * MSGID_COMPLETE message, whatever the outcome.
     */
    private final class TransferThread extends Thread {
        @Override
        public void run() {
            // Stays null on success; handleMessage treats a null obj as success and any string as
            // the error text.
            String msg = null;
            PowerManager.WakeLock wakeLock = null;
            try {
                final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // Failures to get the wake lock are ignored, so the transfer still runs without
                // one.
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "com.quanolix.app:MIGRATION_TRANSFER");
            } catch (Exception e) {
                // Ignore
            }
            try {
                // The timeout is 30 * 60 * 1000 = 1,800,000 ms, so the lock lapses by itself if
                // release is never reached.
                wakeLock.acquire(30 * 60 * 1000L);
            } catch (Exception e) {
                // Ignore
            }

            try {
                transferAllProjects();
            } catch (InterruptedException e) {
                // Interruption comes from stopTransfer or from the isInterrupted checks in the
                // copy and listing loops.
                msg = "Aborted";
            } catch (Exception e) {
                msg = e.getMessage();
                // Falls back to toString so that the completion obj is never null on failure,
                // which keeps failure apart from success.
                if (msg == null) {
                    msg = e.toString();
                }
            }
            handler.sendMessage(handler.obtainMessage(MSGID_COMPLETE, msg));

            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Message codes are 0 to 4; stopTransfer clears codes by looping over 0 to 4, so any new code
     * must stay in that range or the loop must be widened.
     */
    private static final int MSGID_COMPLETE = 0;
    private static final int MSGID_TRANSFER_STARTED = 1;
    private static final int MSGID_TRANSFER_COUNT = 2;
    private static final int MSGID_PROJECT_STARTED = 3;
    private static final int MSGID_TRANSFER_PROGRESS = 4;

    private ProgressBar indeterminateBar;
    private TextView messageView;
    private ProgressBar progressBar, linearProgressBar;
    private Button abortButton, okButton;

    /**
     * Filled by loadProjectList on the worker and indexed by transferProject; a project's position
     * here also sets its progress step.
     */
    private final ArrayList<String> projectNames = new ArrayList<>();
    private Handler handler;
    private TransferThread transferThread;
    /**
     * Never reset, so each activity instance runs the transfer at most once, even across repeated
     * onResume calls.
     */
    private boolean started;
    /**
     * Shared copy buffer of 8 KiB; only the worker uses it, one copy at a time.
     */
    private final byte[] buffer = new byte[8 * 1024];
    /**
     * Passed to the query and file opens so that stopTransfer can cancel provider calls that are
     * blocked.
     */
    private CancellationSignal cancellationSignal;

    private void transferAllProjects() throws Exception {
        final ContentResolver resolver = getContentResolver();

        loadProjectList(resolver);

        for (int i = 0; i < projectNames.size(); i++) {
            final String projectName = projectNames.get(i);

            // Any open copy of the project is closed before its file on disk is overwritten.
            final ProjectHeader project = Project.getOpenProject(projectName);
            if (project != null) {
                Project.closeProject(projectName);
                project.getContent().close();
            }

            // The project file is copied before its database; handleMessage relies on arg2 being 0
            // and then 1 to compute the step.
            transferProject(resolver, i, false);
            transferProject(resolver, i, true);
        }

        transferSettings(resolver);
    }

    /**
     * Streams the provider's content into file, posting percent progress. A file that was only
     * partly written is deleted whenever the copy fails or is interrupted.
     */
    private void copyUriToFile(ContentResolver resolver, Uri uri, File file) throws IOException, InterruptedException {
        ParcelFileDescriptor fileDescriptor = null;
        FileInputStream fileStream = null;
        FileOutputStream fos = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The cancellable overload exists only from KitKat on; earlier versions cannot
                // abort a blocked open.
                fileDescriptor = resolver.openFileDescriptor(uri, "r", cancellationSignal);
            } else {
                fileDescriptor = resolver.openFileDescriptor(uri, "r");
            }
            // A missing descriptor is reported as FileNotFoundException, so transferProject can
            // skip database files that are absent.
            if (fileDescriptor == null) {
                throw new FileNotFoundException();
            }

            // May be zero or negative when the size is unknown; progress is then reported only by
            // the final 100.
            final long fileSize = fileDescriptor.getStatSize();

            fileStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);

            long readSize = 0;
            int progress = 0, newProgress;

            while (true) {
                final int size = fileStream.read(buffer);
                if (size < 0) {
                    // Clearing fos marks the copy as complete, so the finally block keeps the file
                    // instead of deleting it.
                    fos.close();
                    // the copy is complete, keep the file
                    fos = null;
                    break;
                }

                // Checked both before and after each write, so an abort stops within one buffer of
                // 8 KiB.
                if (transferThread.isInterrupted()) {
                    throw new InterruptedException();
                }

                fos.write(buffer, 0, size);
                readSize += size;

                if (transferThread.isInterrupted()) {
                    throw new InterruptedException();
                }

                if (fileSize > 0) {
                    // Example: 4096 of 10000 bytes gives 40; min caps the result at 100 if the
                    // source grows past its stat size.
                    newProgress = (int) (Math.min(readSize, fileSize) * 100L / fileSize);
                    if (progress != newProgress) {
                        progress = newProgress;
                        handler.sendMessage(handler.obtainMessage(MSGID_TRANSFER_PROGRESS, progress, 0));
                    }
                }
            }

            // Makes sure the bar ends full, for example when the size was unknown and no percent
            // was ever sent.
            if (progress != 100) {
                handler.sendMessage(handler.obtainMessage(MSGID_TRANSFER_PROGRESS, 100, 0));
            }
        } finally {
            // fos is still set only when the loop did not finish, so the partial file is removed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // Ignore
                }
                file.delete();
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Copies one project's main file (toDatabaseFile false) into the files dir, or its database
     * into the databases dir.
     */
    private void transferProject(ContentResolver resolver, int projectIndex, boolean toDatabaseFile) throws IOException, InterruptedException {
        String fileName = projectNames.get(projectIndex);
        // the database of a .ppc project is stored under a .db name
        if (toDatabaseFile && fileName.endsWith(".ppc")) {
            // Example: "notes.ppc" becomes "notes.db"; names without .ppc keep their own name for
            // the database.
            fileName = fileName.substring(0, fileName.length() - 4) + ".db";
        }
        handler.sendMessage(
                handler.obtainMessage(MSGID_PROJECT_STARTED, projectIndex, toDatabaseFile ? 1 : 0, fileName + "..."));

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.quanolix.android.migration");
        builder.appendPath("project");
        // appendPath encodes the whole name as a single path segment.
        builder.appendPath(fileName);

        final File file = toDatabaseFile ? getDatabasePath(fileName) : new File(getFilesDir(), fileName);
        // The database base directory is taken as the parent of the path the app would use for
        // "project.db".
        final File baseDir = toDatabaseFile ? getDatabasePath("project.db").getParentFile() : getFilesDir();
        // Canonical paths resolve names such as "../x", so a name that lands outside the base
        // directory fails the whole transfer.
        if (baseDir == null || !isInsideDirectory(baseDir, file)) {
            throw new IOException("Invalid project name: " + fileName);
        }
        final File parentDir = file.getParentFile();
        // Names may contain subdirectories, which are created before the copy.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            copyUriToFile(resolver, builder.build(), file);
        } catch (final FileNotFoundException e) {
            // The project file is required, but a missing database is skipped silently.
            if (!toDatabaseFile) {
                // This file MUST exist
                throw e;
            } else {
                // Couldn't find the file. Skip to next file
                return;
            }
        }
    }

    private static boolean isInsideDirectory(final File baseDir, final File file) throws IOException {
        // The trailing separator stops a sibling such as "files2" from matching "files"; the base
        // directory itself never counts as inside.
        final String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Downloads the settings as a marshalled Parcel map and writes every supported entry into the
     * app's preferences.
     */
    private void transferSettings(final ContentResolver resolver) throws Exception {
        // arg1 is the step after all projects; with 3 projects it is 3 * 2 + 1 + 0 = 7.
        handler.sendMessage(handler.obtainMessage(MSGID_PROJECT_STARTED, projectNames.size(), 0, "Settings..."));

        // Staged in the cache dir and always deleted in the finally block.
        final File settingsFile = new File(getCacheDir(), "settings");
        final Uri uri = Uri.parse("content://com.quanolix.android.migration/settings");
        copyUriToFile(resolver, uri, settingsFile);

        final Parcel in = Parcel.obtain();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(settingsFile);

            final int length = (int) settingsFile.length();
            final byte[] data = new byte[length];
            int size;
            // Loops because read may return fewer bytes than asked; a read of zero or less before
            // the end counts as failure.
            for (int off = 0; off < length; off += size) {
                size = stream.read(data, off, length - off);
                if (size <= 0) {
                    throw new Exception("Unable to load settings");
                }
            }

            // unmarshall leaves the position at the end, so it must be reset to 0 before readMap.
            in.unmarshall(data, 0, length);
            in.setDataPosition(0);
            final HashMap<String, Object> prefs = new HashMap<>();
            in.readMap(prefs, getClassLoader());

            final SharedPreferences.Editor editor = Application.getInstance().getPreferences().edit();
            for (String name : prefs.keySet()) {
                final Object value = prefs.get(name);
                // Only the types SharedPreferences can store are copied; values of any other type
                // are dropped.
                if (value instanceof Boolean) {
                    editor.putBoolean(name, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(name, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(name, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(name, (Float) value);
                } else if (value instanceof String) {
                    editor.putString(name, (String) value);
                } else if (value instanceof Set<?>) {
                    editor.putStringSet(name, (Set<String>) value);
                }
            }
            // Written in the same edit as the imported values, so the flag appears only alongside
            // them.
            editor.putBoolean("migrated", true);
            editor.apply();
        } finally {
            in.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
            settingsFile.delete();
        }
    }

    /**
     * Blocks until the worker has exited, then discards its pending messages; calling it again
     * does nothing.
     */
    private void stopTransfer() {
        if (transferThread != null) {
            transferThread.interrupt();
            // Cancelling the signal aborts a query or open that the worker is blocked in, which an
            // interrupt alone would not.
            cancellationSignal.cancel();
            boolean interrupted;
            // If the calling thread is itself interrupted while joining, the loop interrupts the
            // worker again and keeps waiting until join returns.
            do {
                interrupted = false;
                try {
                    transferThread.interrupt();
                    transferThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            } while (interrupted);
            transferThread = null;

            // Stops stale progress messages from changing the views after the stop.
            for (int msg = 0; msg < 5; msg++) {
                handler.removeMessages(msg);
            }
        }
    }

    /**
     * Queries the provider's project directory for display names, checking for an abort on each
     * row.
     */
    private void loadProjectList(final ContentResolver resolver) throws InterruptedException {
        handler.sendMessage(handler.obtainMessage(MSGID_TRANSFER_STARTED, "Looking for projects..."));
        projectNames.clear();

        Cursor cursor = null;
        try {
            final Uri uri = Uri.parse("content://com.quanolix.android.migration/project/");
            cursor = resolver.query(uri, // uri
                    new String[] { OpenableColumns.DISPLAY_NAME }, // projection
                    null, // where
                    null, // selection args
                    null, // sort order
                    cancellationSignal); // cancellation signal
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (transferThread.isInterrupted()) {
                        throw new InterruptedException();
                    }
                    projectNames.add(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The count lets handleMessage size the overall bar before any project starts.
        handler.sendMessage(handler.obtainMessage(MSGID_TRANSFER_COUNT, projectNames.size(), 0));
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case MSGID_COMPLETE:
                stopTransfer();
                indeterminateBar.setVisibility(View.GONE);
                if (msg.obj == null) {
                    messageView.setText("Transfer successful!");
                    progressBar.setProgress(progressBar.getMax());
                    linearProgressBar.setProgress(100);
                    abortButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    messageView.setText("Transfer failed");
                    abortButton.setText("CLOSE");
                    MessageDialog.showMessage(this, "Error", (String) msg.obj);
                }
                break;

            case MSGID_TRANSFER_STARTED:
                messageView.setText((String) msg.obj);
                break;

            case MSGID_TRANSFER_COUNT:
                // Two steps per project, one for settings and one final step; with 3 projects the
                // max is 8.
                progressBar.setMax(msg.arg1 * 2 + 1 + 1);
                break;

            case MSGID_PROJECT_STARTED:
                messageView.setText((String) msg.obj);
                // Step = index * 2 + 1 + arg2, so the listing phase keeps step 0: project 0 file
                // gives 1, its database 2, and project 2's database 6.
                progressBar.setProgress(msg.arg1 * 2 + 1 + msg.arg2);
                linearProgressBar.setProgress(0);
                break;

            case MSGID_TRANSFER_PROGRESS:
                linearProgressBar.setProgress(msg.arg1);
                break;
        }

        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        if (window != null) {
            // Keeps the screen on for as long as the activity's window is attached.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onBackPressed() {
        // ignore
    }

    @Override
    public void onClick(final View view) {
        if (view == abortButton || view == okButton) {
            stopTransfer();
            finish();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migration_activity);
        indeterminateBar = findViewById(R.id.indet);
        messageView = findViewById(R.id.message);
        progressBar = findViewById(R.id.progress);
        linearProgressBar = findViewById(R.id.linear);
        abortButton = findViewById(R.id.abort);
        okButton = findViewById(R.id.ok);
        abortButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Created on the main thread, so messages from the worker run in handleMessage on that
        // thread.
        handler = new Handler(this);

        cancellationSignal = new CancellationSignal();
    }

    @Override
    protected void onDestroy() {
        // The worker must end before the activity is gone, since it posts to the handler and reads
        // the views' activity state.
        stopTransfer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starting in onResume rather than onCreate means the views and the handler already exist
        // before the worker runs.
        if (!started) {
            started = true;
            transferThread = new TransferThread();
            transferThread.start();
        }
    }
}
