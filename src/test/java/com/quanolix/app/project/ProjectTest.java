/*
 * These tests work on Example.ppc, which setup closes and reopens while no project is registered
 * for display. They check that its pages hold one point of each maker type, in order. They check
 * that values loaded from JSON survive commit, finishSession and loadSession. Through
 * SessionActivity, started with a NEW_SESSION intent, they also check the example's checkbox, its
 * Logic hiding and its link navigation.
 */
package com.quanolix.app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.quanolix.app.activities.SessionActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.relay.PointValue.Encoding;
import app.relay.Session;
import maker.ProjectMaker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example project, installed on first start, opened and filled in. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Project project;

	@Before
	public void open() throws Exception {
		// Nothing on screen yet: the points are built while no project is shown.
		PointRegistry.setProject(null);
		// The project is closed before it is opened, so each test works on a newly opened
		// Example.ppc.
		Project.closeProject("Example.ppc");
		project = Project.open(app, "Example.ppc");
	}

	private String text(String name) {
		return project.getItem(name).getValue().toString();
	}

	@Test
	public void exampleHoldsEveryPointType() throws Exception {
		ProjectMaker maker = ProjectMaker.example();
		List<String> expected = new ArrayList<>(), classes = new ArrayList<>();
		for (String type : maker.types())
			expected.add(type + "Point");
		for (PointGroup page : project.pages)
			for (FormField point : page.children)
				classes.add(point.getClass().getSimpleName());
		// The point classes, in page order, must match the maker's type list with Point appended
		// to each. 23 distinct names means no type repeats.
		assertEquals(expected, classes);
		assertEquals(23, new HashSet<>(classes).size());
	}

	@Test
	public void commitAndFinishKeepNamedValues() throws Exception {
		// The key NAME fills the point name, so JSON keys match regardless of case here. width is
		// not in the JSON, yet it reads 3.
		project.loadFromJson("{\"NAME\":\"Ann\",\"age\":\"30\"}");
		assertEquals("Ann", text("name"));
		assertEquals("3", text("width"));
		assertTrue(project.getItem("agree").getValue().isType(Encoding.Bool));
		project.commit();
		// Loading the committed session back through the project's content shows that age was
		// stored by commit.
		Session stored = project.getContent().load(project, project.getSession().sessionId, false, false);
		assertEquals("30", stored.getValue("age").toString());

		project.getItem("name").setValueFromText("Bob");
		Session finished = project.finishSession();
		// finishSession returns the values as they stand, including the later Bob.
		assertEquals("Bob", finished.getValue("name").toString());
		// A Layout is never persisted.
		assertNull(finished.getValue("welcome"));

		// The session stored at commit still holds Ann, so loading it brings back Ann in place of
		// the Bob edit.
		project.loadSession(stored);
		assertEquals("Ann", text("name"));
		assertEquals("30", text("age"));
	}

	@Test
	public void exampleShowsItsBehaviourInTheForm() {
		Intent intent = new Intent(app, SessionActivity.class).setAction(app.getPackageName() + ".NEW_SESSION")
				.setData(Uri.fromParts("project", "Example.ppc", null)).putExtra("sessionValues", "{\"name\":\"Ann\",\"age\":\"10\",\"colour\":\"g\",\"agree\":\"1\"}");
		Robolectric.buildActivity(SessionActivity.class, intent).setup();
		// A Boolean point shows a value given as text.
		ViewGroup agree = project.getItem("agree").layout;
		assertTrue(((CheckBox) agree.getChildAt(agree.getChildCount() - 1)).isChecked());
		// The Logic point hides the licence field of a minor; the link opens the page of its target.
		assertEquals(View.GONE, project.getItem("licence").layout.getVisibility());
		FormField link = project.getItem("toMedia");
		((LinkPoint) link).onClick(link.layout);
		// The page change from the link runs on the main looper, so the looper is idled before
		// checking that the drawing layout is attached.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(project.getItem("drawing").layout.isAttachedToWindow());
	}
}
