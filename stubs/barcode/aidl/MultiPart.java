// Stand-in for ML Kit's Barcode.ContactInfo parcel (renamed barcode.aidl.MultiPart), written under
// the field ids MultiPartCreator reads.
package barcode.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class MultiPart extends ParcelBase {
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
    int token = ParcelWriter.beginObjectHeader(dest);
    ParcelWriter.writeParcelable(dest, 1, name, flags, false);
    ParcelWriter.writeString(dest, 2, organization, false);
    ParcelWriter.writeString(dest, 3, title, false);
    ParcelWriter.writeTypedArray(dest, 4, phones, flags, false);
    ParcelWriter.writeTypedArray(dest, 5, emails, flags, false);
    ParcelWriter.writeStringArray(dest, 6, urls, false);
    ParcelWriter.writeTypedArray(dest, 7, addresses, flags, false);
    ParcelWriter.finishObjectHeader(dest, token);
  }
}
