// Stand-in for Google datatransport's TimeModule (renamed app.provider.ControlPoint): the event
// clock (wall time) and the uptime clock, as DataProvider so they also feed ContextModuleFactory.
package app.provider;

import android.os.SystemClock;

public final class ControlPoint {
    private ControlPoint() {
    }

    public static DataProvider primary() {
        return System::currentTimeMillis;
    }

    public static DataProvider secondary() {
        return SystemClock::elapsedRealtime;
    }
}
