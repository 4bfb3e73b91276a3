// Stand-in for ML Kit's Barcode.Email parcel (here Address): only its CREATOR is
// used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Address extends AbstractSafeParcelable {
  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    @Override
    public Address createFromParcel(Parcel parcel) {
      parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
      return new Address();
    }

    @Override
    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes an empty object, where ML Kit's Email parcel carries type, address, subject and body.
    SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest));
  }
}
