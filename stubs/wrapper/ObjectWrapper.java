// Stand-in for Play services' com.google.android.gms.dynamic.ObjectWrapper: a binder that carries
// an object within the process.
package wrapper;

import android.os.Binder;
import android.os.IBinder;

public final class ObjectWrapper extends Binder implements IObjectWrapper {
    static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    private final Object object;

    private ObjectWrapper(Object object) {
        this.object = object;
        attachInterface(this, DESCRIPTOR);
    }

    public static IObjectWrapper wrap(Object object) {
        return new ObjectWrapper(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(IObjectWrapper wrapper) {
        IBinder binder = wrapper.asBinder();
        if (binder instanceof ObjectWrapper) {
            return (T) ((ObjectWrapper) binder).object;
        }
        throw new IllegalArgumentException("Not an object of this process: " + binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
