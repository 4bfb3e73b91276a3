// Stand-in for ML Kit's Barcode.WiFi parcel creator: reads the field ids LabeledCountParcel writes.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LabeledCountParcelCreator implements Parcelable.Creator<LabeledCountParcel> {
  @Override
  public LabeledCountParcel createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String name = null;
    String label = null;
    int count = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        name = SafeParcelReader.createString(parcel, header);
        break;
      case 2:
        label = SafeParcelReader.createString(parcel, header);
        break;
      case 3:
        count = SafeParcelReader.readInt(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new LabeledCountParcel(name, label, count);
  }

  @Override
  public LabeledCountParcel[] newArray(int size) {
    return new LabeledCountParcel[size];
  }
}
