package app.inject;

/**
 * Adds no members of its own to s1.a_2.
 */
public interface ScopedProviderRef<T> extends s1.a_2<T> {}
