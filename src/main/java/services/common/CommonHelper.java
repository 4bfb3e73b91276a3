package services.common;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.RecentlyNonNull;

/**
 * Exposes the base class's client version and remote resources under this class name, adding no
 * behaviour.
 */
public final class CommonHelper extends GooglePlayServicesUtilLight {
    @Deprecated
    public static final int clientVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    /**
     * Returns the resources resolved by the base class for the given context.
     */
    @RecentlyNonNull
    public static Resources getRemoteResources(@RecentlyNonNull Context context) {
        return GooglePlayServicesUtilLight.getRemoteResource(context);
    }
}
