// Stand-in for Play services' ConnectionResult (renamed services.common.Status), written under the
// field ids StatusCreator reads.
package services.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelBase;
import parcel.ParcelWriter;

public final class Status extends ParcelBase {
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
        int token = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, versionCode);
        ParcelWriter.writeInt(dest, 2, statusCode);
        ParcelWriter.writeParcelable(dest, 3, resolution, flags, false);
        ParcelWriter.writeString(dest, 4, message, false);
        ParcelWriter.finishObjectHeader(dest, token);
    }
}
