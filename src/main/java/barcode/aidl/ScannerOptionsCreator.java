/*
 * Rebuilds ScannerOptions from a parcel written by its writeToParcel, reading only id 1.
 */
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScannerOptionsCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int value = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // Any other id is skipped by its stored size. If id 1 is absent, value stays 0; if it
      // repeats, the last one wins.
      if (SafeParcelReader.getFieldId(header) != 1) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        value = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ScannerOptions(value);
  }

  public final Object[] newArray(int size) {
    return new ScannerOptions[size];
  }
}
