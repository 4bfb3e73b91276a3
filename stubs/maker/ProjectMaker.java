// Stand-in for the desktop designer that writes .ppc project files: builds them in the layout that
// ProjectHeader, Project.readContent, PointGroup, FormField and each point's constructor read
// (format version 100). main() writes the example project src/main/assets/examples/Example.ppc.
package maker;

import app.relay.PointValue;
import app.relay.ProtocolWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProjectMaker {
	/** The names of app.project.ProjectType in ordinal order; any other type name is a Custom point. */
	private static final List<String> TYPES = Arrays.asList("Null", "Boolean", "List", "Edit", "Drop", "Link", "Time",
			"Layout", "Outlook", "Math", "Logic", "Sketch", "Custom", "File", "Telegram");
	private static final int VERSION = 100;

	private final String title;
	private final int revision;
	private String tags = "";
	private final Map<String, Object> variables = new LinkedHashMap<>();
	private final List<Page> pages = new ArrayList<>();
	private final Map<String, Integer> ids = new HashMap<>();
	private Point last;

	private static final class Page {
		String name, prompt, hint;
		final List<Point> points = new ArrayList<>();
	}

	private static final class Point {
		String type, name, label, action = "";
		int id, required;
		Object defaultValue;
		Map<String, ?> attributes;
		Object[] fields;
	}

	/** A typed field for the point-specific part; plain Integer, Boolean, String and byte[] write int, bool, str and raw bytes. */
	private static final class Field {
		final char kind;
		final Object value;

		Field(char kind, Object value) {
			this.kind = kind;
			this.value = value;
		}
	}

	private ProjectMaker(String title, int revision) {
		this.title = title;
		this.revision = revision;
	}

	public static ProjectMaker project(String title, int revision) {
		return new ProjectMaker(title, revision);
	}

	/** Header tags: the point names shown as session list columns, ',' or ';' separated. */
	public ProjectMaker tags(String tags) {
		this.tags = tags;
		return this;
	}

	/** A project variable (e.g. Graphics.Margin, validate.send.enabled). */
	public ProjectMaker variable(String name, Object value) {
		variables.put(name, value);
		return this;
	}

	public ProjectMaker page(String name) {
		return page(name, "", "");
	}

	public ProjectMaker page(String name, String prompt, String hint) {
		Page p = new Page();
		p.name = name;
		p.prompt = prompt;
		p.hint = hint;
		pages.add(p);
		return this;
	}

	/**
	 * Adds a point to the current page. type is a ProjectType name (List, Edit, ...) or a custom type name
	 * (Slider, UltraDrop, ...). For built-in types fields are the constructor's fields in stream order; for
	 * custom types they are property name/value pairs. defaultValue and attribute values may be PointValue,
	 * String, Integer, Float, Boolean or null (empty).
	 */
	public ProjectMaker point(String type, String name, String label, Object defaultValue, Map<String, ?> attributes, Object... fields) {
		Point p = new Point();
		p.type = type;
		p.id = ids.size() + 1;
		p.name = name;
		p.label = label;
		p.defaultValue = defaultValue;
		p.attributes = attributes != null ? attributes : new HashMap<>();
		p.fields = fields;
		ids.put(name, p.id);
		pages.get(pages.size() - 1).points.add(p);
		last = p;
		return this;
	}

	/** Requirement of the last point: 1 required, 2 required and sensitive (hard). */
	public ProjectMaker required(int code) {
		last.required = code;
		return this;
	}

	/** HTML the last point's label previews when tapped. */
	public ProjectMaker action(String html) {
		last.action = html;
		return this;
	}

	/** The type names of the points, in page order. */
	public List<String> types() {
		List<String> types = new ArrayList<>();
		for (Page page : pages)
			for (Point point : page.points)
				types.add(point.type);
		return types;
	}

	//region Field kinds

	public static Object bstr(String text) {
		return new Field('b', text);
	}

	public static Object color(int rgb) {
		return new Field('c', rgb);
	}

	public static Object count(int n) {
		return new Field('n', n);
	}

	/** A count and that many str. */
	public static Object strs(String... items) {
		return new Field('s', items);
	}

	/** A count and that many bstr. */
	public static Object bstrs(String... items) {
		return new Field('B', items);
	}

	/** The id (int) of the point of that name. */
	public static Object ref(String name) {
		return new Field('r', name);
	}

	/** A count and the ids of the points of those names. */
	public static Object refs(String... names) {
		return new Field('R', names);
	}

	/** A map from name/value pairs, for attributes. */
	public static Map<String, Object> props(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	//endregion

	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(o);
		// ProjectHeader
		w.writeString("CreativeAudit");
		w.writeInt(VERSION);
		w.writeInt(revision);
		w.writeString(title);
		for (int i = 0; i < 5; i++)
			w.writeString(""); // unused strings
		w.writeInt(0); // number, unused
		w.writeInt(revision); // number: timestamp
		w.writeInt(pages.size());
		w.writeInt(0); // unused
		for (boolean b : new boolean[] { false, false, false, false, false, false, false, false, true })
			bool(w, b); // requiresSync, encrypted, synced, unused, sendUnitId, showHints, compact, fullScreen, enabled
		w.writeString(tags);
		// Project.readContent
		color(w, 0xFFFFFF); // background
		color(w, 0x000000); // text
		color(w, 0x1F3F7F); // heading
		w.writeString("sans-serif");
		w.writeInt(12);
		w.writeString("sans-serif");
		w.writeInt(19);
		w.writeInt(0); // no tile image
		w.writeInt(0); // no header image
		bag(w, variables);
		w.writeCount(pages.size());
		for (int i = 0; i < pages.size(); i++) {
			Page p = pages.get(i);
			w.writeInt(i); // sort order
			w.writeUnicodeString(p.name);
			w.writeUnicodeString(p.prompt);
			w.writeUnicodeString(p.hint);
			bool(w, true); // visible
			w.writeCount(0); // page properties
			w.writeCount(p.points.size());
			for (Point pt : p.points)
				point(w, pt);
		}
		return o.toByteArray();
	}

	public ProjectMaker write(File file) throws Exception {
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), toBytes());
		return this;
	}

	private void point(ProtocolWriter w, Point p) throws Exception {
		int ordinal = TYPES.indexOf(p.type);
		w.writeInt(ordinal > 0 ? ordinal : TYPES.indexOf("Custom"));
		// FormField
		w.writeInt(p.id);
		w.writeString(p.name);
		w.writeString(p.label);
		w.writeString(p.action);
		bool(w, false); // bold
		w.writeInt(p.required);
		bool(w, true); // hidable
		bool(w, true); // persist
		bool(w, false); // cached
		w.writeValue(value(p.defaultValue));
		bag(w, p.attributes);
		if (ordinal > 0) {
			for (Object f : p.fields)
				field(w, f);
			return;
		}
		// Custom: type name, then properties until an empty name
		w.writeUnicodeString(p.type);
		for (int i = 0; i < p.fields.length; i += 2) {
			w.writeUnicodeString((String) p.fields[i]);
			w.writeValue(value(p.fields[i + 1]));
		}
		w.writeByte(0);
	}

	private void field(ProtocolWriter w, Object f) throws Exception {
		if (f instanceof Integer) {
			w.writeInt((Integer) f);
		} else if (f instanceof Boolean) {
			bool(w, (Boolean) f);
		} else if (f instanceof String) {
			w.writeString((String) f);
		} else if (f instanceof byte[]) {
			w.write((byte[]) f);
		} else {
			Field x = (Field) f;
			switch (x.kind) {
				case 'b':
					w.writeUnicodeString((String) x.value);
					break;
				case 'c':
					color(w, (Integer) x.value);
					break;
				case 'n':
					w.writeCount((Integer) x.value);
					break;
				case 'r':
					w.writeInt(id((String) x.value));
					break;
				default: {
					String[] items = (String[]) x.value;
					w.writeCount(items.length);
					for (String item : items) {
						if (x.kind == 's')
							w.writeString(item);
						else if (x.kind == 'B')
							w.writeUnicodeString(item);
						else
							w.writeInt(id(item));
					}
				}
			}
		}
	}

	private int id(String name) {
		Integer id = ids.get(name);
		if (id == null)
			throw new IllegalArgumentException("No point named " + name);
		return id;
	}

	private static void bool(ProtocolWriter w, boolean b) throws IOException {
		w.writeInt(b ? 1 : 0);
	}

	private static void color(ProtocolWriter w, int rgb) throws IOException {
		w.writeByte(rgb >> 16);
		w.writeByte(rgb >> 8);
		w.writeByte(rgb);
		w.writeByte(0);
	}

	/** A counted property bag. */
	private static void bag(ProtocolWriter w, Map<String, ?> bag) throws Exception {
		w.writeCount(bag.size());
		for (Map.Entry<String, ?> e : bag.entrySet()) {
			w.writeUnicodeString(e.getKey());
			w.writeValue(value(e.getValue()));
		}
	}

	private static PointValue value(Object v) {
		if (v == null)
			return new PointValue();
		if (v instanceof PointValue)
			return (PointValue) v;
		if (v instanceof Integer)
			return PointValue.fromInt((Integer) v);
		if (v instanceof Float)
			return PointValue.fromFloat((Float) v);
		if (v instanceof Boolean)
			return PointValue.fromBool((Boolean) v);
		return PointValue.fromString(v.toString());
	}

	/** The example project: every point type, the custom ones included, over four pages. */
	public static ProjectMaker example() {
		// Edit fields: numeric, password, hasRange, min, max, stepper, lineCount, maxLength, zeroPad
		return project("Example", 1).tags("name,age,colour,site")
			.page("Basics", "Every point type, page 1 of 4", "Enter your name and age: the licence field shows for adults.")
			.point("Layout", "welcome", "", null, null, "Welcome, <%name%>!", 0, "sans-serif", 16, false, false, color(0x1F3F7F), count(0))
			.point("Edit", "name", "Name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
				.required(2).action("<h3>Name</h3><p>Your full name. A session cannot be finished without it.</p>")
			.point("Boolean", "agree", "I agree to the terms", false, null)
			.point("List", "colour", "Favourite colour", "", null, true, true, strs("r;Red", "g;Green", "b;Blue")).required(1)
			.point("Edit", "age", "Age", "", null, true, false, true, 0, 120, true, 0, 3, 0)
			.point("Logic", "adult", "", "", null, "age", 3, "17", 0, "", 0, "", "", "Minor", "Adult", refs("licence"))
			.point("Edit", "licence", "Driving licence number (adults)", "", null, false, false, false, 0, 0, false, 1, 20, 0)
			.point("Edit", "code", "Member code (4 digits)", "", null, true, true, false, 0, 0, false, 0, 4, 4)
			.point("Drop", "fruit", "Fruit", "", props("clear", true), false, false, false, true, 0, bstrs("a;Apple", "b;Banana", "c;Cherry"))
			.point("Drop", "labels", "Labels (type to add)", "", null, true, true, true, false, 0, bstrs("urgent", "follow-up"))
			.point("Time", "visitDate", "Visit date", "", null, bstr("{day}-{month-short}-{year}"), bstr("{year}-{month:2}-{day:2}"), 1, false, false, 0)
			.point("Time", "stamp", "Arrival (tap to stamp)", "", null, bstr("{hour-24:2}:{minute:2}"), bstr("{hour-24:2}:{minute:2}"), 0, true, false, 0)
			.point("Link", "toMedia", "Go to the media page", "", null, ref("drawing"), "", 0, "sans-serif", 12, false, true, color(0x0000FF), count(0))
			.page("Calculations", "Page 2 of 4", "The area follows width and height.")
			.point("Edit", "width", "Width", "3", null, true, false, false, 0, 0, true, 0, 6, 0)
			.point("Edit", "height", "Height", "4", null, true, false, false, 0, 0, true, 0, 6, 0)
			.point("Math", "area", "Area (width x height)", "", props("rounding", 0), bstr("width*height"), true, 0, 2)
			.point("Formatter", "summary", "Summary", "", null, "Format", "<%width(1.1)%> x <%height(1.1)%> = <%area%>")
			.point("Layout", "summaryLine", "", null, null, "Summary (a Formatter): <%summary%>", 0, "sans-serif", 12, false, false, color(0x000000), count(0))
			.point("Time", "areaTime", "Area as minutes", "", props("math", "area"), bstr("{hour-24:2}:{minute:2}"), bstr("{hour-24:2}:{minute:2}"), 3, false, true, 0)
			.point("Layout", "rule", "", null, null, "---", 0, "sans-serif", 12, false, false, color(0x808080), count(0))
			.point("Numpad", "count", "Count (0-100)", "", null, "Size", 5, "Decimal", "Auto", "Range", true, "RangeMin", "0", "RangeMax", "100", "MaxLength", 5)
			.point("Slider", "rating", "Rating", "", null, "Inline", true, "RangeMin", 1, "RangeMax", 5)
			.point("Incrementor", "ticket", "Ticket", "", null, "Unique", "ExampleTicket", "Initial", 1, "Increment", 1, "Format", "T-%value%", "Size", 8, "ReadOnly", true, "Manual", false)
			.point("Stopwatch", "duration", "Duration", "", null, "Display", 4, "Output", 5)
			.page("Lookup", "Page 3 of 4", "Pick a region to filter the sites; pick a contact to fill the contact fields.")
			.point("List", "region", "Region", "", null, true, false, strs("North", "South"))
			.point("UltraDrop", "site", "Site", "", null, "Column.Count", 3, "Column.1.Name", "Code", "Column.2.Name", "Name",
					"Column.3.Name", "Region", "Column.2.Point", "siteName", "Format.Output", "<% Code %>", "Format.Display", "<% Name %>",
					"Items.Count", 4, "Items.1.1", "N1", "Items.1.2", "Harbour", "Items.1.3", "North", "Items.2.1", "N2", "Items.2.2", "Lighthouse",
					"Items.2.3", "North", "Items.3.1", "S1", "Items.3.2", "Vineyard", "Items.3.3", "South", "Items.4.1", "S2", "Items.4.2", "Quarry",
					"Items.4.3", "South", "Filter.Point", "region", "Filter.Column", "Region", "Filter.Condition", 0, "Filter.All", true,
					"insertblankitem", true, "dynamic.desktoppath", "sites.txt", "dynamic.desktopsave", true, "dynamic.desktopmonitor", true)
			.point("Edit", "siteName", "Site name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
			.point("Outlook", "Contact.Pick", "Contact", "", null, true)
			.point("Edit", "Contact.FirstName", "First name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
			.point("Edit", "Contact.LastName", "Last name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
			.point("Edit", "Contact.MobileTelephoneNumber", "Mobile", "", null, false, false, false, 0, 0, false, 1, 20, 0)
			.page("Media", "Page 4 of 4", "Draw, attach, photograph, record, locate, print and send.")
			.point("Sketch", "drawing", "Drawing", null, null, 4, 0, 0, 1, 2, bstr(""), count(0))
			.point("File", "attachment", "Attachment", null, null, bstr(""), 3, 3, 3, false, bstr("/sdcard"), bstr("jpg;jpeg;png;pdf;txt"), false)
			.point("FileCamera", "photo", "Photo", null, null, "ShellWidth", 640, "ShellHeight", 480, "ThumbWidth", 220, "ThumbHeight", 160,
					"Filename", "photo-<%name%>.jpg")
			.point("Voice", "memo", "Voice memo", null, null, "CanRecord", 3, "CanPlay", 3, "CanClear", 3)
			.point("GPS", "location", "Location", "", null, "Expand", true, "Write", true, "CloseOnFix", true)
			.point("Edit", "location.LatRaw", "Latitude (NMEA)", "", null, false, false, false, 0, 0, false, 1, 20, 0)
			.point("Edit", "location.Zone", "UTM zone", "", null, false, false, false, 0, 0, false, 1, 5, 0)
			.point("Print", "report", "Print report", "", null, "Filename", "Report %name% %recdate%.html", "EmailTo", "", "EmailSubject", "Example report",
					"EmailBody", "Report attached.", "TemplateChunks", 2, "TemplateChunk0", "<h1>Report for <% name %></h1>",
					"TemplateChunk1", "<p>Age <% age %>, area <% area %>, site <% site %>.</p>")
			.point("Edit", "tgMessage", "Message to other devices", "", null, false, false, false, 0, 0, false, 2, 200, 0)
			.point("Telegram", "telegram", "Send message", "", null, bstr("ExampleTelegram"), true, true, true, bstr(""), bstrs("tgMessage"));
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args.length > 0 ? args[0] : "src/main/assets/examples/Example.ppc");
		example().write(file);
		System.out.println("Wrote " + file);
	}
}
