// Stand-in for ML Kit's Barcode.DriverLicense parcel (here Url): only its CREATOR
// is used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Url extends AbstractSafeParcelable {
  public static final Parcelable.Creator<Url> CREATOR = new Parcelable.Creator<Url>() {
    @Override
    public Url createFromParcel(Parcel parcel) {
      parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
      return new Url();
    }

    @Override
    public Url[] newArray(int size) {
      return new Url[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes an empty object; ML Kit's DriverLicense parcel carries names, address, number and
    // dates.
    SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest));
  }
}
