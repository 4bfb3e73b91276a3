// Stand-in for Play services' SafeParcelWriter (renamed parcel.ParcelWriter): hands on to the
// SafeParcelWriter inside android-all, which writes the same wire format.
package parcel;

import android.app.appsearch.safeparcel.SafeParcelWriter;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelWriter {
  private ParcelWriter() {
  }

  public static int beginObjectHeader(Parcel parcel) {
    return SafeParcelWriter.beginObjectHeader(parcel);
  }

  public static void finishObjectHeader(Parcel parcel, int start) {
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  public static void writeInt(Parcel parcel, int id, int value) {
    SafeParcelWriter.writeInt(parcel, id, value);
  }

  public static void writeLong(Parcel parcel, int id, long value) {
    SafeParcelWriter.writeLong(parcel, id, value);
  }

  public static void writeBoolean(Parcel parcel, int id, boolean value) {
    SafeParcelWriter.writeBoolean(parcel, id, value);
  }

  public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
    SafeParcelWriter.writeString(parcel, id, value, writeNull);
  }

  public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
    SafeParcelWriter.writeByteArray(parcel, id, value, writeNull);
  }

  public static void writeStringArray(Parcel parcel, int id, String[] value, boolean writeNull) {
    SafeParcelWriter.writeStringArray(parcel, id, value, writeNull);
  }

  public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value, int flags, boolean writeNull) {
    SafeParcelWriter.writeTypedArray(parcel, id, value, flags, writeNull);
  }

  public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
    SafeParcelWriter.writeParcelable(parcel, id, value, flags, writeNull);
  }
}
