/*
 * Defines the one binder call that yields a scanner; both the proxy and the stub use transaction
 * code 1 for it.
 */
package barcode.aidl;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BarcodeScannerCreator extends IInterface {
  BarcodeScanner newBarcodeScanner(IObjectWrapper wrapper, ScannerOptions scannerOptions);
}
