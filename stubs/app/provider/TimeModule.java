// Stand-in for Google datatransport's TimeModule, whose clock methods are package-private: the
// event clock (wall time) and the uptime clock.
package app.provider;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.UptimeClock;
import com.google.android.datatransport.runtime.time.WallTimeClock;

public final class TimeModule {
    private TimeModule() {
    }

    public static Clock eventClock() {
        return new WallTimeClock();
    }

    public static Clock uptimeClock() {
        return new UptimeClock();
    }
}
