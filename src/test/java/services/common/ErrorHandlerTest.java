/*
 * Sends ErrorHandler message 1 twice. Without the Play services package installed it posts a
 * notification asking for it; after com.google.android.gms is installed it posts none.
 */
package services.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {
    @Test
    public void asksForPlayServicesOnlyWhenMissing() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ErrorHandler handler = new ErrorHandler(new GoogleApiAvailability(), context);

        handler.sendEmptyMessage(1);
        // Idling the main looper delivers the message and lets the handler post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Get Google Play services", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cleared first, so the empty check below sees only what the second message posts.
        manager.cancelAll();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(info);
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
