// Stand-in for ML Kit's image frame metadata parcel (renamed barcode.aidl.ScanRequest): only its
// CREATOR is used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelReader;
import parcel.ParcelWriter;

public final class ScanRequest extends ParcelBase {
  public static final Parcelable.Creator<ScanRequest> CREATOR = new Parcelable.Creator<ScanRequest>() {
    @Override
    public ScanRequest createFromParcel(Parcel parcel) {
      parcel.setDataPosition(ParcelReader.beginReading(parcel));
      return new ScanRequest();
    }

    @Override
    public ScanRequest[] newArray(int size) {
      return new ScanRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelWriter.finishObjectHeader(dest, ParcelWriter.beginObjectHeader(dest));
  }
}
