/*
 * Certificate base class that builds its bytes lazily through computeBytes and keeps them only
 * weakly, so they may be rebuilt after garbage collection.
 */
package services.common;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateHash {
    private static final WeakReference<byte[]> emptyRef = new WeakReference<byte[]>(null);

    private WeakReference<byte[]> cachedBytes = emptyRef;

    CachedCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getBytes() {
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            // A cleared or never-set reference yields null and triggers a fresh computeBytes under
            // the lock.
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<byte[]>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] computeBytes();
}
