/*
 * Rebuilds a SevenString from a safe parcel holding up to seven strings under ids 1 to 7; any
 * other id is skipped.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SevenStringCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
    String third = null;
    String fourth = null;
    String fifth = null;
    String sixth = null;
    String seventh = null;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // Each id maps to one slot, so the strings can arrive in any order. A missing id leaves its
      // slot null, which is also how a null string the writer skipped comes through.
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        first = SafeParcelReader.createString(parcel, header);
        break;
      case 2:
        second = SafeParcelReader.createString(parcel, header);
        break;
      case 3:
        third = SafeParcelReader.createString(parcel, header);
        break;
      case 4:
        fourth = SafeParcelReader.createString(parcel, header);
        break;
      case 5:
        fifth = SafeParcelReader.createString(parcel, header);
        break;
      case 6:
        sixth = SafeParcelReader.createString(parcel, header);
        break;
      case 7:
        seventh = SafeParcelReader.createString(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Argument position equals field id, so renumbering a field means moving its argument too.
    return new SevenString(first, second, third, fourth, fifth, sixth, seventh);
  }

  public final Object[] newArray(int size) {
    return new SevenString[size];
  }
}
