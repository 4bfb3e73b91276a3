// Stand-in for ML Kit's image frame metadata parcel (here ScanRequest): only its
// CREATOR is used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ScanRequest extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ScanRequest> CREATOR = new Parcelable.Creator<ScanRequest>() {
    @Override
    public ScanRequest createFromParcel(Parcel parcel) {
      parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
      return new ScanRequest();
    }

    @Override
    public ScanRequest[] newArray(int size) {
      return new ScanRequest[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes an empty object, where ML Kit's frame metadata parcel writes its fields.
    SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest));
  }
}
