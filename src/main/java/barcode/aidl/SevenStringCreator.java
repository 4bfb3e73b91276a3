package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Seven string fields use ids 1 to 7 and are passed to the constructor in id order. Absent fields
 * stay null. Unknown ids are skipped.
 */
public final class SevenStringCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
    String third = null;
    String fourth = null;
    String fifth = null;
    String sixth = null;
    String seventh = null;
    int position = ParcelReader.beginReading(parcel);
    while (parcel.dataPosition() < position) {
      int param = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(param)) {
      case 1:
        first = ParcelReader.readString(parcel, param);
        break;
      case 2:
        second = ParcelReader.readString(parcel, param);
        break;
      case 3:
        third = ParcelReader.readString(parcel, param);
        break;
      case 4:
        fourth = ParcelReader.readString(parcel, param);
        break;
      case 5:
        fifth = ParcelReader.readString(parcel, param);
        break;
      case 6:
        sixth = ParcelReader.readString(parcel, param);
        break;
      case 7:
        seventh = ParcelReader.readString(parcel, param);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, param);
        break;
      }
    }
    ParcelReader.endReading(parcel, position);
    return new SevenString(first, second, third, fourth, fifth, sixth, seventh);
  }

  public final Object[] newArray(int size) {
    return new SevenString[size];
  }
}
