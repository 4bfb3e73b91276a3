/*
 * Server side of the scanner: transaction codes 1, 2 and 3 call start, stop and scan on the
 * subclass.
 */
package barcode.aidl;

import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class BarcodeScannerStub extends BinderStub implements BarcodeScanner {
  public BarcodeScannerStub() {
    super("com.google.mlkit.vision.barcode.aidls.IBarcodeScanner");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    List packedResults;

    switch (code) {
    case 1:
      start();
      // The no-exception marker is written before any result, which is what the caller's
      // readException expects to find first.
      reply.writeNoException();
      return true;
    case 2:
      stop();
      reply.writeNoException();
      return true;
    case 3:
      packedResults = scan(IObjectWrapper.Stub.asInterface(data.readStrongBinder()), ParcelHelper.readParcelable(data, ScanRequest.CREATOR));
      reply.writeNoException();
      // Each result is written with its own writeToParcel; a null list is written as length -1.
      reply.writeTypedList(packedResults);
      return true;
    default:
      return false;
    }
  }
}
