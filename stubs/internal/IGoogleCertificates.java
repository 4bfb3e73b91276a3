// Stand-in for Play services' ICertData (here IGoogleCertificates): a certificate
// whose hash and bytes can be asked for over a binder.
package internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IGoogleCertificates extends IInterface {
    int getHash() throws RemoteException;

    IObjectWrapper getWrappedBytes() throws RemoteException;
}
