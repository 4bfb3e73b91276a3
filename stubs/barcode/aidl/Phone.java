// Stand-in for ML Kit's Barcode.GeoPoint parcel (here Phone): only its CREATOR is
// used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Phone extends AbstractSafeParcelable {
  public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
    @Override
    public Phone createFromParcel(Parcel parcel) {
      parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
      return new Phone();
    }

    @Override
    public Phone[] newArray(int size) {
      return new Phone[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes an empty object, where ML Kit's GeoPoint parcel carries latitude and longitude.
    SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest));
  }
}
