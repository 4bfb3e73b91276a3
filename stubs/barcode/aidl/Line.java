// Stand-in for ML Kit's Barcode.Address parcel (renamed barcode.aidl.Line): only its CREATOR is
// used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelReader;
import parcel.ParcelWriter;

public final class Line extends ParcelBase {
  public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
    @Override
    public Line createFromParcel(Parcel parcel) {
      parcel.setDataPosition(ParcelReader.beginReading(parcel));
      return new Line();
    }

    @Override
    public Line[] newArray(int size) {
      return new Line[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelWriter.finishObjectHeader(dest, ParcelWriter.beginObjectHeader(dest));
  }
}
