// Stand-in for ML Kit's Barcode.UrlBookmark parcel creator: reads the field ids StringPairParcel
// writes.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringPairParcelCreator implements Parcelable.Creator<StringPairParcel> {
  @Override
  public StringPairParcel createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String name = null;
    String value = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 1:
        name = SafeParcelReader.createString(parcel, header);
        break;
      case 2:
        value = SafeParcelReader.createString(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new StringPairParcel(name, value);
  }

  @Override
  public StringPairParcel[] newArray(int size) {
    return new StringPairParcel[size];
  }
}
