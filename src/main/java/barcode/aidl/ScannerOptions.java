package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

/**
 * Carries one int under field id 1. ScannerOptionsCreator reads it back and uses 0 when it is
 * absent.
 */
public final class ScannerOptions extends ParcelBase {
  public static final Parcelable.Creator<ScannerOptions> CREATOR = new ScannerOptionsCreator();
  private final int value;

  public ScannerOptions(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeInt(dest, 1, value);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
