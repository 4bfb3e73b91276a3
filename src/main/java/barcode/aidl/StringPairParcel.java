package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

/**
 * Name and value are written under field ids 1 and 2. The matching creator must read those same
 * ids.
 */
public final class StringPairParcel extends ParcelBase {
  public static final Parcelable.Creator<StringPairParcel> CREATOR = new StringPairParcelCreator();
  private final String name;
  private final String value;

  public StringPairParcel(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    // The token from beginObjectHeader must be passed to finishObjectHeader after the last field.
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeString(dest, 1, name, false);
    ParcelWriter.writeString(dest, 2, value, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
