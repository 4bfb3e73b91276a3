// Stand-in for ML Kit's Barcode.Phone parcel (here IntString), written under the
// field ids IntStringCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntString extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntString> CREATOR = new IntStringCreator();
  private final int type;
  private final String number;

  public IntString(int type, String number) {
    this.type = type;
    this.number = number;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, type);
    SafeParcelWriter.writeString(dest, 2, number, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
