package app.di;

import static org.junit.Assert.assertTrue;

import app.provider.PrimaryInstanceProvider;
import app.provider.SecondaryInstanceProvider;
import javax.inject.Provider;

import org.junit.Test;

public class ContextModuleFactoryTest {
    /** The graph hands the Instance providers to the factory as its DataProvider providers. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void buildsFromTheProvidersClocks() {
        long before = System.currentTimeMillis();
        SessionRepository repository = ContextModuleFactory.create(() -> null,
                (Provider) PrimaryInstanceProvider.getInstance(), (Provider) SecondaryInstanceProvider.getInstance()).get();
        assertTrue(repository.wallClock.getTime() >= before);
    }
}
