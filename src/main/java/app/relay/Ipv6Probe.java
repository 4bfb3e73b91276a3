/*
 * Decides whether the device holds a globally routable IPv6 address. On API 23 and later it reads
 * the active network's link properties; below that it enumerates every network interface. Each
 * path returns false as soon as a needed system object is missing, and any exception from either
 * path is logged and reported as false rather than thrown.
 */
package app.relay;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * IPv6 availability probing.
 */
public final class Ipv6Probe
{
    /**
     * Returns true when a globally routable IPv6 address is present. Uses the
     * API 23+ active-network probe where available and falls back to
     * interface enumeration otherwise.
     */
    public static boolean hasGlobalIpv6(Context context)
    {
        try
        {
            // On API 23+ only the active network is examined, so a global address on another
            // interface does not count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return checkActiveNetwork(context);
            }
            return scanInterfaces();
        }
        catch (Exception e)
        {
            Log.e("NetworkMonitor", String.valueOf(e));
            return false;
        }
    }

    /** Scans all up, non-loopback interfaces for a global IPv6 address. */
    private static boolean scanInterfaces() throws SocketException
    {
        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
        if (networks == null)
        {
            return false;
        }

        while (networks.hasMoreElements())
        {
            NetworkInterface network = networks.nextElement();
            // Skipping loopback interfaces also keeps ::1 out of the result.
            if (!network.isUp() || network.isLoopback())
            {
                continue;
            }
            Enumeration<InetAddress> addresses = network.getInetAddresses();
            while (addresses.hasMoreElements())
            {
                InetAddress address = addresses.nextElement();
                // Any IPv6 address that is neither link-local (fe80::/10) nor site-local
                // (fec0::/10) counts here, so unique local fc00::/7 addresses also return true.
                if ((address instanceof Inet6Address) && !address.isLinkLocalAddress() && !address.isSiteLocalAddress())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /** Probes the active network's link properties (API 23+). */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkActiveNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return false;
        }

        Network network = manager.getActiveNetwork();
        if (network == null)
        {
            return false;
        }

        LinkProperties properties = manager.getLinkProperties(network);
        if (properties == null)
        {
            return false;
        }

        for (LinkAddress address : properties.getLinkAddresses())
        {
            // RT_SCOPE_UNIVERSE is the kernel's global scope; link-local and host-scoped addresses
            // have narrower scopes and are passed over, as are IPv4 addresses even at global
            // scope.
            if ((address.getScope() == OsConstants.RT_SCOPE_UNIVERSE) && (address.getAddress() instanceof Inet6Address))
            {
                return true;
            }
        }

        return false;
    }
}
