package barcode.aidl;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Fields may arrive in any order and are matched by id. A field that is absent keeps its default,
 * null or 0.
 */
public final class BarcodeResultCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String rawValue = null;
    int format = 0;
    int position = ParcelReader.beginReading(parcel);
    LabeledCountParcel labeledCount = null;
    IntString intString = null;
    MultiPart multiPart = null;
    byte[] rawBytes = null;
    Address address = null;
    String value = null;
    DualRange dualRange = null;
    Point[] points = null;
    int errorCode = 0;
    Phone phone = null;
    StringPairParcel stringPairParcel = null;
    StringPair pair = null;
    Url url = null;
    // Reading stops at the end position returned by beginReading, so a nested object cannot run
    // past its own block.
    while (parcel.dataPosition() < position) {
      int param = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(param)) {
      case 1:
        format = ParcelReader.readInt(parcel, param);
        break;
      case 2:
        value = ParcelReader.readString(parcel, param);
        break;
      case 3:
        rawValue = ParcelReader.readString(parcel, param);
        break;
      case 4:
        rawBytes = ParcelReader.readByteArray(parcel, param);
        break;
      case 5:
        points = ParcelReader.readTypedArray(parcel, param, Point.CREATOR);
        break;
      case 6:
        errorCode = ParcelReader.readInt(parcel, param);
        break;
      case 7:
        address = ParcelReader.readParcelable(parcel, param, Address.CREATOR);
        break;
      case 8:
        intString = ParcelReader.readParcelable(parcel, param, IntString.CREATOR);
        break;
      case 9:
        // Id 9 is stored as pair and passed as the ninth constructor argument. Keep the argument
        // order in step with the BarcodeResult constructor.
        pair = ParcelReader.readParcelable(parcel, param, StringPair.CREATOR);
        break;
      case 10:
        labeledCount = ParcelReader.readParcelable(parcel, param, LabeledCountParcel.CREATOR);
        break;
      case 11:
        stringPairParcel = ParcelReader.readParcelable(parcel, param, StringPairParcel.CREATOR);
        break;
      case 12:
        phone = ParcelReader.readParcelable(parcel, param, Phone.CREATOR);
        break;
      case 13:
        dualRange = ParcelReader.readParcelable(parcel, param, DualRange.CREATOR);
        break;
      case 14:
        multiPart = ParcelReader.readParcelable(parcel, param, MultiPart.CREATOR);
        break;
      case 15:
        url = ParcelReader.readParcelable(parcel, param, Url.CREATOR);
        break;
      default:
        // Unknown ids are skipped, so parcels from a writer with extra fields still decode.
        ParcelReader.skipUnknownField(parcel, param);
        break;
      }
    }
    ParcelReader.endReading(parcel, position);
    return new BarcodeResult(format, value, rawValue, rawBytes, points, errorCode, address, intString, pair, labeledCount, stringPairParcel, phone, dualRange, multiPart, url);
  }

  public final Object[] newArray(int size) {
    return new BarcodeResult[size];
  }
}
