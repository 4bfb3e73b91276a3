/*
 * Reads a project's styles, variables and pages from the stream that ProjectHeader.readFile hands
 * over, and indexes points by id and name. A static map, accessed under the class lock, holds one
 * Project per interned file name. loadSession, loadFromJson and loadValues bind a session and fill
 * every point from session values, JSON overrides, saved cached values, defaults and expanded
 * templates. commit writes persisted values back while the session stays bound; finishSession also
 * keeps cached values and detaches the session. expandTemplate replaces <% name %> markers with
 * point values and records which points depend on which.
 */
package com.quanolix.app.project;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.Gravity;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import app.core.AppUtils;
import app.core.LanguageManager;
import app.core.StringCache;
import app.relay.CursorRow;
import app.relay.PointValue;
import app.relay.PointValue.Encoding;
import app.relay.PropertyBag;
import app.relay.ProtocolReader;
import app.relay.Session;
import app.relay.SessionStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Project extends ProjectHeader {
	public final ArrayList<PointGroup> pages = new ArrayList<PointGroup>();

	public int backgroundColor = Color.WHITE;
	public final TextPaint headingPaint = new TextPaint();
	public int textColor = Color.BLACK;
	public final TextPaint bodyPaint = new TextPaint();
	public final TextPaint boldBodyPaint = new TextPaint();
	/**
	 * Copies of the body paints with text size converted to pixels; the plain paints keep the
	 * dp-based size.
	 */
	public final TextPaint bodyPaintPx = new TextPaint();
	public final TextPaint boldBodyPaintPx = new TextPaint();
	public BitmapDrawable tileImage;
	public BitmapDrawable headerImage;
	/**
	 * Margin, spacing and gap are dp values taken from variables in readContent.
	 */
	public int margin;
	public int spacing;
	public int gap;

	/**
	 * Project-wide variables, empty for files before version 100.
	 */
	private PropertyBag variables;

	private HashMap<String, FormField> itemsByName = new HashMap<String, FormField>();
	private HashMap<Integer, FormField> itemsById = new HashMap<Integer, FormField>();
	/**
	 * Cached points' values kept by finishSession across sessions and read by
	 * FormField.resolveValue; emptied by clearAllSavedValues.
	 */
	protected HashMap<String, PointValue> savedValues = new HashMap<String, PointValue>();
	protected Session session;
	protected boolean readOnly;
	private static final HashMap<String, Project> openProjects = new HashMap<String, Project>();
	/**
	 * Nesting depth of dependency notifications, shared by every point of this project.
	 */
	protected int notifyDepth;

	/**
	 * Column name and expected value for evaluateCondition, set only when validation is enabled
	 * through variables.
	 */
	private String validatePoint;
	private String validateValue;

	private Project(String fileName) {
		super(fileName);
	}

	public static String getUnitId() {
		return Application.getInstance().getPreferences().getString("unit_id", "");
	}

	/**
	 * Reads the file only on first open. A failed read throws before the project is cached, so a
	 * later call tries again.
	 */
	public static synchronized Project open(Context context, String fileName) throws Exception {
		String key = StringCache.intern(fileName);
		Project project = openProjects.get(key);
		if (project == null) {
			project = new Project(fileName);
			project.readFile(context);
			openProjects.put(key, project);
		}
		return project;
	}

	/**
	 * A null json does nothing. Missing brackets are added, so {"Age":"5"} becomes [{"Age":"5"}],
	 * and only its first object is read; a point named age then gets the value 5. Keys match the
	 * point name ignoring case. Parse errors are printed and leave the value unchanged.
	 */
	private void applyJsonOverride(FormField point, String json) {
		if (json != null) {

			if (!json.startsWith("["))
				json = "[" + json;
			if (!json.endsWith("]"))
				json = json + "]";

			try {
				JSONArray arr = new JSONArray(json);
				JSONObject obj = arr.getJSONObject(0);
				Iterator<?> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next().toString();
					String val = obj.getString(key);
					if (point.name.equalsIgnoreCase(key)) {
						point.value = PointValue.fromString(val);
					}
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}
	
	public static synchronized void clearAllSavedValues() {
		for (Project project : openProjects.values()) {
			project.savedValues.clear();
		}
	}
	
	/**
	 * A length of 0 means no image, and a single read must fill the whole buffer or EOFException
	 * is thrown. From version 38 a flag marks the source as 240 DPI instead of 120. Decoding
	 * scales to FormField.dpi, which readContent sets before reading images.
	 */
	private BitmapDrawable readBitmap(Context context, ProtocolReader is) throws IOException {
		int length = is.readInt();
		if (length == 0) {
			return null;							// No image
		}
		byte[] data = new byte[length];
		if (length != is.read(data)) {
			throw new EOFException();			// Partial read
		}
		boolean hdpi = (version >= 38) && is.readBoolean();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = hdpi ? 240 : 120;	// Source density is either 240 or 120 DPI
		options.inTargetDensity = FormField.dpi;	// Scale to the device
		options.inScaled = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static synchronized void closeProject(String fileName) {
		fileName = StringCache.intern(fileName);
		openProjects.remove(fileName);
	}

	public static synchronized Project getOpenProject(String fileName) {
		fileName = StringCache.intern(fileName);
		return openProjects.get(fileName);
	}

	public String getValueText(String name) {
		PointValue value = getVariable(name);
		return value != null ? value.toString() : null;
	}

	public String[] getValidatePoints() {
		if (validatePoint != null) {
			return new String[] {validatePoint};
		}
		return new String[0];
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Each trimmed key that names a point becomes that point's value text, or an empty string, and
	 * source is registered as a dependent. Other keys give the session id for _GUID (the bare name
	 * when no session is bound), the unit id for _UnitID, or a localized not-found message. The
	 * scan resumes after inserted text, so values containing markers are not expanded again.
	 * Example: "Hi <%Name%>!" with Name = Ann has start 3 and end 9, gives "Hi Ann!" and resumes
	 * at 6. An unterminated marker ends the scan.
	 */
	public String expandTemplate(String text, FormField source) {

		int pos = 0;
		int start;
		// indexOf returns -1 or a position at or after pos, so the loop stops once no marker
		// remains.
		while ((start = text.indexOf("<%", pos)) >= pos) {
			int keyStart = start + 2;
			int end = text.indexOf("%>", keyStart);
			if (end < keyStart)
				break;
			String key = text.substring(keyStart, end).trim();
			FormField ref = getItem(key);
			if (ref != null) {
				if (source != null) {
					ref.addDependent(source);
				}
				PointValue val = ref.value;
				key = val != null ? val.toString() : null;
				if (key == null) {
					key = "";
				}
			} else {
				if (key.equalsIgnoreCase("_GUID")) {
					if (this.session != null) {
						key = this.session.sessionId.toString();
					}
				} else if (key.equalsIgnoreCase("_UnitID")) {
					key = Project.getUnitId();
				} else {
					key = LanguageManager.format("Point.NotFound", key);
				}
			}
			text = text.substring(0, start) + key + text.substring(end + 2);
			pos = key.length() + start;
		}
		return text;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isHidden() {
		return showHints;
	}

	public boolean isCompact() {
		return compact;
	}

	/**
	 * Does nothing without a session or when read-only. Otherwise it replaces the session's
	 * contents with the named persisted points, stamps the modified time and stores the session
	 * unless the content is deleted.
	 */
	public void commit() {
		if (this.session == null || this.readOnly) {
			return;
		}
		this.session.clear();
		this.session.modified = Calendar.getInstance();
		for (PointGroup page : this.pages) {
			for (FormField point : page.children) {
				if (point.persist && point.name.length() > 0) {
					this.session.putValue(point.name, point.value);
				}
			}
		}
		if (!this.content.isDeleted()) {
			this.content.store(this.session, 0);
		}
	}

	@Override
	protected void readContent(Context context, ProtocolReader is) throws Exception {
		// Device density in DPI, so density 2.0 gives 320; readBitmap scales to it, so it must be
		// set before the images below are read.
		FormField.dpi = (int)(context.getResources().getDisplayMetrics().density * 160);

		// Create the rendering brushes and get style info
		Resources resources = context.getResources();
		String bodyFamily = "Tahoma";
		String headingFamily = "Tahoma";
		int headingColor = Color.BLACK;
		float bodySize = 12, headingSize = 19;

		// Files before version 17 have no style block and keep the defaults above.
		if (version >= 17) {
			this.backgroundColor = is.readColor();
			this.textColor = is.readColor();
			headingColor = is.readColor();
			bodyFamily = is.readString();
			bodySize = is.readInt();
			headingFamily = is.readString();
			headingSize = is.readInt();
			tileImage = readBitmap(context, is);
			headerImage = readBitmap(context, is);
		}

		// Sizes grow by a tenth, so the default body size 12 becomes 13.2 and the heading size 19
		// becomes 20.9.
		bodySize *= 1.1f;
		headingSize *= 1.1f;
		
		// Without a tile image in the file, the bundled tile resource is used, with bounds from
		// its own size.
		if (this.tileImage == null) {
			this.tileImage = (BitmapDrawable) resources.getDrawable(R.drawable.bkgd_tile64);
			tileImage.setBounds(0, 0, tileImage.getMinimumWidth(), tileImage.getMinimumHeight());
		}
		this.tileImage.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.CLAMP);
		if (this.headerImage != null) {
			this.headerImage.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.CLIP_HORIZONTAL);
			this.headerImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		headingPaint.setTypeface(Typeface.create(headingFamily, Typeface.BOLD));
		headingPaint.setTextSize(headingSize);
		headingPaint.setColor(headingColor);
		headingPaint.setAntiAlias(true);
		bodyPaint.setTypeface(Typeface.create(bodyFamily, Typeface.NORMAL));
		bodyPaint.setTextSize(bodySize);
		bodyPaint.setAntiAlias(true);
		boldBodyPaint.setTypeface(Typeface.create(bodyFamily, Typeface.BOLD));
		boldBodyPaint.setTextSize(bodySize);
		boldBodyPaint.setAntiAlias(true);
		bodyPaintPx.set(bodyPaint);
		bodyPaintPx.setTextSize(FormField.dpToPxFloat(bodySize));
		boldBodyPaintPx.set(boldBodyPaint);
		boldBodyPaintPx.setTextSize(FormField.dpToPxFloat(bodySize));
		
		// Variables must be read before the graphics settings below, which fall back to 5, 5 and
		// 2.
		variables = version >= 100 ? is.readPropertyBag(true) : new PropertyBag();
		
		// Extract common graphic specifications
		margin = getIntVariable("Graphics.Margin", 5);
		spacing = getIntVariable("Graphics.Spacing", 5);
		gap = getIntVariable("Graphics.Gap", 2);
		
		// Create each page
		for (int i = is.readCount() ; i > 0 ; --i) {
			pages.add(new PointGroup(this, is));
		}

		// Map items by name
		for (PointGroup page : pages) {
			for (FormField point : page.children) {
				itemsById.put(point.id, point);
				if (point.name.length() > 0) {
					itemsByName.put(StringCache.intern(point.name), point);
				}
			}
		}
		// Do deferred initialization
		// Points look each other up through PointRegistry, so it shows this project meanwhile.
		Project shown = PointRegistry.getProject();
		PointRegistry.setProject(this);
		for (PointGroup page : pages) {
			for (FormField point : page.children) {
				point.onReady();
			}
		}
		// Restoring the previous project leaves the registry as it was before this project was
		// read.
		PointRegistry.setProject(shown);

		// Validation is enabled only when validate.send.enabled is a Bool or Int that reads true
		// and both the point and value variables have non-empty text. Otherwise validatePoint
		// stays null and evaluateCondition accepts every row.
		PointValue val = getVariable("validate.send.enabled");
		if (val != null) {
			if ((val.getEncoding() == Encoding.Bool || val.getEncoding() == Encoding.Int) && val.getBool()) {
				String k = getValueText("validate.send.point");
				String v = getValueText("validate.send.value");
				if (k != null && v != null && !k.isEmpty() && !v.isEmpty()) {
					this.validatePoint = k;
					this.validateValue = v.trim();
				}
			}
		}
	}

	/**
	 * With sendUnitId set, the session's name becomes the unit id before values are loaded.
	 */
	public void loadSession(Session session) {
		if (this.sendUnitId) {
			session.name = Project.getUnitId();
		}
		loadValues(session, null);
	}

	/**
	 * Loads into a new session named with the unit id and applies the JSON values as overrides.
	 */
	public void loadFromJson(String json) {
		loadValues(new Session(this, Project.getUnitId()), json);
	}

	/**
	 * The session counts as read-only when sync is required and the session was already modified,
	 * or when its state is not ACTIVE; && binds tighter than ||. Unnamed points get an empty
	 * value. For a session holding data, a stored value or JSON override is kept. Other points
	 * take their resolved value and then the JSON override, except string values containing <%,
	 * which wait until all other points have values so their templates can read them. Visibility
	 * is reset last.
	 */
	public void loadValues(Session session, String json) {

		this.session = session;
		this.readOnly = this.requiresSync && session.modified != null || session.getState() != SessionStore.SessionStatus.ACTIVE;
		// The project whose session is loaded is the one on screen.
		PointRegistry.setProject(this);

		// Retrieve values and apply defaults
		ArrayList<FormField> templates = new ArrayList<FormField>();
		boolean clean = session.isEmpty();
		for (PointGroup page : pages) {
			for (FormField point : page.children) {
				// No need to process static items
				if (point.name.length() == 0) {
					point.value = new PointValue();
					continue;
				}
				// Load point from old value or default value
				if (!clean) {
					point.value = session.getValue(point.name);
					if (json != null) {
						applyJsonOverride(point, json);
					}
					if (point.value != null) {
						continue;
					}
				}
				// These points skip the JSON override.
				if (point.resolveValue().isType(Encoding.String) && point.resolveValue().toString().contains("<%")) {
					templates.add(point);
					continue;
				}
				point.value = point.resolveValue();
				applyJsonOverride(point, json);
			}
		}

		// Apply templates
		for (FormField point : templates) {
			// A null source means these points are not registered as dependents, so later changes
			// to referenced points do not update them.
			point.value = PointValue.fromString(this.expandTemplate(point.resolveValue().toString(), null));
		}

		for (PointGroup page : pages) {
			for (FormField point : page.children) {
				point.resetVisibility();
			}
		}
	}

	public boolean isPlainText() {
		return !encrypted;
	}

	/**
	 * Column names in values line up by index with row.fields. The result is false only when the
	 * validation column is present and its field differs, ignoring case, from the expected value.
	 * Example: values {"Status"}, validatePoint "status", validateValue "done" and field "DONE"
	 * give true.
	 */
	public Boolean evaluateCondition(String[] values, CursorRow row) {
		if (this.validatePoint == null)
			return true;
		if (values == null)
			return true;
		if (values.length == 0)
			return true;
		for (int i = 0; i < values.length; ++i) {
			if (this.validatePoint.equalsIgnoreCase(values[i])) {
				return this.validateValue.equalsIgnoreCase(row.fields[i]);
			}
		}
		return true;
	}

	public FormField getItemById(int id) {
		return itemsById.get(id);
	}

	public FormField getItem(String name) {
		return itemsByName.get(StringCache.intern(name));
	}

	/**
	 * Unless read-only, the session is rebuilt from the named persisted points, and cached points'
	 * values go to savedValues for the next load. Every point then gets onFinish. The session is
	 * detached and returned, or null if none was bound.
	 */
	public Session finishSession() {
		if (session == null) {
			return null;
		}
		if (!readOnly) {
			session.clear();
			for (PointGroup page : pages) {
				for (FormField point : page.children) {
					if (point.cached) {
						savedValues.put(point.name, point.value);
					}
					if (point.persist && point.name.length() > 0) {
						session.putValue(point.name, point.value);
					}
				}
			}
		}
		for (PointGroup page : pages) {
			for (FormField point : page.children) {
				point.onFinish();
			}
		}
		Session result = this.session;
		this.session = null;
		return result;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * The name is interned before lookup, and an absent name gives null.
	 */
	public PointValue getVariable(String name) {
		name = StringCache.intern(name);
		return variables.containsKey(name) ? variables.get(name) : null;
	}

	/**
	 * An Int value is returned directly; other values are parsed from their text with the
	 * fallback, so "7" gives 7 and "wide" gives defaultValue.
	 */
	public int getIntVariable(String name, int defaultValue) {
		PointValue value = getVariable(name);
		if (value != null) {
			if (value.isType(Encoding.Int)) {
				return value.getInt();
			} else {
				return AppUtils.parseInt(value.toString(), defaultValue);
			}
		}
		return defaultValue;
	}
}
