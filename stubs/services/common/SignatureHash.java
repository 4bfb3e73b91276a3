// Stand-in for Play services' certificate-bytes class: hashed on its first 25 bytes, as
// CertificateHash takes them, and compared on all of them.
package services.common;

import java.util.Arrays;

final class SignatureHash extends CertificateHash {
    private final byte[] bytes;

    SignatureHash(byte[] bytes) {
        super(Arrays.copyOf(bytes, 25));
        this.bytes = bytes;
    }

    @Override
    byte[] getBytes() {
        return bytes;
    }
}
