/*
 * Handler bound to the current thread's looper, or to the main looper when the thread has none. On
 * message 1 it checks Play services availability for the application context and posts a
 * notification only when the status is one the user can resolve.
 */
package services.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import handler.BaseHandler;

/**
 * Shows an error notification when it receives message 1.
 */
@SuppressLint("HandlerLeak")
final class ErrorHandler extends BaseHandler {
    final GoogleApiAvailability owner;

    private final Context appContext;

    public ErrorHandler(GoogleApiAvailability availability, Context context) {
        // A thread without a looper cannot host a handler, so the main looper is used instead.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        owner = availability;
        // Keeping the application context avoids holding an activity past its lifetime.
        appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int status = owner.isGooglePlayServicesAvailable(appContext);
                if (owner.isUserResolvableError(status)) {
                    owner.showErrorNotification(appContext, status);
                }
                // Non-resolvable statuses fall through here silently, without a notification or
                // log entry.
                return;
            default:
                Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + msg.what);
        }
    }
}
