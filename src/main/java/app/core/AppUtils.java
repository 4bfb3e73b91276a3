/*
 * Shared static helpers: streaming a counted number of bytes from a ProtocolReader into a file
 * under the app cache directory, decoding image files into bitmaps and drawables, and locale-aware
 * number formatting and lenient parsing. One NumberFormat for the default locale backs both
 * formatFloat and getDecimalSymbols, so formatted output and the separator DecimalKeyListener
 * accepts agree. The parse methods turn bad input into ParseException, and their overloads with a
 * default value turn that into the default.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.quanolix.app.activities.Application;
import com.quanolix.app.project.FormField;
import app.relay.ProtocolReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public final class AppUtils {
	//================================== CONSTANTS ==================================
	private static final NumberFormat numberFormat = NumberFormat.getInstance();
	static {
		// Grouping is turned off so a value such as 1234.5 formats without thousands separators.
		if (numberFormat instanceof DecimalFormat) {
			((DecimalFormat) numberFormat).setGroupingUsed(false);
		}
	}
	//==================================== METHODS ====================================
	public static File cacheStream(
			String filename, ProtocolReader reader, int size, long timestamp)
			throws IOException {
		//Create a buffer
		int bufsize = 1024 * 8;
		byte[] buffer = new byte[bufsize];
		//Create a cached file
		Application app = Application.getInstance();
		Context context = app.getApplicationContext();
		File cacheDir = context.getCacheDir();
		File cache = new File(cacheDir.getAbsolutePath(), filename);
		String cachePath = cacheDir.getCanonicalPath();
		if (!cachePath.endsWith(File.separator)) {
			cachePath += File.separator;
		}
		// The name must resolve inside the cache directory, so a name such as ../x fails this
		// prefix test. The trailing separator added above also makes a sibling directory such as
		// cache2 fail it.
		if (!cache.getCanonicalPath().startsWith(cachePath)) {
			throw new IOException("Invalid cache file name: " + filename);
		}
		boolean write = !cache.exists() || cache.lastModified() != timestamp;
		if (write) {
			if (!cache.exists()) {
				cache.createNewFile();
			}
		}
		FileOutputStream stream = null;
		if (write) {
			stream = new FileOutputStream(cache);
		}
		//Transfer
		try {
			// All size bytes are pulled from the reader even when the cache is current and nothing
			// is written, which leaves the reader positioned past this payload.
			while (size > 0) {
				//Pull from the reader
				int read = reader.read(buffer, 0, Math.min(size, bufsize));
				//Write to cache
				if (stream != null) {
					stream.write(buffer, 0, read);
				}
				//Increment counters
				size -= read;
			}
		} catch (IOException e) {
			if (stream != null) {
				stream.close();
			}
			throw e;
		}
		//Close and return cache file
		if (stream != null) {
			stream.close();
			cache.setLastModified(timestamp);
		}
		return cache;
	}
	public static String formatFloat(float value) {
		return numberFormat.format(value);
	}
	public static BitmapDrawable loadDrawable(File src, boolean highRes) {
		Bitmap bitmap = decodeBitmap(src, highRes);
		BitmapDrawable ret = new BitmapDrawable(bitmap);
		ret.setTargetDensity(FormField.dpi);
		return ret;
	}
	public static Bitmap decodeBitmap(File src, boolean highRes) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inScaled = false;
		// With inScaled false no density scaling happens while decoding; the bitmap keeps its
		// pixel size and is only tagged with high or low density.
		opt.inDensity = highRes ? DisplayMetrics.DENSITY_HIGH : DisplayMetrics.DENSITY_LOW;
		try {
			bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), opt);
		} catch (Exception ex) {
			Application app = Application.getInstance();
			Context context = app.getApplicationContext();
			// A decoding exception is shown to the user as a long toast and the method returns
			// null, so callers must handle a null bitmap.
			Toast.makeText(
				context,
				String.format("Failed to load image due to exception: %s", ex.toString()),
				Toast.LENGTH_LONG).show();
		}
		return bitmap;
	}
	public static DecimalFormatSymbols getDecimalSymbols() {
		if (numberFormat instanceof DecimalFormat) {
			return ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
		} else {
			return new DecimalFormatSymbols();
		}
	}
	public static String intToString(int value) {
		return Integer.toString(value);
	}
	public static double parseDouble(String string, int defaultValue) {
		try {
			return parseDouble(string);
		} catch (ParseException ex) {
			return defaultValue;
		}
	}
	public static Double parseDouble(String string) throws ParseException {
		if (string == null) {
			throw new ParseException(null, 0);
		}
		// The separator that appears last is taken as the decimal point: 1.234,5 and 1,234.5 both
		// become 1234.5, and 1,5 becomes 1.5. A string with neither is passed on unchanged.
		int lastComma = string.lastIndexOf(',');
		int lastPeriod = string.lastIndexOf('.');
		if (lastComma > lastPeriod) {
			string = string.replace(".", "").replace(',', '.');
		} else if (lastPeriod > lastComma) {
			string = string.replace(",", "");
		}
		try {
			return Double.valueOf(string);
		} catch (NumberFormatException ex) {
			throw new ParseException(string, 0);
		}
	}
	public static int parseInt(String string, int defaultValue) {
		try {
			return parseInt(string);
		} catch (ParseException ex) {
			return defaultValue;
		}
	}
	public static int parseInt(String string) throws ParseException {
		if (string == null) {
			throw new ParseException(null, 0);
		}
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException ex) {
			throw new ParseException(string, 0);
		}
	}
	/**
	 * size is a length, not an end index; a range past either array's end makes System.arraycopy
	 * throw.
	 */
	public static byte[] copyOfRange(byte[] original, int start, int size) {
		byte[] ret = new byte[size];
		System.arraycopy(original, start, ret, 0, size);
		return ret;
	}
}
