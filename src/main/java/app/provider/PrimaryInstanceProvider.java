/*
 * Supplies the event clock from TimeModule as a Clock. The single instance is built by the nested
 * holder on the first getInstance() call, and get() defers to the static provideInstance(), so
 * both paths run the same non-null check.
 */
package app.provider;

import app.inject.ScopedProviderRef;

import com.google.android.datatransport.runtime.time.Clock;

import dagger.internal.Preconditions;

public final class PrimaryInstanceProvider implements ScopedProviderRef<Clock> {
	public static PrimaryInstanceProvider getInstance() {
		return Holder.INSTANCE;
	}
	
	private static final class Holder {
		private static final PrimaryInstanceProvider INSTANCE = new PrimaryInstanceProvider();
	}
	
	public static Clock provideInstance() {
		return Preconditions.checkNotNull(TimeModule.eventClock(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Clock get() {
		return provideInstance();
	}
}
