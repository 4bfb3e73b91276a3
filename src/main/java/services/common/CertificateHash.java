/*
 * Certificate value whose identity is a hash of exactly 25 bytes fixed at construction. Equality
 * first compares that hash with another certificate's reported hash and, only when they match,
 * unwraps and compares the full byte arrays. Subclasses supply the bytes through getBytes.
 */
package services.common;

import android.os.RemoteException;
import android.util.Log;

import internal.CertificatesStub;
import internal.IGoogleCertificates;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHash extends CertificatesStub {
    private final int hash;

    protected CertificateHash(byte[] bytes) {
        // Any length other than 25 fails here, before the hash is stored.
        Preconditions.checkArgument(bytes.length == 25);
        hash = Arrays.hashCode(bytes);
    }

    protected static byte[] stringToBytes(String str) {
        try {
            // ISO-8859-1 maps each char up to 0xFF to exactly one byte, so string length equals
            // byte count.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    abstract byte[] getBytes();

    @Override
    public final IObjectWrapper getWrappedBytes() {
        return ObjectWrapper.wrap(getBytes());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IGoogleCertificates)) return false;
        try {
            final IGoogleCertificates certificates = (IGoogleCertificates) obj;
            // Comparing hashes first avoids a remote byte transfer when the certificates cannot be
            // equal.
            if (certificates.getHash() == hash) {
                final IObjectWrapper wrappedBytes = certificates.getWrappedBytes();
                return wrappedBytes != null && Arrays.equals(getBytes(), (byte[]) ObjectWrapper.unwrap(wrappedBytes));
            }
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
        }
        // Also reached on a remote failure, so an unreachable peer compares as unequal.
        return false;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final int getHash() {
        return hash;
    }
}
