// Stand-in for ML Kit's Barcode.Sms parcel (renamed barcode.aidl.StringPair), written under the
// field ids StringPairCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class StringPair extends ParcelBase {
  public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
  private final String message;
  private final String phoneNumber;

  public StringPair(String message, String phoneNumber) {
    this.message = message;
    this.phoneNumber = phoneNumber;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeString(dest, 1, message, false);
    ParcelWriter.writeString(dest, 2, phoneNumber, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
