package services.common;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.RecentlyNonNull;

/**
 * Exposes the base class's client version and remote resources under this class name, adding no
 * behaviour.
 */
public final class CommonHelper extends NumericKeyListener {
    @Deprecated
    public static final int clientVersion = NumericKeyListener.clientVersion;

    /**
     * Returns the resources resolved by the base class for the given context.
     */
    @RecentlyNonNull
    public static Resources getRemoteResources(@RecentlyNonNull Context context) {
        return NumericKeyListener.getRemoteResources(context);
    }
}
