// Stand-in for ML Kit's Barcode.Phone parcel (renamed barcode.aidl.IntString), written under the
// field ids IntStringCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class IntString extends ParcelBase {
  public static final Parcelable.Creator<IntString> CREATOR = new IntStringCreator();
  private final int type;
  private final String number;

  public IntString(int type, String number) {
    this.type = type;
    this.number = number;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeInt(dest, 1, type);
    ParcelWriter.writeString(dest, 2, number, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
