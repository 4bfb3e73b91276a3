package barcode.aidl;

import android.os.IInterface;

import wrapper.ObjectHolder;

/**
 * Implemented by BarcodeScannerCreatorStub and called through transaction code 1.
 */
public interface BarcodeScannerCreator extends IInterface {
  BarcodeScanner newBarcodeScanner(ObjectHolder wrapper, ScannerOptions scannerOptions);
}
