/*
 * Safe parcelable holding a name and a value string under ids 1 and 2; its CREATOR,
 * StringPairParcelCreator, must read the same ids.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringPairParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<StringPairParcel> CREATOR = new StringPairParcelCreator();
  private final String name;
  private final String value;

  public StringPairParcel(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    // A null name or value writes no field at all, so nothing for that id appears in the block.
    SafeParcelWriter.writeString(dest, 1, name, false);
    SafeParcelWriter.writeString(dest, 2, value, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
