// Stand-in for Google datatransport's CreationContextFactory (renamed app.di.SessionRepository):
// the context with its wall and monotonic clocks.
package app.di;

import android.content.Context;

import app.provider.DataProvider;

public final class SessionRepository {
    final Context context;
    final DataProvider wallClock;
    final DataProvider monotonicClock;

    public SessionRepository(Context context, DataProvider wallClock, DataProvider monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
