// Stand-in for ML Kit's PersonName parcel (here SevenString), written under the
// field ids SevenStringCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SevenString extends AbstractSafeParcelable {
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
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, formattedName, false);
    SafeParcelWriter.writeString(dest, 2, pronunciation, false);
    SafeParcelWriter.writeString(dest, 3, prefix, false);
    SafeParcelWriter.writeString(dest, 4, first, false);
    SafeParcelWriter.writeString(dest, 5, middle, false);
    SafeParcelWriter.writeString(dest, 6, last, false);
    SafeParcelWriter.writeString(dest, 7, suffix, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
