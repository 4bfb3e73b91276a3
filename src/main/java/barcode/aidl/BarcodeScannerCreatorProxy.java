/*
 * Client side of the scanner creator. It packs the arguments into a parcel, sends them to the
 * remote binder and unpacks the returned scanner.
 */
package barcode.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BarcodeScannerCreatorProxy extends BinderProxy implements BarcodeScannerCreator {
  BarcodeScannerCreatorProxy(IBinder remote) {
    super(remote, "com.google.mlkit.vision.barcode.aidls.IBarcodeScannerCreator");
  }

  @Override
  public BarcodeScanner newBarcodeScanner(IObjectWrapper wrapper, ScannerOptions scannerOptions) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The interface token goes first so the receiving side can check that the caller uses the
      // same interface.
      data.writeInterfaceToken(interfaceName);
      ParcelHelper.writeParcelable(data, wrapper);
      ParcelHelper.writeParcelable(data, scannerOptions);
      // Flags 0 makes the call synchronous, so the reply is filled before transact returns.
      asBinder().transact(1, data, reply, 0);
      // Rethrows any exception the remote side wrote into the reply, before the result is read.
      reply.readException();
      IBinder scanner = reply.readStrongBinder();
      return scanner == null ? null : (BarcodeScanner) scanner.queryLocalInterface("com.google.mlkit.vision.barcode.aidls.IBarcodeScanner");
    } catch (RemoteException e) {
      // Turns the checked exception into an unchecked one, because the interface method declares
      // none.
      throw new IllegalStateException(e);
    } finally {
      // Runs on success and on failure, so both pooled parcels are always returned.
      data.recycle();
      reply.recycle();
    }
  }
}
