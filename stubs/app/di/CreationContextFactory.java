// Stand-in for Google datatransport's CreationContextFactory, which is package-private: the
// context with its wall and monotonic clocks.
package app.di;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * Only stores these; the library's class also creates CreationContexts.
 */
public final class CreationContextFactory {
    final Context context;
    final Clock wallClock;
    final Clock monotonicClock;

    public CreationContextFactory(Context context, Clock wallClock, Clock monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
