// Stand-in for the migration provider of the old app (package com.quanolix.android, authority
// com.quanolix.android.migration), as MigrationActivity reads it: "project/" lists the old app's projects
// (a DISPLAY_NAME cursor), "project/<name>" opens a project (.ppc) or its database (.db), and "settings"
// opens the old app's settings as a marshalled Parcel map.
package migration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Serves what serve hands it: query lists the folder's .ppc names as DISPLAY_NAME rows whatever
 * the URI, and openFile opens project/<name> read-only or writes the settings map, marshalled by
 * Parcel, to a cache temp file and opens that. Call serve first.
 */
public final class OldAppProvider extends ContentProvider {
	private File folder;
	private Map<String, ?> settings;

	/** The old app's data: the .ppc projects and .db databases in a folder, and its settings. */
	public OldAppProvider serve(File folder, Map<String, ?> settings) {
		this.folder = folder;
		this.settings = settings;
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		String[] names = folder.list((dir, name) -> name.endsWith(".ppc"));
		for (String name : names != null ? names : new String[0])
			cursor.addRow(new Object[] { name });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		File file = null;
		if (path.size() == 2 && path.get(0).equals("project") && !path.get(1).contains(".."))
			file = new File(folder, path.get(1));
		else if (path.size() == 1 && path.get(0).equals("settings")) {
			Parcel parcel = Parcel.obtain();
			parcel.writeMap(settings);
			try {
				file = File.createTempFile("old-settings", null, getContext().getCacheDir());
				Files.write(file.toPath(), parcel.marshall());
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			} finally {
				parcel.recycle();
			}
		}
		if (file == null || !file.isFile())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
}
