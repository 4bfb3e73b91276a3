/*
 * Tests the barcode scanning activity under Robolectric with a faked camera. start sets up one
 * camera facing the given way, grants camera permission, launches the activity by class name with
 * formats and close extras, and drives its surface callbacks. frame then paints a code into the
 * preview buffer and delivers it through the camera's preview callback. Results are read from the
 * state label and the activity's result intent.
 */
package com.quanolix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quanolix.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {
    private BarcodeActivity activity;

    private TextView start(int facing, boolean close) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Started as the README tells another app to start it.
        Intent intent = new Intent().setClassName("com.quanolix.app", "com.quanolix.app.activities.BarcodeActivity")
                .putExtra("formats", 256 | 32).putExtra("close", close);
        // The activity must be exported so that other apps can start it this way.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        activity = Robolectric.buildActivity(BarcodeActivity.class, intent).setup().get();
        // The surface callbacks are called directly, with a null holder and zero sizes, so the
        // activity opens the camera and begins previewing.
        activity.surfaceCreated(null);
        activity.surfaceChanged(null, 0, 0, 0);
        return activity.findViewById(R.id.state);
    }

    /** Shows a frame holding text as a code of format (null: an empty frame) and lets the scanner answer. */
    private void frame(String text, BarcodeFormat format) throws Exception {
        // The camera is read from the activity's private field to reach the callback buffer the
        // activity registered.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] data = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // The buffer is a YUV frame: the first width*height luminance bytes are set to white, and
        // the remaining chroma bytes to the neutral value 128.
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        if (text != null) {
            // The code spans three quarters of each dimension and is centred; for example, a
            // 480x360 matrix in a 640x480 preview starts at (80, 60).
            BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height * 3 / 4);
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); ++y) {
                for (int x = 0; x < code.getWidth(); ++x) {
                    // Dark modules become 0 in the luminance plane and light ones 255.
                    data[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(data);
        // Idling the main looper lets results posted by the scanner reach the label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCodesAndReturnsOneSeenRepeatedly() throws Exception {
        TextView state = start(Camera.CameraInfo.CAMERA_FACING_BACK, true);
        frame("5901234123457", BarcodeFormat.EAN_13);
        assertEquals("5901234123457\n\nEAN-13", state.getText().toString());
        frame("HELLO", BarcodeFormat.QR_CODE);
        assertEquals("HELLO\n\nQR CODE", state.getText().toString());
        // Single empty frames between the reads keep the code.
        for (int read = 2; read <= 4; ++read) {
            frame(null, null);
            frame("HELLO", BarcodeFormat.QR_CODE);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("HELLO", shadowOf(activity).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void tapOnStatusReturnsTheReadingAtOnce() throws Exception {
        TextView state = start(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        frame("ABC\nDEF", BarcodeFormat.QR_CODE);
        // With close off, tapping the label returns at once, and the value is "ABC", the text
        // before the line break.
        state.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("ABC", shadowOf(activity).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void withoutBackCameraShowsMessage() {
        // Only a front camera is set up, so the label shows the missing back camera message
        // instead of scanning.
        assertEquals("No back-facing camera found.", start(Camera.CameraInfo.CAMERA_FACING_FRONT, true).getText().toString());
    }
}
