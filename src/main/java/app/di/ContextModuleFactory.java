package app.di;

import android.content.Context;

import app.inject.ScopedProviderRef;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

/**
 * Builds a new CreationContextFactory each time get is called. Every provider is resolved again on each
 * call, so nothing is cached here.
 */
public final class ContextModuleFactory implements ScopedProviderRef<CreationContextFactory> {
    private final Provider<Context> contextProvider;
    private final Provider<Clock> wallClockProvider;
    private final Provider<Clock> monotonicClockProvider;

    public ContextModuleFactory(final Provider<Context> contextProvider, final Provider<Clock> wallClockProvider, final Provider<Clock> monotonicClockProvider) {
        this.contextProvider = contextProvider;
        this.wallClockProvider = wallClockProvider;
        this.monotonicClockProvider = monotonicClockProvider;
    }

    public static ContextModuleFactory create(final Provider<Context> contextProvider, final Provider<Clock> wallClockProvider, final Provider<Clock> monotonicClockProvider) {
        return new ContextModuleFactory(contextProvider, wallClockProvider, monotonicClockProvider);
    }

    /**
     * The two clocks are passed by position, so swapping them changes which role each one
     * fills.
     */
    public static CreationContextFactory newInstance(final Context context, final Clock wallClock, final Clock monotonicClock) {
        return new CreationContextFactory(context, wallClock, monotonicClock);
    }

    @Override
    public CreationContextFactory get() {
        return newInstance(contextProvider.get(), wallClockProvider.get(), monotonicClockProvider.get());
    }
}
