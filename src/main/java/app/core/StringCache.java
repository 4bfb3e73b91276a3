/*
 * Lowercases strings and remembers each result per input. When lowering changes nothing, the input
 * instance itself is stored and returned, and null maps to null.
 */
package app.core;

import java.util.HashMap;

final public class StringCache {

    final private static HashMap<String, String> cache = new HashMap<>();

    public static synchronized String intern(final String string) {
        if (null == string) {
            return null;
        }
        String lower = cache.get(string);
        if (null == lower) {
            lower = string.toLowerCase();
            if (lower.equals(string)) {
                lower = string;
            }
            cache.put(string, lower);
        }
        return lower;
    }
}
