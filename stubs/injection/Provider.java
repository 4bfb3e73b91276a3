// Stand-in for javax.inject.Provider (renamed injection.Provider).
package injection;

public interface Provider<T> {
    T get();
}
