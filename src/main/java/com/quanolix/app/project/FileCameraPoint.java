/*
 * Holds one photo, taken with the camera or chosen in an image picker, stored as JPEG bytes within
 * a configured shell size and shown as a scaled preview. createView builds a PointFrame that
 * stacks the image, a button bar (only when editable) and a hint text, and refreshDisplay sets
 * their visibility from whether the value has a stream. Taps reach onClick, which either confirms
 * a delete or calls launchPicker; that starts an activity and stores a result handler. The handler
 * reads the bytes and EXIF rotation and passes them to importImage, which names, scales, rotates
 * and transcodes them, applies the value and notifies PointRegistry. Handlers act only while they
 * are still the stored resultHandler and the layout exists, so clearViews or a newer launch
 * disarms them.
 */
package com.quanolix.app.project;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.utils.CameraProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import app.relay.PointValue;

import app.core.LanguageManager;

import ui.ActivityResultListener;

public final class FileCameraPoint extends FormField implements View.OnClickListener {
  /**
   * Upper bound in pixels for the stored image; importImage swaps the pair for portrait images, so
   * 640x480 also allows a 480x640 photo.
   */
  private final int    shellWidth, shellHeight;
  /**
   * Preview size in dp, converted with dpToPxInt when measuring and when building the preview
   * bitmap; thumbWidth also sets the long side of that bitmap.
   */
  private final int    thumbWidth, thumbHeight;
  /**
   * Optional name pattern; when non-empty it is expanded through PointRegistry and overrides any
   * name the picker supplied.
   */
  private final String filename;

  private PointFrame         pointFrame;
  private ImageView          photoView;
  private LinearLayout       buttonBar;
  private ImageView          cameraButton, galleryButton, deleteButton;
  private TextView           hintView;
  /**
   * Handler of the one launch whose result may still be accepted; each handler compares itself
   * with this field and ignores results once it points elsewhere or is null.
   */
  private ActivityResultListener resultHandler;

  /**
   * Sizes itself from the thumbnail proportions plus the padding of its background drawable, which
   * is read once in the constructor.
   */
  private final class PointFrame extends FrameLayout {
    private final Rect padding = new Rect();

    public PointFrame(Context context) {
      super(context);
      setBackgroundResource(android.R.drawable.alert_light_frame);
      getBackground().getPadding(padding);
    }

    /**
     * Width follows the parent spec and height keeps the thumbnail aspect ratio inside the
     * drawable padding. Example with a 440x320 px thumbnail, 10 px padding per side and AT_MOST
     * 300: content width min(440, 280) = 280, height 320 * 280 / 440 = 203 after integer division,
     * so the frame measures 300x223.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int thumbnailWidth  = dpToPxInt(thumbWidth ),
          thumbnailHeight = dpToPxInt(thumbHeight),
          measurementWidth, measurementHeight;

      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      switch (widthMode) {
      case MeasureSpec.AT_MOST :
        measurementWidth  = Math.min(thumbnailWidth, Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - (padding.left + padding.right)));
        measurementHeight = ( measurementWidth == thumbnailWidth
                            ? thumbnailHeight
                            : ( thumbnailHeight * measurementWidth ) / thumbnailWidth // proportionally scaled
                            );
        break;
      // Under EXACTLY the content may grow past the thumbnail width, and the height scales up in
      // the same ratio.
      case MeasureSpec.EXACTLY :
        measurementWidth  = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - (padding.left + padding.right));
        measurementHeight = ( measurementWidth == thumbnailWidth
                            ? thumbnailHeight
                            : ( thumbnailHeight * measurementWidth ) / thumbnailWidth // proportionally scaled
                            );
        break;
      // UNSPECIFIED gets the plain thumbnail size; the parent's height spec is not consulted in
      // any branch.
      default :
        measurementWidth  = thumbnailWidth;
        measurementHeight = thumbnailHeight;
        break;
      }

      // Measure every child; the button bar only up to the available size, the others exactly
      for (int i = 0, l = getChildCount(), heightMode; i < l; ++i) {
        View view = getChildAt(i);
        // The same mode serves both dimensions, so the bar wraps its buttons within the content
        // box while photo and hint fill it.
        heightMode = ( view == buttonBar ? MeasureSpec.AT_MOST
                     : MeasureSpec.EXACTLY
                     );
        view.measure( MeasureSpec.makeMeasureSpec(measurementWidth, heightMode)
                    , MeasureSpec.makeMeasureSpec(measurementHeight, heightMode)
                    );
      }
      // Padding is added back so children occupy only the content area inside the frame drawable.
      setMeasuredDimension( measurementWidth + (padding.left + padding.right)
                          , measurementHeight + (padding.top + padding.bottom)
                          );
    }
  } // class PointFrame

  public int getShellHeight() {
    return this.shellHeight;
  }

  public int getShellWidth() {
    return this.shellWidth;
  }

  @Override
  public void setValue(PointValue value) {
  }

  /**
   * Scrolling and hiding the keyboard happen for every tap, before the check for cleared views;
   * the branches below need the frame and bar, which exist only in an editable field.
   */
  @Override
  public void onClick(final View view) {
    this.scrollToView();
    this.hideKeyboard();
    if ( this.layout == null
      || this.pointFrame == null
      || this.buttonBar == null
         ) return;

    if (view == this.pointFrame) {
      this.toggleButtons();
      return;
    }
    if ( view == this.cameraButton
      || view == this.galleryButton
       ) {
      this.launchPicker(view == this.cameraButton);
      return;
    }
    // Delete asks for confirmation only while the value has stored content.
    if ( view == this.deleteButton
      && this.value.openStream() != null
       ) {
      this.confirmDelete();
    }
  }

  /**
   * buildView runs before the frame is added to this.layout. Children stack as photo, button bar,
   * hint, so the hint draws above the rest.
   */
  @Override
  public View createView(Context context) {
    this.buildView(context, false);

    FrameLayout.LayoutParams frameLayoutParams;
    this.pointFrame = new PointFrame(context);
    frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    this.photoView = new ImageView(context);
    this.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    this.pointFrame.addView(this.photoView, frameLayoutParams);
    // In read-only mode no buttons are made and the frame takes no clicks, leaving buttonBar null,
    // which onClick and refreshDisplay test.
    if (!PointRegistry.readOnly) {
      this.buttonBar = new LinearLayout(context);

      LinearLayout.LayoutParams linearLayoutParams;
      linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      final int buttonPadding = dpToPxInt(16);
      this.cameraButton = new ImageView(context);
      this.cameraButton.setBackgroundResource(R.drawable.circle_button);
      this.cameraButton.setImageResource(R.drawable.ic_camera);
      this.cameraButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      this.cameraButton.setOnClickListener(this);
      this.buttonBar.addView(this.cameraButton, linearLayoutParams);

      linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // This gives an 8 dp gap; the delete button reuses these params and so gets the same left
      // margin.
      linearLayoutParams.leftMargin = dpToPxInt(16 / 2);
      this.galleryButton = new ImageView(context);
      this.galleryButton.setBackgroundResource(R.drawable.circle_button);
      this.galleryButton.setImageResource(R.drawable.ic_camera_gallery);
      this.galleryButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      this.galleryButton.setOnClickListener(this);
      this.buttonBar.addView(this.galleryButton, linearLayoutParams);

      this.deleteButton = new ImageView(context);
      this.deleteButton.setBackgroundResource(R.drawable.circle_button);
      this.deleteButton.setImageResource(R.drawable.ic_trash);
      this.deleteButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      this.deleteButton.setOnClickListener(this);
      this.buttonBar.addView(this.deleteButton, linearLayoutParams);

      frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
      this.pointFrame.addView(this.buttonBar, frameLayoutParams);
      this.pointFrame.setOnClickListener(this);
    }

    this.hintView = new TextView(context);
    this.hintView.setGravity(Gravity.CENTER);
    this.hintView.setTextColor(PointRegistry.textColor);
    this.pointFrame.addView(this.hintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    this.layout.addView(this.pointFrame, linearLayoutParams);
    // Brings visibility and the preview in line with the current value before the view is
    // returned.
    this.refreshDisplay();
    return this.layout;
  }

  /**
   * After this, the delete callback sees a null pointFrame and returns, and pending result
   * handlers fail their identity check because resultHandler is null.
   */
  @Override
  public void clearViews() {
    super.clearViews();
    this.pointFrame   = null;
    this.photoView    = null;
    this.buttonBar    = null;
    this.cameraButton = null;
    this.galleryButton = null;
    this.deleteButton  = null;
    this.hintView     = null;
    this.resultHandler = null;
  }

  /**
   * Defaults are 640x480 for the stored image and 220x160 dp for the preview; without Filename,
   * names come from the picker or a timestamp.
   */
  public FileCameraPoint(CustomPoint point) {
    super(point);

    this.shellWidth  = point.getInt("ShellWidth", 640);
    this.shellHeight = point.getInt("ShellHeight", 480);

    this.thumbWidth  = point.getInt("ThumbWidth", 220);
    this.thumbHeight = point.getInt("ThumbHeight", 160);

    this.filename    = point.getString("Filename", null);
  }

  /**
   * Chooses camera capture or an image picker and stores a new result handler before launching,
   * which disarms any earlier one.
   */
  private void launchPicker(boolean useCamera) {
    SessionActivity activity = (SessionActivity)this.layout.getContext();
    Intent    intent;
    int          sdkVersion;
    if (useCamera) {
      sdkVersion = android.os.Build.VERSION.SDK_INT;
      // From API 23 a missing camera permission triggers a request with code 1, and this call
      // returns without starting the camera.
      if ( sdkVersion >= android.os.Build.VERSION_CODES.M
        && PackageManager.PERMISSION_GRANTED != activity.checkSelfPermission(Manifest.permission.CAMERA)
           ) {
        activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
        return;
      }

      intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      File outputDir;
      // From API 24 the capture target URI comes from CameraProvider with the cache directory used
      // here; earlier versions use app-specific external storage and a plain file URI.
      if (sdkVersion >= android.os.Build.VERSION_CODES.N) {
        outputDir = activity.getCacheDir();
      } else {
        outputDir = activity.getExternalFilesDir(null);
      }
      // Fails when no directory is returned, or when it is not a directory and mkdirs cannot
      // create it; an existing directory passes without mkdirs.
      if ( ( outputDir == null
           || !outputDir.isDirectory()
           )
        && ( outputDir == null
           || !outputDir.mkdirs()
           )
         ) {
        Toast.makeText(activity, "Unable to create directory for camera photo.", Toast.LENGTH_LONG).show();
        return;
      }

      // A leftover camera.jpg is removed first so CameraResultHandler does not find a stale
      // capture; launching stops if it cannot be deleted.
      final File photoFile = new File(outputDir, "camera.jpg");
      if ( photoFile.exists() &&
         !photoFile.delete()
         ) {
        Toast.makeText(activity, "Unable to delete existing file: " + photoFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        return;
      }

      if (sdkVersion >= android.os.Build.VERSION_CODES.N) {
        // The read and write grants let the camera app write to the content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraProvider.getCameraUri(activity));
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                       | Intent.FLAG_GRANT_READ_URI_PERMISSION
                       );
      } else {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
      }
      this.resultHandler = new CameraResultHandler(photoFile);
    } else { // open gallery
      // KitKat and later use the document picker limited to openable content; older versions use
      // GET_CONTENT. Both ask only for image types.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
      } else {
        intent = new Intent(Intent.ACTION_GET_CONTENT);
      }
      intent.setType("image/*");
      this.resultHandler = new GalleryResultHandler();
    }

    // If no app handles the intent the handler is dropped again, so no result can be accepted for
    // it, and a translated error is shown.
    try {
      activity.startActivityWithCallback(intent, this.resultHandler);
    } catch (ActivityNotFoundException activityNotFoundException) {
      this.resultHandler = null;
      Toast.makeText(activity, LanguageManager.translate("Point.Camera.LaunchError"), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The yes callback stores an empty PointValue, notifies PointRegistry and refreshes the preview;
   * it does nothing if the views were cleared while the dialog was open.
   */
  private void confirmDelete() {
    MessageDialog dialog;
    dialog = new MessageDialog(this.layout.getContext(), LanguageManager.translate("System.Delete"));
    dialog.setMessage(LanguageManager.translate("Point.Camera.ConfirmDelete"));
    dialog.setYesButton(LanguageManager.translate("System.Delete"), new MessageDialog.ButtonListener() {
      @Override
      public void onButtonClick(int button) {
        if (FileCameraPoint.this.pointFrame == null) return;

        FileCameraPoint.this.applyValue(new PointValue());
        PointRegistry.notifyChanged();
        FileCameraPoint.this.refreshDisplay();
      }
    });
    dialog.show();
  }

  /**
   * Empty or null bytes clear the value instead of importing, which is the result for a
   * zero-length camera file.
   */
  @SuppressLint("DefaultLocale")
  private void importImage(byte[] binary, String name, int rotation) {
    if ( binary == null
      || binary.length == 0
       ) {
      this.applyValue(new PointValue());
      PointRegistry.notifyChanged();
      return;
    }

    // A configured Filename wins, so the passed name is used only when Filename is unset.
    if (this.filename != null && !this.filename.isEmpty()) {
      name = PointRegistry.expandText(this.filename, null);
    }
    if (name != null) {
      // Parent references, slashes, wildcards, colons and tab or line breaks become underscores; a
      // name that trims to nothing falls back to the generated one.
      name = name.replace("..", "_")
                 .replace("/", "_")
                 .replace("*", "_")
                 .replace("?", "_")
                 .replace(":", "_")
                 .replace("\n", "_")
                 .replace("\r", "_")
                 .replace("\t", "_")
                 .trim();
      if (name.isEmpty()) {
        name = null;
      }
    }
    // Builds the field name plus local date and time; the month is shifted by one because Calendar
    // months start at zero.
    if (name == null) {
      Calendar calendar = Calendar.getInstance();
      name = String.format( "%s_%4d-%02d-%02d_%02d-%02d-%02d.jpg"
                          , this.name
                          , calendar.get(Calendar.YEAR)
                          , calendar.get(Calendar.MONTH) + 1
                          , calendar.get(Calendar.DAY_OF_MONTH)
                          , calendar.get(Calendar.HOUR_OF_DAY)
                          , calendar.get(Calendar.MINUTE)
                          , calendar.get(Calendar.SECOND)
                          );
    }

    // Five-character extensions and the PNG one are cut, then .jpg is added unless the name
    // already ends in .jpg in any case: IMG_1.HEIC becomes IMG_1.jpg, shot.png becomes shot.jpg,
    // scan.gif becomes scan.gif.jpg.
    if ( name.endsWith(".heic")
      || name.endsWith(".HEIC")
      || name.endsWith(".heif")
      || name.endsWith(".HEIF")
      || name.endsWith(".avif")
      || name.endsWith(".AVIF")
      || name.endsWith(".jpeg")
      || name.endsWith(".JPEG")
       ) { // replace name extension
      name = name.substring(0, name.length() - 5);
    } else if ( name.endsWith(".png")
              || name.endsWith(".PNG")
                ) {
      name = name.substring(0, name.length() - 4);
    }
    if (!name.toLowerCase().endsWith(".jpg")) {
      name = name + ".jpg";
    }

    try {
      // Using inJustDecodeBounds it won't actually return the bitmap, only its size and type,
      // so a second decode is needed to scale or compress it.
      final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(binary, 0, binary.length, decodeOptions);

      final int     sizeLimitX, sizeLimitY;
      // Limits follow the image orientation, so a portrait photo is bounded by shellHeight wide
      // and shellWidth tall instead of being squeezed into a landscape box.
      final boolean isPortrait = decodeOptions.outHeight > decodeOptions.outWidth;
      if (isPortrait) {
        sizeLimitX = this.shellHeight;
        sizeLimitY = this.shellWidth;
      } else {
        sizeLimitX = this.shellWidth;
        sizeLimitY = this.shellHeight;
      }

      // outMimeType is null when the bytes cannot be decoded; the equals call then throws into the
      // catch below, which shows a toast.
      final boolean haveToTranscode = !decodeOptions.outMimeType.equals("image/jpeg");
      final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
      sampleOptions.inSampleSize = 1;

      int width     = decodeOptions.outWidth ,
          height    = decodeOptions.outHeight,
          sampleSize          = 1;
      final Matrix matrix = new Matrix();

      boolean needScale = false;
      // Example with 640x480 limits and a 4000x3000 photo: halving gives 2000x1500, then 1000x750,
      // where one more halving would fit both limits, so inSampleSize is 4. Each step keeps at
      // least one side above its limit, so the fine scale below only shrinks.
      if ( decodeOptions.outWidth  > sizeLimitX
        || decodeOptions.outHeight > sizeLimitY
         ) { // rough scale with decoding
        while ( width  / 2 > sizeLimitX
             || height / 2 > sizeLimitY
              ) {
           width  /= 2;
           height /= 2;
          sampleSize *= 2;
        }
        sampleOptions.inSampleSize = sampleSize;
        needScale = true;
      }

      Bitmap toImport = null;
      // JPEG bytes needing no scaling and no rotation are stored untouched; anything else is
      // decoded, transformed and recompressed.
      if ( needScale
        || haveToTranscode
        || rotation != 0
         ) {
        toImport = BitmapFactory.decodeByteArray(binary, 0, binary.length, sampleOptions);

        if (needScale) { // scale bitmap more finely
          // The smaller ratio makes both sides fit: 1000x750 into 640x480 gives min(0.64, 0.64) =
          // 0.64 and a 640x480 result.
          final float scaleFactor = Math.min( sizeLimitX / (float)sampleOptions.outWidth
                                            , sizeLimitY / (float)sampleOptions.outHeight
                                            );
           matrix.postScale(scaleFactor, scaleFactor);
        } else {
          matrix.postScale(1.0f, 1.0f);
        }
        width  = sampleOptions.outWidth;
        height = sampleOptions.outHeight;
        // Rotation follows the scale in the matrix, and createBitmap applies both to the whole
        // decoded bitmap with filtering; 90 or 270 degrees swap the output width and height.
        matrix.postRotate(rotation);
        toImport = Bitmap.createBitmap(toImport, 0, 0, width, height, matrix, true);

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Whenever this branch runs the stored bytes are quality 75 JPEG, PNG input included.
        toImport.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        binary = outputStream.toByteArray();
      }

      this.applyValue(PointValue.fromBytes(name, binary));
      PointRegistry.notifyChanged();
    } catch (Throwable exception) {
      Toast.makeText( this.layout.getContext()
                    , exception.toString()
                    , Toast.LENGTH_LONG
                    ).show();
    }
  }

  /**
   * Copies the picked content in full, reads its EXIF rotation from a temporary copy and passes
   * both, with the display name, to importImage.
   */
  private final class GalleryResultHandler implements ActivityResultListener {
    /**
     * Content URIs are queried for their display name and file URIs give their last path segment;
     * any other scheme or a failed query yields null, so importImage picks the name.
     */
    private String getDisplayName(Uri uri) {
      String displayName = null;
      if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
        Context context = layout.getContext();
        Cursor cursor = null;
        try {
          cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
          if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (index >= 0 && !cursor.isNull(index)) {
              displayName = cursor.getString(index);
            }
          }
        } catch (Exception exception) {
        } finally {
          if (cursor != null) {
            try {
              cursor.close();
            } catch (Exception exception) {
              // Do nothing
            }
          }
        }
      } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
        displayName = uri.getLastPathSegment();
      }
      return displayName;
    }

    /**
     * ExifInterface gets a file path here, so the bytes are first written to exif.jpeg in the
     * cache. Returns 0 when the directory or an old temp file cannot be handled; I/O errors
     * propagate to the caller.
     */
    private int readExifRotation(byte[] binary) throws IOException {
      File outputDir = layout.getContext().getCacheDir();
      if (outputDir == null) return 0;

      if ( !outputDir.isDirectory()
        && !outputDir.mkdirs()
           ) return 0;

      File photoFile = new File(outputDir, "exif.jpeg");
      if ( photoFile.exists()
        && !photoFile.delete()
         ) return 0;

      FileOutputStream out = null;
      int rotation = 0;
      try {
        out = new FileOutputStream(photoFile);
        out.write(binary);
        out.close();

        ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        // Only the three pure rotations map to degrees; normal, flipped, transposed or absent
        // orientation all give 0.
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90  : rotation =  90; break;
        case ExifInterface.ORIENTATION_ROTATE_180 : rotation = 180; break;
        case ExifInterface.ORIENTATION_ROTATE_270 : rotation = 270; break;
        }
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException exception) {
            // Do nothing
          }
        }
        // The temporary copy is removed whether reading succeeded or not.
        photoFile.delete();
      }
      return rotation;
    }

    @Override
    public void onActivityResult(Activity activity, int resultCode, Intent intent) {
      // Results for a handler that is no longer current, or arriving after the views were cleared,
      // are dropped.
      if ( resultHandler != this
        || layout == null
         ) return;

      if ( resultCode != Activity.RESULT_OK
        || intent == null
           ) return;

      Uri uri = intent.getData();
      if (uri == null) return;

      String name = getDisplayName(uri);

      FileInputStream external = null;
      try {
        AssetFileDescriptor assetDescriptor = layout.getContext().getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
        if (assetDescriptor == null) throw new Exception("openAssetFileDescriptor failed.");

        external = assetDescriptor.createInputStream();
        // The file is read to its end, since available() may report only part of it.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks until read reports no more data.
        byte[] buffer = new byte[65536];
        for (int read; (read = external.read(buffer)) > 0; ) content.write(buffer, 0, read);
        byte[] binary = content.toByteArray();
        external.close();

        int rotation = 0;
        // A missing or unreadable orientation is not fatal; the image is then imported unrotated.
        try {
          rotation = readExifRotation(binary);
        } catch (Throwable throwable) {
          // Do nothing
        }
        importImage(binary, name, rotation);
      } catch (Throwable throwable) {
        if (external != null) {
          try {
            external.close();
          } catch (Exception exception) {
            // Do nothing
          }
        }
        Toast.makeText( layout.getContext()
                      , LanguageManager.format("Point.Camera.UnableToImport", throwable.toString())
                      , Toast.LENGTH_LONG
                      ).show();
      }
      System.gc(); // request garbage collection for the decoded images
      // Runs on every path past the guards, so a failed import still shows the previous or empty
      // state.
      refreshDisplay();
    }
  } // class GalleryResultHandler

  /**
   * Reads the captured file chosen in launchPicker, takes its EXIF rotation and deletes it once
   * read.
   */
  private final class CameraResultHandler implements ActivityResultListener {
    private final File photoFile;

    public CameraResultHandler(File file) {
      this.photoFile = file;
    }

    @Override
    public void onActivityResult(Activity activity, int resultCode, Intent intent) {
      if ( resultHandler != this
        || layout == null
         ) return;

      // A cancelled capture or a file the camera never wrote ends here with the value unchanged.
      if ( resultCode != Activity.RESULT_OK
        || !photoFile.exists()
           ) return;

      FileInputStream external = null;
      try {
        int rotation = 0;
        try {
          // EXIF is read straight from the captured file; a failure is only logged and leaves
          // rotation at 0.
          ExifInterface exif = new ExifInterface(this.photoFile.getAbsolutePath());
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

          switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90  : rotation =  90; break;
          case ExifInterface.ORIENTATION_ROTATE_180 : rotation = 180; break;
          case ExifInterface.ORIENTATION_ROTATE_270 : rotation = 270; break;
          }
        } catch (Throwable throwable) {
          Log.e( "FileCameraPointer"
               , "Failed to read exif data from captured photo:"
               , throwable
               );
        }

        external = new FileInputStream(photoFile);
        // The buffer is sized from available() for this local file; a stream that ends before that
        // many bytes throws, and the outer catch reports it.
        int available = external.available();

        byte[] binary = new byte[available];
        for (int total = 0, read; total < available; total += read) {
          read = external.read(binary, total, available - total);
          if (read <= 0) {
            throw new IOException("Unable to read " + available + " bytes from " + photoFile.getAbsolutePath());
          }
        }
        external.close();

        // The file is gone before the import runs; a null name lets importImage use Filename or a
        // timestamp.
        photoFile.delete();
        importImage(binary, null, rotation);
      } catch (Throwable throwable) {
        if (external != null) {
          try {
            external.close();
          } catch (Exception exception) {
            // Do nothing
          }
        }
        Toast.makeText( layout.getContext()
                      , LanguageManager.format("Point.Camera.UnableToImport", throwable.toString())
                      , Toast.LENGTH_LONG
                      ).show();
      }
      System.gc(); // request garbage collection for the decoded images
      refreshDisplay();
    }
  } // class CameraResultHandler

  /**
   * A hidden bar is shown at once, but hidden again only while a photo is stored, so an empty
   * field keeps its buttons. On hide the hint returns only if no photo is visible, as after a
   * display error.
   */
  private void toggleButtons() {
    if (this.buttonBar.getVisibility() == View.INVISIBLE) {
      this.buttonBar.setVisibility(View.VISIBLE);
      this.hintView.setVisibility(View.INVISIBLE);
    } else if (this.value.openStream() != null) {
      this.buttonBar.setVisibility(View.INVISIBLE);
      if (this.photoView.getVisibility() != View.VISIBLE) {
        this.hintView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Empty values show the bar without delete when editable or the take-photo hint when read-only;
   * a stored image shows a preview with the bar hidden until the frame is tapped.
   */
  private void refreshDisplay() {
    if (this.pointFrame == null) return;

    InputStream input = this.value.openStream();
    if (input == null) {
      this.photoView.setVisibility(View.INVISIBLE);
      this.photoView.setImageDrawable(null);

      if (this.buttonBar != null) {
        this.buttonBar.setVisibility(View.VISIBLE);
        this.hintView.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.GONE);
      } else {
        this.hintView.setVisibility(View.VISIBLE);
        this.hintView.setText(LanguageManager.translate("Point.Camera.TakePhoto"));
      }
    } else {
      try {
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inSampleSize = 2; // create half-size image for memory management

        Bitmap source = BitmapFactory.decodeStream(input, null, options);
        int    width  = source.getWidth(), height = source.getHeight();
        // The longer side is scaled to thumbWidth in pixels for either orientation. Example: a
        // 640x480 image decodes to 320x240; with thumbWidth at 440 px the ratio is 320/440 and the
        // preview is about 440x330.
        float  ratio  = (float)(width < height ? height : width) / dpToPxInt(this.thumbWidth);
        width  = (int)Math.floor(width   / ratio);
        height = (int)Math.floor(height  / ratio);
        Bitmap thumbnail;
        // Each failed scale halves the target and retries; once either side would fall below 16
        // the error is rethrown and the display-error hint shown. A decode that returns null fails
        // at getWidth and ends the same way.
        while (true) {
          try {
            thumbnail = Bitmap.createScaledBitmap(source, width, height, true);
            break;
          } catch (Throwable throwable) { // likely out of memory -> try using half geometry
            width  /= 2;
            height /= 2;
            if ( width  >= 16
              && height >= 16
               ) {
              continue;
            }
            throw throwable;
          }
        }
        // createScaledBitmap may return the source itself when the size is unchanged, and
        // recycling it then would free the bitmap being displayed.
        if (source != thumbnail) {
          source.recycle();
        }

        this.photoView.setVisibility(View.VISIBLE);
        this.photoView.setImageBitmap(thumbnail);
        this.hintView.setVisibility(View.INVISIBLE);
      } catch (Throwable exception) {
        this.photoView.setVisibility(View.INVISIBLE);
        this.photoView.setImageDrawable(null);

        this.hintView.setVisibility(View.VISIBLE);
        this.hintView.setText(LanguageManager.translate("Point.Camera.DisplayError"));
      }

      // In read-only mode buttonBar is null and only the image shows.
      if (this.buttonBar != null) {
        this.buttonBar.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
      }
    }
  }
}
