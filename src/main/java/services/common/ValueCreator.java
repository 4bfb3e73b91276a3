/*
 * Parcel creator that rebuilds a Value from a safe-parcel object, reading field 1 as the name, 2
 * as an int and 3 as a long. Missing fields keep their defaults.
 */
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ValueCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        // Defaults to -1 when field 3 is absent, unlike the int, which defaults to 0.
        long longValue = -1L;
        int intValue = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Each else binds to the nearest if: id 3 reads the long, id 2 the int, id 1 the name,
            // and any other id is skipped.
            if (fieldId != 1) if (fieldId != 2) if (fieldId != 3) SafeParcelReader.skipUnknownField(parcel, header);
            else longValue = SafeParcelReader.readLong(parcel, header);
            else intValue = SafeParcelReader.readInt(parcel, header);
            else name = SafeParcelReader.createString(parcel, header);
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Note the constructor order: name, int, long.
        return new Value(name, intValue, longValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Value[size];
    }
}
