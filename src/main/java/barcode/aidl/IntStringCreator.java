package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Id 1 holds the number and id 2 the text. Absent fields stay 0 or null. Unknown ids are skipped.
 */
public final class IntStringCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.beginReading(parcel);
    int number = 0;
    String text = null;
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
      case 1:
        number = ParcelReader.readInt(parcel, header);
        break;
      case 2:
        text = ParcelReader.readString(parcel, header);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    ParcelReader.endReading(parcel, end);
    return new IntString(number, text);
  }

  public final Object[] newArray(int size) {
    return new IntString[size];
  }
}
