// Stand-in for Play services' SafeParcelReader as the services.common creators call it: hands on
// to the SafeParcelReader inside android-all, which reads the same wire format.
package safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelReader {
    private SafeParcelReader() {
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int readHeader(Parcel parcel) {
        return android.app.appsearch.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
    }

    public static int readFieldHeader(Parcel parcel) {
        return android.app.appsearch.safeparcel.SafeParcelReader.readHeader(parcel);
    }

    public static int getFieldId(int header) {
        return android.app.appsearch.safeparcel.SafeParcelReader.getFieldId(header);
    }

    public static int readInt(Parcel parcel, int header) {
        return android.app.appsearch.safeparcel.SafeParcelReader.readInt(parcel, header);
    }

    public static long readLong(Parcel parcel, int header) {
        return android.app.appsearch.safeparcel.SafeParcelReader.readLong(parcel, header);
    }

    public static String readString(Parcel parcel, int header) {
        return android.app.appsearch.safeparcel.SafeParcelReader.createString(parcel, header);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return android.app.appsearch.safeparcel.SafeParcelReader.createParcelable(parcel, header, creator);
    }

    public static void skipField(Parcel parcel, int header) {
        android.app.appsearch.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static void finishHeader(Parcel parcel, int end) {
        android.app.appsearch.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
    }
}
