/*
 * Stores a byte range through FileProvider and reads it back through the ContentResolver, checking
 * the URI's name, the MIME type, the content, and the name and size columns of a query.
 */
package com.quanolix.app.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void storedRangeIsServedUnderItsName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FileProvider.class, context.getPackageName() + ".file");
        byte[] bytes = "HEADERhello".getBytes(StandardCharsets.US_ASCII);

        // Content starts at offset 6 as in a file value; only those 5 bytes are cached.
        Uri uri = FileProvider.storeBytes(context, "a:b.pdf", FileProvider.getMimeType("a:b.pdf"), bytes, 6, 5, true);
        // The colon in a:b.pdf becomes an underscore in the URI path, while the query below still
        // gives the name unchanged.
        assertEquals("a_b.pdf", uri.getLastPathSegment());

        ContentResolver resolver = context.getContentResolver();
        assertEquals("application/pdf", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertEquals("hello", new String(input.readAllBytes(), StandardCharsets.US_ASCII));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("a:b.pdf", cursor.getString(0));
            // Column 1 is the stored length, 5, not the array's 11.
            assertEquals(5, cursor.getLong(1));
        }
        // Where no type is known for the name, the generic binary type comes back.
        assertEquals("application/octet-stream", FileProvider.getMimeType(".profile"));
    }
}
