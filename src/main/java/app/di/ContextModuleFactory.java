package app.di;

import android.content.Context;

import app.inject.ScopedProviderRef;
import app.provider.DataProvider;
import javax.inject.Provider;

/**
 * Builds a new SessionRepository each time get is called. Every provider is resolved again on each
 * call, so nothing is cached here.
 */
public final class ContextModuleFactory implements ScopedProviderRef<SessionRepository> {
    private final Provider<Context> contextProvider;
    private final Provider<DataProvider> firstProvider;
    private final Provider<DataProvider> secondProvider;

    public ContextModuleFactory(final Provider<Context> contextProvider, final Provider<DataProvider> firstProvider, final Provider<DataProvider> secondProvider) {
        this.contextProvider = contextProvider;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static ContextModuleFactory create(final Provider<Context> contextProvider, final Provider<DataProvider> firstProvider, final Provider<DataProvider> secondProvider) {
        return new ContextModuleFactory(contextProvider, firstProvider, secondProvider);
    }

    /**
     * The two DataProviders are passed by position, so swapping them changes which role each one
     * fills.
     */
    public static SessionRepository newInstance(final Context context, final DataProvider firstProvider, final DataProvider secondProvider) {
        return new SessionRepository(context, firstProvider, secondProvider);
    }

    @Override
    public SessionRepository get() {
        return newInstance(contextProvider.get(), firstProvider.get(), secondProvider.get());
    }
}
