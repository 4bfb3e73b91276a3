package com.quanolix.app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.quanolix.app.activities.Application;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.core.LanguageManager;
import app.relay.PointValue;
import app.relay.ProtocolWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.ItemList;

/** The rules the points rest on, through a one-page version 33 project written here. */
@RunWith(RobolectricTestRunner.class)
public class PointRulesTest {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final ProtocolWriter w = new ProtocolWriter(body);
	private int count;
	private Project project;

	private void base(int type, String name, int required, String def) throws IOException {
		w.writeInt(type);
		w.writeInt(++count);
		w.writeString(name);
		w.writeString(name);
		w.writeString("");
		for (int flag : new int[] {0, required, 1, 1, 0}) // bold, required, hidable, persist, cached
			w.writeInt(flag);
		w.writeString(def);
	}

	private void edit(String name, boolean numeric, int min, int max, int pad, String def) throws IOException {
		base(3, name, 1, def);
		for (int v : new int[] {numeric ? 1 : 0, max > min ? 1 : 0, min, max, 0, 1, 0, pad})
			w.writeInt(v);
	}

	private void math(String name, String expression) throws IOException {
		base(9, name, 0, "");
		w.writeUnicodeString(expression);
		w.writeInt(0);
		w.writeInt(0);
		w.writeInt(-1);
	}

	private void logic(String name, String source, int op, String compare, int... targets) throws IOException {
		base(10, name, 0, "");
		w.writeString(source);
		w.writeInt(op);
		w.writeString(compare);
		w.writeString("Empty");
		w.writeString("False");
		w.writeString("True");
		w.writeCount(targets.length);
		for (int id : targets)
			w.writeInt(id);
	}

	private void list(String name, boolean single, String... items) throws IOException {
		base(2, name, 0, "");
		w.writeInt(single ? 1 : 0);
		w.writeInt(1);
		w.writeCount(items.length);
		for (String item : items)
			w.writeString(item);
	}

	private void custom(String name, String type, String... properties) throws Exception {
		base(12, name, 0, "");
		w.writeUnicodeString(type);
		for (int i = 0; i < properties.length; i += 2) {
			w.writeUnicodeString(properties[i]);
			w.writeValue(PointValue.fromString(properties[i + 1]));
		}
		w.writeUnicodeString("");
	}

	private Project open(String json) throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		ProtocolWriter h = new ProtocolWriter(file);
		h.writeString("CreativeAudit");
		h.writeInt(33);
		h.writeInt(1);
		h.writeString("Test");
		for (int i = 0; i < 5; i++)
			h.writeString("");
		for (int v : new int[] {0, 0, 1, 0, 0, 0, 0}) // numbers, page count, unused, sync flags
			h.writeInt(v);
		h.writeString(""); // tags
		for (int v : new int[] {0xFFFFFF, 0, 0})
			h.writeInt(v);
		h.writeString("sans");
		h.writeInt(12);
		h.writeString("sans");
		h.writeInt(19);
		h.writeInt(0); // no tile
		h.writeInt(0); // no header image
		h.writeCount(1);
		h.writeInt(0);
		for (int i = 0; i < 3; i++)
			h.writeUnicodeString("Page");
		h.writeInt(1);
		h.writeCount(count);
		h.write(body.toByteArray());
		h.flush();
		Context context = RuntimeEnvironment.getApplication();
		String name = UUID.randomUUID() + ".ppc";
		try (FileOutputStream out = context.openFileOutput(name, 0)) {
			out.write(file.toByteArray());
		}
		project = Project.open(context, name);
		project.loadFromJson(json);
		return project;
	}

	private FormField get(String name) {
		return project.getItem(name);
	}

	private String text(String name) {
		return get(name).getValue().toString();
	}

	@Test
	public void mathExpressionsAndErrors() throws Exception {
		edit("a", true, 0, 0, 0, "");
		edit("b", true, 0, 0, 0, "");
		edit("t", false, 0, 0, 0, "abc");
		math("m", "a*2+b");
		math("p", "8/2*2");
		math("r", "a*(");
		math("e", "a+t");
		math("f", "frnd(10)");
		open("{\"a\":\"3\",\"b\":\"1\"}");
		for (String name : new String[] {"m", "p", "r", "e", "f"})
			get(name).refreshText();
		assertEquals("7", text("m"));
		assertEquals("2", text("p"));
		assertEquals("#REF#", text("r"));
		assertEquals("#ERR#", text("e"));
		double f = Double.parseDouble(text("f"));
		assertTrue(f >= 0 && f <= 10);
		get("a").setValueFromText("5");
		assertEquals("11", text("m"));
	}

	@Test
	public void logicConditionsAndTargets() throws Exception {
		edit("age", true, 0, 0, 0, "");
		edit("target", false, 0, 0, 0, "");
		logic("adult", "age", 3, "17", 2);
		edit("x", true, 0, 0, 0, "");
		math("zero", "x");
		logic("fromMath", "zero", 0, "5");
		open("{\"age\":\"20\",\"x\":\"0\"}");
		get("adult").refreshText();
		assertEquals("True", text("adult"));
		assertTrue(get("target").isShown());
		get("age").setValueFromText("");
		assertEquals("Empty", text("adult"));
		assertFalse(get("target").isShown());
		// A Math source showing 0 counts as unset.
		get("zero").refreshText();
		get("fromMath").refreshText();
		assertEquals("Empty", text("fromMath"));
	}

	@Test
	public void templateExpansion() throws Exception {
		edit("x", false, 0, 0, 0, "");
		edit("d", false, 0, 0, 0, "<%x%>-1");
		Application.getInstance().getPreferences().edit().putString("unit_id", "U7").commit();
		open("{\"x\":\"5\"}");
		assertEquals("5-1", text("d"));
		assertEquals("A5B", project.expandTemplate("A<%x%>B", null));
		assertEquals(project.getSession().sessionId.toString(), project.expandTemplate("<% _GUID %>", null));
		assertEquals("U7", project.expandTemplate("<%_UnitID%>", null));
		assertEquals("[" + LanguageManager.format("Point.NotFound", "nope") + "]", project.expandTemplate("[<%nope%>]", null));
	}

	@Test
	public void editRangeAndPadding() throws Exception {
		edit("n", true, 1, 10, 0, "");
		edit("z", false, 0, 0, 4, "");
		open(null);
		List<FormField.ItemKey> missing = new ArrayList<>();
		get("n").setValueFromText("12");
		get("n").collectMissing(missing);
		assertEquals(LanguageManager.format("Point.Numpad.GreaterThanMaximum", "12", "10"), missing.get(0).key);
		missing.clear();
		get("n").setValueFromText("x");
		get("n").collectMissing(missing);
		assertEquals(LanguageManager.translate("Point.Numpad.NumericValueRequired"), missing.get(0).key);
		missing.clear();
		get("n").setValueFromText("5");
		get("n").collectMissing(missing);
		assertTrue(missing.isEmpty());
		get("z").setValueFromText("7");
		assertEquals("0007", text("z"));
	}

	@Test
	public void formatterAndIncrementorFormats() throws Exception {
		String unique = UUID.randomUUID().toString();
		edit("qty", false, 0, 0, 0, "");
		edit("name", false, 0, 0, 0, "");
		custom("f", "Formatter", "Format", "<%qty(3.2)%> x <%name%>");
		custom("i", "Incrementor", "unique", unique, "FORMAT", "A-%value%");
		open("{\"qty\":\"3.14159\",\"name\":\"Bob\"}");
		assertEquals("003.14 x Bob", text("f"));
		get("qty").setValueFromText("2");
		assertEquals("002.00 x Bob", text("f"));
		IncrementorPoint counter = (IncrementorPoint) get("i");
		counter.refreshText();
		assertEquals("A-1", text("i"));
		counter.onClick(null);
		assertEquals("A-2", text("i"));
		assertEquals(3, Application.getInstance().getSharedPreferences("Incrementor", 0).getInt(unique, 0));
	}

	@Test
	public void timeFormats() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 5);
		assertEquals("09:05", TimePoint.formatCalendar(calendar, "{hour-24:2}:{minute:2}"));
		assertEquals(4, TimePoint.parseCalendar("01-05-2024", "{day:2}-{month:2}-{year}").get(Calendar.MONTH));
		calendar = TimePoint.toCalendar(754.5, true);
		assertEquals("12:34:30", TimePoint.formatCalendar(calendar, "{hour-24:2}:{minute:2}:{second:2}"));
		base(6, "tm", 0, "12:34:30");
		w.writeUnicodeString("{hour-24:2}:{minute:2}:{second:2}");
		w.writeUnicodeString("{hour-24:2}:{minute:2}:{second:2}");
		for (int v : new int[] {0, 0, 0, 0})
			w.writeInt(v);
		math("m", "tm*2");
		open(null);
		get("m").refreshText();
		assertEquals("1509", text("m"));
	}

	@Test
	public void listStoredValues() throws Exception {
		list("multi", false, "1;One", "2;Two");
		list("single", true, "1;One", "2;Two");
		open(null);
		ItemList multi = itemList("multi");
		multi.getChildAt(0).performClick();
		multi.getChildAt(1).performClick();
		assertEquals("1; 2; ", text("multi"));
		get("multi").setValue(PointValue.fromString("2; "));
		assertEquals(Collections.singleton(1), multi.getSelection());
		ItemList single = itemList("single");
		single.getChildAt(0).performClick();
		single.getChildAt(1).performClick();
		assertEquals("2", text("single"));
		assertEquals(Collections.singleton(1), single.getSelection());
	}

	private ItemList itemList(String name) {
		ViewGroup layout = (ViewGroup) get(name).createView(RuntimeEnvironment.getApplication());
		return (ItemList) layout.getChildAt(layout.getChildCount() - 1);
	}
}
