/*
 * Serves one photo file, camera.jpg in the app cache directory, through a content URI so another
 * component can write a captured image into it and the app can read it back. getCameraUri builds
 * the only path that openFile and query accept. openFile turns the caller's mode into file flags,
 * query reports the file's name and size once it exists, and getType answers image/jpeg for every
 * URI, while insert, delete and update change nothing.
 */
package com.quanolix.app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class CameraProvider extends ContentProvider {

    public CameraProvider() {
    }

    /**
     * The authority is the package name plus ".camera", and "/camera.jpg" must equal the path
     * literal checked in openFile and query; changing one side alone makes every lookup fail.
     */
    public static Uri getCameraUri(Context owner) {
        return Uri.parse("content://" + owner.getPackageName() + ".camera" + "/camera.jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getContext returns null until the platform attaches the provider, so file operations
        // fail fast in that case.
        Context context = getContext();

        if (context == null)
            throw new IllegalArgumentException("Context unavailable");

        File cameraFile = null;

        // Any other path, including one with extra segments, leaves the file null and ends in
        // FileNotFoundException.
        if ("/camera.jpg".equals(uri.getPath()))
            cameraFile = new File(context.getCacheDir(), "camera.jpg");

        if (cameraFile == null)
            throw new FileNotFoundException();

        int modeCode;

        // "r" opens read-only and "w" creates or truncates the file, so no bytes of an earlier
        // photo stay past the end of a new one; any other mode, such as "rw", opens read-write
        // with create.
        switch (mode) {
            case "r":
                modeCode = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case "w":
                modeCode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY;
                break;
            default:
                modeCode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
                break;
        }

        // No existence check is made here: "w" and the default mode create the file, while "r" on
        // a file not yet written makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(cameraFile, modeCode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();

        if (context == null)
            throw new IllegalArgumentException("Context unavailable");

        File cameraFile = null;

        if ("/camera.jpg".equals(uri.getPath())) {
            File possibleCameraFile = new File(context.getCacheDir(), "camera.jpg");

            // A missing file leaves cameraFile null, so the cursor below gets its columns but no
            // row.
            if (possibleCameraFile.exists())
                cameraFile = possibleCameraFile;
        }

        if (projection == null)
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();

        // Unknown columns are dropped, and columns and data grow in step so values line up:
        // projection {SIZE, "x", DISPLAY_NAME} gives columns {SIZE, DISPLAY_NAME} and the row
        // {length, "camera.jpg"}.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);

                if (cameraFile != null)
                    data.add(cameraFile.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);

                if (cameraFile != null)
                    data.add(cameraFile.length());
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));

        if (cameraFile != null)
            cursor.addRow(data.toArray());

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is stored through this provider, so each change method reports no affected rows
        // and no new URI.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
