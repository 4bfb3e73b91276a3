// Stand-in for ML Kit's Barcode.DriverLicense parcel (renamed barcode.aidl.Url): only its CREATOR
// is used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelReader;
import parcel.ParcelWriter;

public final class Url extends ParcelBase {
  public static final Parcelable.Creator<Url> CREATOR = new Parcelable.Creator<Url>() {
    @Override
    public Url createFromParcel(Parcel parcel) {
      parcel.setDataPosition(ParcelReader.beginReading(parcel));
      return new Url();
    }

    @Override
    public Url[] newArray(int size) {
      return new Url[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelWriter.finishObjectHeader(dest, ParcelWriter.beginObjectHeader(dest));
  }
}
