/*
 * Checks the project-list screen against the Example project that the Application installs: its
 * row shows the name and how many sessions are active, a single project opens its session list by
 * itself, an empty list shows a message, and a long press deletes a project only after a confirm.
 * Every project file and store is named by the shared EXAMPLE constant, so the base class's
 * cleanup resets them after each test.
 */
package com.quanolix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.project.Project;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;

import app.relay.Session;
import app.relay.SessionStore;

public class ProjectListTest extends ScreenTest {
	/**
	 * Builds the first adapter row fresh, with no recycled view, so the texts reflect the
	 * adapter's current data.
	 */
	private View projectRow(ProjectListActivity projects) {
		ListView list = projects.findViewById(R.id.projects);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void firstStartListsTheExampleWithItsActiveCountAndOpensIt() throws Exception {
		Project project = Project.open(app, EXAMPLE);
		// Keeps the last finished session so that exactly one of the three stored sessions can be
		// marked deleted afterwards.
		Session deleted = null;
		for (int i = 0; i < 3; i++) {
			project.loadFromJson(null);
			deleted = project.finishSession();
			deleted.modified = Calendar.getInstance();
			project.getContent().store(deleted, 0);
		}
		// Only the third session is marked, so of 3 stored sessions 3 - 1 = 2 stay active, and the
		// row's count must read "2".
		project.getContent().markSessionWithStatus(deleted.sessionId, SessionStore.SessionStatus.DELETED);

		ProjectListActivity projects = start(ProjectListActivity.class, null).get();
		View row = projectRow(projects);
		assertEquals("Example", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());
		// The only project opens by itself in its session list.
		Intent open = next(projects);
		assertEquals(SessionListActivity.class.getName(), open.getComponent().getClassName());
		// The action is built from the package name, so the test holds whatever the application id
		// is.
		assertEquals(app.getPackageName() + ".OPEN_PROJECT", open.getAction());
		assertEquals(EXAMPLE, open.getData().getSchemeSpecificPart());
	}

	@Test
	public void emptyListShowsItsMessage() {
		// With the installed project file gone the adapter has no rows, which is the case in which
		// the empty view becomes visible.
		app.deleteFile(EXAMPLE);
		ProjectListActivity projects = start(ProjectListActivity.class, null).get();
		TextView empty = projects.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No projects are installed.", empty.getText().toString());
	}

	@Test
	public void longPressDeletesTheProjectAfterTheConfirm() {
		ProjectListActivity projects = start(ProjectListActivity.class, null).get();
		ListView list = projects.findViewById(R.id.projects);
		// The listener is called directly because the list is not laid out on screen; the row view
		// and position 0 stand for the first project.
		list.getOnItemLongClickListener().onItemLongClick(list, projectRow(projects), 0, 0);
		assertTrue(message().contains("Example"));
		click(R.id.cancel);
		// Cancel must leave the file in place; only Yes deletes it.
		assertTrue(new File(app.getFilesDir(), EXAMPLE).exists());

		list.getOnItemLongClickListener().onItemLongClick(list, projectRow(projects), 0, 0);
		click(R.id.yes);
		assertFalse(new File(app.getFilesDir(), EXAMPLE).exists());
		// After the deletion the adapter holds no rows, and the empty message takes the list's
		// place.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, projects.findViewById(R.id.empty).getVisibility());
	}
}
