package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Id 1 holds the first string and id 2 the second. Absent fields stay null. Unknown ids are
 * skipped.
 */
public final class StringPairCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
    int end = ParcelReader.beginReading(parcel);
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
      case 1:
        first = ParcelReader.readString(parcel, header);
        break;
      case 2:
        second = ParcelReader.readString(parcel, header);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    ParcelReader.endReading(parcel, end);
    return new StringPair(first, second);
  }

  public final Object[] newArray(int size) {
    return new StringPair[size];
  }
}
