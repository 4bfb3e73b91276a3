/*
 * Keeps one GPS provider subscription open while GpsListener objects are registered, and passes
 * fixes, provider status, satellite counts and NMEA sentences on to every listener in registration
 * order. addListener starts updates when permission is held, and removeListener stops them once no
 * listeners remain. When the last active listener leaves, a handler message delays that stop by 30
 * seconds, and handleMessage then stops only if the list is still empty. All fan-out loops share
 * the currentIndex field, which removeListener shifts so that removing a listener during a
 * callback does not skip the next one.
 */
package app.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import java.util.ArrayList;

/**
 * Shares a single GPS location listener between multiple listeners.
 */
public final class GpsLocationManager implements Callback, LocationListener {

    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static GpsLocationManager instance;

    private final Context appContext;
    private final ArrayList<GpsListener> listeners;
    private final Handler handler;
    private final NmeaForwarder nmeaForwarder;
    /**
     * Counts listeners registered with isActive true; reaching zero in removeListener schedules
     * the delayed stop.
     */
    private int activeCount;
    /**
     * Non-null only while updates are registered, so it doubles as the "running" flag checked by
     * addListener, refresh and isGpsEnabled.
     */
    private LocationManager locationManager;
    /**
     * Example: with listeners A, B, C, if B removes itself at index 1, this becomes 0, and the
     * loop's ++ lands on C at its new index 1.
     */
    private int currentIndex;

    private GpsLocationManager(final Context context) {
        // The application context is kept so the singleton holds no Activity.
        appContext = context.getApplicationContext();
        listeners = new ArrayList<>();
        // Uses this class as callback and the looper of the thread that first calls getInstance;
        // message 1 means "stop updates".
        handler = new Handler(this);
        // OnNmeaMessageListener exists only from API N, so below that this is null and never
        // registered.
        nmeaForwarder = VERSION.SDK_INT >= VERSION_CODES.N ? new NmeaForwarder() : null;
    }

    public static GpsLocationManager getInstance(final Context context) {
        if (null == instance) {
            instance = new GpsLocationManager(context);
        }
        return instance;
    }

    private void startUpdates() {
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            if (VERSION.SDK_INT >= VERSION_CODES.N) {
                locationManager.addNmeaListener(nmeaForwarder);
            }
        } catch (SecurityException e) {
            // permission was revoked?
            locationManager.removeUpdates(this);
            // Cleared so that a later addListener or refresh retries registration.
            locationManager = null;
            return;
        }

        // all is ok
        final boolean gpsEnabled = isGpsEnabled();
        for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
            listeners.get(currentIndex).onStatus(true, gpsEnabled);
        }
    }

    private void stopUpdates() {
        handler.removeMessages(1);
        if (null != locationManager) {
            if (VERSION.SDK_INT >= VERSION_CODES.N) {
                locationManager.removeNmeaListener(nmeaForwarder);
            }

            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    public boolean isGpsEnabled() {
        return null != locationManager && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocationPermission() {
        return VERSION.SDK_INT < VERSION_CODES.M ||
                appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A listener already present is not added or counted again. If updates are running, only this
     * listener gets its status. Without permission it gets (false, false). Otherwise startUpdates
     * notifies every listener. Returns the last GPS fix, or null.
     */
    public Location addListener(final GpsListener listener, final boolean isActive) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (isActive) {
                ++activeCount;
                // Cancels a pending delayed stop, since an active user is back.
                handler.removeMessages(1);
            }
        }

        if (null != locationManager) {
            listener.onStatus(true, isGpsEnabled());
        } else if (!hasLocationPermission()) {
            listener.onStatus(false, false);
        } else {
            startUpdates();
        }

        // This is false when startUpdates failed, so locationManager is non-null inside.
        if (isGpsEnabled()) {
            try {
                return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs 30 s after the last active listener left and stops only if no listener of either
        // kind remains.
        if (listeners.isEmpty()) {
            stopUpdates();
        }
        return true;
    }

    /**
     * Re-checks permission. It stops updates and reports (false, false) if permission was lost, or
     * restarts them when permission is held and listeners are waiting.
     */
    public void refresh() {
        if (!hasLocationPermission()) {
            // permission have been revoked
            if (null != locationManager) {
                // ok, previously active, remove location updates
                stopUpdates();
                for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
                    listeners.get(currentIndex).onStatus(false, false);
                }
            }
        } else if (null == locationManager && !listeners.isEmpty()){
            // ok, lets wake up location service again
            startUpdates();
        }
    }

    public void removeListener(final GpsListener listener, final boolean isActive) {
        final int index = listeners.indexOf(listener);
        if (index < 0) {
            return;
        }
        listeners.remove(index);
        // Keeps a running fan-out loop pointing at the element before the next unvisited listener.
        if (currentIndex >= index) {
            --currentIndex;
        }

        if (isActive && 0 == --activeCount) {
            // stop updates later unless a listener is added again meanwhile
            handler.removeMessages(1);
            // Cancels an earlier stop message before posting a new one, so only one is pending.
            handler.sendEmptyMessageDelayed(1, 30000);
        }

        // Stops at once when the list empties with no stop pending, e.g. when the last listener
        // was registered as inactive.
        if (listeners.isEmpty() && !handler.hasMessages(1)) {
            stopUpdates();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
            listeners.get(currentIndex).onLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        final boolean hasPermission = hasLocationPermission();
        for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
            listeners.get(currentIndex).onStatus(hasPermission, false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        final boolean hasPermission = hasLocationPermission();
        for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
            // Enabled is reported only as far as permission allows.
            listeners.get(currentIndex).onStatus(hasPermission, hasPermission);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Reads a satellite count from the status extras only when the "satellites" key is
        // present.
        if (null != extras && extras.containsKey("satellites")) {
            final int satellites = extras.getInt("satellites", 0);
            for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
                listeners.get(currentIndex).onSatellites(satellites);
            }
        }
    }

    public interface GpsListener {
        void onStatus(final boolean hasPermission, final boolean isGpsEnabled);
        void onLocation(final Location location);
        void onSatellites(final int satellites);
        void onNmea(final String nmea, final long timestamp);
    }

    /**
     * Inner class, so its loop shares the outer listeners list and currentIndex.
     */
    @TargetApi(VERSION_CODES.N)
    private final class NmeaForwarder implements OnNmeaMessageListener {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            for (currentIndex = 0; currentIndex < listeners.size(); ++currentIndex) {
                listeners.get(currentIndex).onNmea(message, timestamp);
            }
        }
    }
}
