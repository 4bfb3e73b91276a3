// Stand-in for ML Kit's Barcode.CalendarEvent parcel (renamed barcode.aidl.DualRange), written
// under the field ids DualRangeCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class DualRange extends ParcelBase {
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
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeString(dest, 1, summary, false);
    ParcelWriter.writeString(dest, 2, description, false);
    ParcelWriter.writeString(dest, 3, location, false);
    ParcelWriter.writeString(dest, 4, organizer, false);
    ParcelWriter.writeString(dest, 5, status, false);
    ParcelWriter.writeParcelable(dest, 6, start, flags, false);
    ParcelWriter.writeParcelable(dest, 7, end, flags, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
