package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Ids 1 to 5 are strings and ids 6 and 7 are nested ScanRequestConfig objects. Absent fields stay
 * null. Unknown ids are skipped.
 */
public final class DualRangeCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
    ScanRequestConfig firstConfig = null;
    ScanRequestConfig secondConfig = null;
    String third = null;
    String fourth = null;
    String fifth = null;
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
        firstConfig = ParcelReader.readParcelable(parcel, param, ScanRequestConfig.CREATOR);
        break;
      case 7:
        secondConfig = ParcelReader.readParcelable(parcel, param, ScanRequestConfig.CREATOR);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, param);
        break;
      }
    }
    ParcelReader.endReading(parcel, position);
    // Arguments follow id order, with the five strings first and then the two configs. Keep this
    // order in step with the DualRange constructor.
    return new DualRange(first, second, third, fourth, fifth, firstConfig, secondConfig);
  }

  public final Object[] newArray(int size) {
    return new DualRange[size];
  }
}
