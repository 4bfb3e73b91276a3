/*
 * Safe parcelable holding two strings and a count, written under ids 1, 2 and 3; its CREATOR must
 * read the same ids.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LabeledCountParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<LabeledCountParcel> CREATOR = new LabeledCountParcelCreator();
  private final String name;
  private final String label;
  private final int count;

  public LabeledCountParcel(String name, String label, int count) {
    this.name = name;
    this.label = label;
    this.count = count;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    // Null strings write no field, while the count at id 3 is always written, even when it is 0.
    SafeParcelWriter.writeString(dest, 1, name, false);
    SafeParcelWriter.writeString(dest, 2, label, false);
    SafeParcelWriter.writeInt(dest, 3, count);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
