/*
 * Tests the session form that the session list opens: moving through pages with the buttons and
 * with flings, the hard and soft checks on required points, the help previews for labels and page
 * hints, and when typed values are written to the store. Each test starts from `openList` and
 * `newSession` in the base class and reads stored values back with `stored`, which sees only what
 * the form has committed. `pageTwo` is the usual way onto page 2, the page that holds the width,
 * slider and stopwatch points.
 */
package com.quanolix.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.project.Project;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SessionFormTest extends ScreenTest {
	@Test
	public void newSessionWalksVisiblePagesChecksRequiredPointsAndIsListed() throws Exception {
		// With this preference on, the saved session should carry flag bit 2, which is checked at
		// the end.
		app.getPreferences().edit().putBoolean("send_new", true).apply();
		openList();
		// Hides the third page on the shared open project before the form is created, so the form
		// sees it as hidden; the page count still reads "of 4".
		Project.open(app, EXAMPLE).pages.get(2).visible = false;
		ActivityController<SessionActivity> controller = newSession();
		SessionActivity form = controller.get();
		assertTrue(shows(form, "page 1 of 4") && shows(form, "I agree to the terms") && shows(form, "Favourite colour"));
		// Previous is disabled on the first visible page.
		assertFalse(form.findViewById(R.id.previous).isEnabled());

		// The empty name is hard-required: only OK, and the page stays.
		form.findViewById(R.id.next).performClick();
		assertTrue(message().startsWith("Name is required."));
		// A hard requirement gives no Yes button, so the only way out is cancel, and the page does
		// not change.
		assertEquals(View.GONE, dialog().findViewById(R.id.yes).getVisibility());
		click(R.id.cancel);
		assertTrue(shows(form, "page 1 of 4"));

		// The empty colour is soft-required: Yes goes on.
		typeName(form, "Ann");
		form.findViewById(R.id.next).performClick();
		assertTrue(message().startsWith("Favourite colour is required."));
		click(R.id.yes);
		// The form gets here from page 1 only after the soft prompt is accepted.
		assertTrue(shows(form, "Page 2 of 4") && shows(form, "Area (width x height)"));

		// The hidden page 3 is skipped both ways.
		form.findViewById(R.id.next).performClick();
		assertTrue(shows(form, "Page 4 of 4") && shows(form, "Voice memo"));
		// Next is disabled on the last page, and Previous from page 4 goes back to page 2 because
		// hidden page 3 is jumped over in both directions.
		assertFalse(form.findViewById(R.id.next).isEnabled());
		form.findViewById(R.id.previous).performClick();
		assertTrue(shows(form, "Page 2 of 4"));

		form.findViewById(R.id.finish).performClick();
		assertTrue(form.isFinishing());
		// Finishing returns RESULT_FIRST_USER to the list.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
		controller.pause().stop().destroy();
		listController.pause().resume();
		assertEquals(1, rows());
		// The new row holds the typed name and a dash for each of the three other columns, which
		// are empty.
		assertArrayEquals(new String[] { "Ann", "-", "-", "-" }, row(0));
		ListView sessions = list.findViewById(R.id.sessions);
		UUID saved = (UUID) sessions.getAdapter().getView(2, null, sessions).getTag();
		// The session's UUID is the row view's tag; masking with 2 checks only the flag that the
		// preference set.
		assertEquals(2, Project.open(app, EXAMPLE).getContent().getFlags(saved) & 2);
	}

	@Test
	public void labelActionAndPageHintShowTheirPreview() {
		openList();
		SessionActivity form = newSession().get();
		ArrayList<View> found = new ArrayList<>();
		// Several views may contain "Name"; only the one whose whole text equals it is clicked.
		form.getWindow().getDecorView().findViewsWithText(found, "Name", View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if ("Name".contentEquals(((TextView) view).getText()))
				view.performClick();
		assertEquals("Name", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
		assertTrue(message().contains("Your full name. A session cannot be finished without it."));

		found.clear();
		form.getWindow().getDecorView().findViewsWithText(found, "Every point type, page 1 of 4", View.FIND_VIEWS_WITH_TEXT);
		// The page hint reads "Every point type, page 1 of 4", and a click on it shows the page's
		// help text.
		found.get(0).performClick();
		assertTrue(message().startsWith("Enter your name and age"));
	}

	/** Names the session and moves to page 2 past the soft prompt; returns page 2. */
	private static ViewGroup pageTwo(SessionActivity form) {
		typeName(form, "Ann");
		form.findViewById(R.id.next).performClick();
		click(R.id.yes);
		// Called with an empty text only to idle the looper until page 2 has been built.
		shows(form, "");
		ViewGroup root = form.findViewById(R.id.root);
		// The newest page is the last child of the root, so this returns page 2 after the move.
		return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
	}

	@Test
	public void flingsTurnThePages() {
		openList();
		SessionActivity form = newSession().get();
		typeName(form, "Ann");
		// Lets the typed name settle before the fling; the fling then raises the same soft prompt
		// for the colour that Next does.
		shows(form, "");
		fling(form, true);
		click(R.id.yes);
		assertTrue(shows(form, "Page 2 of 4") && form.findViewById(R.id.previous).isEnabled());
		fling(form, false);
		shows(form, "");
		// The backward fling returns to page 1, where Previous is disabled again.
		assertFalse(form.findViewById(R.id.previous).isEnabled());
	}

	@Test
	public void pageChangeCommitsAtMostEvery30sAndPauseCommits() throws Exception {
		openList();
		ActivityController<SessionActivity> controller = newSession();
		find(pageTwo(controller.get()), EditText.class).setText("7");
		// The name was committed when the form left page 1, but the width just typed is not stored
		// yet.
		assertEquals("Ann", stored("name"));
		controller.get().findViewById(R.id.next).performClick();
		assertTrue(shows(controller.get(), "Page 3 of 4"));
		// Moving again within 30 s does not commit, so width still holds its earlier stored value
		// and not the 7 just typed.
		assertEquals("3", stored("width"));
		controller.pause();
		// Pausing the form commits whatever is pending, so 7 is now stored.
		assertEquals("7", stored("width"));
	}

	@Test
	public void sliderStoresProgressWithinItsRange() throws Exception {
		openList();
		ActivityController<SessionActivity> controller = newSession();
		SeekBar bar = find(pageTwo(controller.get()), SeekBar.class);
		// Nine steps right and then two left, each sent as a key press to the bar; the expected 3
		// depends on the range of the rating point in the example project.
		for (int i = 0; i < 11; i++) {
			int key = i < 9 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
			bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		controller.pause();
		assertEquals("3", stored("rating"));
	}

	@Test
	public void stopwatchStartStopResetAndClose() throws Exception {
		openList();
		ActivityController<SessionActivity> controller = newSession();
		ArrayList<View> found = new ArrayList<>();
		// Finds the stopwatch's time field by its zero text on page 2; clicking it opens the
		// stopwatch dialog.
		pageTwo(controller.get()).findViewsWithText(found, "0 : 00 : 00", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Dialog watch = ShadowDialog.getLatestDialog();
		TextView time = watch.findViewById(R.id.time);
		watch.findViewById(R.id.start).performClick();
		ShadowLooper.idleMainLooper(62500, TimeUnit.MILLISECONDS);
		watch.findViewById(R.id.stop).performClick();
		// After 62.5 s the display reads one minute two seconds, so the half second is not shown.
		assertEquals("0 : 01 : 02", time.getText().toString());
		watch.findViewById(R.id.start).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Reset brings the display back to zero even while the watch is running.
		watch.findViewById(R.id.reset).performClick();
		assertEquals("0 : 00 : 00", time.getText().toString());
		watch.findViewById(R.id.start).performClick();
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		// With Persian digits on screen the stored time keeps ASCII digits.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("fa"));
		watch.findViewById(R.id.close).performClick();
		// The expected text is formatted under the Persian locale too, so the display's localized
		// digits must match it.
		assertEquals(String.format("%d : %02d : %02d", 0, 0, 2), ((TextView) found.get(0)).getText().toString());
		// Puts the default locale back at once so that later code and tests format as before.
		Locale.setDefault(locale);
		controller.pause();
		// The stored value keeps ASCII digits and hundredths: 2.5 s becomes "0:00:02.50".
		assertEquals("0:00:02.50", stored("duration"));
	}
}
