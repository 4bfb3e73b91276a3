// Stand-in for ML Kit's Barcode.CalendarEvent parcel (here DualRange), written
// under the field ids DualRangeCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class DualRange extends AbstractSafeParcelable {
  public static final Parcelable.Creator<DualRange> CREATOR = new DualRangeCreator();
  private final String summary;
  private final String description;
  private final String location;
  private final String organizer;
  private final String status;
  private final ScanRequestConfig start;
  private final ScanRequestConfig end;

  public DualRange(String summary, String description, String location, String organizer, String status, ScanRequestConfig start, ScanRequestConfig end) {
    this.summary = summary;
    this.description = description;
    this.location = location;
    this.organizer = organizer;
    this.status = status;
    this.start = start;
    this.end = end;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, summary, false);
    SafeParcelWriter.writeString(dest, 2, description, false);
    SafeParcelWriter.writeString(dest, 3, location, false);
    SafeParcelWriter.writeString(dest, 4, organizer, false);
    SafeParcelWriter.writeString(dest, 5, status, false);
    SafeParcelWriter.writeParcelable(dest, 6, start, flags, false);
    SafeParcelWriter.writeParcelable(dest, 7, end, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
