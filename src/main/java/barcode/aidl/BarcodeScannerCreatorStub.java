/*
 * Server side of the scanner creator. Subclasses implement newBarcodeScanner, and
 * dispatchTransaction unpacks incoming calls and passes them to it.
 */
package barcode.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class BarcodeScannerCreatorStub extends BinderStub implements BarcodeScannerCreator {
  public BarcodeScannerCreatorStub() {
    super("com.google.mlkit.vision.barcode.aidls.IBarcodeScannerCreator");
  }

  /**
   * In the same process the binder already is the implementation, so it is returned directly and
   * no parcels are used. Otherwise calls go through a proxy.
   */
  public static BarcodeScannerCreator asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface queryLocalInterface = binder.queryLocalInterface("com.google.mlkit.vision.barcode.aidls.IBarcodeScannerCreator");
    if (queryLocalInterface instanceof BarcodeScannerCreator) {
      return (BarcodeScannerCreator) queryLocalInterface;
    }
    return new BarcodeScannerCreatorProxy(binder);
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    if (code == 1) {
      // Reads the arguments in the order the proxy writes them: the object wrapper first, then the
      // options.
      BarcodeScanner newBarcodeScanner = newBarcodeScanner(IObjectWrapper.Stub.asInterface(data.readStrongBinder()), ParcelHelper.readParcelable(data, ScannerOptions.CREATOR));
      reply.writeNoException();
      ParcelHelper.writeParcelable(reply, newBarcodeScanner);
      return true;
    }
    // Any other code is left unhandled here.
    return false;
  }
}
