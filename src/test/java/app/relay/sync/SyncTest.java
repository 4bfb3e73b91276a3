/*
 * Drives the app's sync end to end under Robolectric against a local RelayServer serving a
 * temporary folder. Each test writes the same project to the device and server folders, starts the
 * server, connects RelayClient, and then has the server send commands while reading back the
 * device's reply bodies. Most waits go through await, which pumps the main looper while polling,
 * because client callbacks and screen updates run there. tearDown disposes the shared client
 * before stopping the server and deletes the project's session store, so tests do not share
 * connections or sessions.
 */
package app.relay.sync;

import static maker.ProjectMaker.bstr;
import static maker.ProjectMaker.bstrs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolix.app.R;
import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.ProjectListActivity;
import com.quanolix.app.activities.SessionActivity;
import com.quanolix.app.activities.SessionListActivity;
import com.quanolix.app.project.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.core.LanguageManager;
import app.relay.MessageType;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import app.relay.ProtocolWriter;
import app.relay.RelayClient;
import app.relay.RelayConnection;
import app.relay.Session;
import app.relay.SessionStore;
import app.relay.SessionStore.SessionStatus;
import maker.ProjectMaker;
import relay.RelayServer;

/** Sync with the stand-in relay server (stubs/relay), through the app's screens and RelayClient. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Used as the project name on both sides: in the device's files folder, in the server folder,
	 * in sessionsIn and sessionsOut, and for closing the project.
	 */
	private static final String FILE = "sync.ppc";
	private final Application app = Application.getInstance();
	/**
	 * Client settings read by RelayClient; hostname, port, password, unit_id, encryption and
	 * continuous are set per test before connecting.
	 */
	private final SharedPreferences prefs = app.getPreferences();
	private File folder;
	private RelayServer server;

	@Before
	public void setUp() throws Exception {
		// RelayClient allows 5 connects per 10 s of uptime; the clock here starts near 0.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		folder = Files.createTempDirectory("relay").toFile();
		// The server password matches the "password" preference set below;
		// wrongPasswordShowsTheErrorPrompt changes only the client side to make authentication
		// fail.
		server = new RelayServer(folder, 0, "secret");
		// continuous starts false; the network test sets it true before announcing a network,
		// which then connects on its own.
		prefs.edit().putString("hostname", "127.0.0.1").putString("password", "secret").putString("unit_id", "U1")
				.putBoolean("continuous", false).apply();
		// Both copies are revision 1, so the device's project starts up to date; the update test
		// overwrites the server copy with revision 2.
		project(1).write(new File(app.getFilesDir(), FILE));
		project(1).write(new File(folder, FILE));
	}

	@After
	public void tearDown() {
		// RelayClient.getInstance returns a shared client, so it is disposed after each test,
		// before the server stops.
		RelayClient.dispose();
		server.stop();
		// Closing the project and deleting its session store keeps sessions from one test out of
		// the next.
		Project.closeProject(FILE);
		SessionStore.delete(app, FILE);
	}

	/** Sessions pass the send rule when "ok" is "yes"; the telegram sends "name"; the list reads sites.txt. */
	private static ProjectMaker project(int revision) {
		// Revision 2 changes the title to "Sync r2" and adds the tg tag, which is why the updated
		// list shows a third column; revision 1 has only name and ok.
		return ProjectMaker.project(revision > 1 ? "Sync r" + revision : "Sync", revision)
				.tags(revision > 1 ? "name,ok,tg" : "name,ok").variable("validate.send.enabled", true)
				.variable("validate.send.point", "ok").variable("validate.send.value", "yes").page("P")
				.point("Edit", "name", "Name", "", null, false, false, false, 0, 0, false, 1, 40, 0)
				.point("Edit", "ok", "OK", "", null, false, false, false, 0, 0, false, 1, 40, 0)
				.point("Telegram", "tg", "Telegram", "", null, bstr("T"), false, true, true, bstr(""), bstrs("name"))
				.point("UltraDrop", "site", "Site", "", null, "Column.Count", 1, "Column.1.Name", "Code", "Format.Display", "<% Code %>", "Items.Count", 1, "Items.1.1", "Old",
						"dynamic.desktoppath", "sites.txt", "dynamic.desktopsave", true, "dynamic.desktopmonitor", true);
	}

	private void start() throws Exception {
		server.start();
		// The port is read only after start and saved where the client looks for it.
		prefs.edit().putInt("port", server.getPort()).apply();
	}

	private RelayClient client() {
		return RelayClient.getInstance(app);
	}

	private void connect() throws Exception {
		// reconnect only starts the connection; isConnected becomes true later, once main-looper
		// work has run, hence the await.
		client().reconnect();
		await(() -> client().isConnected());
	}

	/** Runs main-looper work until the condition holds (10 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Sleeps between checks so work on other threads can progress, then idles the main looper
		// so posted callbacks run.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The body of the device's reply with that code to a server command. */
	private ProtocolReader reply(int code) throws InterruptedException {
		// The one-element array lets the lambda hand the body out; takeReply returns null until a
		// reply with that code has arrived.
		byte[][] body = new byte[1][];
		await(() -> (body[0] = server.takeReply(null, code)) != null);
		return new ProtocolReader(new ByteArrayInputStream(body[0]));
	}

	/**
	 * Stores a session with the given name and ok values; flags goes straight to store, with 2
	 * used for sessions marked for sending and 0 for unmarked ones.
	 */
	private UUID session(String name, String ok, int flags) throws Exception {
		Project p = Project.open(app, FILE);
		Session s = new Session(p, "U1");
		s.putValue("name", PointValue.fromString(name));
		s.putValue("ok", PointValue.fromString(ok));
		s.modified = Calendar.getInstance();
		assertTrue(p.getContent().store(s, flags));
		return s.sessionId;
	}

	private SessionStatus status(UUID id) throws Exception {
		Project p = Project.open(app, FILE);
		Session s = p.getContent().load(p, id, false, false);
		// Null when load finds no session, which the purge test uses to see that a session was
		// removed.
		return s == null ? null : s.getState();
	}

	private SessionListActivity list() {
		// The intent's data names the project by a "project" scheme URI whose part is the file
		// name; setup runs the activity through creation and resume.
		Intent intent = new Intent().setData(Uri.fromParts("project", FILE, null));
		return Robolectric.buildActivity(SessionListActivity.class, intent).setup().get();
	}

	private static String prompt(Activity a) {
		TextView message = a.findViewById(R.id.bob_message);
		// Null when no prompt is shown, which tests use to see that a prompt has closed after its
		// yes button.
		return message == null ? null : message.getText().toString();
	}

	private static String t(String key) {
		return LanguageManager.translate(key);
	}

	@Test
	public void toolbarConnectsWithoutEncryptionAndDisconnects() throws Exception {
		// Encryption is turned off on both the server and the client before connecting.
		server.encryption(false);
		start();
		prefs.edit().putBoolean("encryption", false).apply();
		SessionListActivity a = list();
		Button connect = a.findViewById(R.id.connect);
		connect.performClick();
		await(() -> client().isConnected());
		assertEquals(Arrays.asList("U1"), server.getUnits());
		assertEquals(t("Toolbar.Connected"), connect.getText().toString());

		// A second click on the same button disconnects: the client reports this at once, while
		// the server drops the unit later.
		connect.performClick();
		assertFalse(client().isConnected());
		await(() -> server.getUnits().isEmpty());
	}

	@Test
	public void networkComingUpConnectsWithEncryption() throws Exception {
		start();
		prefs.edit().putBoolean("continuous", true).apply();
		// Creating the client first ensures its network callbacks exist before they are fetched
		// below.
		client();
		for (ConnectivityManager.NetworkCallback c : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
			c.onAvailable(ShadowNetwork.newInstance(1));
		await(() -> client().isConnected());
		assertEquals(Arrays.asList("U1"), server.getUnits());
	}

	@Test
	public void relayTokenConnectsThroughTheRelay() throws Exception {
		// The server answers for the relay token "tok"; the hostname "$tok" makes the client
		// connect through it and save the relay host in relay_server.
		server.relay(2001, "tok");
		start();
		prefs.edit().putString("hostname", "$tok").apply();
		connect();
		assertEquals(Arrays.asList("U1"), server.getUnits());
		assertEquals("relay1.service.example", prefs.getString("relay_server", null));
	}

	@Test
	public void wrongPasswordShowsTheErrorPrompt() throws Exception {
		start();
		prefs.edit().putString("password", "wrong").apply();
		SessionListActivity a = list();
		a.findViewById(R.id.connect).performClick();
		// The failed login shows the wrong-password prompt; pressing its yes button clears it.
		await(() -> t("Network.WrongPassword").equals(prompt(a)));
		a.findViewById(R.id.bob_yes).performClick();
		assertNull(prompt(a));
	}

	@Test
	public void sendsMarkedSessionsHoldingBackInvalidOnes() throws Exception {
		start();
		// Of three sessions, only the one that is both marked and meets the send rule (ok is
		// "yes") is sent; the invalid and unmarked ones stay ACTIVE.
		UUID good = session("A", "yes", 2), bad = session("B", "no", 2), unmarked = session("C", "yes", 0);
		SessionListActivity a = list();
		// Choosing sync opens a dialog whose yes button starts sending.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		await(() -> {
			try {
				return status(good) == SessionStatus.SENT;
			} catch (Exception e) {
				// status throws checked exceptions, so the lambda rethrows them as AssertionError
				// to fit BooleanSupplier.
				throw new AssertionError(e);
			}
		});
		// Exactly one file, named by the sent session's id with ".ses", reaches the server.
		assertArrayEquals(new String[] { good + ".ses" }, server.sessionsIn(FILE).list());
		assertEquals(SessionStatus.ACTIVE, status(bad));
		assertEquals(SessionStatus.ACTIVE, status(unmarked));
	}

	@Test
	public void outdatedProjectIsUpdatedAndTheListReloads() throws Exception {
		// The server holds revision 2 while the device has 1, so sync asks whether to update; yes
		// downloads it, and the reload prompt's yes reopens the project at revision 2.
		project(2).write(new File(folder, FILE));
		session("a", "yes", 0);
		start();
		SessionListActivity a = list();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sync));
		View question = ShadowDialog.getLatestDialog().findViewById(R.id.question);
		await(() -> question.getVisibility() == View.VISIBLE);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
		await(() -> t("SessionList.ProjectUpdateReload").equals(prompt(a)));
		assertEquals(2, RelayServer.revisionOf(new File(app.getFilesDir(), FILE)));

		a.findViewById(R.id.bob_yes).performClick();
		assertNull(prompt(a));
		assertEquals(2, Project.getOpenProject(FILE).getRevision());
		assertTrue(a.findViewById(R.id.sessions).isEnabled());
		// The reloaded list shows the new revision's columns, title and rows, and keeps its sort
		// under the new revision's key.
		ViewGroup header = a.findViewById(R.id.columns);
		assertEquals("tg", ((TextView) header.getChildAt(2)).getText().toString());
		assertEquals("Sync r2", a.getTitle().toString());
		ListView sessions = a.findViewById(R.id.sessions);
		// Measuring and laying out the list creates its row views, so the first data row after the
		// headers can be inspected.
		sessions.measure(0, 0);
		sessions.layout(0, 0, 480, 800);
		assertEquals(3, ((ViewGroup) sessions.getChildAt(sessions.getHeaderViewsCount())).getChildCount());
		// Sorting by ok and destroying the activity saves the sort as "+ok" under the key for
		// revision 2.
		a.onColumnClick("ok");
		a.onDestroy();
		assertEquals("+ok", prefs.getString("column sort: 2", null));
	}

	@Test
	public void pushedSessionArrivesFlaggedInTheList() throws Exception {
		// The session is written in protocol format into the server's outgoing folder before the
		// server starts; after connecting, the server delivers it and deletes the file.
		Session s = new Session(Project.open(app, FILE), "server");
		s.putValue("name", PointValue.fromString("pushed"));
		s.modified = Calendar.getInstance();
		File out = new File(server.sessionsOut(FILE), "1.ses");
		out.getParentFile().mkdirs();
		try (ProtocolWriter w = new ProtocolWriter(Files.newOutputStream(out.toPath()))) {
			s.write(w);
		}
		start();
		SessionListActivity a = list();
		connect();
		await(() -> !out.exists());
		// The pushed session arrives with flags 1 and is the list's only row.
		assertEquals(1, Project.open(app, FILE).getContent().getFlags(s.sessionId));
		ListView sessions = a.findViewById(R.id.sessions);
		assertEquals(1, sessions.getCount() - sessions.getHeaderViewsCount() - sessions.getFooterViewsCount());
	}

	@Test
	public void serverSetsUnitIdListsProjectsAndIsRefusedPeriscope() throws Exception {
		start();
		session("A", "yes", 0);
		connect();
		// Changing the unit id makes the device reply with the new id and save it in unit_id.
		server.setUnitId(null, "U2");
		assertEquals("U2", reply(MessageType.C2S_UNITID_CHANGED.code).readString());
		assertEquals("U2", prefs.getString("unit_id", ""));

		server.listProjects(null, true);
		// The project list reply holds an int and a byte, then a row count with a name and two
		// ints per row, then a byte; the device's project appears as "sync.ppc 1 1".
		ProtocolReader r = reply(MessageType.C2S_LIST_PROJECTS.code);
		assertEquals(10000, r.readInt());
		assertEquals(1, r.readUnsignedByte());
		List<String> rows = new ArrayList<>();
		for (int n = r.readInt(); n > 0; n--)
			rows.add(r.readString() + " " + r.readInt() + " " + r.readInt());
		assertTrue(rows.toString(), rows.contains(FILE + " 1 1"));
		assertEquals(3, r.readUnsignedByte());

		server.openPeriscope(null);
		// The device turns down a periscope request with the ordinal of StatusCode.UNAVAILABLE.
		assertEquals(MessageType.StatusCode.UNAVAILABLE.ordinal(), reply(MessageType.C2S_PERISCOPE_CLOSED.code).readUnsignedShort());
	}

	@Test
	public void serverFetchesThenRemovesAProject() throws Exception {
		start();
		connect();
		File device = new File(app.getFilesDir(), FILE), fetched = new File(folder, "fetched/" + FILE);
		// sendProject makes the device upload its project, which the server keeps under fetched/
		// with identical bytes.
		server.sendProject(null, FILE, 1);
		reply(MessageType.C2S_SEND_PROJECT.code);
		assertArrayEquals(Files.readAllBytes(device.toPath()), Files.readAllBytes(fetched.toPath()));

		server.removeProject(null, FILE, 1);
		// removeProject deletes the device copy; the reply echoes the name and revision, followed
		// by 0.
		ProtocolReader r = reply(MessageType.C2S_REMOVE_PROJECT.code);
		assertEquals(FILE, r.readString());
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		assertFalse(device.exists());
	}

	@Test
	public void projectResourceFeedsTheUltraDropList() throws Exception {
		start();
		connect();
		// The resource is CRLF-separated text for sites.txt, the dynamic list file named by the
		// project's site point.
		server.pushResource(null, FILE, 1, "sites.txt", "New\r\nOther\r\n".getBytes(StandardCharsets.ISO_8859_1));
		ProtocolReader r = reply(MessageType.C2S_UPDATE_PROJECT_RESOURCE.code);
		r.readString();
		r.readInt();
		assertEquals("sites.txt", r.readString());
		assertEquals(0, r.readInt());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Project p = Project.open(app, FILE);
		p.loadFromJson(null);
		ViewGroup layout = (ViewGroup) p.getItem("site").createView(activity);
		activity.setContentView(layout);
		// Clicking the point's last child opens its list dialog, where the item two from the end
		// must be the downloaded "New" rather than "Old".
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		ListView items = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals("New", items.getAdapter().getItem(items.getCount() - 2));
	}

	@Test
	public void languageOfferedInEModeIsDownloadedAndShown() throws Exception {
		// The server's language.ini translates Toolbar.Connected; in eMode the server offers it,
		// and accepting relabels the connect button and restarts at the project list in a new
		// task.
		Files.write(new File(folder, "language.ini").toPath(), "[Toolbar]\r\nConnected=Verbunden\r\n".getBytes(StandardCharsets.ISO_8859_1));
		server.eMode(true);
		start();
		SessionListActivity a = list();
		connect();
		assertEquals(Arrays.asList("U1"), server.getUnits());
		await(() -> t("Upgrade.ConfirmLanguage").equals(prompt(a)));
		a.findViewById(R.id.bob_yes).performClick();
		await(() -> "Verbunden".equals(((Button) a.findViewById(R.id.connect)).getText().toString()));
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectListActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void upgradeIsAdvisedDownloadedCheckedAndOpened() throws Exception {
		// The upgrade file is arbitrary bytes; the test checks only that, after two confirmations,
		// the install intent's content URI serves exactly those bytes.
		byte[] apk = "not really an apk".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(new File(folder, "upgrade.apk").toPath(), apk);
		start();
		SessionListActivity a = list();
		connect();
		server.adviseUpgrade(null, "9.9");
		await(() -> LanguageManager.format("Upgrade.ConfirmDownload", "9.9").equals(prompt(a)));
		a.findViewById(R.id.bob_yes).performClick();
		await(() -> LanguageManager.format("Upgrade.ConfirmExecute", "9.9").equals(prompt(a)));
		a.findViewById(R.id.bob_yes).performClick();

		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(apk, in.readAllBytes());
		}
	}

	/**
	 * The second device is a RelayConnection of its own (the app's connection class; RelayClient is a
	 * singleton): it receives the app's telegram through the server and sends it back, and the app's open
	 * session takes the values in.
	 */
	@Test
	public void telegramReachesTheOtherDeviceAndComesBackIntoTheSession() throws Exception {
		server.encryption(false);
		start();
		prefs.edit().putBoolean("encryption", false).apply();
		connect();
		List<byte[]> got = new ArrayList<>();
		// The second device logs in as U9 with the server password, and its listener copies out
		// every packet body it receives.
		RelayConnection other = new RelayConnection(new RelayConnection.Listener() {
			public void onConnectFailed(RelayConnection c, String e) { }
			public void onRelayRedirect(RelayConnection c, String h, int p) { }
			public void onDisconnected(RelayConnection c, int code, String e, boolean k) { }
			public void onLostConnection(RelayConnection c, boolean w) { }
			public void onAuthenticated(RelayConnection c, boolean m) { }
			public void onPacket(RelayConnection c, RelayConnection.Packet p) {
				got.add(Arrays.copyOfRange(p.data, p.offset, p.offset + p.length));
			}
			public void onProgress(RelayConnection c, int p) { }
		}, "127.0.0.1", server.getPort(), null, "U9", "secret", false, new byte[20]);
		// Both units must be registered with the server before the telegram is sent.
		await(() -> server.getUnits().size() == 2);

		// Opening a new session makes the project the open one that getOpenProject returns.
		Intent intent = new Intent(app.getPackageName() + ".NEW_SESSION").setData(Uri.fromParts("project", FILE, null));
		Activity session = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
		Project p = Project.getOpenProject(FILE);
		p.getItem("name").setValueFromText("hello");
		// The telegram is sent by clicking the button labelled with its translated tap-to-send
		// text, found by walking the view tree.
		find(session.getWindow().getDecorView(), t("Point.Telegram.TapToSendLong")).performClick();
		await(() -> !got.isEmpty());
		byte[] m = got.get(0);
		// The other device receives the body as S2C_DATA_CHANNEL; changing the first byte to
		// C2S_DATA_CHANNEL turns the same body into an upload, and the name is cleared first so
		// the restored value shows the telegram came back.
		assertEquals(MessageType.S2C_DATA_CHANNEL.code, m[0]);

		p.getItem("name").setValueFromText("");
		m[0] = (byte) MessageType.C2S_DATA_CHANNEL.code;
		other.enqueue(m);
		await(() -> "hello".equals(p.getItem("name").getValue().toString()));
		assertEquals(t("Point.Telegram.TelegramReceivedValue"), p.getItem("tg").getValue().toString());
		other.close();
	}

	private static View find(View v, String text) {
		// Depth-first search for a Button with exactly this text; a view that is not a group is
		// checked only itself, and null means nothing matched.
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	@Test
	public void purgeRemovesSessionsSentOrDeletedLongerAgoThanPurgeDays() throws Exception {
		// With purge_days at 3, the status times of two sessions are moved four days back, so
		// opening the list purges the old SENT and DELETED sessions and keeps the recent SENT one
		// and the ACTIVE one.
		prefs.edit().putInt("purge_days", 3).apply();
		UUID oldSent = session("A", "yes", 0), oldDeleted = session("B", "yes", 0), newSent = session("C", "yes", 0), active = session("D", "yes", 0);
		SessionStore store = Project.open(app, FILE).getContent();
		store.markSessionWithStatus(oldSent, SessionStatus.SENT);
		store.markSessionWithStatus(oldDeleted, SessionStatus.DELETED);
		store.markSessionWithStatus(newSent, SessionStatus.SENT);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// status_timestamp counts seconds here: 4 * 86400 is four days, one more than purge_days.
		db.execSQL("UPDATE session SET status_timestamp = status_timestamp - 4 * 86400 WHERE guid IN (?, ?)", new Object[] { oldSent.toString(), oldDeleted.toString() });
		db.close();

		list();
		assertNull(status(oldSent));
		assertNull(status(oldDeleted));
		assertEquals(SessionStatus.SENT, status(newSent));
		assertEquals(SessionStatus.ACTIVE, status(active));
	}
}
