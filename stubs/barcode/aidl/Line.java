// Stand-in for ML Kit's Barcode.Address parcel (here Line): only its CREATOR is
// used, so it keeps no fields and skips the object it reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Line extends AbstractSafeParcelable {
  public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
    @Override
    public Line createFromParcel(Parcel parcel) {
      parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
      return new Line();
    }

    @Override
    public Line[] newArray(int size) {
      return new Line[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes an empty object, where ML Kit's Address parcel carries a type and address lines.
    SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest));
  }
}
