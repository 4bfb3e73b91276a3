// Stand-in for Play services' Feature (renamed services.common.Value), written under the field ids
// ValueCreator reads.
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class Value extends ParcelBase {
    public static final Parcelable.Creator<Value> CREATOR = new ValueCreator();
    private final String name;
    private final int oldVersion;
    private final long version;

    public Value(String name, int oldVersion, long version) {
        this.name = name;
        this.oldVersion = oldVersion;
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int token = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, name, false);
        ParcelWriter.writeInt(dest, 2, oldVersion);
        ParcelWriter.writeLong(dest, 3, version);
        ParcelWriter.finishObjectHeader(dest, token);
    }
}
