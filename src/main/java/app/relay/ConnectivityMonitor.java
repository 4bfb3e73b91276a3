package app.relay;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Reports device connectivity status changes.
 *
 * This encapsulates the variation required for different API levels, using
 * a default network callback on 26+ and a broadcast receiver below that.
 */
public final class ConnectivityMonitor
{
    private final ConnectivityListener listener;
    /**
     * Keeps the registered receiver or callback for the monitor's lifetime.
     */
    private final ConnectivityStrategy strategy;

    /**
     * Creates a connectivity monitor that reports changes using
     * {@link ConnectivityListener}.
     *
     * @param context The android system context.
     * @param listener The handler for connectivity changes.
     */
    public ConnectivityMonitor(Context context, ConnectivityListener listener)
    {
        this.listener = listener;
        // registerDefaultNetworkCallback with a Handler requires API 26; older devices use the
        // connectivity broadcast.
        this.strategy = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new DefaultNetworkCallback(context)
            : new ConnectivityReceiver(context);
    }

    private void notifyConnectivity(boolean available)
    {
        // Runs on whichever thread delivered the broadcast or callback.
        listener.onConnectivityChanged(available);
    }

    /* ====================================================================== */

    /**
     * Marker interface for the platform-specific monitoring strategies.
     */
    private static interface ConnectivityStrategy {}

    /**
     * Monitors connectivity through the connectivity change broadcast.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver
        implements ConnectivityStrategy
    {
        private final Context context;

        public ConnectivityReceiver(Context context)
        {
            this.context = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered in the constructor, so notifications can arrive as soon as construction
            // finishes.
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra is true only when no network is available; if it is absent, the device is
            // reported as connected.
            if ( intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) )
            {
                notifyConnectivity(false);
            }
            else
            {
                notifyConnectivity(true);
            }
        }
    }

    /**
     * Monitors connectivity through a default network callback.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private final class DefaultNetworkCallback
        extends ConnectivityManager.NetworkCallback
        implements ConnectivityStrategy
    {
        private final ConnectivityManager connectivityManager;

        public DefaultNetworkCallback(Context context)
        {
            connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Without a ConnectivityManager, no callback is registered and no changes are ever
            // reported.
            if ( connectivityManager != null )
            {
                // Callbacks run on the constructing thread's looper, so the monitor must be
                // created on a thread that has one.
                Handler handler = new Handler(Looper.myLooper());
                connectivityManager.registerDefaultNetworkCallback(this, handler);
            }
        }

        @Override
        public void onAvailable(Network network)
        {
            notifyConnectivity(true);
        }

        @Override
        public void onLost(Network network)
        {
            // Reports the loss of the current default network.
            notifyConnectivity(false);
        }
    }

    /**
     * Implemented by types wishing to receive connectivity status notifications
     * from a connectivity monitor type.
     */
    public static interface ConnectivityListener
    {
        /**
         * Invoked in response to connectivity availability changes reported by
         * the Android platform.
         *
         * @param available True if a connection is available, false otherwise.
         */
        void onConnectivityChanged(boolean available);
    }
}
