/*
 * Tests startup work on the project list that needs more than the screen alone: a crash report
 * that is offered on the next start and sent or dropped, the banner that moves data from an older
 * app and its uninstall, notifications for pushed sessions and updated projects from a relay
 * server, and `mds:` links that open, create, duplicate, delete or send sessions, change settings
 * and delete projects. Real servers run on background threads, so `idleUntil` polls a condition
 * while running the main looper. Each test builds fresh activities from the single Application
 * instance, and files, preferences and notifications are checked directly.
 */
package com.quanolix.app.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.MessageDialog;
import com.quanolix.app.activities.MigrationActivity;
import com.quanolix.app.activities.ProjectListActivity;
import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.activities.SessionListActivity;
import com.quanolix.app.activities.SettingsActivity;
import com.quanolix.app.project.Project;
import com.quanolix.app.project.ProjectHeader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import app.core.LanguageManager;
import app.relay.MessageType;
import app.relay.ProtocolWriter;
import app.relay.Session;
import app.relay.SessionStore;
import crashreport.CrashReportServer;
import maker.ProjectMaker;
import migration.OldAppProvider;
import relay.RelayServer;
import ui.SyncDialog;

/** The project list's crash report, migration banner, notifications and mds: links, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void keepJvmOnCrash() {
		// The Application passes a crash on to the handler it found; here that one must not exit.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
	}

	/**
	 * Checks up to 200 times, sleeping 50 ms and running the main looper each time, so about 10 s
	 * in all; it then asserts, so a condition that never holds fails the test.
	 */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static MessageDialog dialog(String title) {
		// Takes the latest dialog and checks its title, so a different dialog in front fails at
		// once.
		MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.title));
		return dialog;
	}

	@Test
	public void crashIsOfferedOnNextStartAndSentOrDropped() throws Exception {
		Application app = Application.getInstance();
		File report = new File(app.getFilesDir(), "crash.txt");
		// A crash on a thread of its own goes through the Application's handler, which writes
		// crash.txt; join makes sure the file is written before it is read.
		Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
		crash.start();
		crash.join();
		assertTrue(new String(Files.readAllBytes(report.toPath())).contains("* EXCEPTION *\njava.lang.IllegalStateException\nboom\n"));

		// No server yet: the error is shown and the report kept.
		ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		// The next start shows a banner offering to send the report.
		assertEquals("Sorry!", text(activity.getWindow().getDecorView(), R.id.bob_title));
		activity.findViewById(R.id.bob_yes).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(dialog("Send Report").getMessageView().getText().toString().startsWith("Unable to send"));
		// A send that fails leaves the report in place, so it can be offered again.
		assertTrue(report.exists());

		CrashReportServer server;
		try (InputStream keys = getClass().getResourceAsStream("/reports.p12")) {
			// Port 443 with keys loaded from a test resource.
			server = new CrashReportServer(443, keys, "reports");
		}
		server.start();
		try {
			activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
			activity.findViewById(R.id.bob_yes).performClick();
			// The report file is removed only after a send that succeeds, so its absence is the
			// signal to wait for.
			idleUntil(() -> !report.exists());
			assertTrue(server.getReports().get(0).contains("boom"));
			// Runs the main looper once more so the result dialog has been posted before its text
			// is read.
			ShadowLooper.idleMainLooper();
			assertTrue(dialog("Send Report").getMessageView().getText().toString().contains("successfully"));
		} finally {
			server.stop();
		}

		// Writes a fresh report so the third start offers it again.
		Files.write(report.toPath(), "crash".getBytes());
		activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		activity.findViewById(R.id.bob_no).performClick();
		assertFalse(report.exists());
		// No drops the report without sending it and removes the banner.
		assertNull(activity.findViewById(R.id.bob_title));
	}

	@Test
	public void oldAppBannerTransfersUninstallsAndIgnores() throws Exception {
		Application app = Application.getInstance();
		PackageInfo old = new PackageInfo();
		old.packageName = "com.quanolix.android";
		old.versionCode = 200;
		// The old package must look installed for the banner to appear.
		shadowOf(app.getPackageManager()).installPackage(old);

		// The old app's data: a project with one session in its database, and its settings.
		File folder = tmp.newFolder();
		// Builds a project named Old at version 3 with one page and saves it where the app keeps
		// projects, so the app can open it and store a session in its database.
		ProjectMaker.project("Old", 3).page("P").write(new File(app.getFilesDir(), "Old.ppc"));
		Project project = Project.open(app, "Old.ppc");
		Session session = new Session(project, "S");
		session.modified = Calendar.getInstance();
		project.getContent().store(session, 0);
		// Closes the project and its store before the move so that nothing holds the project file
		// or the database while they are moved.
		Project.closeProject("Old.ppc");
		project.getContent().close();
		Files.move(new File(app.getFilesDir(), "Old.ppc").toPath(), new File(folder, "Old.ppc").toPath());
		Files.move(app.getDatabasePath("Old.db").toPath(), new File(folder, "Old.db").toPath());
		// The provider serves the moved files and a settings map, standing in for the old app's
		// data.
		Robolectric.setupContentProvider(OldAppProvider.class, "com.quanolix.android.migration")
				.serve(folder, Map.of("hostname", "old.example", "port", 2002, "encryption", false));

		ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		activity.findViewById(R.id.migration_ignore).performClick();
		dialog("Warning").findViewById(R.id.yes).performClick();
		// Ignore, once confirmed, removes the banner from this screen.
		assertNull(activity.findViewById(R.id.migration_message));

		ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class).setup();
		activity = list.get();
		// A new start shows the banner again with its transfer button.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.migration_transfer).getVisibility());
		activity.findViewById(R.id.migration_transfer).performClick();
		MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idleUntil(() -> migration.findViewById(R.id.ok).getVisibility() == View.VISIBLE);
		assertEquals("Transfer successful!", text(migration.getWindow().getDecorView(), R.id.message));
		// The project file arrives byte for byte as the old app had it.
		assertArrayEquals(Files.readAllBytes(new File(folder, "Old.ppc").toPath()), Files.readAllBytes(new File(app.getFilesDir(), "Old.ppc").toPath()));
		// The old app's settings are now in this app's preferences.
		assertEquals("old.example", app.getPreferences().getString("hostname", null));
		assertEquals(2002, app.getPreferences().getInt("port", 0));
		assertFalse(app.getPreferences().getBoolean("encryption", true));
		migration.findViewById(R.id.ok).performClick();
		assertTrue(migration.isFinishing());

		// Resuming the list shows the banner again, now with the text for a finished transfer.
		list.pause().resume();
		assertTrue(text(activity.getWindow().getDecorView(), R.id.migration_message).startsWith("You successfully transferred"));
		activity.findViewById(R.id.migration_uninstall).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
		// Uninstall asks the system to remove the old package by name.
		assertEquals("package:com.quanolix.android", uninstall.getDataString());

		// The package-removed broadcast takes the banner away and shows the transferred project with its session.
		shadowOf(app.getPackageManager()).removePackage("com.quanolix.android");
		app.sendBroadcast(new Intent("android.intent.action.PACKAGE_FULLY_REMOVED", Uri.parse("package:com.quanolix.android")));
		ShadowLooper.idleMainLooper();
		assertNull(activity.findViewById(R.id.migration_message));
		ListView projects = activity.findViewById(R.id.projects);
		// The transferred project is the list's last row, and its count shows the one session
		// stored before the move.
		View row = projects.getAdapter().getView(projects.getAdapter().getCount() - 1, null, projects);
		assertEquals("Old", text(row, R.id.text));
		assertEquals("1", text(row, R.id.count));
	}

	@Test
	public void pushedSessionAndUpdatedProjectNotifyUntilListCloses() throws Exception {
		Application app = Application.getInstance();
		File folder = tmp.newFolder();
		ProjectMaker project = ProjectMaker.project("Push", 1).page("P");
		// The same project goes into the server's folder and into the app, so both sides agree on
		// it.
		project.write(new File(folder, "Push.ppc")).write(new File(app.getFilesDir(), "Push.ppc"));
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(blob);
		// Serializes a session for the project with the relay protocol writer, as the server would
		// push it.
		new Session(ProjectHeader.tryOpen(app, "Push.ppc"), "Pushed").write(w);
		w.flush();
		// Port 0 lets the server pick a free port, which is read back with getPort for the
		// preferences.
		RelayServer server = new RelayServer(folder, 0, "secret");
		server.sessionsOut("Push.ppc").mkdirs();
		Files.write(new File(server.sessionsOut("Push.ppc"), "s.ses").toPath(), blob.toByteArray());
		server.start();
		try {
			app.getPreferences().edit().putString("hostname", "127.0.0.1").putInt("port", server.getPort())
					.putString("password", "secret").putString("unit_id", "U1").apply();
			// RelayClient allows a connection once 10 s have passed since boot.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
			ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class).setup();
			ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
			// A pushed session raises one notification on the session_received channel.
			idleUntil(() -> notifications.size() == 1);
			assertEquals("session_received", notifications.getNotification("Push.ppc1", 2).getChannelId());

			byte[] updated = ProjectMaker.project("Push", 2).page("P").toBytes();
			// Sends the project update command: file name, version 2, a short 0, then the bytes of
			// the new project.
			server.command(null, MessageType.S2C_UPDATE_PROJECT, u -> {
				u.writeString("Push.ppc");
				u.writeInt(2);
				u.writeShort(0);
				u.write(updated);
			});
			idleUntil(() -> notifications.size() == 2);
			// The update adds a second notification on the project_updated channel.
			assertEquals("project_updated", notifications.getNotification("Push.ppc2", 1).getChannelId());

			list.pause().stop().destroy();
			// Destroying the list clears both notifications.
			assertEquals(0, notifications.size());
		} finally {
			server.stop();
		}
	}

	static Intent startedSession(Activity activity) {
		Intent session = null;
		boolean list = false;
		// Takes every pending started intent, so nothing is left for the next check.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			// If more than one session intent was started, the last one is returned; null means
			// none.
			if (i.getComponent().getClassName().equals(SessionActivity.class.getName()))
				session = i;
			else
				list |= i.getComponent().getClassName().equals(SessionListActivity.class.getName());
		}
		// Every link is expected to start the session list as well.
		assertTrue(list);
		return session;
	}

	static Intent link(String text) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("mds:" + text));
	}

	@Test
	public void mdsLinksActOnSessionsSettingsAndProjects() throws Exception {
		Application app = Application.getInstance();
		ProjectMaker.project("Links", 1).page("P").write(new File(app.getFilesDir(), "Links.ppc"));
		Project project = Project.open(app, "Links.ppc");
		SessionStore store = project.getContent();
		Session one = new Session(project, "One"), two = new Session(project, "Two");
		one.modified = two.modified = Calendar.getInstance();
		store.store(one, 0);
		store.store(two, 0);
		ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class).setup();
		ProjectListActivity activity = list.get();

		// newIntent hands the link to the running list, as a tapped link would be.
		list.newIntent(link("open/session?project=Links.ppc&session=" + one.sessionId + "&page=2"));
		Intent open = startedSession(activity);
		assertEquals("com.quanolix.app.OPEN_SESSION", open.getAction());
		assertEquals("project:Links.ppc#" + one.sessionId, open.getDataString());
		// The page number travels on as a text extra.
		assertEquals("2", open.getStringExtra("page"));
		list.newIntent(link("open/session?project=Links.ppc&session=bad"));
		// A session id that is not valid starts no session form.
		assertNull(startedSession(activity));

		list.newIntent(link("new/session?project=Links.ppc&values=" + Uri.encode("{\"Name\":\"x\"}")));
		Intent fresh = startedSession(activity);
		assertEquals("com.quanolix.app.NEW_SESSION", fresh.getAction());
		assertEquals("{\"Name\":\"x\"}", fresh.getStringExtra("sessionValues"));

		// The sessions and values fields are JSON strings nested inside the outer JSON, not
		// arrays.
		JSONObject entry = new JSONObject().put("project", "Links.ppc").put("sessions", "[\"" + one.sessionId + "\"]").put("values", "{}");
		list.newIntent(link("duplicate/sessions?params=" + Uri.encode(new JSONObject().put("duplicate", new JSONArray().put(entry).toString()).toString())));
		Intent duplicate = startedSession(activity);
		assertEquals("com.quanolix.app.DUPLICATE_SESSION", duplicate.getAction());
		assertEquals("project:Links.ppc#" + one.sessionId, duplicate.getDataString());

		list.newIntent(link("delete/session?project=Links.ppc&session=" + two.sessionId));
		dialog("Delete Sessions").findViewById(R.id.yes).performClick();
		// Deleting a single session through a link moves it to Deleted after the confirm.
		assertEquals(1, store.countByStatus(SessionStore.SessionStatus.DELETED));
		// While the app is in the Deleted state, the same deletion removes the session from the
		// store completely.
		app.setState(SessionStore.SessionStatus.DELETED);
		list.newIntent(link("delete/sessions?project=Links.ppc&sessions=" + Uri.encode("[\"" + two.sessionId + "\"]")));
		dialog("Delete Sessions").findViewById(R.id.yes).performClick();
		assertNull(store.getSessionId(two.sessionId));
		// Back to the Active state so the links that follow act on active sessions.
		app.setState(SessionStore.SessionStatus.ACTIVE);

		list.newIntent(link("send/sessions?sessions=" + Uri.encode("[{\"project\":\"Links.ppc\",\"sessions\":[\"" + one.sessionId + "\"]}]")));
		// A send link opens the sync dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof SyncDialog);

		// Settings from a link are applied unless they are locked.
		for (String host : new String[] { "host.example", "locked.example" }) {
			list.newIntent(link("configure?server_address=" + host + "&server_port=2002"));
			Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause();
			// After the first pass the settings are locked, so the second host is never applied
			// and the first one stays.
			assertEquals("host.example", app.getPreferences().getString("hostname", null));
			app.getPreferences().edit().putBoolean("settings_locked", true).putString("password", "pw").apply();
		}

		list.newIntent(link("delete/project?projects=" + Uri.encode("[\"Links.ppc\"]")));
		// The dialog title is looked up through the translation table, so the check holds in any
		// language.
		dialog(LanguageManager.translate("Project.ConfirmDeleteProjectTitle")).findViewById(R.id.yes).performClick();
		assertFalse(new File(app.getFilesDir(), "Links.ppc").exists());
		// One project is left in the list once this one is deleted.
		assertEquals(1, ((ListView) activity.findViewById(R.id.projects)).getAdapter().getCount());
	}
}
