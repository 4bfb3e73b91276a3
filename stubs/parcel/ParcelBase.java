// Stand-in for Play services' AbstractSafeParcelable (renamed parcel.ParcelBase): a SafeParcel
// type that carries no file descriptors.
package parcel;

import android.os.Parcelable;

public abstract class ParcelBase implements Parcelable {
  @Override
  public final int describeContents() {
    return 0;
  }
}
