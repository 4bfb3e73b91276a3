// Stand-in for ML Kit's Barcode.UrlBookmark parcel creator: reads the field ids StringPairParcel
// writes.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StringPairParcelCreator implements Parcelable.Creator<StringPairParcel> {
  @Override
  public StringPairParcel createFromParcel(Parcel parcel) {
    int end = ParcelReader.beginReading(parcel);
    String name = null;
    String value = null;
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
      case 1:
        name = ParcelReader.readString(parcel, header);
        break;
      case 2:
        value = ParcelReader.readString(parcel, header);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    ParcelReader.endReading(parcel, end);
    return new StringPairParcel(name, value);
  }

  @Override
  public StringPairParcel[] newArray(int size) {
    return new StringPairParcel[size];
  }
}
