/*
 * Carries one decoded barcode across a process boundary as a safe parcelable. It holds the format
 * and error code as ints, the text and raw bytes, the corner points and nine optional typed detail
 * objects. writeToParcel writes each value under a fixed field id from 1 to 15 inside one object
 * header. BarcodeResultCreator reads the same ids back, so both must change together when a field
 * is added or renumbered.
 */
package barcode.aidl;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BarcodeResult extends AbstractSafeParcelable {
  /**
   * Parcel looks this field up by name when it rebuilds instances, so it has to stay public,
   * static and named CREATOR.
   */
  public static final Parcelable.Creator<BarcodeResult> CREATOR = new BarcodeResultCreator();
  private final int format;
  private final String value;
  private final String rawValue;
  private final byte[] rawBytes;
  private final Point[] points;
  private final int errorCode;
  private final Address address;
  private final IntString intString;
  private final StringPair stringPair;
  private final LabeledCountParcel labeledCount;
  private final StringPairParcel stringPairParcel;
  private final Phone phone;
  private final DualRange dualRange;
  private final MultiPart multiPart;
  private final Url url;

  public BarcodeResult(int format, String value, String rawValue, byte[] rawBytes, Point[] points, int errorCode, Address address, IntString intString, StringPair stringPair, LabeledCountParcel labeledCount, StringPairParcel stringPairParcel, Phone phone, DualRange dualRange, MultiPart multiPart, Url url) {
    this.format = format;
    this.value = value;
    this.rawValue = rawValue;
    this.rawBytes = rawBytes;
    this.points = points;
    this.errorCode = errorCode;
    this.address = address;
    this.intString = intString;
    this.stringPair = stringPair;
    this.labeledCount = labeledCount;
    this.stringPairParcel = stringPairParcel;
    this.phone = phone;
    this.dualRange = dualRange;
    this.multiPart = multiPart;
    this.url = url;
  }

  public final void writeToParcel(Parcel dest, int flags) {
    // The token marks the header's size slot. finishObjectHeader fills in the total length, which
    // lets a reader bound this object or skip it whole.
    int token = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, format);
    // With false, a null value writes no field at all, so the reader keeps its null default
    // instead of receiving an explicit null. The ints at ids 1 and 6 are always written.
    SafeParcelWriter.writeString(dest, 2, value, false);
    SafeParcelWriter.writeString(dest, 3, rawValue, false);
    SafeParcelWriter.writeByteArray(dest, 4, rawBytes, false);
    SafeParcelWriter.writeTypedArray(dest, 5, points, flags, false);
    SafeParcelWriter.writeInt(dest, 6, errorCode);
    SafeParcelWriter.writeParcelable(dest, 7, address, flags, false);
    SafeParcelWriter.writeParcelable(dest, 8, intString, flags, false);
    SafeParcelWriter.writeParcelable(dest, 9, stringPair, flags, false);
    SafeParcelWriter.writeParcelable(dest, 10, labeledCount, flags, false);
    SafeParcelWriter.writeParcelable(dest, 11, stringPairParcel, flags, false);
    SafeParcelWriter.writeParcelable(dest, 12, phone, flags, false);
    SafeParcelWriter.writeParcelable(dest, 13, dualRange, flags, false);
    SafeParcelWriter.writeParcelable(dest, 14, multiPart, flags, false);
    SafeParcelWriter.writeParcelable(dest, 15, url, flags, false);
    SafeParcelWriter.finishObjectHeader(dest, token);
  }
}
