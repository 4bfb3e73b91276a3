package app.provider;

import app.inject.ScopedProviderRef;

import dagger.internal.Preconditions;

public final class PrimaryInstanceProvider implements ScopedProviderRef<Instance> {
	public static PrimaryInstanceProvider getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * The nested holder creates the single instance only on the first getInstance call, and JVM
	 * class initialization makes this thread-safe.
	 */
	private static final class Holder {
		private static final PrimaryInstanceProvider INSTANCE = new PrimaryInstanceProvider();
	}
	
	public static Instance provideInstance() {
		return Preconditions.checkNotNull(ControlPoint.primary(), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public Instance get() {
		return provideInstance();
	}
}
