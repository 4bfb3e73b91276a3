// Stand-in for ML Kit's PersonName parcel (renamed barcode.aidl.SevenString), written under the
// field ids SevenStringCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class SevenString extends ParcelBase {
  public static final Parcelable.Creator<SevenString> CREATOR = new SevenStringCreator();
  private final String formattedName;
  private final String pronunciation;
  private final String prefix;
  private final String first;
  private final String middle;
  private final String last;
  private final String suffix;

  public SevenString(String formattedName, String pronunciation, String prefix, String first, String middle, String last, String suffix) {
    this.formattedName = formattedName;
    this.pronunciation = pronunciation;
    this.prefix = prefix;
    this.first = first;
    this.middle = middle;
    this.last = last;
    this.suffix = suffix;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeString(dest, 1, formattedName, false);
    ParcelWriter.writeString(dest, 2, pronunciation, false);
    ParcelWriter.writeString(dest, 3, prefix, false);
    ParcelWriter.writeString(dest, 4, first, false);
    ParcelWriter.writeString(dest, 5, middle, false);
    ParcelWriter.writeString(dest, 6, last, false);
    ParcelWriter.writeString(dest, 7, suffix, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
