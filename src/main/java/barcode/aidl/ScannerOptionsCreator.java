package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Only field id 1 is read. Other ids are skipped, and value stays 0 when field 1 is absent.
 */
public final class ScannerOptionsCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int position = ParcelReader.beginReading(parcel);
    int value = 0;
    while (parcel.dataPosition() < position) {
      int param = ParcelReader.readHeader(parcel);
      if (ParcelReader.getFieldId(param) != 1) {
        ParcelReader.skipUnknownField(parcel, param);
      } else {
        value = ParcelReader.readInt(parcel, param);
      }
    }
    ParcelReader.endReading(parcel, position);
    return new ScannerOptions(value);
  }

  public final Object[] newArray(int size) {
    return new ScannerOptions[size];
  }
}
