/*
 * Rebuilds a StringPair from a safe parcel: id 1 is the first string and id 2 the second. Other
 * ids are skipped.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringPairCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    String first = null;
    String second = null;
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
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Either string is null when its id was absent from the block.
    return new StringPair(first, second);
  }

  public final Object[] newArray(int size) {
    return new StringPair[size];
  }
}
