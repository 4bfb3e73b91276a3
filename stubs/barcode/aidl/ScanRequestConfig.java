// Stand-in for ML Kit's CalendarDateTime parcel (here ScanRequestConfig), written
// under the field ids ScanConfigCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScanRequestConfig extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ScanRequestConfig> CREATOR = new ScanConfigCreator();
  private final int year;
  private final int month;
  private final int day;
  private final int hours;
  private final int minutes;
  private final int seconds;
  private final boolean utc;
  private final String rawValue;

  public ScanRequestConfig(int year, int month, int day, int hours, int minutes, int seconds, boolean utc, String rawValue) {
    this.year = year;
    this.month = month;
    this.day = day;
    this.hours = hours;
    this.minutes = minutes;
    this.seconds = seconds;
    this.utc = utc;
    this.rawValue = rawValue;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, year);
    SafeParcelWriter.writeInt(dest, 2, month);
    SafeParcelWriter.writeInt(dest, 3, day);
    SafeParcelWriter.writeInt(dest, 4, hours);
    SafeParcelWriter.writeInt(dest, 5, minutes);
    SafeParcelWriter.writeInt(dest, 6, seconds);
    SafeParcelWriter.writeBoolean(dest, 7, utc);
    SafeParcelWriter.writeString(dest, 8, rawValue, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
