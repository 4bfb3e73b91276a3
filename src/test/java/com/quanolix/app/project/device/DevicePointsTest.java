/*
 * Drives the Media-page points of a session form through Robolectric. Each test opens a session
 * with SessionActivity and finds a point through PointRegistry. It then taps the point's child
 * views by index path and answers whatever activity, dialog, sensor or content provider the tap
 * reaches through the shadows, before checking the point's PointValue. openExample fills the two
 * required page-1 points before it moves pages, and answer must follow a tap that started an
 * activity for a result. Nested shadows replace WebView printing and the print service, and a
 * small ContentProvider serves contacts; the tests that need them enable them through @Config or
 * register them first.
 */
package com.quanolix.app.project.device;

import static org.junit.Assert.assertArrayEquals;
import static maker.ProjectMaker.bstr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.webkit.WebView;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.project.FormField;
import com.quanolix.app.project.PointRegistry;
import com.quanolix.app.project.PrintPoint;
import com.quanolix.app.utils.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import app.core.GpsLocationManager;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import app.relay.Session;
import maker.ProjectMaker;

/** The Media page of the example project's session form, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePointsTest {
	private final Application app = Application.getInstance();
	/**
	 * Set by open; answer and the page moves always act on the session opened last.
	 */
	private SessionActivity activity;

	/** A new session of the example project as the session list starts it, on its Media page. */
	private void openExample() {
		openExample(3);
	}

	/** The required points of page 1 are filled, then the session moves to the given page. */
	private void openExample(int page) {
		open("Example.ppc");
		point("name").setValue(PointValue.fromString("Ann"));
		point("colour").setValue(PointValue.fromString("r"));
		// idle runs the work the page change posts on the main looper before the test looks at the
		// new page's views.
		activity.goToPage(page);
		idle();
	}

	private void open(String file) {
		// The action is the package name plus .NEW_SESSION, and the project file travels as the
		// opaque part of a project: URI, e.g. project:Example.ppc.
		Intent intent = new Intent(app, SessionActivity.class).setAction(app.getPackageName() + ".NEW_SESSION")
				.setData(Uri.fromParts("project", file, null));
		// setup() takes the activity through create, start and resume, so the form's views exist
		// when it returns.
		activity = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
	}

	private static FormField point(String name) {
		// Also reaches expanded sub-points by dotted names, such as location.Zone or
		// Contact.FirstName.
		return PointRegistry.findPoint(name);
	}

	private static View child(View view, int... path) {
		for (int index : path) {
			ViewGroup group = (ViewGroup) view;
			// Walks down the view tree one child index per step. A negative index counts from the
			// end, so -1 in a group of 3 children picks index 2. Every view on the path but the
			// last must be a ViewGroup, or the cast fails.
			view = group.getChildAt(index < 0 ? group.getChildCount() + index : index);
		}
		return view;
	}

	private static void idle() {
		// Runs every task queued on the main looper now, which is where the clicks and results in
		// these tests post their work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the last activity the point started. */
	private Intent answer(int result, Intent data) {
		// Takes the oldest pending started-for-result intent off the queue, so a second call
		// answers the next one. When none was started the call returns null, and the next line
		// fails at started.intent.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, result, data);
		// The result is delivered, then the main looper is drained so the point has stored its
		// value before the caller asserts.
		idle();
		return started.intent;
	}

	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new ARGB_8888 bitmap is all zero pixels; JPEG at quality 90 gives small, decodable
		// bytes of the requested size.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static BitmapFactory.Options bounds(PointValue value) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so outWidth and outHeight are filled without allocating any
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(value.openStream(), null, options);
		return options;
	}

	@Test
	public void photoFromCameraAndGalleryThenDeleted() throws Exception {
		openExample();
		FormField photo = point("photo");
		// The photo point's last child is the frame. The frame's second child holds the action
		// buttons, used below as index 0 camera, 1 gallery and 2 delete.
		View frame = child(photo.getLayout(), -1);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

		// The camera app writes a rotated 800x600 photo to the point's output URI.
		child(frame, 1, 0).performClick();
		// peek leaves the intent queued, so answer below still finds and consumes it.
		IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File shot = new File(activity.getCacheDir(), "shot.jpg");
		Files.write(shot.toPath(), jpeg(800, 600));
		ExifInterface exif = new ExifInterface(shot.getPath());
		// ROTATE_90 tells readers that the stored pixels need a quarter turn to be upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// EXTRA_OUTPUT is the URI the point expects the camera app to write to.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A larger first write leaves no bytes behind the photo written over it.
		try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
			out.write(new byte[100000]);
		}
		try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
			Files.copy(shot.toPath(), out);
		}
		// The check is made on camera.jpg in the app's cache, the file behind the output URI.
		assertEquals(shot.length(), new File(app.getCacheDir(), "camera.jpg").length());
		// The camera returns no data intent, so the point reads the photo from its output file.
		answer(Activity.RESULT_OK, null);
		// Scaled into the 640x480 shell, turned upright and named by the point's template.
		assertEquals("photo-Ann.jpg", photo.getValue().getFileName());
		BitmapFactory.Options size = bounds(photo.getValue());
		// 800x600 fits the 640x480 shell at scale 0.8, giving 640x480, and the 90-degree turn
		// swaps that to 480 wide by 640 high.
		assertEquals(480, size.outWidth);
		assertEquals(640, size.outHeight);

		// A small JPEG from the gallery is stored as it is.
		byte[] small = jpeg(40, 30);
		// Stores the whole array (offset 0, full length) and returns a content URI for it, which
		// plays the gallery's answer.
		Uri picked = FileProvider.storeBytes(app, "pic.jpg", "image/jpeg", small, 0, small.length, false);
		frame.performClick();
		child(frame, 1, 1).performClick();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, new Intent().setData(picked)).getAction());
		byte[] stored = photo.getValue().getBytes();
		// The stored value starts with other bytes. getOffset marks where the JPEG begins, and
		// from there the bytes equal small exactly.
		assertArrayEquals(small, java.util.Arrays.copyOfRange(stored, photo.getValue().getOffset(), stored.length));

		frame.performClick();
		child(frame, 1, 2).performClick();
		// The delete asks for confirmation, and tapping yes empties the point.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals(PointValue.Encoding.Empty, photo.getValue().getEncoding());
	}

	@Test
	public void fileImportedExportedAndViewed() throws Exception {
		openExample();
		FormField file = point("attachment");
		// The attachment point's last child is its button row: 0 import, 1 view, 2 export.
		ViewGroup row = (ViewGroup) child(file.getLayout(), -1);
		// Offset 1 and length 5 of xhello store just hello, so the leading x never reaches the
		// point.
		Uri picked = FileProvider.storeBytes(app, "notes.txt", "text/plain", "xhello".getBytes(), 1, 5, false);
		row.getChildAt(0).performClick();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK, new Intent().setData(picked)).getAction());
		assertEquals("notes.txt", file.getValue().getFileName());

		// Export: a pending download entry in MediaStore, the bytes, then the Downloads screen.
		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Resetting the insert counter to 0 makes the first insert's URI end in /1, the URI
		// registered below, as the exported bytes confirm.
		resolver.setNextDatabaseIdForInserts(0);
		resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), exported);
		row.getChildAt(2).performClick();
		// DISPLAY_NAME carries the file name taken from the import.
		assertEquals("notes.txt", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("hello", exported.toString());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

		// View: the content goes to the app's file provider and a viewer opens it.
		row.getChildAt(1).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
			assertEquals("hello", new String(in.readAllBytes()));
		}
	}

	@Test
	public void autoScanImportsNewestListedFileThenFallsBackToPicker() throws Exception {
		File root = new File(app.getCacheDir(), "scan");
		new File(root, "sub").mkdirs();
		Files.write(new File(root, "old.txt").toPath(), "old".getBytes());
		// Dating old.txt near the epoch makes new.TXT the newer .txt. newest.doc is newer still,
		// but doc is not in the jpg;txt list.
		new File(root, "old.txt").setLastModified(1000);
		Files.write(new File(root, "sub/new.TXT").toPath(), "new".getBytes());
		Files.write(new File(root, "newest.doc").toPath(), "doc".getBytes());
		// The project has one page holding one File point named scan, whose folder is root and
		// whose extensions are jpg;txt.
		ProjectMaker.project("Scan", 1).page("P").point("File", "scan", "Scan", null, null, bstr(""), 3, 3, 3, true,
				bstr(root.getPath()), bstr("jpg;txt"), true).write(new File(app.getFilesDir(), "Scan.ppc"));
		open("Scan.ppc");
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		FormField file = point("scan");
		// The import button is the fourth child of the point's last child.
		View importButton = child(file.getLayout(), -1, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the emulated clock starts at boot
		importButton.performClick();
		// The upper-case .TXT inside a subfolder still matched, so the match ignores case and the
		// scan descends into sub.
		assertEquals("new.TXT", file.getValue().getFileName());
		// An imported file is removed from the scanned folder.
		assertFalse(new File(root, "sub/new.TXT").exists());

		// A second tap within 7 s, past the clear prompt, opens the picker instead.
		importButton.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void gpsFixSavedInFormatWithExpandedPoints() throws Exception {
		ReflectionHelpers.setStaticField(GpsLocationManager.class, "instance", null); // the app's singleton outlives a test
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openExample();
		FormField gps = point("location");
		// Child 1 of the GPS point is its button, and tapping it starts listening for a fix.
		child(gps.getLayout(), 1).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8688);
		fix.setLongitude(151.2093);
		// simulateLocation hands the fix to the listeners registered on the shadow
		// LocationManager; idle then runs what they post.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
		// CloseOnFix saves the first live fix.
		assertEquals("33°52'7.68\" S 151°12'33.48\" E", gps.getValue().toString());
		// LatRaw is degrees × 100 plus minutes, with the sign kept: -(3300 + 52.128) = -3352.1280.
		assertEquals("-3352.1280", point("location.LatRaw").getValue().toString());
		// As a UTM zone, (151.2093 + 180) / 6 = 55.2, which rounds down to 55, plus 1 gives 56;
		// -33.87 lies in the -40 to -32 band, H.
		assertEquals("56H", point("location.Zone").getValue().toString());
		// A tap on the filled point clears it (Write).
		child(gps.getLayout(), 1).performClick();
		assertEquals("", gps.getValue().toString());
	}

	@Test
	public void gpsDopWithoutChecksumAndSignedAlbers() throws Exception {
		ReflectionHelpers.setStaticField(GpsLocationManager.class, "instance", null);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The format puts the three DOP values, then the Albers x and y, into the value.
		ProjectMaker.project("Gps", 1).page("P").point("GPS", "g", "G", "", null, "Format", "%pdop%/%hdop%/%vdop% %alb-x% %alb-y%",
				"CloseOnFix", true).write(new File(app.getFilesDir(), "Gps.ppc"));
		open("Gps.ppc");
		FormField gps = point("g");
		double[][] fixes = { { -33.8688, 151.2093 }, { -12.46, 130.84 } };
		// Each fix's expected text starts with the DOPs and then gives x and y. The second fix's x
		// is negative and is zero-padded to seven digits after its sign.
		String[] values = { "2.5/1.3/2.1 1757136 -3844751", "2.5/1.3/2.1 -0128217 -1321619" };
		for (int i = 0; i < 2; i++) {
			// A tap starts a fix; on the filled point one tap clears it first (Write).
			for (int tap = 0; tap <= i; tap++)
				child(gps.getLayout(), 1).performClick();
			LocationManager manager = app.getSystemService(LocationManager.class);
			// The GSA sentence's last three fields before the checksum, 2.5, 1.3 and 2.1, are
			// PDOP, HDOP and VDOP, the first part of both expected values.
			shadowOf(manager).simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,,,,,,,,,2.5,1.3,2.1*39\r\n", 0);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(fixes[i][0]);
			fix.setLongitude(fixes[i][1]);
			shadowOf(manager).simulateLocation(fix);
			idle();
			assertEquals(values[i], gps.getValue().toString());
		}
	}

	@Test
	public void voiceClipRecordedPlayedAndCleared() throws Exception {
		openExample();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Every media source reports a duration of 5000 ms and a preparation delay of 0, so
		// playback can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		FormField voice = point("memo");
		// Row children as used here: 0 the time text, 1 record, 2 play, 4 stop, 5 clear; index 3
		// is never tapped.
		ViewGroup row = (ViewGroup) child(voice.getLayout(), -1);
		TextView time = (TextView) row.getChildAt(0);
		row.getChildAt(1).performClick();
		// The text shows 0 min 0 s because the clock has not moved since the tap.
		assertEquals("Recording 0 min 0 s", time.getText().toString());
		// The recorder's output: a 5.000 s clip (ftyp, then moov holding mvhd with time scale 1000).
		ByteBuffer clip = ByteBuffer.allocate(132).putInt(16).put("ftypM4A ".getBytes()).putInt(0).putInt(116)
				.put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(5000);
		// Written between the record tap and the stop tap, so stopping finds the finished clip.
		Files.write(new File(activity.getCacheDir(), "voice.m4a").toPath(), clip.array());
		row.getChildAt(4).performClick();
		// The name is a timestamp: year-month-day_hour-minute-second.m4a.
		assertTrue(voice.getValue().getFileName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.m4a"));
		assertEquals("5 s", time.getText().toString());

		row.getChildAt(2).performClick();
		assertEquals("Playing 0 min 0 s", time.getText().toString());
		// Stop ends playback before clear, which asks for confirmation.
		row.getChildAt(4).performClick();
		row.getChildAt(5).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		assertEquals("No recording", time.getText().toString());
	}

	/** The WebView's printing: an adapter that lays out one page and writes the loaded HTML as the "PDF". */
	@Implements(WebView.class)
	public static class PrintingWebView extends ShadowWebView {
		@Implementation
		protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
			// The HTML last given to loadDataWithBaseURL becomes the document body, so a test can
			// search the printed bytes for template text.
			String html = getLastLoadDataWithBaseURL().data;
			return new PrintDocumentAdapter() {
				@Override
				public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
					// One page, and true reports that the layout changed, so the print flow goes
					// on to onWrite.
					callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
				}

				@Override
				public void onWrite(PageRange[] pages, ParcelFileDescriptor file, CancellationSignal cancel, WriteResultCallback callback) {
					try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
						// A PDF header line followed by the raw HTML, so a plain text search, as
						// in the e-mail check, finds the template's words.
						out.write(("%PDF-1.4\n" + html).getBytes());
					} catch (IOException e) {
						// On failure the callback is told and onWriteFinished is skipped, so only
						// one outcome is ever reported.
						callback.onWriteFailed(e.toString());
						return;
					}
					callback.onWriteFinished(pages);
				}
			};
		}
	}

	/** The system print service: keeps the jobs it is given. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static, so the test reads it through the class after the print call.
		 */
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			// Records the job name with " with adapter" added when an adapter was passed, e.g.
			// report with adapter.
			jobs.add(name + (adapter != null ? " with adapter" : ""));
			// No PrintJob is returned; callers always get null.
			return null;
		}
	}

	private static void loaded(WebView web) {
		// ShadowWebView does not finish loading on its own, so the test calls the client's
		// onPageFinished itself with a URL under the app's file authority.
		shadowOf(web).getWebViewClient().onPageFinished(web, "content://com.quanolix.app.file/");
	}

	@Test
	@Config(shadows = {PrintingWebView.class, RecordingPrintManager.class})
	public void templatePrintedAndEmailedAsPdf() throws Exception {
		openExample();
		// Age is set so that the template's Age 42 text can be checked.
		point("age").setValue(PointValue.fromString("42"));
		// The printing feature plus a print binder service that answers with nulls let the system
		// PrintManager be created, while RecordingPrintManager catches print.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		ShadowServiceManager.addBinderService("print", IPrintManager.class, ReflectionHelpers.createNullProxy(IPrintManager.class));
		PrintPoint print = (PrintPoint) point("report");
		// The last child holds the buttons: 0 print, 1 e-mail.
		ViewGroup buttons = (ViewGroup) child(print.getLayout(), -1);
		buttons.getChildAt(0).performClick();
		// webView is private, so reflection reads the view the point loaded the filled template
		// into.
		WebView web = ReflectionHelpers.getField(print, "webView");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h1>Report for Ann</h1><p>Age 42,"));
		// Printing waits for the page to finish; after this call print has run once.
		loaded(web);
		assertEquals(List.of("report with adapter"), RecordingPrintManager.jobs);

		// E-mail: the PDF goes through the app's file provider to a share chooser.
		buttons.getChildAt(1).performClick();
		loaded(ReflectionHelpers.getField(print, "webView"));
		// idle runs the work posted once the PDF is written, which starts the chooser.
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The expected title uses today's date in yyyy-MM-dd form.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals("Report Ann " + day + ".pdf", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Example report", send.getStringExtra(Intent.EXTRA_SUBJECT));
		try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			// The stream holds the PDF header line and then the HTML from PrintingWebView, so the
			// template's heading text is found.
			assertTrue(new String(in.readAllBytes()).contains("Report for Ann"));
		}
	}

	/** The contacts provider: two contacts, Ada with name and mobile rows. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String path = uri.getPath();
			// Data rows of one contact, where the first selection argument is the contact id.
			if (path.startsWith("/data")) {
				MatrixCursor rows = new MatrixCursor(new String[] {"mimetype", "data1", "data2", "data3"});
				// Only contact 1 gets rows; any other id, such as Bob's 2, gives an empty cursor.
				if (args[0].equals("1")) {
					// data1 is the full name, data2 the given name and data3 the family name.
					rows.addRow(new Object[] {StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", "Ada", "Lovelace"});
					// data2 is the phone type: 2 is mobile and 1 is home, so only 0400 111 222
					// fits MobileTelephoneNumber.
					rows.addRow(new Object[] {Phone.CONTENT_ITEM_TYPE, "0400 111 222", "2", null});
					rows.addRow(new Object[] {Phone.CONTENT_ITEM_TYPE, "02 9999 0000", "1", null});
				}
				return rows;
			}
			// Contact rows: a path ending in /2 drops Ada, and a filter path or one ending in /1
			// drops Bob. So contacts/filter/Ada gives Ada alone, contacts/2 gives Bob alone, and
			// contacts gives both.
			MatrixCursor rows = new MatrixCursor(new String[] {"_id", "display_name"});
			if (!path.endsWith("/2")) {
				rows.addRow(new Object[] {1, "Ada Lovelace"});
			}
			if (!path.contains("filter") && !path.endsWith("/1")) {
				rows.addRow(new Object[] {2, "Bob"});
			}
			return rows;
		}

		@Override
		public boolean onCreate() {
			// Nothing to set up; returning true marks the provider as loaded.
			return true;
		}

		/**
		 * The remaining operations do nothing: no type, no insert URI and no rows changed.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactPickedFillsSiblingsAndNewOneLoaded() throws Exception {
		// Registers the provider under the contacts authority, so ContactsContract URIs reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// AsyncTasks run on the calling thread, so a query finishes within the click or idle that
		// starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The contact points are on page 2.
		openExample(2);
		FormField contact = point("Contact.Pick");
		// Child 1 of the contact point opens the picker dialog.
		child(contact.getLayout(), 1).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		((TextView) picker.findViewById(R.id.search)).setText("Ada");
		idle();
		ListView list = picker.findViewById(R.id.list);
		assertEquals(3, list.getCount()); // one match between the padding rows
		// Position 1 is Ada, the row right after the first padding row.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals("Ada Lovelace", contact.getValue().toString());
		assertEquals("Ada", point("Contact.FirstName").getValue().toString());
		assertEquals("Lovelace", point("Contact.LastName").getValue().toString());
		// The type 2 mobile number is chosen over the type 1 number.
		assertEquals("0400 111 222", point("Contact.MobileTelephoneNumber").getValue().toString());

		// New: the contacts app adds Bob, whose contact carries no rows, so the siblings empty.
		child(contact.getLayout(), 1).performClick();
		idle();
		// Create starts the contacts app's insert screen, and answer returns Bob's URI,
		// contacts/2.
		ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
		Intent insert = answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Bob", contact.getValue().toString());
		assertEquals("", point("Contact.FirstName").getValue().toString());
	}

	@Test
	public void sketchDrawnIsStoredWhenLeavingThePage() throws Exception {
		openExample();
		FormField sketch = point("drawing");
		// Child 1 of the sketch point is the drawing canvas.
		View canvas = child(sketch.getLayout(), 1);
		int[] xs = {30, 40, 50, 60};
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last is UP and those between are MOVE: down at 30,
			// moves at 40 and 50, up at 60, all at y 30 with event times 0 to 3.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xs[i], 30, 0));
		}
		// The session id is kept so the saved session can be loaded after the activity ends.
		UUID id = PointRegistry.getProject().getSession().sessionId;
		// The page change is what stores the drawing; the activity is then finished before the
		// session is read back.
		activity.goToPage(2);
		idle();
		activity.finish();
		Session stored = PointRegistry.getProject().getContent().load(PointRegistry.getProject(), id, false, false);
		byte[] drawing = stored.getValue("drawing").getBytes();
		// One stroke of colour 0 through three points (the last move is where the finger lifted).
		ProtocolReader reader = new ProtocolReader(new ByteArrayInputStream(drawing));
		// The stored drawing reads as counts in order: number of strokes, then the stroke's
		// colour, then its number of points.
		assertEquals(1, reader.readCount());
		assertEquals(0, reader.readCount());
		assertEquals(3, reader.readCount());

		// A stored stroke without points draws as nothing.
		ProjectMaker.project("Sketch", 1).page("P").point("Sketch", "s", "S", "10000", null, 4, 0, 0, 1, 2, bstr(""), ProjectMaker.count(0))
				.write(new File(app.getFilesDir(), "Sketch.ppc"));
		open("Sketch.ppc");
		// Drawing onto a 100 x 100 bitmap has no assertion; the test passes if draw completes
		// without throwing.
		child(point("s").getLayout(), 1).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}
}
