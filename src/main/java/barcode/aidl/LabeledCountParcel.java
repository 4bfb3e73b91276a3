package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

/**
 * Fields go under ids 1 (name), 2 (label) and 3 (count). A reader must use the same ids and types.
 */
public final class LabeledCountParcel extends ParcelBase {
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
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeString(dest, 1, name, false);
    ParcelWriter.writeString(dest, 2, label, false);
    ParcelWriter.writeInt(dest, 3, count);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
