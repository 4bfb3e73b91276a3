/*
 * Parcel creator that rebuilds a Status from a safe-parcel object. It reads fields by id until the
 * object's end offset: 1 version code, 2 status code, 3 pending intent, 4 status string. Absent
 * fields keep their defaults of 0 or null.
 */
package services.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the end position of this object's data in the parcel; the loop reads only up to
        // it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String status = null;
        PendingIntent pendingIntent = null;
        int statusCode = 0;
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            // Each field header encodes both the field id and its size, so later reads and skips
            // know how far to advance.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 4:
                    status = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by size, so fields added by a newer writer do not
                    // break reading.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Fails if reading did not end exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Status(versionCode, statusCode, pendingIntent, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
