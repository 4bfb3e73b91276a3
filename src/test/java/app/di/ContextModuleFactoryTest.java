/*
 * Checks that ContextModuleFactory, given a provider returning null and the two singleton instance
 * providers, yields a CreationContextFactory whose wallClock reads no earlier than a time taken
 * just before creation.
 */
package app.di;

import static org.junit.Assert.assertTrue;

import app.provider.PrimaryInstanceProvider;
import app.provider.SecondaryInstanceProvider;

import org.junit.Test;

public class ContextModuleFactoryTest {
    /** The graph hands the clock providers to the factory. */
    @Test
    public void buildsFromTheProvidersClocks() {
        long before = System.currentTimeMillis();
        CreationContextFactory factory = ContextModuleFactory.create(() -> null,
                PrimaryInstanceProvider.getInstance(), SecondaryInstanceProvider.getInstance()).get();
        assertTrue(factory.wallClock.getTime() >= before);
    }
}
