/*
 * Safe parcelable wrapping one int option value under id 1. ScannerOptionsCreator reads it back,
 * and the creator proxy sends it with each newBarcodeScanner call.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScannerOptions extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ScannerOptions> CREATOR = new ScannerOptionsCreator();
  private final int value;

  public ScannerOptions(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    // Ints are always written, so the reader gets the value even when it is 0.
    SafeParcelWriter.writeInt(dest, 1, value);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
