/*
 * Shows a live camera preview, reads barcodes from it with the ML Kit scanner, and returns the
 * value it reads to the calling activity. startCamera opens the first back-facing camera through
 * the legacy Camera API. It picks a preview size close to the view, then cycles NV21 frames
 * through four reusable buffers. onPreviewFrame parks the newest frame as pending, and
 * processNextFrame sends at most one frame at a time to the scanner. onComplete hands the buffer
 * back to the camera and pulls the next frame. Starting needs a scanner, the resumed state, a
 * ready surface and camera permission, so it is retried from onResume, the permission result and
 * surfaceChanged; pause, destroy and surface loss all call stopCamera.
 */
package com.quanolix.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.views.BarcodeScaler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.core.LanguageManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

/**
 * Uses a 4-buffer system.
 * The camera manages them, and this class reduces the number of copies.
 *
 * Only one frame is being processed at once,
 * and frames are dropped so that we always process the latest one available.
 */

@SuppressLint("SetTextI18n")
public final class BarcodeActivity extends BaseActivity
   implements
      SurfaceHolder.Callback,
      Camera.PreviewCallback,
      OnSuccessListener<List<Barcode>>,
      OnCompleteListener<List<Barcode>>
   {

      /**
       * Label shown while nothing is recognised; it is restored whenever the current value is
       * cleared.
       */
      private String defaultStatus;

      /**
       * Set from the "close" extra; when true, a value whose repeatCount reaches 4 ends the
       * activity on its own.
       */
      private boolean closeOnResult;
      /**
       * Format of lastValue; it is compared together with the value, so the same text in another
       * symbology counts as a new result.
       */
      private int format;
      /**
       * Value currently on screen and offered on tap; null means there is nothing to return.
       */
      private String lastValue;
      /**
       * Number of results that matched lastValue and format; empty results in between do not reset
       * it.
       */
      private int repeatCount;
      /**
       * Empty results in a row since the last value; it is reset to 0 whenever any value arrives.
       */
      private int missCount;

      private BarcodeScaler scaler;
      private SurfaceView surfaceView;
      private SurfaceHolder surfaceHolder;
      private TextView statusView;

      private boolean surfaceReady;
      private Camera camera;
      private BarcodeScanner scanner;
      /**
       * Created in startCamera; onPreviewFrame matches the camera's arrays against these by
       * reference.
       */
      private PreviewBuffer[] buffers;

      // Only one frame is processed at once.
      private PreviewBuffer processingBuffer;
      /**
       * At most one frame waits here, always the newest. At any moment each buffer is with the
       * camera, pending or processing.
       */
      private PreviewBuffer pendingBuffer;

      @Override public void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);

         setContentView(R.layout.barcode_activity);

         scaler = (BarcodeScaler) findViewById(R.id.scaler);
         surfaceView = (SurfaceView) findViewById(R.id.surface);
         statusView = (TextView) findViewById(R.id.state);

         int formats = 0;
         closeOnResult = false;
         Intent intent = getIntent();

         if (intent != null) {
            // With no intent or extra, formats is 0 and the scanner is built with that value.
            formats = intent.getIntExtra("formats", 0);
            closeOnResult = intent.getBooleanExtra("close", false);
         }

         // Create the barcode scanner.

         try {
            BarcodeScannerOptions.Builder options =
                    new BarcodeScannerOptions.Builder();
            options.setBarcodeFormats(formats);
            // If this throws, scanner stays null and startCamera returns early, so the error
            // message stays on screen.
            scanner = BarcodeScanning.getClient(options.build());
         }
         catch (Exception e) {
            Log.e("BarcodeActivity", e.getMessage());
            statusView.setText(e.getMessage());
         }

         defaultStatus = LanguageManager.translate("Point.Barcode.Scanning");

         // A lookup that returns the key itself is treated as having no translation.
         if (defaultStatus == null || defaultStatus.equals("Point.Barcode.Scanning")) {
            defaultStatus = "Scanning...";
         }

         // Wire up the signals.

         surfaceHolder = surfaceView.getHolder();
         surfaceHolder.addCallback(this);
         statusView.setOnClickListener(this);

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
               // Request code 1 is not checked later. onRequestPermissionsResult just retries
               // startCamera, which checks the permission again itself.
               requestPermissions(
                  new String[] { Manifest.permission.CAMERA },
                  1
               );
            }
         }
      }

      @Override protected void onDestroy()
      {
         // The camera is stopped before the scanner is closed, so no new frame is sent to a closed
         // scanner.
         stopCamera();

         if (scanner != null) {
            scanner.close();
            scanner = null;
         }

         super.onDestroy();
      }

      @Override protected void onPause()
      {
         stopCamera();
         super.onPause();
      }

      @Override protected void onResume()
      {
         super.onResume();
         // If the surface is not ready yet, startCamera returns at once and surfaceChanged starts
         // the camera later.
         startCamera();
      }

      @Override public void onRequestPermissionsResult(
         int code,
         String permissions[],
         int grantResults[])
      {
         super.onRequestPermissionsResult(code, permissions, grantResults);
         // Whether permission was granted or denied, startCamera runs; a denial leaves the
         // permission message on screen.
         startCamera();
      }

      @Override public void onClick(View view)
      {
         if (view == statusView) {
            if (lastValue != null) {
               // Returns the value on screen even if it has not yet been seen four times.
               finishWithResult(); // <- If we have a valid scan that's not been done already.
            }
         }
         else {
            super.onClick(view);
         }
      }

      @Override public void surfaceChanged(
         SurfaceHolder holder,
         int format,
         int width,
         int height)
      {
         // A full restart re-picks the preview size and rotation for the new surface dimensions.
         stopCamera();
         startCamera();
      }

      @Override public void surfaceCreated(SurfaceHolder holder)
      {
         // Only marks readiness; the camera is started by the surfaceChanged call that follows
         // creation.
         surfaceReady = true;
      }

      @Override public void surfaceDestroyed(SurfaceHolder holder)
      {
         surfaceReady = false;
         // The preview display is going away, so the camera must stop using it.
         stopCamera();
      }

      /**
       * Cuts the text at the first character below a space. For example, "ABC\n123" becomes "ABC",
       * and a string with no such character is returned unchanged.
       */
      private String truncateAtControlChar(String source)
      {
         int length = source.length();

         for (int i = 0; i < length; ++i) {
            if (source.charAt(i) < ' ') {
               return source.substring(0, i);
            }
         }

         return source;
      }

      private void startCamera()
      {
         if (camera != null) {
            return; // <- We are already running!
         }

         if (scanner == null) {
            return; // <- We failed to start!
         }

         if (!resumed) {
            return; // <- We are not awake to run!
         }

         if (!surfaceReady) {
            return; // <- The view is not yet ready to run!
         }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
               statusView.setText("Please grant this app permission to use your camera");
               return; // <- The user has not given us permission!
            }
         }

         try {
            // Open the back camera.

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Takes the first back-facing camera. cameraInfo keeps that camera's details, and its
            // orientation is used for rotation below.
            for (int index = 0; index < Camera.getNumberOfCameras(); ++index) {
               Camera.getCameraInfo(index, cameraInfo);

               if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                  camera = Camera.open(index);
                  break;
               }
            }

            if (camera == null) {
               throw new Exception("No back-facing camera found.");
            }

            // Enumerate preview sizes paired with picture sizes of the same aspect ratio.

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            List<Camera.Size> candidates = new ArrayList<Camera.Size>();

            // candidates is a flat list of pairs: even slots hold preview sizes and odd slots the
            // matching picture sizes. For example, 1920x1080 and 4000x2250 both give about 1.778
            // and are paired, while a 4:3 picture at 1.333 is not. A preview size can appear
            // several times.
            for (Camera.Size preview : previewSizes) {
               float previewAspect = (float) preview.width / preview.height;

               for (Camera.Size picture : pictureSizes) {
                  float pictureAspect = (float) picture.width / picture.height;

                  if (Math.abs(pictureAspect - previewAspect) <= 0.01F) {
                     candidates.add(preview);
                     candidates.add(picture);
                  }
               }
            }

            if (candidates.isEmpty()) {
               Log.i("BarcodeActivity", "No good candidate camera preview sizes found");

               // Fall back to every preview size, paired with itself.

               for (Camera.Size size : previewSizes) {
                  // The same object fills both slots, so the reference check further down skips
                  // setPictureSize.
                  candidates.add(size);
                  candidates.add(size);

                  Log.i("BarcodeActivity", "Falling back to candidate preview size "
                     + size.width +
                     "x"
                     + size.height);
               }
            }

            // Score candidates against the view size, or the display size if the view has none yet.

            int targetWidth = scaler.getWidth();
            int targetHeight = scaler.getHeight();

            // Before layout, the scaler reports zero size, so the display size stands in.
            if (targetWidth <= 0 || targetHeight <= 0) {
               Display display = getWindowManager().getDefaultDisplay();
               targetWidth = display.getWidth();
               targetHeight = display.getHeight();

               Log.i("BarcodeActivity", "View size unavailable, using display size "
                  + targetWidth +
                  "x"
                  + targetHeight);
            }

            int targetLongSide = Math.max(targetWidth, targetHeight);
            int targetShortSide = Math.min(targetWidth, targetHeight);

            // Halve the target size until its long side is at most 2000.

            while (targetLongSide > 2000) {
               targetLongSide /= 2;
               targetShortSide /= 2;
            }

            int bestIndex = -1;
            int bestScore = Integer.MAX_VALUE;

            // The score is the absolute difference on each side. Against a 1280x720 target, a
            // 1280x720 preview scores 0 and a 1920x1080 preview scores 640 + 360 = 1000. On a tie
            // the earlier pair wins because the test is a strict less-than.
            for (int index = 0; index < candidates.size(); index += 2) // <- Only the preview size is scored; the paired picture size follows it.
            {
               Camera.Size size = candidates.get(index);
               int sizeLongSide = Math.max(size.width, size.height);
               int sizeShortSide = Math.min(size.width, size.height);
               int deltaX = Math.abs(targetLongSide - sizeLongSide);
               int deltaY = Math.abs(targetShortSide - sizeShortSide);
               int score = deltaX + deltaY;

               if (score < bestScore) {
                  bestIndex = index;
                  bestScore = score;
               }
            }

            // This happens only when candidates is empty, that is, when the camera reports no
            // preview sizes.
            if (bestIndex < 0) {
               throw new Exception("Unable to find a suitable camera preview size.");
            }

            Camera.Size bestPreviewSize = candidates.get(bestIndex);
            Camera.Size bestPictureSize = candidates.get(bestIndex + 1);

            // This is a reference comparison: it is only false for the fallback pairs built from
            // one size.
            if (bestPreviewSize != bestPictureSize) {
               parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
            }

            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
            int[] bestFpsRange = null;
            int bestFpsScore = Integer.MAX_VALUE;
            int bestFpsMin = Integer.MAX_VALUE;

            // The values are in thousandths of a frame per second, so 30000 means 30 fps. A range
            // replaces the current pick only if its maximum is strictly closer to 30000 and its
            // minimum is not higher. For example, [7500,15000] followed by [15000,30000] keeps the
            // first range, because the second has a higher minimum.
            for (int[] range : fpsRangeList) {
               int min = range[0];
               int delta = Math.abs(range[1] - 30000); // <- Prefer those that run at 30fps.

               if (delta < bestFpsScore && min <= bestFpsMin) {
                  bestFpsRange = range;
                  bestFpsScore = delta;
                  bestFpsMin = min;
               }
            }

            if (bestFpsRange == null) {
               throw new Exception("Unable to find a suitable camera FPS range.");
            }

            parameters.setPreviewFpsRange(
               bestFpsRange[0],
               bestFpsRange[1]);
            // NV21 is the layout that PreviewBuffer sizes its arrays for and that processNextFrame
            // declares to the scanner.
            parameters.setPreviewFormat(ImageFormat.NV21);

            // Rotate the preview to match the display.

            int deviceRotation = 90 * getWindowManager().getDefaultDisplay().getRotation();
            int displayRotation = (cameraInfo.orientation - deviceRotation + 360) % 360;

            parameters.setRotation(displayRotation);
            camera.setDisplayOrientation(displayRotation);

            // At 90 or 270 degrees the preview appears turned, so the scaler gets height and width
            // swapped. For example, a 1280x720 preview is laid out as 720x1280.
            if (displayRotation / 90 % 2 == 0) {
               scaler.setAspectRatio(
                  bestPreviewSize.width,
                  bestPreviewSize.height);
            }
            else {
               scaler.setAspectRatio(
                  bestPreviewSize.height,
                  bestPreviewSize.width);
            }

            // Set preferred focus style.

            List<String> focusModes = parameters.getSupportedFocusModes();

            // Continuous video focus is preferred, then continuous picture; if neither is
            // supported, the camera's default mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
               parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
               parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(parameters);

            // Allocate buffers.

            camera.setPreviewCallbackWithBuffer(this);
            // One buffer can be processing and one pending, while the other two stay with the
            // camera to receive frames.
            buffers = new PreviewBuffer[4];

            for (int index = 0; index < buffers.length; ++index) {
               // The buffers must match the preview size set above, because the camera fills each
               // one with a whole frame of that size.
               buffers[index] = new PreviewBuffer(
                  bestPreviewSize.width,
                  bestPreviewSize.height);

               // Initial preview buffers are added once and recycled.

               camera.addCallbackBuffer(buffers[index].data);
            }

            // Start!

            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            statusView.setText(defaultStatus);
         }
         catch (Exception e) {
            // Any failure after the camera opened releases it again, so a later startCamera can
            // retry from scratch.
            Log.e("BarcodeActivity", e.getMessage());
            stopCamera();
            statusView.setText(e.getMessage());
         }
      }

      /**
       * Each teardown step is wrapped separately so that a failure in one still lets release()
       * run.
       */
      private void stopCamera()
      {
         if (camera != null) {
            try {
               camera.stopPreview();
            }
            catch (Exception e) {
               Log.e("BarcodeActivity", e.getMessage());
            }

            try {
               camera.setPreviewCallbackWithBuffer(null);
            }
            catch (Exception e) {
               Log.e("BarcodeActivity", e.getMessage());
            }

            try {
               camera.setPreviewDisplay(null);
            }
            catch (Exception e) {
               Log.e("BarcodeActivity", e.getMessage());
            }

            camera.release();
            camera = null;
            // A scan still running will find processingBuffer null in onComplete and will not hand
            // its array back to the released camera.
            processingBuffer = null;
            pendingBuffer = null;

            // The label is only reset when a value was showing. finishWithResult clears lastValue
            // first, so its final label stays as it is.
            if (lastValue != null) {
               lastValue = null;
               statusView.setText(defaultStatus);
            }

            repeatCount = 0;
            missCount = 0;
         }
      }

      /**
       * Shows the value (cut at the first control character), a blank line, and then the format
       * name in half-transparent white.
       */
      private void showFormatName()
      {
         String name;

         switch (format) {
            case Barcode.FORMAT_CODE_39:
               name = "CODE 39";
               break;
            case Barcode.FORMAT_CODE_93:
               name = "CODE 93";
               break;
            case Barcode.FORMAT_CODE_128:
               name = "CODE 128";
               break;
            case Barcode.FORMAT_ITF:
               name = "INTERLEAVED 2-of-5";
               break;
            case Barcode.FORMAT_CODABAR:
               name = "CODABAR";
               break;
            case Barcode.FORMAT_EAN_13:
               name = "EAN-13";
               break;
            case Barcode.FORMAT_EAN_8:
               name = "EAN-8";
               break;
            case Barcode.FORMAT_UPC_A:
               name = "UPC-A";
               break;
            case Barcode.FORMAT_UPC_E:
               name = "UPC-E";
               break;
            case Barcode.FORMAT_QR_CODE:
               name = "QR CODE";
               break;
            case Barcode.FORMAT_PDF417:
               name = "PDF417";
               break;
            case Barcode.FORMAT_DATA_MATRIX:
               name = "DATA MATRIX";
               break;
            case Barcode.FORMAT_AZTEC:
               name = "AZTEC CODE";
               break;
            default:
               name = "UNKNOWN";
         }

         SpannableStringBuilder build = new SpannableStringBuilder(
            truncateAtControlChar(lastValue) +
            "\n\n");
         int length = build.length();
         build.append(name);
         build.setSpan(
            new ForegroundColorSpan(Color.argb(128, 255, 255, 255)),
            length,
            build.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

         statusView.setText(build);
      }

      /**
       * Proceeds only if the camera is open, no scan is running and a frame is waiting. This call
       * comes both from new frames and from finished scans.
       */
      private void processNextFrame()
      {
         if (camera == null || processingBuffer != null || pendingBuffer == null) {
            return;
         }

         // Send the next frame to the scanner.

         processingBuffer = pendingBuffer;
         pendingBuffer = null;

         try {
            // The image wraps the buffer's own array with rotation 0, so the camera must not
            // refill it until it is handed back.
            InputImage image =
                    InputImage.fromByteBuffer(
                           processingBuffer.buffer,
                           processingBuffer.width,
                           processingBuffer.height,
                           0,
                           ImageFormat.NV21);

            // The scanner reports back to this activity; until onComplete() runs, processingBuffer
            // stays set and no other frame is sent.
            scanner
                  .process(image)
                  .addOnSuccessListener(this)
                  .addOnCompleteListener(this);
         }
         catch (Exception e) {
            Log.e("BarcodeActivity", e.getMessage());
            // If submission fails, the buffer goes straight back to the camera so it is not lost
            // from the rotation.
            PreviewBuffer buffer = processingBuffer;
            processingBuffer = null;
            camera.addCallbackBuffer(buffer.data);
         }
      }

      /**
       * The returned value is cut at the first control character, the same as the text on screen.
       */
      private void finishWithResult()
      {
         Intent result = new Intent();
         result.putExtra("value", truncateAtControlChar(lastValue));
         setResult(Activity.RESULT_OK, result);
         lastValue = null; // <- Prevent further processing...
         stopCamera();
         finish();
      }

      /**
       * Returning the older waiting frame to the camera keeps all four buffers in circulation,
       * while only the latest frame is kept for scanning.
       */
      private void replacePendingFrame(PreviewBuffer buffer)
      {
         // If the pending buffer is not null,
         // then there's an old frame waiting around.
         // Free it and replace it.

         if (pendingBuffer != null) {
            camera.addCallbackBuffer(pendingBuffer.data);
         }

         pendingBuffer = buffer;
         processNextFrame();
      }

      /**
       * The camera parameter hides the field of the same name, so this check applies to the
       * callback's own camera.
       */
      @Override public void onPreviewFrame(byte[] data, Camera camera)
      {
         if (camera == null) {
            return;
         }

         // Locate the corresponding buffer and queue it for processing.

         for (PreviewBuffer buffer : buffers) {
            // The match is by reference: each delivered array is one of the arrays handed over in
            // startCamera.
            if (buffer.data == data) {
               replacePendingFrame(buffer);
               return;
            }
         }

         // Otherwise it has no matching buffer; hand it back to the camera.

         camera.addCallbackBuffer(data);
      }

      /**
       * Only the first barcode is used. A barcode whose raw value is null counts as a miss. For
       * example, with "A" showing, three more "A" results take repeatCount from 1 to 4 and finish
       * the activity if closeOnResult is set. Three empty results in a row clear "A" instead, and
       * the next "A" starts again at 1.
       */
      @Override public void onSuccess(List<Barcode> codes)
      {
         // Called by the barcode scanner with results.
         // We take the first one found.

         Barcode barcode =
                 codes.isEmpty() ? null : codes.get(0);
         int codeFormat =
                 barcode != null ? barcode.getFormat() : 0;
         String codeValue =
                 barcode != null ? barcode.getRawValue() : null;

         if (codeValue != null) {
            if (format == codeFormat && codeValue.equals(lastValue)) {
               // We need to see the same result repeatedly.

               missCount = 0;
               if (++repeatCount >= 4 && closeOnResult) {
                  finishWithResult();
               }
            }
            else {
               format = codeFormat;
               lastValue = codeValue;
               repeatCount = 1;
               missCount = 0;
               showFormatName();
            }
         }
         else if (lastValue != null && ++missCount >= 3) {
            // Only reset the label after several frames in a row without a result.

            lastValue = null;
            statusView.setText(defaultStatus);
         }
      }

      /**
       * This runs after both success and failure. When the camera is still open, the buffer goes
       * back to it, and then any frame that arrived meanwhile is sent on.
       */
      @Override public void onComplete(Task<List<Barcode>> task)
      {
         // Called when processing is finished (or failed).
         // Free up the processing buffer and queue an additional frame for processing.

         PreviewBuffer buffer = processingBuffer;

         if (buffer != null) {
            processingBuffer = null;

            if (camera != null) {
               camera.addCallbackBuffer(buffer.data);
            }
         }

         processNextFrame();
      }

   /**
    * Holds one camera frame. The array is what the camera fills, and the ByteBuffer wraps that
    * same array, so the scanner reads it without a copy.
    */
   private static final class PreviewBuffer
   {
      public final int width;
      public final int height;
      public final byte[] data;
      public final ByteBuffer buffer;

      public PreviewBuffer(int newWidth, int newHeight)
      {
         width = newWidth;
         height = newHeight;
         // NV21 needs one brightness byte per pixel plus half as many colour bytes; for example,
         // 1280x720 needs 921600 * 3 / 2 = 1382400 bytes.
         data = new byte[width * height * 3 / 2];
         buffer = ByteBuffer.wrap(data);
      }
   }
}
