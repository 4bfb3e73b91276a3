/*
 * Tests the settings screen: the hostname field both shapes what is typed and chooses which fields
 * show, and Save writes every field and checkbox into the preferences. A second test puts a
 * password dialog in front of the screen when the settings are locked. The first test compares the
 * whole preferences map, so any extra key written on save or at startup makes it fail.
 */
package com.quanolix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolix.app.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends ScreenTest {
	@Test
	public void saveEveryFieldAndRelayMode() {
		ActivityController<SettingsActivity> controller = start(SettingsActivity.class, null);
		SettingsActivity settings = controller.get();
		TextView hostname = settings.findViewById(R.id.hostname);
		hostname.setText("$team token");
		// The field takes out the space as text is entered.
		assertEquals("$teamtoken", hostname.getText().toString());
		// A value that starts with a dollar sign shows the relay label and hides port and
		// encryption.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.relay_label).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.port).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.encryption).getVisibility());
		hostname.setText("relay1.service.example");
		assertEquals(View.GONE, settings.findViewById(R.id.relay_label).getVisibility());
		// An ordinary host name shows the port field instead of the relay label.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.port).getVisibility());

		((TextView) settings.findViewById(R.id.port)).setText("2002");
		((TextView) settings.findViewById(R.id.password)).setText("pw");
		((TextView) settings.findViewById(R.id.unit_id)).setText("U7");
		// Toggling turns the first three boxes from on to off and the last four from off to on, as
		// the expected map shows.
		int[] boxes = { R.id.continuous, R.id.encryption, R.id.push, R.id.send_new, R.id.send_old, R.id.prevent_duplicate, R.id.settings_locked };
		for (int id : boxes)
			((CheckBox) settings.findViewById(id)).toggle();
		Spinner purge = settings.findViewById(R.id.spinnerPurgeDuration);
		assertEquals("After 7 days", ((TextView) purge.getSelectedView()).getText().toString());
		// List position 31 is expected to be saved as 40 in purge_days.
		purge.setSelection(31);
		settings.findViewById(R.id.save).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();

		Map<String, Object> expected = new HashMap<>();
		expected.put("hostname", "relay1.service.example");
		// The port is saved as an int and not as the text typed.
		expected.put("port", 2002);
		expected.put("password", "pw");
		expected.put("unit_id", "U7");
		for (String key : new String[] { "continuous", "encryption", "push" })
			expected.put(key, false);
		for (String key : new String[] { "send_new", "send_old", "prevent_duplicate", "settings_locked" })
			expected.put(key, true);
		expected.put("purge_days", 40);
		// Not set by this screen; it is in the map because the Application's start writes it.
		expected.put("installed_examples", true);
		// Equality over the whole map means no other preference key may exist.
		assertEquals(expected, app.getPreferences().getAll());
	}

	@Test
	public void lockedSettingsOpenOnlyWithThePassword() {
		app.getPreferences().edit().putBoolean("settings_locked", true).putString("password", "pw").apply();
		ProjectListActivity projects = start(ProjectListActivity.class, null).get();
		// Takes away the intent that opened the session list by itself, so the next check sees
		// only what the settings button starts.
		next(projects);
		projects.findViewById(R.id.settings).performClick();
		View unlock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) unlock.findViewById(R.id.password)).setText("nope");
		unlock.findViewById(R.id.ok).performClick();
		assertEquals(View.VISIBLE, unlock.findViewById(R.id.error).getVisibility());
		// A wrong password shows the error and starts nothing.
		assertNull(next(projects));
		((TextView) unlock.findViewById(R.id.password)).setText("pw");
		unlock.findViewById(R.id.ok).performClick();
		assertEquals(SettingsActivity.class.getName(), next(projects).getComponent().getClassName());
		// The right password starts the settings screen and closes the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
