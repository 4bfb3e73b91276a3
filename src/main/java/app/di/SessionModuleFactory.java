/*
 * Supplies a MetadataBackendRegistry to the injection graph. It reads a Context and a
 * CreationContextFactory from two providers and passes them to the registry constructor. Callers
 * can take a factory through create and call get. They can also skip the providers and call
 * newInstance with values they already hold; both paths end in the same constructor.
 */
package app.di;

import android.content.Context;

import app.inject.ScopedProviderRef;
import javax.inject.Provider;

public final class SessionModuleFactory implements ScopedProviderRef<MetadataBackendRegistry> {
    private final Provider<Context> contextProvider;
    private final Provider<CreationContextFactory> creationContextFactoryProvider;

    /**
     * Only stores the providers. Neither is queried until get runs, so the values used are the
     * ones the providers give at each get call.
     */
    public SessionModuleFactory(final Provider<Context> contextProvider, final Provider<CreationContextFactory> creationContextFactoryProvider) {
        this.contextProvider = contextProvider;
        this.creationContextFactoryProvider = creationContextFactoryProvider;
    }

    public static SessionModuleFactory create(final Provider<Context> contextProvider, final Provider<CreationContextFactory> creationContextFactoryProvider) {
        return new SessionModuleFactory(contextProvider, creationContextFactoryProvider);
    }

    /**
     * The argument is typed as Object and cast here. Anything other than a CreationContextFactory
     * throws ClassCastException.
     */
    public static MetadataBackendRegistry newInstance(final Context context, final Object creationContextFactory) {
        return new MetadataBackendRegistry(context, (CreationContextFactory) creationContextFactory);
    }

    @Override
    public MetadataBackendRegistry get() {
        // Returns a new MetadataBackendRegistry on every call.
        return newInstance(contextProvider.get(), creationContextFactoryProvider.get());
    }
}
