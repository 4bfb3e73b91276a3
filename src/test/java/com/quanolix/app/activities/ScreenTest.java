/*
 * Shared base for the screen tests, run under Robolectric at one fixed screen size. Each test
 * drives real activities and uses `next` to take the intent that a screen started and pass it to
 * the following `start`, so the chain goes project list, then session list, then session form. The
 * `list` and `listController` fields exist only once `openList` has run, and `newSession`,
 * `addSession`, `row` and `rows` rely on that. Dialog helpers always act on the latest shown
 * dialog, so each click goes to the most recent prompt.
 */
package com.quanolix.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.project.Project;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.relay.SessionStore;

/** Shared steps through the app's screens: the Application installs Example.ppc, the screens pass intents on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class ScreenTest {
	static final String EXAMPLE = "Example.ppc";
	/**
	 * The single Application instance, whose start installs the Example project that the tests
	 * use.
	 */
	final Application app = Application.getInstance();
	ActivityController<SessionListActivity> listController;
	SessionListActivity list;

	@After
	public void closeExample() {
		// Runs after every test, closing the project and deleting its store so the next test
		// begins with no sessions.
		Project.closeProject(EXAMPLE);
		SessionStore.delete(app, EXAMPLE);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// `setup` takes the activity through create, start and resume, so its views can be used at
		// once.
		return Robolectric.buildActivity(type, intent).setup();
	}

	static Intent next(Activity activity) {
		// Takes the next pending started intent off the queue, so a second call returns the one
		// after it, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The project list opens its only project by itself. */
	void openList() {
		ProjectListActivity projects = start(ProjectListActivity.class, null).get();
		// The session list is built from the intent that the project list started on its own, so
		// the project reaches it exactly as a real start would.
		listController = start(SessionListActivity.class, next(projects));
		list = listController.get();
	}

	/** New session on the list's create button; returns the form. */
	ActivityController<SessionActivity> newSession() {
		list.findViewById(R.id.create).performClick();
		return start(SessionActivity.class, next(list));
	}

	/** Fills the name on page 1 and finishes, accepting the soft prompt for the colour. */
	void addSession(String name) {
		ActivityController<SessionActivity> form = newSession();
		typeName(form.get(), name);
		form.get().findViewById(R.id.finish).performClick();
		// Yes answers the soft-required prompt for the empty colour; without it the form stays
		// open.
		click(R.id.yes);
		form.pause().stop().destroy();
		// Pausing and resuming the list makes it reload, so the new session appears in its rows.
		listController.pause().resume();
	}

	static void typeName(Activity form, String name) {
		// Takes the first EditText on page 1, which on the first page is the name field.
		EditText edit = find(form.findViewById(R.id.root), EditText.class);
		edit.requestFocus();
		edit.setText(name);
	}

	/**
	 * Searches depth first in child order and returns the first view of the type, the given view
	 * included; if none matches it returns null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static boolean shows(Activity activity, String text) {
		// Runs pending main-thread work for up to one second before looking, so page changes and
		// dialogs that are posted have appeared; some tests call it with an empty text only for
		// this wait.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return !views.isEmpty();
	}

	static MessageDialog dialog() {
		return (MessageDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return dialog().getMessageView().getText().toString();
	}

	static void click(int button) {
		dialog().findViewById(button).performClick();
	}

	/** The values of list row i, below the filter header and the column spacer. */
	String[] row(int i) {
		ListView sessions = list.findViewById(R.id.sessions);
		// Adapter positions 0 and 1 are the header rows, so row 0 is at position 2; each child of
		// the row is taken to be a TextView.
		ViewGroup row = (ViewGroup) sessions.getAdapter().getView(i + 2, null, sessions);
		String[] values = new String[row.getChildCount()];
		for (int c = 0; c < values.length; c++)
			values[c] = ((TextView) row.getChildAt(c)).getText().toString();
		return values;
	}

	/** A horizontal fling across the screen's root: towards the left (next) or the right. */
	static void fling(Activity activity, boolean next) {
		View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Going to the next screen means moving from x 400 to x 80 at y 500, with a middle move at
		// 240, 20 ms between the events.
		float from = next ? 400 : 80, to = next ? 80 : 400;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 500, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 500, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 500, 0));
	}

	/** A point's value in the newest stored active session, or null without one. */
	String stored(String point) throws Exception {
		Project project = Project.open(app, EXAMPLE);
		// The second column of the cursor holds the session's UUID as text; only the first row is
		// loaded.
		try (Cursor c = project.getContent().queryByStatus(SessionStore.SessionStatus.ACTIVE, null, null, false)) {
			return c.moveToFirst() ? String.valueOf(project.getContent().load(project, UUID.fromString(c.getString(1)), false, false).getValue(point)) : null;
		}
	}

	int rows() {
		// Removes the two header positions from the adapter count, so a count of 5 gives 3
		// sessions.
		return ((ListView) list.findViewById(R.id.sessions)).getAdapter().getCount() - 2;
	}
}
