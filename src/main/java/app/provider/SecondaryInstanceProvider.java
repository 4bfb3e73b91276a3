package app.provider;

import app.inject.ScopedProviderRef;

import dagger.internal.Preconditions;

public final class SecondaryInstanceProvider implements ScopedProviderRef<Instance>  {
	public static SecondaryInstanceProvider getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * Created only on the first getInstance call, and JVM class initialization makes this
	 * thread-safe.
	 */
	private static final class Holder {
		private static final SecondaryInstanceProvider INSTANCE = new SecondaryInstanceProvider();
	}
	
	public static Instance provideInstance() {
		return Preconditions.checkNotNull(ControlPoint.secondary(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Instance get() {
		// Nothing is cached, so each call reads ControlPoint.secondary() again.
		return provideInstance();
	}
}
