// Stand-in for ML Kit's Barcode.WiFi parcel creator: reads the field ids LabeledCountParcel writes.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class LabeledCountParcelCreator implements Parcelable.Creator<LabeledCountParcel> {
  @Override
  public LabeledCountParcel createFromParcel(Parcel parcel) {
    int end = ParcelReader.beginReading(parcel);
    String name = null;
    String label = null;
    int count = 0;
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
      case 1:
        name = ParcelReader.readString(parcel, header);
        break;
      case 2:
        label = ParcelReader.readString(parcel, header);
        break;
      case 3:
        count = ParcelReader.readInt(parcel, header);
        break;
      default:
        ParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    ParcelReader.endReading(parcel, end);
    return new LabeledCountParcel(name, label, count);
  }

  @Override
  public LabeledCountParcel[] newArray(int size) {
    return new LabeledCountParcel[size];
  }
}
