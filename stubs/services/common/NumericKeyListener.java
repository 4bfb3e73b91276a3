// Stand-in for Play services' GooglePlayServicesUtilLight (renamed services.common.NumericKeyListener):
// the client version and the resources of the Google Play services package.
package services.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class NumericKeyListener {
    public static final int clientVersion = 12451000;

    /** Returns the Play services package's resources, or null when it is not installed. */
    public static Resources getRemoteResources(Context context) {
        try {
            return context.getPackageManager().getResourcesForApplication("com.google.android.gms");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
