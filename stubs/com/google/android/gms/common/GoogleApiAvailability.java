// Stand-in for Play services' GoogleApiAvailability (the real one needs androidx.core and its own
// resources): whether the Google Play services package is there, and a notification that asks the
// user to install or enable it.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class GoogleApiAvailability {
    static final String PACKAGE = "com.google.android.gms";

    /** 0 when the package is installed and enabled, 1 when missing, 3 when disabled. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Only presence and the enabled flag are checked; Play services also returns 2 for an old
        // version and 9 for a bad signature.
        try {
            return context.getPackageManager().getApplicationInfo(PACKAGE, 0).enabled ? 0 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(PACKAGE, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, PACKAGE);
        } else {
            builder = new Notification.Builder(context);
        }
        // No tap intent here, unlike Play services.
        manager.notify(39789, builder
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Google Play services")
                .setContentText(errorCode == 3 ? "Enable Google Play services" : "Get Google Play services")
                .build());
    }
}
