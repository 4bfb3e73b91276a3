/*
 * Rebuilds a BarcodeResult from a parcel written by its writeToParcel. Fields are read in whatever
 * order they appear, and each is matched by id to a local variable. Ids it does not know are
 * skipped. Ids that never appear leave their defaults, 0 for ints and null otherwise, so a writer
 * with more or fewer fields still decodes.
 */
package barcode.aidl;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BarcodeResultCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String rawValue = null;
    int format = 0;
    // Returns the position just past this object's block and leaves the parcel positioned after
    // the header.
    int end = SafeParcelReader.validateObjectHeader(parcel);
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
    // Reading stops at the end position returned by validateObjectHeader, so a nested object
    // cannot run past its own block.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // If an id appears twice, the later value overwrites the earlier one.
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        format = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        value = SafeParcelReader.createString(parcel, header);
        break;
      case 3:
        rawValue = SafeParcelReader.createString(parcel, header);
        break;
      case 4:
        rawBytes = SafeParcelReader.createByteArray(parcel, header);
        break;
      case 5:
        points = SafeParcelReader.createTypedArray(parcel, header, Point.CREATOR);
        break;
      case 6:
        errorCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 7:
        address = SafeParcelReader.createParcelable(parcel, header, Address.CREATOR);
        break;
      case 8:
        intString = SafeParcelReader.createParcelable(parcel, header, IntString.CREATOR);
        break;
      case 9:
        // Kept in pair, which the constructor call below passes in the stringPair slot. The
        // argument order there, not these variable names, decides which field each value fills.
        pair = SafeParcelReader.createParcelable(parcel, header, StringPair.CREATOR);
        break;
      case 10:
        labeledCount = SafeParcelReader.createParcelable(parcel, header, LabeledCountParcel.CREATOR);
        break;
      case 11:
        stringPairParcel = SafeParcelReader.createParcelable(parcel, header, StringPairParcel.CREATOR);
        break;
      case 12:
        phone = SafeParcelReader.createParcelable(parcel, header, Phone.CREATOR);
        break;
      case 13:
        dualRange = SafeParcelReader.createParcelable(parcel, header, DualRange.CREATOR);
        break;
      case 14:
        multiPart = SafeParcelReader.createParcelable(parcel, header, MultiPart.CREATOR);
        break;
      case 15:
        url = SafeParcelReader.createParcelable(parcel, header, Url.CREATOR);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    // Throws if reading ended past the block end, which happens when a field's stored size
    // disagrees with the data.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new BarcodeResult(format, value, rawValue, rawBytes, points, errorCode, address, intString, pair, labeledCount, stringPairParcel, phone, dualRange, multiPart, url);
  }

  /**
   * Only allocates; every element stays null until the caller fills it.
   */
  public final Object[] newArray(int size) {
    return new BarcodeResult[size];
  }
}
