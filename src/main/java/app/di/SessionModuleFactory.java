package app.di;

import android.content.Context;

import app.inject.ScopedProviderRef;
import javax.inject.Provider;

public final class SessionModuleFactory implements ScopedProviderRef<TextValue> {
    private final Provider<Context> contextProvider;
    private final Provider<SessionRepository> sessionProvider;

    public SessionModuleFactory(final Provider<Context> contextProvider, final Provider<SessionRepository> sessionProvider) {
        this.contextProvider = contextProvider;
        this.sessionProvider = sessionProvider;
    }

    public static SessionModuleFactory create(final Provider<Context> contextProvider, final Provider<SessionRepository> sessionProvider) {
        return new SessionModuleFactory(contextProvider, sessionProvider);
    }

    /**
     * The argument is typed as Object and cast here. Anything other than a SessionRepository
     * throws ClassCastException.
     */
    public static TextValue newInstance(final Context context, final Object sessionRepository) {
        return new TextValue(context, (SessionRepository) sessionRepository);
    }

    @Override
    public TextValue get() {
        // Returns a new TextValue on every call.
        return newInstance(contextProvider.get(), sessionProvider.get());
    }
}
