/*
 * Defines the scanner calls carried over binder. BarcodeScannerStub maps start, stop and scan to
 * transaction codes 1, 2 and 3.
 */
package barcode.aidl;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface BarcodeScanner extends IInterface {
  void start();

  void stop();

  List<BarcodeResult> scan(IObjectWrapper wrapper, ScanRequest scanRequest);
}
