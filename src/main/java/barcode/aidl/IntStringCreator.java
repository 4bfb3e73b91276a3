/*
 * Rebuilds an IntString from a safe parcel: id 1 is the number and id 2 the text. Other ids are
 * skipped.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntStringCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Stays 0, and text stays null, when their fields are absent, for example when the writer left
    // out a null string.
    int number = 0;
    String text = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        number = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        text = SafeParcelReader.createString(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntString(number, text);
  }

  public final Object[] newArray(int size) {
    return new IntString[size];
  }
}
