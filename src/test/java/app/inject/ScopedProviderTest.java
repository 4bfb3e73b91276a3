package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ScopedProviderTest {
    @Test
    public void callsItsDelegateOnce() {
        int[] calls = {0};
        s1.a_2<Object> scoped = ScopedProvider.of(new s1.a_2<Object>() {
            @Override
            public Object a() {
                calls[0]++;
                return new Object();
            }
        });
        assertSame(scoped.a(), scoped.get());
        assertEquals(1, calls[0]);
        assertSame(scoped, ScopedProvider.of(scoped));
    }
}
