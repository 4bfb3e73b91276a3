/*
 * Lazily created singleton plus static helpers that match a package's signing certificate against
 * known certificate hashes. A package must carry exactly one signature; its bytes are wrapped as a
 * SignatureHash and compared with each candidate through CertificateHash.equals. The first match
 * is returned, and no match gives null.
 */
package services.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

@CheckReturnValue
public class SignatureVerifier {
    private static @Nullable
    SignatureVerifier instance;

    private final Context appContext;

    public SignatureVerifier(@RecentlyNonNull Context context) {
        appContext = context.getApplicationContext();
    }

    @RecentlyNonNull
    public static SignatureVerifier getInstance(@RecentlyNonNull Context context) {
        Preconditions.checkNotNull(context);
        // Class-level lock so that concurrent callers create one instance and ContextInitializer
        // runs only on that first creation.
        synchronized (SignatureVerifier.class) {
            if (instance == null) {
                ContextInitializer.initialize(context);
                instance = new SignatureVerifier(context);
            }
        }
        return instance;
    }

    @Nullable
    static final CertificateHash matchSignature(PackageInfo packageInfo, CertificateHash... certificateHashes) {
        final Signature[] signatures = packageInfo.signatures;
        if (signatures == null) {
            return null;
        }
        // Any count other than one, including zero, returns null.
        if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        // Candidates are checked in array order, so the earliest matching one is returned.
        final SignatureHash signatureHash = new SignatureHash(packageInfo.signatures[0].toByteArray());
        for (int i = 0; i < certificateHashes.length; i++) {
            if (certificateHashes[i].equals(signatureHash)) {
                return certificateHashes[i];
            }
        }
        return null;
    }

    public static final boolean isGoogleSigned(@RecentlyNonNull PackageInfo packageInfo, boolean allowTestOnly) {
        // true checks against all known certificates, false only against the first one
        return packageInfo != null && packageInfo.signatures != null
                && ((allowTestOnly
                    ? matchSignature(packageInfo, GoogleCertificates.certificates)
                    : matchSignature(packageInfo, GoogleCertificates.certificates[0])
                ) != null);
    }
}
