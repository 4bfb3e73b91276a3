// Stand-in for Play services' GooglePlayServicesUtilLight, whose constructor is package-private:
// the client version and the resources of the Google Play services package.
package services.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The library class also has checks such as isGooglePlayServicesAvailable, which this stub lacks.
 */
public class GooglePlayServicesUtilLight {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    /** Returns the Play services package's resources, or null when it is not installed. */
    public static Resources getRemoteResource(Context context) {
        try {
            return context.getPackageManager().getResourcesForApplication("com.google.android.gms");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
