/*
 * Rebuilds a ScanRequestConfig from a safe parcel: ids 1 to 6 are ints, id 7 a boolean and id 8 a
 * string. The class it builds has a different name from this creator, and newArray also returns
 * ScanRequestConfig arrays.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScanConfigCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String label = null;
    int first = 0;
    int second = 0;
    int third = 0;
    int fourth = 0;
    int fifth = 0;
    int sixth = 0;
    boolean flag = false;
    // Absent fields keep their defaults: 0 for the ints, false for the flag and null for the
    // label. Extra ids are skipped.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        first = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        second = SafeParcelReader.readInt(parcel, header);
        break;
      case 3:
        third = SafeParcelReader.readInt(parcel, header);
        break;
      case 4:
        fourth = SafeParcelReader.readInt(parcel, header);
        break;
      case 5:
        fifth = SafeParcelReader.readInt(parcel, header);
        break;
      case 6:
        sixth = SafeParcelReader.readInt(parcel, header);
        break;
      case 7:
        flag = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 8:
        label = SafeParcelReader.createString(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // The label is declared first but passed last, in line with its id 8.
    return new ScanRequestConfig(first, second, third, fourth, fifth, sixth, flag, label);
  }

  public final Object[] newArray(int size) {
    return new ScanRequestConfig[size];
  }
}
