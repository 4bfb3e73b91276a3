/*
 * Rebuilds a DualRange from a safe parcel. Ids 1 to 5 are strings, and ids 6 and 7 are nested
 * ScanRequestConfig objects read through that class's CREATOR. Unknown ids are skipped, and absent
 * ones stay null.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DualRangeCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
    ScanRequestConfig firstConfig = null;
    ScanRequestConfig secondConfig = null;
    String third = null;
    String fourth = null;
    String fifth = null;
    // Every field must lie before end. The nested configs carry their own headers and sizes, so
    // they are bounded the same way inside this block.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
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
        firstConfig = SafeParcelReader.createParcelable(parcel, header, ScanRequestConfig.CREATOR);
        break;
      case 7:
        secondConfig = SafeParcelReader.createParcelable(parcel, header, ScanRequestConfig.CREATOR);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // The variables are declared out of id order, but this argument order follows the ids: strings
    // 1 to 5, then configs 6 and 7.
    return new DualRange(first, second, third, fourth, fifth, firstConfig, secondConfig);
  }

  public final Object[] newArray(int size) {
    return new DualRange[size];
  }
}
