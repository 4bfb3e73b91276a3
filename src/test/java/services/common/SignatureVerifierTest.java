/*
 * Installs two packages, one signed with the first entry of GoogleCertificates and one with other
 * bytes, and checks that isGoogleSigned accepts only the first. install puts a single signature on
 * a PackageInfo and registers it with the shadow PackageManager.
 */
package services.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void matchesAPackagesCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        install(packageManager, "com.example.google", GoogleCertificates.certificates[0].getBytes());
        install(packageManager, "com.example.other", new byte[40]);
        SignatureVerifier.getInstance(context);
        // GET_SIGNATURES makes the returned PackageInfo carry the signature set by install.
        assertTrue(SignatureVerifier.isGoogleSigned(packageManager.getPackageInfo("com.example.google", PackageManager.GET_SIGNATURES), false));
        assertFalse(SignatureVerifier.isGoogleSigned(packageManager.getPackageInfo("com.example.other", PackageManager.GET_SIGNATURES), true));
    }

    private static void install(PackageManager packageManager, String name, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // One signature per package, whose bytes are the given certificate.
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(packageManager).installPackage(info);
    }
}
