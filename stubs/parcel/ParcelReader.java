// Stand-in for Play services' SafeParcelReader (renamed parcel.ParcelReader): hands on to the
// SafeParcelReader inside android-all, which reads the same wire format.
package parcel;

import android.app.appsearch.safeparcel.SafeParcelReader;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelReader {
  private ParcelReader() {
  }

  /** Reads the object header and returns the position where the object ends. */
  public static int beginReading(Parcel parcel) {
    return SafeParcelReader.validateObjectHeader(parcel);
  }

  /** Reads a field header. */
  public static int readHeader(Parcel parcel) {
    return SafeParcelReader.readHeader(parcel);
  }

  public static int getFieldId(int header) {
    return SafeParcelReader.getFieldId(header);
  }

  public static int readInt(Parcel parcel, int header) {
    return SafeParcelReader.readInt(parcel, header);
  }

  public static boolean readBoolean(Parcel parcel, int header) {
    return SafeParcelReader.readBoolean(parcel, header);
  }

  public static String readString(Parcel parcel, int header) {
    return SafeParcelReader.createString(parcel, header);
  }

  public static byte[] readByteArray(Parcel parcel, int header) {
    return SafeParcelReader.createByteArray(parcel, header);
  }

  public static String[] readStringArray(Parcel parcel, int header) {
    return SafeParcelReader.createStringArray(parcel, header);
  }

  public static <T> T[] readTypedArray(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return SafeParcelReader.createTypedArray(parcel, header, creator);
  }

  public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
    return SafeParcelReader.createParcelable(parcel, header, creator);
  }

  public static void skipUnknownField(Parcel parcel, int header) {
    SafeParcelReader.skipUnknownField(parcel, header);
  }

  public static void endReading(Parcel parcel, int end) {
    SafeParcelReader.ensureAtEnd(parcel, end);
  }
}
