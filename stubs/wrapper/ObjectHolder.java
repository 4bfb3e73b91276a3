// Stand-in for Play services' IObjectWrapper as ML Kit's barcode AIDL names it (wrapper.ObjectHolder):
// an object handed over a binder; Unwrapper is IObjectWrapper.Stub.asInterface.
package wrapper;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectHolder extends IInterface {
    final class Unwrapper {
        private Unwrapper() {
        }

        /** A binder of this process gives its wrapper; any other binder is held as it is. */
        public static ObjectHolder fromBinder(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(ObjectWrapper.DESCRIPTOR);
            return local instanceof ObjectHolder ? (ObjectHolder) local : () -> binder;
        }
    }
}
