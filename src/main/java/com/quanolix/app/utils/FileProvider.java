/*
 * Caches byte ranges as files in the app cache directory and serves them read-only through content
 * URIs whose first path segment is a key made from a SHA-1 digest of name, MIME type and bytes.
 * Each data file has a sidecar named like it plus ".m" holding display name, MIME type and size on
 * three lines. storeBytes has prepareCacheFile write that metadata first, then writes the data,
 * and readEntry counts an entry as valid only when the metadata parses and the data length equals
 * the stored size. getType, openFile and query go through findEntry, which returns only valid
 * entries, so a file still being written is never served.
 */
package com.quanolix.app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.core.HexCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.ArrayList;

public final class FileProvider extends ContentProvider {

    public FileProvider() {
    }

    public static Uri getFileUri(Context owner, String key) {
        return Uri.parse("content://" + owner.getPackageName() + ".file" + "/" + key);
    }

    public static Uri storeBytes(Context owner, String name, String mimeType, byte[] bytes, int offset, int length, boolean copySuffix) throws Exception {
        // Identical name, type and bytes give the same key, so storing the same content twice
        // reuses the first file.
        MessageDigest digest = MessageDigest.getInstance("SHA1");

        digest.update(name.getBytes());
        digest.update(mimeType.getBytes());
        digest.update(bytes, offset, length);

        String key = HexCodec.encodeHex(digest.digest());
        // Null means the key was rejected, a stale data file could not be deleted, or the metadata
        // could not be written.
        File file = prepareCacheFile(owner, key, name, mimeType, length);

        if (file == null)
            throw new Exception("Unable to write to cache directory.");

        // A file that exists at this point is a valid entry with matching metadata, since
        // prepareCacheFile deletes any other one, so its bytes are not rewritten.
        if (!file.exists()) {
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bytes, offset, length);
                fileOutputStream.close();
            } catch (Throwable error) {
                // Once the stream was opened, it is closed and the partial file deleted before the
                // error is rethrown; a leftover file would stay hidden anyway, because its length
                // would differ from the recorded size.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ignored) {
                    }

                    file.delete();
                }

                throw error;
            }
        }

        Uri uri = getFileUri(owner, key);

        if (copySuffix)
            uri = uri.buildUpon().appendPath(sanitizeFileName(name)).build();

        return uri;
    }

    public static String getMimeType(String name) {
        String mimeType = null;
        // dotPos must be above 0, so a name like ".profile" whose only dot comes first counts as
        // having no extension; "report.pdf" looks up "pdf".
        int dotPos = name != null ? name.lastIndexOf('.') : -1;

        if (dotPos > 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dotPos + 1));

        if (mimeType == null)
            mimeType = "application/octet-stream";

        return mimeType;
    }

    public static File prepareCacheFile(Context owner, String key, String displayName, String mimeType, int size) {
        CacheEntry entry = readEntry(owner, key);

        if (entry == null)
            return null;

        // The entry is reused only if it is valid and all three metadata values match what the
        // caller is about to write.
        if (entry.valid && displayName.equals(entry.displayName) && mimeType.equals(entry.mimeType) && size == entry.size)
            return entry.file; // valid file already exists

        // Old bytes are removed before the metadata is replaced, so new metadata never pairs with
        // stale data; if deletion fails the caller gets null.
        if (entry.file.exists() && !entry.file.delete())
            return null; // unable to delete the existing file

        FileWriter metaWriter = null;

        try {
            metaWriter = new FileWriter(entry.metaFile);
            // The line order must match the three readLine calls in readEntry.
            metaWriter.write(displayName + "\n");
            metaWriter.write(mimeType + "\n");
            metaWriter.write(size + "\n");
        } catch (Exception error) {
            return null;
        } finally {
            if (metaWriter != null) {
                try {
                    metaWriter.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The data file does not exist yet; the entry becomes valid only after the caller writes
        // exactly size bytes.
        return entry.file; // ready for write
    }

    public static String sanitizeFileName(String name) {
        if (name == null || name.trim().isEmpty())
            name = "file";
        else
            name = name.trim();

        // ".." is replaced first, then single characters, while single dots stay: " ../x?.txt "
        // trims to "../x?.txt", becomes "_/x?.txt", then "__x?.txt", then "__x_.txt".
        return name.replace("..", "_")
                .replace("/", "_")
                .replace("*", "_")
                .replace("?", "_")
                .replace(":", "_")
                .replace("\n", "_")
                .replace("\r", "_")
                .replace("\t", "_");
    }

    private static CacheEntry readEntry(Context context, String key) {
        // simple validation of the requested 'key' value
        // (the only assumption is that '/', '.' and empty strings are undesired)

        if (key == null || key.contains("/") || key.contains("."))
            return null;

        // Trimming happens after the '/' and '.' checks, so " abc" maps to the file "abc" and a
        // key of only spaces is rejected below.
        key = key.trim();

        if (key.isEmpty())
            return null;

        // Keys cannot contain '.', so no key can name another entry's ".m" metadata file.
        CacheEntry result = new CacheEntry(new File(context.getCacheDir(), key));

        if (!result.file.exists())
            return result; // not created yet

        BufferedReader metaReader = null;

        try {
            metaReader = new BufferedReader(new FileReader(result.metaFile));
            result.displayName = metaReader.readLine();
            result.mimeType = metaReader.readLine();
            // A missing third line makes parseInt fail on null, which lands in the catch and
            // leaves the entry invalid.
            result.size = Integer.parseInt(metaReader.readLine());
        } catch (Exception error) {
            return result; // created but invalid
        } finally {
            if (metaReader != null) {
                try {
                    metaReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        // The length check keeps a file that is still being written, or was cut short, out of
        // reach.
        if (result.displayName != null && result.mimeType != null)
            result.valid = result.file.length() == result.size;

        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        CacheEntry entry = findEntry(uri);

        return entry != null ? entry.mimeType : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        CacheEntry entry = findEntry(uri);

        if (entry == null)
            throw new FileNotFoundException();

        // Files are always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        CacheEntry entry = findEntry(uri);

        // Besides the two default columns, the MIME type column is also answered when requested;
        // an unknown key gives the columns but no row.
        if (projection == null)
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();

        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);

                if (entry != null)
                    data.add(entry.displayName);
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);

                if (entry != null)
                    data.add((long) entry.size);
            } else if (MediaStore.MediaColumns.MIME_TYPE.equals(column)) {
                columns.add(column);

                if (entry != null)
                    data.add(entry.mimeType);
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[columns.size()]));

        if (entry != null)
            cursor.addRow(data.toArray());

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private CacheEntry findEntry(Uri uri) {
        if (uri == null)
            return null;

        String uriPath = uri.getPath();

        if (uriPath == null || !uriPath.startsWith("/"))
            return null;

        uriPath = uriPath.substring(1);

        // The key is the first segment: "/abc/report.pdf" gives "abc", and anything after it is
        // ignored.
        int subPos = uriPath.indexOf('/');
        String key = subPos >= 0 ? uriPath.substring(0, subPos) : uriPath;

        CacheEntry entry = readEntry(getContext(), key);

        return entry != null && entry.valid ? entry : null;
    }

    private static final class CacheEntry {
        public final File file;
        public final File metaFile;
        public String displayName;
        public String mimeType;
        public int size;
        public boolean valid; // file can be just created but not yet written

        public CacheEntry(File file) {
            this.file = file;
            this.metaFile = new File(file.getAbsolutePath() + ".m");
        }
    }

}
