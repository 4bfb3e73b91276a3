package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Ids 1 to 6 are ints, id 7 is a boolean and id 8 is the label. Absent fields stay 0, false or
 * null. Unknown ids are skipped.
 */
public final class ScanConfigCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int position = ParcelReader.beginReading(parcel);
    String label = null;
    int first = 0;
    int second = 0;
    int third = 0;
    int fourth = 0;
    int fifth = 0;
    int sixth = 0;
    boolean flag = false;
    while (parcel.dataPosition() < position) {
      int param = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(param)) {
      case 1:
        first = ParcelReader.readInt(parcel, param);
        break;
      case 2:
        second = ParcelReader.readInt(parcel, param);
        break;
      case 3:
        third = ParcelReader.readInt(parcel, param);
        break;
      case 4:
        fourth = ParcelReader.readInt(parcel, param);
        break;
      case 5:
        fifth = ParcelReader.readInt(parcel, param);
        break;
      case 6:
        sixth = ParcelReader.readInt(parcel, param);
        break;
      case 7:
        flag = ParcelReader.readBoolean(parcel, param);
        break;
      case 8:
        label = ParcelReader.readString(parcel, param);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, param);
        break;
      }
    }
    ParcelReader.endReading(parcel, position);
    // The label is read last by id but is the final constructor argument, after the boolean.
    return new ScanRequestConfig(first, second, third, fourth, fifth, sixth, flag, label);
  }

  public final Object[] newArray(int size) {
    return new ScanRequestConfig[size];
  }
}
