/*
 * Each test adds Edit, Math, Logic and other points to a shared maker through small helpers. open
 * then writes the project under a random name, loads the JSON values and keeps the Project for get
 * and text. Values are set with setValueFromText and read back as strings. Dependent points such
 * as Math, Formatter and Logic are refreshed once after loading, and later edits to their sources
 * update them without another refresh.
 */
package com.quanolix.app.project;

import static maker.ProjectMaker.bstr;
import static maker.ProjectMaker.refs;
import static maker.ProjectMaker.strs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanolix.app.activities.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.core.LanguageManager;
import app.relay.PointValue;
import maker.ProjectMaker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.ItemList;

/** The rules the points rest on, through one-page projects written by the maker. */
@RunWith(RobolectricTestRunner.class)
public class PointRulesTest {
	/**
	 * A single maker is shared by the helpers. Each test adds all its points to this one page
	 * before open writes the project.
	 */
	private final ProjectMaker maker = ProjectMaker.project("Test", 1).page("Page");
	private Project project;

	// Fields: numeric, password, hasRange, min, max, stepper, lineCount, maxLength, zeroPad
	private void edit(String name, boolean numeric, int min, int max, int pad, String def) {
		// The range is on only when max > min, so passing 0 and 0 leaves it off. Every point made
		// here is marked required.
		maker.point("Edit", name, name, def, null, numeric, false, max > min, min, max, false, 1, 0, pad).required(1);
	}

	private void math(String name, String expression) {
		maker.point("Math", name, name, "", null, bstr(expression), false, 0, -1);
	}

	// One condition, then emptyText, falseText, trueText and the targets.
	private void logic(String name, String source, int op, String compare, String... targets) {
		// The point shows Empty, False or True according to the one condition, and the named
		// targets follow that result.
		maker.point("Logic", name, name, "", null, source, op, compare, 0, "", 0, "", "Empty", "False", "True", refs(targets));
	}

	private Project open(String json) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A random file name keeps each test's project apart from any project left open by another
		// test.
		String name = UUID.randomUUID() + ".ppc";
		maker.write(new File(context.getFilesDir(), name));
		project = Project.open(context, name);
		// json holds point values keyed by point name, or is null to load none.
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
		math("s", "a b");
		open("{\"a\":\"3\",\"b\":\"1\"}");
		for (String name : new String[] {"m", "p", "r", "e", "f", "s"})
			get(name).refreshText();
		// With a = 3 and b = 1, a*2+b gives 3*2+1 = 7.
		assertEquals("7", text("m"));
		// The expected 2 means 8/2*2 is evaluated as 8/(2*2), not left to right, which would give
		// 8.
		assertEquals("2", text("p"));
		// An unclosed bracket and two operands with no operator both give #REF#. Arithmetic on the
		// text point t, holding abc, gives #ERR#.
		assertEquals("#REF#", text("r"));
		assertEquals("#REF#", text("s"));
		assertEquals("#ERR#", text("e"));
		double f = Double.parseDouble(text("f"));
		assertTrue(f >= 0 && f <= 10);
		get("a").setValueFromText("5");
		// Setting a recomputes m with no refresh call: 5*2+1 = 11.
		assertEquals("11", text("m"));

		// A point of a project whose values are not loaded yet takes a value.
		Project.closeProject(project.getFileName());
		FormField fresh = Project.open(RuntimeEnvironment.getApplication(), project.getFileName()).getItem("a");
		fresh.setValueFromText("4");
		assertEquals("4", fresh.getValue().toString());
	}

	@Test
	public void logicConditionsAndTargets() throws Exception {
		edit("age", true, 0, 0, 0, "");
		edit("target", false, 0, 0, 0, "");
		// With age 20 compared to 17, operator 3 yields True and target is shown. Clearing age
		// yields Empty and hides target again.
		logic("adult", "age", 3, "17", "target");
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
		// The _UnitID token expands to the unit_id preference, which is set here to U7.
		Application.getInstance().getPreferences().edit().putString("unit_id", "U7").commit();
		open("{\"x\":\"5\"}");
		// The default text of d is itself a template, so it expands once x is loaded as 5.
		assertEquals("5-1", text("d"));
		assertEquals("A5B", project.expandTemplate("A<%x%>B", null));
		// Spaces inside the brackets are ignored, and _GUID expands to the session id.
		assertEquals(project.getSession().sessionId.toString(), project.expandTemplate("<% _GUID %>", null));
		assertEquals("U7", project.expandTemplate("<%_UnitID%>", null));
		// An unknown name expands to the Point.NotFound message in its place, and the brackets
		// around it stay.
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
		// An Edit point writes the maximum as 10 here, where a Numpad point writes 10.0.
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
		// A pad of 4 turns 7 into 0007.
		assertEquals("0007", text("z"));
		// Typed text is stored padded at once; the box shows the padding when focus leaves it.
		ViewGroup layout = (ViewGroup) get("z").createView(RuntimeEnvironment.getApplication());
		// The edit box is taken as the first child of the group that is the layout's last child.
		EditText box = (EditText) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
		box.setText("42");
		assertEquals("0042", text("z"));
		box.getOnFocusChangeListener().onFocusChange(box, false);
		assertEquals("0042", box.getText().toString());
	}

	@Test
	public void formatterAndIncrementorFormats() throws Exception {
		String unique = UUID.randomUUID().toString();
		edit("qty", false, 0, 0, 0, "");
		edit("name", false, 0, 0, 0, "");
		maker.point("Formatter", "f", "f", "", null, "Format", "<%qty(3.2)%> x <%name%>");
		maker.point("Incrementor", "i", "i", "", null, "unique", unique, "FORMAT", "A-%value%");
		open("{\"qty\":\"3.14159\",\"name\":\"Bob\"}");
		// qty(3.2) pads the whole part to three digits and keeps two decimals, so 3.14159 gives
		// 003.14. A later 2 gives 002.00 with no refresh call.
		assertEquals("003.14 x Bob", text("f"));
		get("qty").setValueFromText("2");
		assertEquals("002.00 x Bob", text("f"));
		IncrementorPoint counter = (IncrementorPoint) get("i");
		counter.refreshText();
		// %value% in FORMAT takes the counter's number, and each click on the point moves it on by
		// one.
		assertEquals("A-1", text("i"));
		counter.onClick(null);
		assertEquals("A-2", text("i"));
		// Once A-2 is shown, the preference under the point's unique key already holds 3. The
		// random key keeps separate runs from sharing a count.
		assertEquals(3, Application.getInstance().getSharedPreferences("Incrementor", Context.MODE_PRIVATE).getInt(unique, 0));
	}

	@Test
	public void timeFormats() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 5);
		assertEquals("09:05", TimePoint.formatCalendar(calendar, "{hour-24:2}:{minute:2}"));
		// Calendar months count from zero, so month 05 reads back as 4.
		assertEquals(4, TimePoint.parseCalendar("01-05-2024", "{day:2}-{month:2}-{year}").get(Calendar.MONTH));
		calendar = TimePoint.toCalendar(754.5, true);
		// 754.5 is read as minutes, that is 12 hours, 34 minutes and 30 seconds.
		assertEquals("12:34:30", TimePoint.formatCalendar(calendar, "{hour-24:2}:{minute:2}:{second:2}"));
		String format = "{hour-24:2}:{minute:2}:{second:2}";
		// display, store, formatType, fillNow, readOnly, minWidth
		maker.point("Time", "tm", "tm", "12:34:30", null, bstr(format), bstr(format), 0, false, false, 0);
		math("m", "tm*2");
		open(null);
		get("m").refreshText();
		// A Math point reads the time 12:34:30 as 754.5 minutes, so tm*2 gives 1509.
		assertEquals("1509", text("m"));
	}

	@Test
	public void listStoredValues() throws Exception {
		maker.point("List", "multi", "multi", "", null, false, true, strs("1;One", "2;Two"));
		maker.point("List", "single", "single", "", null, true, true, strs("1;One", "2;Two"));
		open(null);
		ItemList multi = itemList("multi");
		multi.getChildAt(0).performClick();
		multi.getChildAt(1).performClick();
		// Tapping both items of the multi list stores each item's value with '; ' after it.
		assertEquals("1; 2; ", text("multi"));
		get("multi").setValue(PointValue.fromString("2; "));
		// Setting the value back to 2 leaves only index 1 selected, which is the item whose value
		// is 2.
		assertEquals(Collections.singleton(1), multi.getSelection());
		ItemList single = itemList("single");
		single.getChildAt(0).performClick();
		single.getChildAt(1).performClick();
		assertEquals("2", text("single"));
		// In the single list the second tap replaces the first, both in the value and in the
		// selection.
		assertEquals(Collections.singleton(1), single.getSelection());
	}

	private ItemList itemList(String name) {
		ViewGroup layout = (ViewGroup) get(name).createView(RuntimeEnvironment.getApplication());
		// The ItemList is taken to be the last child of the point's layout.
		return (ItemList) layout.getChildAt(layout.getChildCount() - 1);
	}
}
