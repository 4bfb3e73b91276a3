/*
 * Provides a form field that holds one file as its value, letting the user import it, export it to
 * the device's Downloads, or open a temporary copy in another app. The constructor reads its
 * options from the project stream, and createView builds a read-only label plus up to three
 * buttons. onClick sends each button to importOrClear, exportFile or viewTempFile. Picker results
 * come back through one of three ActivityResultListener inner classes, and only the one stored in
 * pendingResultHandler is acted on. Every import path ends in setValue, which refreshes the label
 * and the visibility of the export and view buttons.
 */
package com.quanolix.app.project;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolix.app.R;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.utils.FileProvider;

import app.core.LanguageManager;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import ui.ActivityResultListener;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A single instance both builds the view and acts as the click listener for the label and all
 * buttons.
 */
public final class FilePoint extends FormField implements View.OnClickListener
{
	private final boolean			canImport;
	private final boolean			canExport;
	private final boolean			canView;
	private final boolean			deleteAfterImport;
	private final String			rootPath;
	private final String[]			extensions;
	/**
	 * When set, pressing import searches rootPath for a matching file before falling back to a
	 * picker.
	 */
	private boolean					autoScan;
	
	/**
	 * These two fields hold the running best match while findFile walks the tree, and
	 * importOrClear resets them before each scan.
	 */
	private String					pendingFilePath;
	private long					pendingFileModified;
	/**
	 * This is the elapsed-realtime timestamp of the last successful automatic import, used to
	 * switch the next import request to the picker.
	 */
	private long					lastImportTime;
	
	/**
	 * This holds the only listener whose result is honoured, so a result from an older launch, or
	 * one arriving after clearViews, is ignored.
	 */
	private ActivityResultListener	pendingResultHandler;
	
	private TextView				pathLabel;
	private ImageView				importButton;
	private ImageView				exportButton;
	private ImageView				viewButton;
	
	@SuppressLint("SdCardPath")
	public FilePoint(Project project, ProtocolReader reader) throws Exception
	{
		super(project, reader);
		
		// This value is read and thrown away so that the fields after it stay aligned; the read
		// order here must match the stream layout.
		reader.readByteString(); // not used
		
		// From project version 24 on, each flag is an int, and the flag is taken as set when its
		// value 2 bit is set.
		if (project.version >= 24) {
			canImport = (reader.readInt() & 2) != 0;
			canExport = (reader.readInt() & 2) != 0;
			canView = (reader.readInt() & 2) != 0;
		} else {
			canImport = reader.readBoolean();
			canExport = reader.readBoolean();
			canView = true;
		}
		
		if (project.version >= 34) {
			autoScan = reader.readBoolean();
			// Backslashes become slashes and a "/My Documents" segment maps to "/sdcard", so "\My
			// Documents\Scans" becomes "/sdcard/Scans".
			rootPath = reader.readByteString().replace("\\", "/").replace("/My Documents", "/sdcard");
			// Extensions are lowercased and split on ';', so "JPG;Png" gives ["jpg", "png"],
			// matching the lowercased suffix that findFile compares.
			extensions = reader.readByteString().toLowerCase().split(";");
		} else {
			autoScan = false;
			rootPath = "/";
			extensions = new String[] { "jpg", "jpeg" };
		}
		
		// The delete-after-import option is present only in version 36 and later streams, and
		// older projects never delete.
		deleteAfterImport = project.version >= 36 ? reader.readBoolean() : false;
	}
	
	/**
	 * This copies the current value's bytes into the public Downloads area and then opens the
	 * downloads screen; on failure it undoes partial output and shows an error dialog.
	 */
	private void exportFile(final String name)
	{
		final SessionActivity activity = (SessionActivity) layout.getContext();
		String failure = null;
		
		// The sanitized name is used for both the MIME lookup and the stored file name.
		final String filename = FileProvider.sanitizeFileName(name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final String mimeType = FileProvider.getMimeType(filename);
			final int extensionIndex = filename.lastIndexOf('.');
			// A null stream means there is nothing to export, so the method returns without any
			// message.
			final InputStream input = value.openStream();
			
			if (input == null) {
				return;
			}
			
			final ContentResolver resolver = activity.getContentResolver();
			Uri insertedUri = null;
			OutputStream output = null;
			File legacyFile = null;
			
			try {
				// On Android 10 and later, the file is created through MediaStore, which needs no
				// storage permission.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					final ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.TITLE, filename);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
					values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
					values.put(MediaStore.MediaColumns.SIZE, (long) input.available());
					// IS_PENDING stays 1 while bytes are written and is cleared after the copy,
					// together with the real byte count.
					values.put(MediaStore.MediaColumns.IS_PENDING, 1);
					
					insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
					if (insertedUri == null) {
						throw new Exception("Unable to insert exported file as a download.");
					}
					
					output = resolver.openOutputStream(insertedUri);
					if (output == null) {
						throw new Exception("Unable to open exported file stream.");
					}
				} else {
					// Without write permission, this only requests it and returns, so the user
					// must press export again once it is granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
							PackageManager.PERMISSION_GRANTED) {
						activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
						return;
					}
					
					final File exportDirectory = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					exportDirectory.mkdirs();
					
					// Try the plain name first, then numbered variants, until one does not exist yet
					for (int attempt = 0; attempt < 10 && (legacyFile == null || legacyFile.exists()); ++attempt) {
						// For "scan.pdf" the names tried are "scan.pdf", "scan.1.pdf" through
						// "scan.9.pdf"; a name without a dot, like "data", becomes "data.1",
						// "data.2" and so on.
						final String nextFilename = attempt == 0 ? filename : extensionIndex >= 0
								? filename.substring(0, extensionIndex) + '.' + attempt + filename.substring(extensionIndex)
								: filename + '.' + attempt;
						
						legacyFile = new File(exportDirectory, nextFilename);
					}
					
					// Ten taken names exhaust the loop, and that case is reported as a failure.
					if (legacyFile == null || legacyFile.exists()) {
						throw new Exception("Unable to select name for exported file.");
					}
					
					output = new FileOutputStream(legacyFile);
				}
				
				final byte[] buffer = new byte[65536];
				int totalSize = 0;
				
				for (;;) {
					int numBytes = input.read(buffer);
					if (numBytes < 1) {
						break;
					}
					
					output.write(buffer, 0, numBytes);
					totalSize += numBytes;
				}
				
				// The stream is nulled after a successful close so that the cleanup below does not
				// close it again or delete the finished file.
				output.close();
				output = null;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					final ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.SIZE, (long) totalSize);
					values.put(MediaStore.MediaColumns.IS_PENDING, 0);
					resolver.update(insertedUri, values, null, null);
				} else {
					final DownloadManager downloads = (DownloadManager) activity
							.getSystemService(Context.DOWNLOAD_SERVICE);
					if (downloads != null) {
						// On older devices, the written file is registered with DownloadManager so
						// that it appears in the downloads list.
						downloads.addCompletedDownload(legacyFile.getName(), "MDS", true, mimeType,
								legacyFile.getAbsolutePath(), totalSize, true);
					}
				}
				
				Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				// Returning here skips the cleanup and error dialog below, which run only after an
				// exception.
				return;
			} catch (Exception exception) {
				failure = LanguageManager.format("Point.File.UnableToSaveFile", exception.getMessage());
			}
			
			// A partly written legacy file is deleted only if its stream was still open when the
			// failure happened.
			if (output != null) {
				try {
					output.close();
				} catch (Exception ignore) {
				}
				if (legacyFile != null) {
					legacyFile.delete();
				}
			}
			
			// On Android 10 and later, a failed export removes the pending MediaStore row it
			// inserted.
			if (insertedUri != null) {
				try {
					resolver.delete(insertedUri, null, null);
				} catch (Exception ignore) {
				}
			}
		} else {
			// Before KitKat, export relies on an external OpenIntents file picker, whose chosen
			// path is handled by FileExporter.
			final Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.putExtra("org.openintents.extra.TITLE", "Export File");
			intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Save");
			intent.setData(Uri.parse("file://" + filename));
			
			try {
				pendingResultHandler = new FileExporter();
				activity.startActivityWithCallback(intent, pendingResultHandler);
				return;
			} catch (ActivityNotFoundException exception) {
				pendingResultHandler = null;
				failure = LanguageManager.translate("Point.File.OpenIntentsRequired");
			}
		}
		
		MessageDialog.showError(activity, "File", failure);
	}
	
	/**
	 * This writes the current value to the filesystem path returned by the OpenIntents picker,
	 * replacing any existing file there.
	 */
	private final class FileExporter implements ActivityResultListener
	{
		@Override
		public void onActivityResult(Activity activity, int resultCode, Intent data)
		{
			// The check rejects stale results and results that arrive after the views were
			// cleared.
			if (pendingResultHandler != this || pathLabel == null) {
				return;
			}
			
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			final Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			
			String filepath = uri.getPath();
			if (filepath == null) {
				return;
			}
			
			File file = new File(filepath);
			InputStream input = value.openStream();
			OutputStream output = null;
			
			if (input == null) {
				return;
			}
			
			try {
				// An existing file must be deleted first, and if that deletion fails, nothing is
				// written.
				if (file.exists() && !file.delete()) {
					throw new Exception(LanguageManager
							.translate("Point.File.UnableToDeleteExisting"));
				}
				
				output = new FileOutputStream(file);
				byte[] buffer = new byte[65536];
				
				for (;;) {
					int numBytes = input.read(buffer);
					if (numBytes < 1) {
						break;
					}
					
					output.write(buffer, 0, numBytes);
				}
				
				output.close();
				output = null;
			} catch (Exception exception) {
				if (output != null) {
					try {
						output.close();
						file.delete();
					} catch (Exception exp) {
					}
				}
				
				MessageDialog.showError(activity, "File", LanguageManager.format(
						"Point.File.UnableToSaveFile", exception.getMessage()));
			}
		}
	}
	
	/**
	 * This imports a document chosen through the system document picker, reading it fully into
	 * memory and naming it by the provider's display name.
	 */
	private final class UriImporter implements ActivityResultListener
	{
		@Override
		public void onActivityResult(Activity activity, int resultCode, Intent data)
		{
			if (pendingResultHandler != this || pathLabel == null) {
				return;
			}
			
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			final Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			
			InputStream input = null;
			Cursor cursor = null;
			
			try {
				final String[] projection = { OpenableColumns.DISPLAY_NAME };
				final ContentResolver resolver = activity.getContentResolver();
				cursor = resolver.query(uri, projection, null, null, null);
				
				// A missing or empty metadata cursor aborts the import before any bytes are read.
				if (cursor == null || !cursor.moveToFirst()) {
					throw new Exception("Unable to query metadata.");
				}
				
				final String filename = cursor.getString(cursor
						.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				
				cursor.close();
				cursor = null;
				
				// On Android 10 and later, the original media stream is tried first, and if that
				// fails or yields null, the plain URI is opened.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					try {
						input = resolver.openInputStream(MediaStore.setRequireOriginal(uri));
					} catch (Exception ignore) {
					}
				}
				
				if (input == null) {
					input = resolver.openInputStream(uri);
				}
				
				if (input == null) {
					throw new Exception("Unable to open file stream.");
				}
				
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				final byte[] buffer = new byte[65536];
				
				for (;;) {
					int numBytes = input.read(buffer);
					if (numBytes < 1) {
						break;
					}
					
					output.write(buffer, 0, numBytes);
				}
				
				input.close();
				input = null;
				
				// The value is set only after the whole stream has been read, so a failed read
				// leaves the old value in place.
				setValue(PointValue.fromBytes(filename, output.toByteArray()));
				return;
			} catch (Throwable exception) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception ignore) {
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				
				MessageDialog.showError(activity, "File", LanguageManager.format(
						"Point.File.UnableToImport", exception.getMessage()));
			}
		}
	}
	
	/**
	 * This imports a file from the plain filesystem path returned by the OpenIntents picker, using
	 * its last path segment as the name.
	 */
	private final class FileImporter implements ActivityResultListener
	{
		@Override
		public void onActivityResult(Activity activity, int resultCode, Intent data)
		{
			if (pendingResultHandler != this || pathLabel == null) {
				return;
			}
			
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			
			final Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			
			String filepath = uri.getPath();
			if (filepath == null) {
				return;
			}
			
			final int index = filepath.lastIndexOf('/');
			// For "/sdcard/a/b.jpg", the name is "b.jpg", and a path without a slash is used
			// whole.
			final String filename = index < 0 ? filepath : filepath.substring(index + 1);
			
			InputStream input = null;
			
			try {
				final File file = new File(filepath);
				input = new FileInputStream(file);
				// The buffer is sized from available(), and a shorter read is treated as end of
				// file and reported as an import error.
				final int fileSize = input.available();
				final byte[] bytes = new byte[fileSize];
				
				if (fileSize != input.read(bytes)) {
					throw new EOFException();
				}
				
				input.close();
				input = null;
				
				setValue(PointValue.fromBytes(filename, bytes));
				return;
			} catch (Throwable exception) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception exp) {
					}
				}
				
				MessageDialog.showError(activity, "File", LanguageManager.format(
						"Point.File.UnableToImport", exception.getMessage()));
			}
		}
	}
	
	/**
	 * A non-null argument means the field already holds a file, so the user is first asked whether
	 * to clear it; answering no re-enters this method with null to import a new file.
	 */
	private void importOrClear(String filepath)
	{
		final SessionActivity activity = (SessionActivity) layout.getContext();
		String failure = null;
		
		if (filepath != null) {
			final MessageDialog dialog = new MessageDialog(activity, text, LanguageManager
					.translate("Point.File.ConfirmClear"));
			
			dialog.withYesNoButtons(new MessageDialog.ButtonListener() {
				@Override
				public void onButtonClick(int button)
				{
					// Clearing stores an empty PointValue, whose null file name hides the export
					// and view buttons.
					setValue(new PointValue());
				}
			});
			
			dialog.withNoButton(new MessageDialog.ButtonListener() {
				@Override
				public void onButtonClick(int button)
				{
					importOrClear(null);
				}
			});
			
			dialog.withDefaultCancel();
			dialog.show();
			return;
		}
		
		// Shortly after an automatic import, fall back to the file picker for this request only
		boolean scan = autoScan;
		if (scan && filepath == null && SystemClock.elapsedRealtime() - lastImportTime < 7000) {
			lastImportTime = 0;
			scan = false;
		}
		
		if (scan) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				// Without read permission, the scan is abandoned after the request and nothing
				// else happens on this press.
				activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return;
			}
			
			pendingFilePath = null;
			pendingFileModified = 0;
			
			try {
				// Errors during the tree walk are ignored, and whatever best match was found
				// before the error is still used.
				findFile(rootPath);
			} catch (Throwable exception) {
			}
			
			if (pendingFilePath != null) {
				String filename = pendingFilePath;
				if (filename.lastIndexOf('/') >= 0) {
					filename = filename.substring(filename.lastIndexOf('/') + 1);
				}
				
				InputStream input = null;
				
				try {
					File file = new File(pendingFilePath);
					input = new FileInputStream(file);
					final int size = input.available();
					final byte[] bytes = new byte[size];
					
					if (size != input.read(bytes)) {
						throw new EOFException();
					}
					
					setValue(PointValue.fromBytes(filename, bytes));
					// The import time is recorded before the optional delete, so the 7 s picker
					// window starts from this import.
					lastImportTime = SystemClock.elapsedRealtime();
					if (deleteAfterImport) {
						file.delete();
					}
					
					return;
				} catch (Exception exception) {
					// A failed read, or finding no match, shows a message and then falls through
					// to the picker below.
					MessageDialog.showError(activity, "File", LanguageManager.format(
							"Point.File.UnableToImport", exception.getMessage()));
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (Exception exception) {
						}
					}
				}
			} else {
				Toast.makeText(activity, LanguageManager.format("Point.File.NoMatchingFiles", rootPath),
						Toast.LENGTH_LONG).show();
			}
		}
		
		// From KitKat on, any openable document type can be chosen through the system picker, and
		// UriImporter handles the result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			
			try {
				pendingResultHandler = new UriImporter();
				activity.startActivityWithCallback(intent, pendingResultHandler);
				return;
			} catch (ActivityNotFoundException exception) {
				pendingResultHandler = null;
				failure = LanguageManager.format("Point.File.UnableToImport", exception.getMessage());
			}
		} else {
			final Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.putExtra("org.openintents.extra.TITLE", "Import File");
			intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Import");
			
			try {
				pendingResultHandler = new FileImporter();
				activity.startActivityWithCallback(intent, pendingResultHandler);
				return;
			} catch (ActivityNotFoundException exception) {
				pendingResultHandler = null;
				failure = LanguageManager.translate("Point.File.OpenIntentsRequired");
			}
		}
		
		MessageDialog.showError(activity, "File", failure);
	}
	
	/**
	 * The value's bytes from its offset to the end are written through FileProvider, and a view
	 * intent with read permission is started for the resulting URI.
	 */
	private void viewTempFile(String filename)
	{
		final SessionActivity activity = (SessionActivity) layout.getContext();
		
		try {
			String mimeType = FileProvider.getMimeType(filename);
			byte[] bytes = value.getBytes();
			int offset = value.getOffset();
			Uri uri = FileProvider.storeBytes(activity, filename, mimeType, bytes, offset, bytes.length - offset,
					true);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception exception) {
			MessageDialog.showError(
					activity,
					"File",
					LanguageManager.format("Point.File.UnableToLaunchTemp", exception.getMessage()));
		}
	}
	
	/**
	 * This recursively walks filename and keeps in pendingFilePath the newest regular file whose
	 * lowercased suffix after the last dot is in extensions.
	 */
	private void findFile(String filename)
	{
		final File file = new File(filename);
		
		if (file.isFile()) {
			long lastModified = file.lastModified();
			// Because the comparison is >=, a later-visited file with an equal timestamp replaces
			// the earlier one; for a.jpg at 100 and b.JPG at 200, b.JPG wins.
			if (lastModified >= pendingFileModified) {
				int index = filename.lastIndexOf('.');
				
				// Names without a dot never match, and for "x.tar.gz" only "gz" is compared.
				if (index >= 0) {
					filename = filename.substring(index + 1).toLowerCase();
					
					for (String extension : extensions) {
						if (extension.equals(filename)) {
							pendingFilePath = file.getAbsolutePath();
							pendingFileModified = lastModified;
							break;
						}
					}
				}
			}
		} else if (file.isDirectory()) {
			// An unreadable directory lists as null and is skipped.
			final String[] filenames = file.list();
			
			if (filenames != null) {
				for (String child : filenames) {
					findFile(new File(file, child).getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * The export and view buttons exist only when their flags are set, so each visibility change
	 * is guarded by the same flag used in createView.
	 */
	private void refreshPathLabel()
	{
		String filename = value.getFileName();
		
		if (filename != null) {
			pathLabel.setText(filename);
			if (canExport) {
				exportButton.setVisibility(View.VISIBLE);
			}
			if (canView) {
				viewButton.setVisibility(View.VISIBLE);
			}
		} else {
			pathLabel.setText(LanguageManager.translate("Point.File.Empty"));
			if (canExport) {
				exportButton.setVisibility(View.GONE);
			}
			if (canView) {
				viewButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void setValue(PointValue newValue)
	{
		// The label is refreshed only when applyValue returns true and the views currently exist.
		if (applyValue(newValue) && layout != null) {
			refreshPathLabel();
		}
	}
	
	@Override
	public void onClick(View view)
	{
		scrollToView();
		hideKeyboard();
		
		String filename = value.getFileName();
		
		// A tap on the label is routed to the view button, then export, then import when a file is
		// present, and to import when the field is empty.
		if (view == pathLabel) {
			if (filename != null) {
				if (canView) {
					view = viewButton;
				} else if (canExport) {
					view = exportButton;
				} else if (canImport) {
					view = importButton;
				}
			} else if (canImport) {
				view = importButton;
			}
			
			if (view == null) {
				return;
			}
		} else {
			hideKeyboard();
		}
		
		// Import receives the current file name so that a filled field asks about clearing first.
		if (view == importButton) {
			importOrClear(filename);
			return;
		}
		
		// Export and view do nothing while the field has no file.
		if (filename != null) {
			if (view == exportButton) {
				exportFile(filename);
			} else if (view == viewButton) {
				viewTempFile(filename);
			}
		}
	}
	
	@Override
	public View createView(Context context)
	{
		super.createView(context);
		
		final LinearLayout horizontal = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams;
		
		// The EditText serves as a non-editable, non-focusable one-line label that only reacts to
		// clicks.
		pathLabel = new EditText(context);
		pathLabel.setBackgroundResource(R.drawable.edit_click);
		pathLabel.setInputType(InputType.TYPE_CLASS_TEXT);
		pathLabel.setTransformationMethod(new SingleLineTransformationMethod());
		pathLabel.setKeyListener(null);
		pathLabel.setCursorVisible(false);
		pathLabel.setFocusable(false);
		pathLabel.setMaxLines(1);
		pathLabel.setLines(1);
		pathLabel.setOnClickListener(this);
		
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1.0f;
		horizontal.addView(pathLabel, layoutParams);
		
		// All buttons share one params object with vertical centering and a 3 dp left margin.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.leftMargin = dpToPxInt(3);
		
		if (canView) {
			viewButton = new ImageView(context);
			viewButton.setBackgroundResource(R.drawable.circle_button);
			viewButton.setImageResource(R.drawable.ic_file_display);
			viewButton.setOnClickListener(this);
			horizontal.addView(viewButton, layoutParams);
		}
		
		if (canExport) {
			exportButton = new ImageView(context);
			exportButton.setBackgroundResource(R.drawable.circle_button);
			exportButton.setImageResource(R.drawable.ic_file_download);
			exportButton.setOnClickListener(this);
			horizontal.addView(exportButton, layoutParams);
		}
		
		// The import button is also left out when PointRegistry.importDisabled is set, which
		// leaves importButton null.
		if (canImport && !PointRegistry.importDisabled) {
			importButton = new ImageView(context);
			importButton.setBackgroundResource(R.drawable.circle_button);
			importButton.setImageResource(R.drawable.ic_file_upload);
			importButton.setOnClickListener(this);
			horizontal.addView(importButton, layoutParams);
		}
		
		layout.addView(horizontal);
		// The initial refresh sets the label text and hides the export and view buttons if the
		// field starts empty.
		refreshPathLabel();
		return layout;
	}
	
	@Override
	public void clearViews()
	{
		super.clearViews();
		
		pathLabel = null;
		importButton = null;
		exportButton = null;
		viewButton = null;
		// Dropping the pending handler makes any picker result that arrives later return early.
		pendingResultHandler = null;
	}
}
