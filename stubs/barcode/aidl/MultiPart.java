// Stand-in for ML Kit's Barcode.ContactInfo parcel (here MultiPart), written under
// the field ids MultiPartCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class MultiPart extends AbstractSafeParcelable {
  public static final Parcelable.Creator<MultiPart> CREATOR = new MultiPartCreator();
  private final SevenString name;
  private final String organization;
  private final String title;
  private final IntString[] phones;
  private final Address[] emails;
  private final String[] urls;
  private final Line[] addresses;

  public MultiPart(SevenString name, String organization, String title, IntString[] phones, Address[] emails, String[] urls, Line[] addresses) {
    this.name = name;
    this.organization = organization;
    this.title = title;
    this.phones = phones;
    this.emails = emails;
    this.urls = urls;
    this.addresses = addresses;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeParcelable(dest, 1, name, flags, false);
    SafeParcelWriter.writeString(dest, 2, organization, false);
    SafeParcelWriter.writeString(dest, 3, title, false);
    SafeParcelWriter.writeTypedArray(dest, 4, phones, flags, false);
    SafeParcelWriter.writeTypedArray(dest, 5, emails, flags, false);
    SafeParcelWriter.writeStringArray(dest, 6, urls, false);
    SafeParcelWriter.writeTypedArray(dest, 7, addresses, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
