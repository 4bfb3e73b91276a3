// Stand-in for Google datatransport's TimeModule (renamed app.provider.ControlPoint): the event
// clock (wall time) and the uptime clock.
package app.provider;

import android.os.SystemClock;

public final class ControlPoint {
    private ControlPoint() {
    }

    public static Instance primary() {
        return System::currentTimeMillis;
    }

    public static Instance secondary() {
        return SystemClock::elapsedRealtime;
    }
}
