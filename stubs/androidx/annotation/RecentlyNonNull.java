// Stand-in for androidx.annotation.RecentlyNonNull, a marker of the Android SDK stubs that no
// androidx.annotation artifact ships.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
