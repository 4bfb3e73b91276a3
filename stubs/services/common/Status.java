// Stand-in for Play services' ConnectionResult (here Status), written under the
// field ids StatusCreator reads.
package services.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Holds and writes its fields only; ConnectionResult also has getters such as getErrorCode and
 * getResolution, which this stub lacks.
 */
public final class Status extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Status> CREATOR = new StatusCreator();
    private final int versionCode;
    private final int statusCode;
    private final PendingIntent resolution;
    private final String message;

    public Status(int versionCode, int statusCode, PendingIntent resolution, String message) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int token = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeInt(dest, 2, statusCode);
        SafeParcelWriter.writeParcelable(dest, 3, resolution, flags, false);
        SafeParcelWriter.writeString(dest, 4, message, false);
        SafeParcelWriter.finishObjectHeader(dest, token);
    }
}
