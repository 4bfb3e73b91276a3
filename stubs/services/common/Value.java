// Stand-in for Play services' Feature (here Value), written under the field ids
// ValueCreator reads.
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Has no getters, unlike Feature, whose getName and getVersion read these fields back.
 */
public final class Value extends AbstractSafeParcelable {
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
        int token = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, name, false);
        SafeParcelWriter.writeInt(dest, 2, oldVersion);
        SafeParcelWriter.writeLong(dest, 3, version);
        SafeParcelWriter.finishObjectHeader(dest, token);
    }
}
