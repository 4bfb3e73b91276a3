package barcode.aidl;

import android.os.IBinder;

/**
 * Holds the remote binder behind the IBarcodeScannerCreator interface.
 */
public final class BarcodeScannerCreatorProxy extends BinderProxy implements BarcodeScannerCreator {
  BarcodeScannerCreatorProxy(IBinder remote) {
    super(remote, "com.google.mlkit.vision.barcode.aidls.IBarcodeScannerCreator");
  }
}
