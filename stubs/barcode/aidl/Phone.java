// Stand-in for ML Kit's Barcode.GeoPoint parcel (renamed barcode.aidl.Phone): only its CREATOR is
// used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelReader;
import parcel.ParcelWriter;

public final class Phone extends ParcelBase {
  public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
    @Override
    public Phone createFromParcel(Parcel parcel) {
      parcel.setDataPosition(ParcelReader.beginReading(parcel));
      return new Phone();
    }

    @Override
    public Phone[] newArray(int size) {
      return new Phone[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelWriter.finishObjectHeader(dest, ParcelWriter.beginObjectHeader(dest));
  }
}
