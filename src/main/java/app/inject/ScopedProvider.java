package app.inject;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Wraps a {@link Provider} and calls it only once; all subsequent calls to
 * {@link Provider#get()} return that same value.
 */
public final class ScopedProvider<T> implements Provider<T> {
    /**
     * Sentinel for "not yet computed", so a computed null is stored and not computed again.
     */
    private static final Object UNSET = new Object();
    private volatile Provider<T> provider;
    private volatile Object value = UNSET;

    private ScopedProvider(Provider<T> delegate) {
        this.provider = delegate;
    }

    /**
     * Creates a new scoped provider that wraps {@code provider}. A provider that is
     * already scoped is returned as is.
     */
    public static <P extends Provider<T>, T> Provider<T> of(P provider) {
        Preconditions.checkNotNull(provider);
        // Already scoped providers are returned as is, so a provider is never wrapped twice.
        return provider instanceof ScopedProvider
                ? provider
                : new ScopedProvider<T>(provider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Double-checked locking: the volatile read skips the lock once a value is set.
        Object result = value;
        if (result == UNSET) {
            synchronized (this) {
                result = value;
                if (result == UNSET) {
                    // This call may re-enter get() on the same thread, since the lock is reentrant,
                    // and store a value first; checkResult then compares the two.
                    result = provider.get();
                    value = checkResult(value, result);
                    // The delegate is never called again, so it is dropped and can be collected.
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    public static Object checkResult(Object oldValue, Object newValue) {
        // A recursive call that produced the same instance is accepted; a different one throws.
        if (oldValue != UNSET && oldValue != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning"
                            + " different results: " + oldValue + " & " + newValue + ". This is likely "
                            + "due to a circular dependency.");
        }
        return newValue;
    }
}
