package barcode.aidl;

import android.os.IInterface;

import wrapper.ObjectHolder;

import java.util.List;

/**
 * Mirrors the three transaction codes handled by BarcodeScannerStub.
 */
public interface BarcodeScanner extends IInterface {
  void start();

  void stop();

  List<BarcodeResult> scan(ObjectHolder wrapper, ScanRequest scanRequest);
}
