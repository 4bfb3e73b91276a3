/*
 * Tests the session list on top of three sessions that `threeSessions` adds through the form
 * before each test, named with the suffixes 0, 1 and 2 in that order. Rows are reached through the
 * adapter at position i + 2 because of the two header positions. Actions come from the long-press
 * popup on a row or from the menu button's popup, and the filter labels carry counts that change
 * as sessions move between active and deleted. Further checks cover search, sorting by the name
 * header, column widths that are kept, a double tap that hides a column, and flings that step
 * through the filters.
 */
package com.quanolix.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.project.Project;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.UUID;

import app.relay.SessionStore;

public class SessionListTest extends ScreenTest {
	private ListView sessions;
	private SessionStore store;

	@Before
	public void threeSessions() throws Exception {
		// Each addSession reloads the list, so all three rows are there by the time the list view
		// is taken.
		openList();
		for (int i = 0; i < 3; i++)
			addSession("Ann" + i);
		sessions = list.findViewById(R.id.sessions);
		// The store is read directly so that flags and counts can be checked apart from what the
		// screen shows.
		store = Project.open(app, EXAMPLE).getContent();
	}

	private View rowView(int i) {
		return sessions.getAdapter().getView(i + 2, null, sessions);
	}

	private UUID uuid(int i) {
		// The row's tag is the session's UUID, which tells sessions apart even when they share a
		// name.
		return (UUID) rowView(i).getTag();
	}

	/** Long-press on row i, then the popup's item. */
	private void onRow(int i, int item) {
		// The item id is taken from the adapter at the same shifted position as the row view.
		sessions.getOnItemLongClickListener().onItemLongClick(sessions, rowView(i), i + 2, sessions.getAdapter().getItemId(i + 2));
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	/** The menu button's popup item. */
	private void menu(int item) {
		list.findViewById(R.id.menu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	private String filter(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	@Test
	public void openAndDuplicateSession() {
		// Position 2 is the first session row, below the two header rows.
		sessions.performItemClick(rowView(0), 2, sessions.getAdapter().getItemId(2));
		Intent open = next(list);
		assertEquals(app.getPackageName() + ".OPEN_SESSION", open.getAction());
		ActivityController<SessionActivity> form = start(SessionActivity.class, open);
		assertTrue(shows(form.get(), "Ann0"));
		// The opened form is finished by hand, so its result does not change the list.
		form.get().finish();
		form.pause().stop().destroy();

		onRow(1, R.id.duplicate);
		Intent duplicate = next(list);
		assertEquals(app.getPackageName() + ".DUPLICATE_SESSION", duplicate.getAction());
		form = start(SessionActivity.class, duplicate);
		form.get().findViewById(R.id.finish).performClick();
		click(R.id.yes);
		form.pause().stop().destroy();
		listController.pause().resume();
		// The duplicate is saved as a fourth active session.
		assertEquals("Active (4)", filter(R.id.filter_active));
		assertEquals("Ann1", row(3)[0]);
		// The copy has the same name as row 1 but a different UUID, so it is a new session and not
		// the same one again.
		assertNotEquals(uuid(1), uuid(3));
	}

	@Test
	public void markUnmarkAndAll() {
		onRow(0, R.id.mark);
		// Marking sets flag value 2 on that session only; row 1 keeps 0.
		assertEquals(2, store.getFlags(uuid(0)));
		assertEquals(0, store.getFlags(uuid(1)));
		onRow(0, R.id.unmark);
		assertEquals(0, store.getFlags(uuid(0)));
		menu(R.id.mark_all);
		for (int i = 0; i < 3; i++)
			assertEquals(2, store.getFlags(uuid(i)));
		menu(R.id.unmark_all);
		for (int i = 0; i < 3; i++)
			assertEquals(0, store.getFlags(uuid(i)));
	}

	@Test
	public void deleteThenPurgeInTheDeletedFilter() {
		onRow(1, R.id.delete);
		click(R.id.yes);
		assertEquals("Active (2)", filter(R.id.filter_active));
		assertEquals("Deleted (1)", filter(R.id.filter_deleted));
		// Row 1 is now the third session, because the deleted one has left the active view.
		assertEquals("Ann2", row(1)[0]);

		list.findViewById(R.id.filter_deleted).performClick();
		assertEquals(1, rows());
		assertEquals("Ann1", row(0)[0]);
		menu(R.id.delete_all);
		// With one session in the deleted filter the confirm uses the singular text.
		assertEquals("Delete this session?", message());
		click(R.id.yes);
		assertEquals(0, rows());
		assertEquals("Deleted (0)", filter(R.id.filter_deleted));
		// Purging the deleted filter leaves both active sessions alone.
		assertEquals(2, store.countByStatus(SessionStore.SessionStatus.ACTIVE));
	}

	@Test
	public void deleteAllMovesTheActiveSessions() {
		menu(R.id.delete_all);
		// In the active filter, Delete all moves every active session, 3 here, into Deleted and
		// does not purge them.
		assertEquals("Delete all 3 sessions?", message());
		click(R.id.yes);
		assertEquals("Active (0)", filter(R.id.filter_active));
		assertEquals("Deleted (3)", filter(R.id.filter_deleted));
	}

	private void touch(View view, int action, long time, float x) {
		// A one-pointer event at y 10 inside the header; the x value picks the column.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10, 0));
	}

	@Test
	public void searchSortAndKeptColumnWidths() {
		list.findViewById(R.id.filter_search).performClick();
		((TextView) list.findViewById(R.id.search_edit)).setText("Ann1");
		assertEquals(1, rows());
		// Back closes the search and brings back all three rows.
		list.onBackPressed();
		assertEquals(3, rows());

		// A tap on the name header sorts by name, a second one reverses.
		View header = list.findViewById(R.id.columns);
		// Starts 10 s ahead of the clock so these events are far from any earlier touch; taps 1000
		// ms apart do not count as a double tap.
		long t = SystemClock.uptimeMillis() + 10000;
		touch(header, MotionEvent.ACTION_DOWN, t, 20);
		touch(header, MotionEvent.ACTION_UP, t, 20);
		touch(header, MotionEvent.ACTION_DOWN, t + 1000, 20);
		touch(header, MotionEvent.ACTION_UP, t + 1000, 20);
		// The first tap sorts by name in one direction and the second reverses it, so the three
		// rows end in descending order.
		assertArrayEquals(new String[] { "Ann2", "Ann1", "Ann0" }, new String[] { row(0)[0], row(1)[0], row(2)[0] });

		// A drag widens the column; the width is kept for the next list.
		int width = ((ViewGroup) header).getChildAt(0).getWidth();
		touch(header, MotionEvent.ACTION_DOWN, t + 2000, 20);
		touch(header, MotionEvent.ACTION_MOVE, t + 2100, 60);
		touch(header, MotionEvent.ACTION_MOVE, t + 2200, 100);
		// The drag goes from x 20 to x 100 in two moves; the widening that is checked later is 40.
		touch(header, MotionEvent.ACTION_UP, t + 2300, 100);
		listController.pause().stop().destroy();
		openList();
		shows(list, "");
		// After the list is rebuilt the first column is 40 wider, and the reversed sort has also
		// been kept.
		assertEquals(width + 40, ((ViewGroup) list.findViewById(R.id.columns)).getChildAt(0).getWidth());
		assertEquals("Ann2", row(0)[0]);
	}

	@Test
	public void doubleTapHidesAColumn() {
		View header = list.findViewById(R.id.columns);
		long t = SystemClock.uptimeMillis() + 10000;
		for (int i = 0; i < 2; i++) {
			// Two taps 100 ms apart on the first column form a double tap.
			touch(header, MotionEvent.ACTION_DOWN, t + i * 100, 20);
			touch(header, MotionEvent.ACTION_UP, t + i * 100, 20);
		}
		shows(list, "");
		// A hidden column is given width 0.
		assertEquals(0, ((ViewGroup) header).getChildAt(0).getWidth());
		// Only the first tap sorted: the lift of the second one is no click.
		assertEquals("Ann0", row(0)[0]);
	}

	@Test
	public void flingsStepTheFiltersAndBackFromTheFirst() {
		shows(list, "");
		for (int i = 0; i < 3; i++)
			fling(list, true);
		assertTrue(((Checkable) list.findViewById(R.id.filter_deleted)).isChecked());
		assertEquals(0, rows());
		fling(list, false);
		fling(list, false);
		// Two backward flings return to the first filter with all three rows.
		assertEquals(3, rows());
		assertFalse(list.isFinishing());
		fling(list, false);
		// A backward fling on the first filter finishes the screen.
		assertTrue(list.isFinishing());
	}
}
