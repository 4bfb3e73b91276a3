// Stand-in for Dagger's javax.inject.Provider as the app's shrinker renamed it (s1.a_2, get() as a()).
// Implementations override either name; each calls the other.
package s1;

public interface a_2<T> extends injection.Provider<T> {
    default T a() {
        return get();
    }

    @Override
    default T get() {
        return a();
    }
}
