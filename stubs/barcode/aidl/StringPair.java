// Stand-in for ML Kit's Barcode.Sms parcel (here StringPair), written under the
// field ids StringPairCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringPair extends AbstractSafeParcelable {
  public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
  private final String message;
  private final String phoneNumber;

  public StringPair(String message, String phoneNumber) {
    this.message = message;
    this.phoneNumber = phoneNumber;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, message, false);
    SafeParcelWriter.writeString(dest, 2, phoneNumber, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
