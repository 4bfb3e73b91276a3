/*
 * Provides a form field that captures a GPS position and stores it as text built from a template.
 * A tap either opens a dialog showing live fixes until the user saves, or, in keep-alive mode,
 * arms a background listener that takes the next fix. applyLocation turns the fix into
 * degrees-minutes-seconds, ddmm.mmmm raw values, UTM, Albers coordinates, dilution figures from
 * the last $GPGSA sentence, accuracy, altitude and satellite count. It then replaces matching
 * %...% placeholders and, when expand is set, copies each figure into a sub-point of this field.
 */
package com.quanolix.app.project;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolix.app.R;

import java.text.NumberFormat;

import app.core.GpsLocationManager;
import app.core.LanguageManager;
import app.relay.PointValue;

@SuppressLint("SetTextI18n")
public class GPSPoint extends FormField implements View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Read-only text box set by createView and reset to null by clearViews; callbacks check it
	 * before writing.
	 */
	private TextView display;
	/**
	 * Open position dialog or null; onDismiss resets it so a later tap can open a new one.
	 */
	private PositionDialog dialog;
	/**
	 * Background fix listener, present only while views exist for an editable keep-alive field.
	 */
	private KeepAliveFix fixListener;
	/**
	 * Shared by every replaceNumber call, which resets grouping and digit limits before each use.
	 */
	private final NumberFormat numberFormat;

	/**
	 * Latest $GPGSA sentence from either listener; it may predate the fix being applied.
	 */
	private String gsaSentence;

	/**
	 * Template whose placeholders are replaced; the default yields e.g. 33°52'7.68" S
	 * 151°12'33.48" E.
	 */
	private final String format;
	/**
	 * Standard parallels and central meridian, in degrees, for the Albers projection.
	 */
	private final double albersParallel1;
	private final double albersParallel2;
	private final double albersMeridian;
	/**
	 * When set, each computed figure is also written to the point named this field's name, a dot
	 * and the attribute.
	 */
	private final boolean expand;
	/**
	 * When set, tapping a field that already holds a value clears it.
	 */
	private final boolean write;
	/**
	 * Saves the first live fix without user action; with keepAlive it makes taps arm and disarm
	 * the background listener instead.
	 */
	private final boolean closeOnFix;
	private final boolean keepAlive;
	private final boolean largeButton;

	public GPSPoint(CustomPoint point) {
		super(point);

		numberFormat = NumberFormat.getInstance();

		format = point.getString("Format", "%lat-d%°%lat-m%'%lat-s%\" %lat-hem% %long-d%°%long-m%'%long-s%\" %long-hem%");

		expand = point.getBoolean("Expand", true);
		write = point.getBoolean("Write", true);
		closeOnFix = point.getBoolean("CloseOnFix", false);
		keepAlive = point.getBoolean("KeepAlive", false);
		largeButton = point.getBoolean("LargeButton", false);

		albersParallel1 = point.getDouble("AlbersParallel1", -18d);
		albersParallel2 = point.getDouble("AlbersParallel2", -36d);
		albersMeridian = point.getDouble("AlbersMeridian", 132d);

	}

	/**
	 * Verifies location services are available and prompts user for permissions.
	 * @return True if location services can be started.
	 */
	private boolean ensureLocationEnabled(Context context) {

		var locationManager = GpsLocationManager.getInstance(context);

		// From Android 6.0 fine location is granted at run time; the request (code 1) can only be
		// made from an Activity, and false is returned either way, so the user taps again after
		// answering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationManager.hasLocationPermission()) {

			if (context instanceof Activity) {
				((Activity)context).requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
			}

			return false;
		}

		var service = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// A null service skips this check. With GPS off, the location settings screen is opened in
		// a new task if an activity handles it; any failure is ignored and false is returned.
		if (service != null && !service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			try {

				var intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (intent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(intent);
				}
			}
			catch (Exception ignored) { }

			return false;
		}

		return true;
	}

	/**
	 * Formats a number to required precision and replaces all instances of the
	 * specified string with the result.
	 *
	 * @param builder String builder.
	 * @param placeholder String to replace.
	 * @param attributeName Attribute to store the result.
	 * @param iPlaces Minimum integer places.
	 * @param dPlaces Minimum decimal places.
	 * @param value Value.
	 */
	private void replaceNumber(StringBuilder builder, String placeholder, String attributeName, int iPlaces, int dPlaces, double value) {
		numberFormat.setGroupingUsed(false);
		// Integer padding applies only to whole numbers; with decimals the minimum is 1. So
		// latitude -33.8688 with (9, 6) gives "-33.868800", and an easting of 334786.4 with (7, 0)
		// gives "0334786". Grouping is off, so no thousands separators appear.
		numberFormat.setMinimumIntegerDigits(dPlaces != 0 ? 1 : iPlaces);
		numberFormat.setMinimumFractionDigits(dPlaces);
		numberFormat.setMaximumFractionDigits(dPlaces);

		replaceText(builder, placeholder, attributeName, numberFormat.format(value));
	}

	/**
	 * Replaces all instances of the specified string with the specified value.
	 * @param builder String builder.
	 * @param placeholder String to replace or null to skip.
	 * @param attributeName Attribute to store the value.
	 * @param value Value.
	 */
	private void replaceText(StringBuilder builder, String placeholder, String attributeName, String value) {
		if (placeholder != null) {
			int index = 0;
			// Searching resumes after the inserted value, so a value that contains the placeholder
			// is not replaced again.
			while ((index = builder.indexOf(placeholder, index)) >= 0) {
				builder.replace(index, index + placeholder.length(), value);
				index += value.length();
			}
		}
		// The sub-point is updated even when the template lacks the placeholder; e.g. attribute
		// "Lat" goes to the point "<name>.Lat".
		if (expand && attributeName != null) {
			var member = PointRegistry.findPoint(name + '.' + attributeName);
			if (member != null) {
				member.setValue(PointValue.fromString(value));
			}
		}
	}

	/**
	 * Applies the specified location fix to the format and updates the point value.
	 * @param location Location.
	 */
	private void applyLocation(Location location) {
		var formatted = new StringBuilder(format);

		// latitude position

		double lat = location.getLatitude();
		// Splits the absolute latitude, e.g. -33.8688 gives 33 degrees, 52.128 decimal minutes, 52
		// whole minutes and 7.68 seconds (0.128 × 60).
		double latd = (int) Math.floor(Math.abs(lat));
		double latm = (Math.abs(lat) - latd) * 60;
		double lats = (int) Math.floor(latm);
		// Packs degrees and minutes as ddmm.mmmm with the sign restored, e.g. -3352.1280 with four
		// decimals.
		double latraw = ((latd * 100) + latm) * Math.signum(lat);
		replaceNumber(formatted, "%lat%", "Lat", 9, 6, lat);
		replaceNumber(formatted, "%lat-d%", "LatD", 0, 0, latd);
		replaceNumber(formatted, "%lat-m%", "LatM", 0, 0, lats);
		replaceNumber(formatted, "%lat-s%", "LatS", 0, 2, (latm - lats) * 60);
		replaceNumber(formatted, "%lat-ms%", "LatMS", 0, 4, latm);
		replaceText(formatted, "%lat-hem%", "LatHem", (lat >= 0) ? "N" : "S");
		replaceNumber(formatted, "%lat-raw%", "LatRaw", 9, 4, latraw);

		// longitude position

		double lng = location.getLongitude();
		// Same split for longitude, e.g. 151.2093 gives 151 degrees, 12 minutes, 33.48 seconds and
		// raw value 15112.5580.
		double lngd = (int) Math.floor(Math.abs(lng));
		double lngm = (Math.abs(lng) - lngd) * 60;
		double lngs = (int) Math.floor(lngm);
		double lngraw = ((lngd * 100) + lngm) * Math.signum(lng);
		replaceNumber(formatted, "%long%", "Long", 10, 6, lng);
		replaceNumber(formatted, "%long-d%", "LongD", 0, 0, lngd);
		replaceNumber(formatted, "%long-m%", "LongM", 0, 0, lngs);
		replaceNumber(formatted, "%long-s%", "LongS", 0, 2, (lngm - lngs) * 60);
		replaceNumber(formatted, "%long-ms%", "LongMS", 0, 4, lngm);
		replaceText(formatted, "%long-hem%", "LongHem", (lng >= 0) ? "E" : "W");
		replaceNumber(formatted, "%long-raw%", "LongRaw", 10, 4, lngraw);

		// UTM zone
		var longitude = lng;

		longitude = longitude + 180d;
		// Removes whole turns from the shifted value, e.g. 190 becomes 370, then 10, then -170.
		longitude = longitude - (360d * (int)(longitude / 360d)) - 180d;  // normalize to -180..180

		// Zones are 6 degrees wide from -180, e.g. 151.2093 gives 331.2093 / 6 = 55.2, truncated
		// to 55, plus 1 = zone 56.
		int utmZoneNumber = ((int) ((longitude + 180) / 6)) + 1;

		// South-western Norway (56–64 N, 3–12 E) is forced into zone 32, and 72–84 N uses the
		// widened zones 31, 33, 35 and 37.
		if (lat >= 56.0 && lat < 64.0 && longitude >= 3.0 && longitude < 12.0) {
			utmZoneNumber = 32;
		}
		else if (lat >= 72.0 && lat < 84.0) {
			// Special zones for Svalbard
			if (longitude >= 0.0 && longitude < 9.0) {
				utmZoneNumber = 31;
			}
			else if (longitude >= 9.0 && longitude < 21.0) {
				utmZoneNumber = 33;
			}
			else if (longitude >= 21.0 && longitude < 33.0) {
				utmZoneNumber = 35;
			}
			else if (longitude >= 33.0 && longitude < 42.0) {
				utmZoneNumber = 37;
			}
		}

		double latRad = lat * (PI / 180);
		// Central meridian of the zone in degrees, e.g. zone 56 gives 6 × 55 - 180 + 3 = 153.
		double zoneCM = 6 * (utmZoneNumber - 1d) - 180  + 3;

		// WGS 84 semi-major axis in metres, its eccentricity squared and the UTM scale factor on
		// the central meridian.
		final double WGS84_A = 6378137;
		final double WGS84_E2 = 0.00669438; // eccentricity squared
		final double K0 = 0.9996;

		double lngRad = lng * (PI / 180);
		double lngOrigin = zoneCM;
		double lngOriginRad = lngOrigin * (PI / 180);

		// transverse Mercator projection terms

		double N  = WGS84_A / sqrt(1 - WGS84_E2 * sin(latRad) * sin(latRad));
		double T  = tan(latRad) * tan(latRad);
		double C  = (WGS84_E2 / (1 - WGS84_E2)) * cos(latRad) * cos(latRad);
		// A is the offset of lng from the zone's central meridian scaled by cos(lat); the series
		// below is built for small A.
		double A  = cos(latRad) * (lngRad - lngOriginRad);

		// Meridian arc length in metres from the equator to the latitude, as a series in the
		// eccentricity squared.
		double M  = WGS84_A * ((1 - WGS84_E2 / 4 - 3 * WGS84_E2 * WGS84_E2 / 64 - 5 * WGS84_E2 * WGS84_E2 * WGS84_E2 / 256) * latRad
				- (3 * WGS84_E2 / 8 + 3 * WGS84_E2 * WGS84_E2 / 32 + 45 * WGS84_E2 * WGS84_E2 * WGS84_E2 / 1024) * sin(2 * latRad)
				+ (15 * WGS84_E2 * WGS84_E2 / 256 + 45 * WGS84_E2 * WGS84_E2 * WGS84_E2 / 1024) * sin(4 * latRad)
				- (35 * WGS84_E2 * WGS84_E2 * WGS84_E2 / 3072) * sin(6 * latRad));

		// Adds a 500,000 m false easting so points west of the central meridian stay positive.
		double easting =
				(K0 * N * (A + (1 - T + C) * A * A * A / 6
						+ (5 - 18 * T + T * T + 72 * C - 58 * (WGS84_E2 / (1 - WGS84_E2))) * A * A * A * A * A / 120) + 500000.0);

		double northing = (K0 * (M + N * tan(latRad)
				* (A * A / 2 + (5 - T + (9 * C) + (4 * C * C)) * A * A * A * A / 24
				+ (61 - (58 * T) + (T * T) + (600 * C) - (330 * (WGS84_E2 / (1 - WGS84_E2)))) * A * A * A * A * A * A / 720)));

		// Southern latitudes get a 10,000,000 m false northing so northings stay positive.
		if (lat < 0) {
			northing = northing + 10000000.0;
		}

		// Bands are 8 degrees wide, from C at -80 up to X, which spans 72 to 84; outside that
		// range the letter stays '?'. E.g. -33.8688 falls in H, giving zone "56H".
		char utmZoneLetter = '?';
		if ((84 >= lat) && (lat >= 72)) {
			utmZoneLetter = 'X';
		}
		else if ((72 > lat) && (lat >= 64)) {
			utmZoneLetter = 'W';
		}
		else if ((64 > lat) && (lat >= 56)) {
			utmZoneLetter = 'V';
		}
		else if ((56 > lat) && (lat >= 48)) {
			utmZoneLetter = 'U';
		}
		else if ((48 > lat) && (lat >= 40)) {
			utmZoneLetter = 'T';
		}
		else if ((40 > lat) && (lat >= 32)) {
			utmZoneLetter = 'S';
		}
		else if ((32 > lat) && (lat >= 24)) {
			utmZoneLetter = 'R';
		}
		else if ((24 > lat) && (lat >= 16)) {
			utmZoneLetter = 'Q';
		}
		else if ((16 > lat) && (lat >= 8)) {
			utmZoneLetter = 'P';
		}
		else if ((8 > lat) && (lat >= 0)) {
			utmZoneLetter = 'N';
		}
		else if ((0 > lat) && (lat >= -8)) {
			utmZoneLetter = 'M';
		}
		else if ((-8 > lat) && (lat >= -16)) {
			utmZoneLetter = 'L';
		}
		else if ((-16 > lat) && (lat >= -24)) {
			utmZoneLetter = 'K';
		}
		else if ((-24 > lat) && (lat >= -32)) {
			utmZoneLetter = 'J';
		}
		else if ((-32 > lat) && (lat >= -40)) {
			utmZoneLetter = 'H';
		}
		else if ((-40 > lat) && (lat >= -48)) {
			utmZoneLetter = 'G';
		}
		else if ((-48 > lat) && (lat >= -56)) {
			utmZoneLetter = 'F';
		}
		else if ((-56 > lat) && (lat >= -64)) {
			utmZoneLetter = 'E';
		}
		else if ((-64 > lat) && (lat >= -72)) {
			utmZoneLetter = 'D';
		}
		else if ((-72 > lat) && (lat >= -80)) {
			utmZoneLetter = 'C';
		}

		// Easting and northing are whole metres padded to at least seven digits.
		replaceNumber(formatted, "%easting%", "Easting", 7, 0, easting);
		replaceNumber(formatted, "%northing%", "Northing", 7, 0, northing);
		replaceText(formatted, "%zone%", "Zone", "" + utmZoneNumber + utmZoneLetter);

		// albers

		var cmeridian = albersMeridian * PI / 180;
		var parallel1 = albersParallel1 * PI / 180;
		var parallel2 = albersParallel2 * PI / 180;
		var refLatitude = 0 * PI / 180;

		var nConst = (Math.sin(parallel1) + Math.sin(parallel2)) / 2;
		var eConst = 6.371002769999999;

		var rho0 = eConst * Math.sqrt(
				Math.cos(parallel1) * Math.cos(parallel1) + 2 * nConst * Math.sin(parallel1) - 2 * nConst * Math.sin(refLatitude))
				/ nConst;
		var rho = eConst * Math.sqrt(
				Math.cos(parallel1) * Math.cos(parallel1) + 2 * nConst * Math.sin(parallel1) - 2 * nConst * Math.sin(lat * PI / 180))
				/ nConst;
		var theta = nConst * (lng * PI / 180 - cmeridian);

		// The results are multiplied by 1000 × 1000, then formatted as whole numbers padded to
		// seven digits.
		var eastingAlb = rho * Math.sin(theta) * 1000 * 1000;
		var northingAlb = (rho0 - rho * Math.cos(theta)) * 1000 * 1000;

		replaceNumber(formatted, "%alb-x%", "AlbX", 7, 0, eastingAlb);
		replaceNumber(formatted, "%alb-y%", "AlbY", 7, 0, northingAlb);

		// Splitting on commas and the checksum asterisk puts PDOP, HDOP and VDOP at indexes 15, 16
		// and 17; shorter sentences are skipped and leave those placeholders in the text.
		if (gsaSentence != null) {
			if (gsaSentence.startsWith("$GPGSA")) {
				var data = gsaSentence.split("[,*]");
				if (data.length >= 18) {
					var pdop = data[15];
					var hdop = data[16];
					var vdop = data[17];

					replaceText(formatted, "%pdop%", "PDOP", pdop);
					replaceText(formatted, "%hdop%", "HDOP", hdop);
					replaceText(formatted, "%vdop%", "VDOP", vdop);
				}
			}
		}

		// Accuracy is rounded to whole metres.
		replaceNumber(formatted, "%accuracy%", "Accuracy", 0, 0, location.getAccuracy());

		// Without altitude or extras the %alt% and %sats% placeholders stay unreplaced; extras
		// lacking a satellite count give 0.
		if (location.hasAltitude()) {
			replaceNumber(formatted, "%alt%", "Alt", 0, 1, location.getAltitude());
		}

		var bundle = location.getExtras();

		if (bundle != null) {
			replaceNumber(formatted, "%sats%", "Sats", 0, 0, bundle.getInt("satellites", 0));
		}

		setValueFromText(formatted.toString());
	}

	private void storeGsaSentence(String message) {
		// Only $GPGSA sentences are kept, each replacing the previous one; other NMEA messages are
		// dropped.
		if (message.startsWith("$GPGSA")) {
			gsaSentence = message;
		}
	}

	@Override
	public void setValue(PointValue value) {
		// The display is refreshed only when applyValue returns true and a view exists.
		if (applyValue(value) && display != null) {
			display.setText(value.toString());
		}
	}

	@Override
	public void onClick(View view) {

		// Scrolling and hiding the keyboard run before every guard, so they happen even when the
		// tap does nothing else.
		scrollToView();
		hideKeyboard();

		if (view == null) { return; }

		if (layout == null) {
			return;
		}

		if (display == null) {
			return;
		}

		// A field that already has text acts as a clear button: the tap empties it when write is
		// set, else does nothing, so a new fix needs an empty field.
		if (value != null && value.toString().length() > 0) {

			if (write) {
				setValue(new PointValue());
			}

			return;
		}

		if (!ensureLocationEnabled(view.getContext())) {
			return;
		}

		// In keep-alive close-on-fix mode taps toggle the listener: the first arms it and applies
		// any fix already held, the second disarms it and puts the stored value back over the
		// waiting message.
		if (keepAlive && closeOnFix && fixListener != null) {

			if (!fixListener.isWaiting()) {
				fixListener.setWaiting(true);
				return;
			}

			fixListener.setWaiting(false);

			if (display != null) {
				display.setText(value.toString());
			}

			return;
		}

		// At most one dialog is open; onDismiss clears the reference so the next tap can open
		// another.
		if (dialog == null) {

			dialog = new PositionDialog();
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Compares with the current dialog so a dismissal of an older one does not clear a newer
		// reference.
		if (dialog == dialogInterface) {
			dialog = null;
		}
	}

	@Override
	public View createView(Context context) {

		super.createView(context);

		// An EditText without key listener, cursor or focus acts as a tappable display; read-only
		// mode gets a static background and no click listener.
		display = new EditText(context);
		display.setBackgroundResource(PointRegistry.readOnly ? R.drawable.edit_static : R.drawable.edit_click);
		display.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gps, 0);
		display.setMaxLines(1);
		display.setLines(1);
		display.setGravity(Gravity.CENTER);
		display.setCursorVisible(false);
		display.setKeyListener(null);
		display.setFocusable(false);

		// In large-button mode both the display and a 140 dp button call onClick.
		if (largeButton && !PointRegistry.readOnly) {

			layout.addView(display, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			var button = new Button(context);
			button.setBackgroundResource(R.drawable.large_button);
			button.setText(LanguageManager.translate("Point.GPS.UpdatePosition"));
			button.setAllCaps(false);

			var buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(140));
			buttonLayout.topMargin = dpToPxInt(6);
			layout.addView(button, buttonLayout);

			display.setOnClickListener(this);
			button.setOnClickListener(this);

		}
		else {

			layout.addView(display);

			if (!PointRegistry.readOnly) {
				display.setOnClickListener(this);
			}
		}

		display.setText(value.toString());

		// The background listener starts with the view, so fixes are already arriving before the
		// first tap; clearViews releases it.
		if (!PointRegistry.readOnly && keepAlive && fixListener == null) {
			fixListener = new KeepAliveFix(context);
		}

		return layout;
	}

	@Override
	public void clearViews() {

		// Unregisters from the location manager so updates stop once the views are discarded.
		if (fixListener != null) {
			fixListener.release();
			fixListener = null;
		}

		super.clearViews();

		display = null;
	}

	/**
	 * Background listener for keep-alive mode: it always keeps the latest location but applies one
	 * only while a tap has set waiting.
	 */
	private final class KeepAliveFix implements GpsLocationManager.GpsListener {

		private final GpsLocationManager locationManager;
		private Location lastLocation;
		private boolean waiting;

		public KeepAliveFix(Context context) {
			locationManager = GpsLocationManager.getInstance(context);
			locationManager.addListener(this, true);
		}

		/**
		 * Clears waiting before applying, so each arming takes exactly one fix.
		 */
		private void deliverPendingFix() {
			if (waiting && lastLocation != null) {
				waiting = false;
				applyLocation(lastLocation);
			}
		}

		@Override
		public void onSatellites(int count) { }

		@Override
		public void onStatus(boolean gpsEnabled, boolean permissionGranted) {
			// Status changes show only while waiting, as a waiting or access-denied message.
			if (waiting && display != null) {
				display.setText(LanguageManager.translate(gpsEnabled && permissionGranted ?
						"Point.GPS.WaitingForFix" : "Point.GPS.AccessDeniedTitle"));
				display.refreshDrawableState();
			}
		}

		@Override
		public void onLocation(Location location) {
			// The location is kept even when not waiting, so a later arming applies it at once.
			lastLocation = location;
			deliverPendingFix();
		}

		@Override
		public void onNmea(String message, long timestamp) {
			storeGsaSentence(message);
		}

		public boolean isWaiting() {
			return waiting;
		}

		public void setWaiting(boolean waiting) {
			this.waiting = waiting;

			// Arming shows a waiting or GPS-off message, then applies a held fix straight away if
			// there is one.
			if (waiting) {
				if (display != null) {
					display.setText(LanguageManager.translate(locationManager.isGpsEnabled() ? "Point.GPS.WaitingForFix" : "Point.GPS.AccessDeniedTitle"));
					display.refreshDrawableState();
				}
				deliverPendingFix();
			}
		}

		public void release() {
			locationManager.removeListener(this, true);
		}
	}

	/**
	 * Dialog showing live latitude, longitude, elevation and satellite count; Save stays disabled
	 * until a fix arrives through the listener.
	 */
	private final class PositionDialog extends Dialog implements View.OnClickListener, GpsLocationManager.GpsListener {

		private final TextView statusView;
		private final Button saveButton;
		private final GpsLocationManager locationManager;
		private Location fix;

		public PositionDialog() {

			// Uses the layout's context, so it can only be built after createView has set up the
			// layout.
			super(layout.getContext());

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.gps_dialog);

			statusView = findViewById(R.id.status);

			saveButton = findViewById(R.id.save);
			saveButton.setOnClickListener(this);
			saveButton.setEnabled(false);

			findViewById(R.id.cancel).setOnClickListener(this);

			LanguageManager.getInstance().translateView(findViewById(R.id.root));

			locationManager = GpsLocationManager.getInstance(layout.getContext());
			// The returned last known location is shown but not stored as fix, so it cannot be
			// saved.
			var last = locationManager.addListener(this, false);

			if (last != null) {
				showLocation(last, false);
			}
		}

		private void showLocation(Location location, boolean fromCallback) {

			// Only callback fixes can be saved; the first one enables Save and changes the status
			// text.
			if (fromCallback) {

				if (fix == null) {
					saveButton.setEnabled(true);
					statusView.setText(LanguageManager.translate("Point.GPS.PositionFixed"));
				}

				fix = location;
			}

			double value = location.getLatitude();
			var negate = value < 0;
			if (negate) { value = -value; }

			// Degrees, whole minutes and rounded whole seconds, e.g. -33.8688 shows 33°52'8" S.
			var whole = (int) Math.floor(value);
			value = (value - whole) * 60d;
			var minutes = (int) Math.floor(value);
			value -= minutes;
			value *= 60d;
			var seconds = (int) Math.round(value);

			var format = new StringBuilder();

			format.append(whole).append("°").append(minutes).append("'").append(seconds).append("\" ").append(negate ? 'S' : 'N');
			((TextView)findViewById(R.id.latitude)).setText(format.toString());

			value = location.getLongitude();
			negate = value < 0;
			if (negate) { value = -value; }

			whole = (int) Math.floor(value);
			value = (value - whole) * 60d;
			minutes = (int) Math.floor(value);
			value -= minutes;
			value *= 60d;
			seconds = (int) Math.round(value);

			format.delete(0, format.length());
			format.append(whole).append("°").append(minutes).append("'").append(seconds).append("\" ").append(negate ? 'W' : 'E');
			((TextView)findViewById(R.id.longitude)).setText(format.toString());

			((TextView)findViewById(R.id.elevation)).setText(location.hasAltitude() ?
					((int)Math.floor(location.getAltitude()) + "m") : "Unknown");

			var bundle = location.getExtras();

			if (bundle != null && bundle.containsKey("satellites")) {
				((TextView)findViewById(R.id.satellites)).setText("" + bundle.getInt("satellites", 0));
			}

			// With closeOnFix the first live fix is saved and the dialog closes without user
			// action.
			if (fromCallback && closeOnFix) {
				saveAndDismiss();
			}
		}

		private void saveAndDismiss() {
			// fix is non-null here because Save is enabled, and closeOnFix saves, only after a
			// callback has stored a fix.
			applyLocation(fix);
			dismiss();
		}

		@Override
		public void onSatellites(int count) {
			((TextView)findViewById(R.id.satellites)).setText(String.valueOf(count));
		}

		@Override
		public void onStatus(boolean gpsEnabled, boolean permissionGranted) {
			// Save is enabled only with GPS on, permission granted and a fix held.
			if (gpsEnabled && permissionGranted) {
				if (fix != null) {
					saveButton.setEnabled(true);
					statusView.setText(LanguageManager.translate("Point.GPS.PositionFixed"));
				} else {
					saveButton.setEnabled(false);
					statusView.setText(LanguageManager.translate("Point.GPS.WaitingForFix"));
				}
			} else {
				saveButton.setEnabled(false);
				statusView.setText(LanguageManager.translate("Point.GPS.AccessDeniedTitle"));
			}
		}

		@Override
		public void onLocation(Location location) {
			showLocation(location, true);
		}

		@Override
		public void onNmea(String message, long timestamp) {
			storeGsaSentence(message);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.save:
					saveAndDismiss();
					break;

				case R.id.cancel:
					dismiss();
					break;
			}
		}

		@Override
		protected void onStop() {
			// Stops location updates whenever the dialog stops, which includes dismissal.
			locationManager.removeListener(this, false);
			super.onStop();
		}
	}
}
