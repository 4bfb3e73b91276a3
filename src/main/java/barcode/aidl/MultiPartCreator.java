/*
 * Rebuilds a MultiPart from a safe parcel. It holds one nested SevenString and two strings. It
 * also holds IntString, Address and Line arrays, each built element by element through its
 * creator, plus a plain string array.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MultiPartCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    Address[] addresses = null;
    String[] strings = null;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String first = null;
    SevenString sevenString = null;
    String second = null;
    IntString[] intStrings = null;
    Line[] lines = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        sevenString = SafeParcelReader.createParcelable(parcel, header, SevenString.CREATOR);
        break;
      case 2:
        first = SafeParcelReader.createString(parcel, header);
        break;
      case 3:
        second = SafeParcelReader.createString(parcel, header);
        break;
      case 4:
        // Each typed array is read as a length followed by its elements. A field that never
        // appears leaves its array null, not empty.
        intStrings = SafeParcelReader.createTypedArray(parcel, header, IntString.CREATOR);
        break;
      case 5:
        addresses = SafeParcelReader.createTypedArray(parcel, header, Address.CREATOR);
        break;
      case 6:
        strings = SafeParcelReader.createStringArray(parcel, header);
        break;
      case 7:
        lines = SafeParcelReader.createTypedArray(parcel, header, Line.CREATOR);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // The argument order follows ids 1 to 7; the declaration order above has no effect.
    return new MultiPart(sevenString, first, second, intStrings, addresses, strings, lines);
  }

  public final Object[] newArray(int size) {
    return new MultiPart[size];
  }
}
