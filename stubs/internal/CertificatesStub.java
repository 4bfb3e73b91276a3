// Stand-in for Play services' ICertData.Stub (here CertificatesStub): answers
// transaction 1 with the wrapped bytes and 2 with the hash.
package internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CertificatesStub extends Binder implements IGoogleCertificates {
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.ICertData";

    public CertificatesStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeStrongBinder(getWrappedBytes().asBinder());
        } else {
            reply.writeInt(getHash());
        }
        return true;
    }
}
