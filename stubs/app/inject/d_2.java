// Stand-in for Dagger's dagger.internal.Preconditions as renamed by the app's shrinker (b = checkNotNull).
package app.inject;

public final class d_2 {
    private d_2() {
    }

    public static <T> T b(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
