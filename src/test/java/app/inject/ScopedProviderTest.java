/*
 * Checks that ScopedProvider.of calls its delegate only once and returns that first object on
 * every get, and that wrapping an already scoped provider returns it unchanged.
 */
package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.inject.Provider;

import org.junit.Test;

public class ScopedProviderTest {
    @Test
    public void callsItsDelegateOnce() {
        int[] calls = {0};
        Provider<Object> scoped = ScopedProvider.of(new Provider<Object>() {
            @Override
            public Object get() {
                calls[0]++;
                return new Object();
            }
        });
        assertSame(scoped.get(), scoped.get());
        assertEquals(1, calls[0]);
        assertSame(scoped, ScopedProvider.of(scoped));
    }
}
