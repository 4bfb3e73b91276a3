package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Id 1 is a nested SevenString, ids 2 and 3 are strings, and ids 4 to 7 are arrays. An array that
 * is not sent stays null rather than empty.
 */
public final class MultiPartCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    Address[] addresses = null;
    String[] strings = null;
    int position = ParcelReader.beginReading(parcel);
    String first = null;
    SevenString sevenString = null;
    String second = null;
    IntString[] intStrings = null;
    Line[] lines = null;
    while (parcel.dataPosition() < position) {
      int param = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(param)) {
      case 1:
        sevenString = ParcelReader.readParcelable(parcel, param, SevenString.CREATOR);
        break;
      case 2:
        first = ParcelReader.readString(parcel, param);
        break;
      case 3:
        second = ParcelReader.readString(parcel, param);
        break;
      case 4:
        intStrings = ParcelReader.readTypedArray(parcel, param, IntString.CREATOR);
        break;
      case 5:
        addresses = ParcelReader.readTypedArray(parcel, param, Address.CREATOR);
        break;
      case 6:
        strings = ParcelReader.readStringArray(parcel, param);
        break;
      case 7:
        lines = ParcelReader.readTypedArray(parcel, param, Line.CREATOR);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, param);
        break;
      }
    }
    ParcelReader.endReading(parcel, position);
    // Arguments follow id order from 1 to 7. Keep this order in step with the MultiPart
    // constructor.
    return new MultiPart(sevenString, first, second, intStrings, addresses, strings, lines);
  }

  public final Object[] newArray(int size) {
    return new MultiPart[size];
  }
}
