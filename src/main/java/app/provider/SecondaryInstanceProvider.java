/*
 * Supplies the uptime clock from TimeModule as a Clock, built the same way as the event-clock
 * provider, with one instance created by the nested holder on first use.
 */
package app.provider;

import app.inject.ScopedProviderRef;

import com.google.android.datatransport.runtime.time.Clock;

import dagger.internal.Preconditions;

public final class SecondaryInstanceProvider implements ScopedProviderRef<Clock>  {
	public static SecondaryInstanceProvider getInstance() {
		return Holder.INSTANCE;
	}
	
	private static final class Holder {
		private static final SecondaryInstanceProvider INSTANCE = new SecondaryInstanceProvider();
	}
	
	/**
	 * Throws NullPointerException with this message if TimeModule.uptimeClock() returns null, so
	 * callers never receive null.
	 */
	public static Clock provideInstance() {
		return Preconditions.checkNotNull(TimeModule.uptimeClock(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Clock get() {
		// Nothing is cached, so each call reads TimeModule.uptimeClock() again.
		return provideInstance();
	}
}
