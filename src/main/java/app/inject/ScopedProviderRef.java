package app.inject;

import javax.inject.Provider;

/**
 * Adds no members of its own to Provider.
 */
public interface ScopedProviderRef<T> extends Provider<T> {}
