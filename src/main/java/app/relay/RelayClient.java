/*
 * Keeps one process-wide connection to a relay server alive and answers the server's requests
 * about locally stored projects, sessions, language files and upgrades. Connectivity changes,
 * connection callbacks and Handler messages drive a small state machine, and every change of state
 * goes through setState, which notifies the registered listeners. Outgoing messages are built with
 * ProtocolWriter into a byte array and queued on the current RelayConnection. Incoming packets go
 * first to built-in handlers and are then forwarded to each listener with a fresh reader.
 * Callbacks from any connection other than the current one are ignored, so a replaced connection
 * cannot change the state.
 */
package app.relay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.ProjectListActivity;
import app.core.HexCodec;
import app.core.LanguageManager;
import app.relay.MessageType.StatusCode;
import com.quanolix.app.project.Project;
import app.project.ProjectFiles;
import com.quanolix.app.project.ProjectHeader;
import com.quanolix.app.utils.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RelayClient implements ConnectivityMonitor.ConnectivityListener, RelayConnection.Listener, Handler.Callback
{
	/**
	 * Error and ErrorSeen both carry lastError; acknowledgeError moves Error to ErrorSeen so
	 * getError(true) stops returning it. Retrying means a retry message is pending on the handler.
	 */
	private enum State
	{
		Idle,
		Connecting,
		Connected,
		Retrying,
		Error,
		ErrorSeen
	}

	public interface Listener
	{
		void onStateChanged(RelayClient client);
		void onError(RelayClient client, String error);
		void onProgress(RelayClient client, int percent);
		boolean onPacket(RelayClient client, MessageType type, ProtocolReader reader) throws Exception;
	}

	/**
	 * The singleton holds only the application context (see getInstance), so it does not pin an
	 * activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private static RelayClient instance;

	private final ConnectivityMonitor monitor;
	/**
	 * Iterated by index through the shared listenerIndex so that removeListener can be called from
	 * inside a callback without skipping or repeating a listener.
	 */
	private final ArrayList<RelayClient.Listener> listeners = new ArrayList<>();
	private final Context context;
	private final Handler handler;

	private State state = State.Idle;
	private String lastError;
	/**
	 * Elapsed-realtime moment when connectivity was lost while connected, or 0;
	 * onConnectivityChanged uses it to tell a short outage from a long one.
	 */
	private long disconnectedSince;
	private String pendingUpgradeVersion;
	private String completedUpgradeVersion;
	private int listenerIndex;
	private boolean languageUpdateOffered;

	/**
	 * Ring buffer of the last five connect attempt times; connect refuses a new attempt when all
	 * five fall within the last ten seconds.
	 */
	private final long[] connectTimes = new long[5];
	private int connectTimesIndex;

	/**
	 * Relay endpoint used when the configured hostname starts with "$"; it changes on redirect or
	 * switchRelay and is saved back to preferences after a successful login.
	 */
	private String relayHost;
	private int relayPort;

	private RelayClient(Context context)
	{
		this.context = context;
		handler = new Handler(this);

		// The relay endpoint comes from preferences, falling back to the default relay and port
		// when no override is stored.
		SharedPreferences pref = Application.getInstance().getPreferences();
		relayHost = pref.getString("relay_server", "relay1.service.example");
		relayPort = pref.getInt("relay_port", 2001);

		monitor = new ConnectivityMonitor(context, this);
	}

	private RelayConnection connection;

	public static void dispose()
	{
		if (instance != null)
		{
			instance.disconnect();
			instance = null;
		}
	}

	public static RelayClient peekInstance()
	{
		return instance;
	}

	/**
	 * Lazily creates the singleton on first call; later calls ignore their context argument.
	 */
	public static RelayClient getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RelayClient(context.getApplicationContext());
		}

		return instance;
	}

	public boolean isConnecting()
	{
		return state == State.Connecting;
	}

	public void addListener(RelayClient.Listener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void acknowledgeError()
	{
		if (state == State.Error)
		{
			setState(State.ErrorSeen);
		}
	}

	/**
	 * With a null header only the message code is sent; otherwise the project file name and
	 * revision follow. Any exception while building or queuing is swallowed, so the caller gets no
	 * feedback, and the same holds for the other send methods.
	 */
	public void sendPushSessions(ProjectHeader header)
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_PUSH_SESSIONS.code);
			if (header != null)
			{
				w.writeString(header.getFileName());
				w.writeInt(header.getRevision());
			}
			w.flush();
			connection.enqueue(m.toByteArray());
			w.close();
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Runs from handler message 1; if a connect or disconnect happened in the meantime the state
	 * is no longer Retrying and the scheduled retry does nothing.
	 */
	protected void retryConnect()
	{
		if (state != State.Retrying)
		{
			return;
		}

		try
		{
			// A failure here goes through reportError again, which can schedule another retry
			// while the continuous preference is set.
			reconnect();
		}
		catch (Exception ex)
		{
			reportError(ex.getMessage());
		}
	}

	public void requestLanguage()
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_LANGUAGE_REQUEST.code);
			w.flush();
			connection.enqueue(m.toByteArray());
			w.close();
		}
		catch (Exception ignore)
		{
		}
	}

	public void requestUpgrade()
	{
		if (connection != null)
		{
			connection.enqueue(new byte[] { (byte) MessageType.C2S_UPGRADE_REQUEST.code });
		}
	}

	/**
	 * The session's own fields follow the project name and revision, written by session.write.
	 */
	public void sendInSession(Session session)
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_IN_SESSION.code);
			w.writeString(session.project.getFileName());
			w.writeInt(session.project.getRevision());
			session.write(w);
			w.flush();
			connection.enqueue(m.toByteArray());
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Layout: code, project file name, revision, unit id, entry count, then one key and value pair
	 * per entry in the map's iteration order.
	 */
	public void sendDataChannel(Project project, Map<String, PointValue> values)
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_DATA_CHANNEL.code);
			w.writeString(project.getFileName());
			w.writeInt(project.getRevision());
			w.writeUnicodeString(Project.getUnitId());
			w.writeCount(values.size());
			for (Map.Entry<String, PointValue> entry : values.entrySet())
			{
				w.writeUnicodeString(entry.getKey());
				w.writeValue(entry.getValue());
			}
			w.flush();
			connection.enqueue(m.toByteArray());
			w.close();
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Keeps an ongoing listener loop aligned. If the loop is at index 2 and the listener at index
	 * 1 is removed, listenerIndex drops to 1 and the loop's increment lands on 2, which now holds
	 * the listener that was at 3.
	 */
	public void removeListener(RelayClient.Listener listener)
	{
		int i = listeners.indexOf(listener);
		if (i >= 0)
		{
			listeners.remove(i);
			if (listenerIndex >= i)
			{
				listenerIndex--;
			}
		}
	}

	public void sendUpdateProject(ProjectHeader header)
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_UPDATE_PROJECT.code);
			w.writeString(header.getFileName());
			w.writeInt(header.getRevision());
			w.flush();
			connection.enqueue(m.toByteArray());
			w.close();
			// Resources cached for this revision are dropped so they are fetched again through the
			// resource update messages.
			Application.getInstance().deleteCachedFiles(header.getRevision());
		}
		catch (Exception ignore)
		{
		}
	}

	//region RelayConnectionListener

	@Override
	public void onPacket(RelayConnection source, final RelayConnection.Packet packet)
	{
		if (connection != source)
		{
			return;
		}

		// Packets that arrive before authentication or after an error are dropped.
		if (state != State.Connected)
		{
			return;
		}

		try
		{
			// Exceptions from handlers end here and are only logged, so a failed handler does not
			// disconnect.
			handlePacket(packet);
		}
		catch (Exception ex)
		{
			Log.e("Server", "Exception processing packet.", ex);
		}
	}

	//endregion

	//region ConnectivityListener

	@Override
	public void onConnectivityChanged(boolean available)
	{
		if (available)
		{
			// A long outage (over ten seconds since disconnectedSince was set) or no recorded time
			// only reconnects when the continuous preference allows it. Otherwise, including when
			// already connected, a reconnect is forced.
			if (!isConnected()
					&& ((0 == disconnectedSince)
					|| (SystemClock.elapsedRealtime() - disconnectedSince) >= 10000))
			{
				reconnectIfContinuous();
			}
			else
			{
				try
				{
					reconnect();
				}
				catch (Exception ignore)
				{
				}
			}
		}
		else
		{
			// The time is taken before disconnect because disconnect resets disconnectedSince to
			// 0; it stays 0 when the link was not up.
			long time = isConnected() ? SystemClock.elapsedRealtime() : 0;
			disconnect();
			disconnectedSince = time;
		}
	}

	//endregion

	//region RelayConnectionListener

	@Override
	public void onDisconnected(RelayConnection source, int statusCode, String detail, boolean tryAnother)
	{
		if (connection != source)
		{
			return;
		}

		String text = detail;

		// switchRelay only changes the relay used by the next connect; the current connection is
		// closed right after.
		if (tryAnother)
		{
			switchRelay();
		}

		disconnect();

		// With no detail text from the server, the status code picks a translated message:
		// protocol mismatch, wrong password, or a generic handshake error for all other codes.
		if ((text == null) || (text.length() == 0))
		{
			StatusCode status = StatusCode.fromOrdinal(statusCode);
    		String res;
    		switch (status)
    		{
    			case PROTOCOL:
    				res = "Network.ProtocolMismatch";
    				break;
    			case PASSWORD:
    				res = "Network.WrongPassword";
    				break;
    			default:
    				res = "Network.HandshakeError";
    				break;
    		}
			text = LanguageManager.translate(res);
		}

		lastError = text;
		// Unlike reportError, this path never schedules a retry; the client stays in Error until
		// reconnected.
		setState(State.Error);

		for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
		{
			listeners.get(listenerIndex).onError(this, text);
		}

		// With no listener registered, a toast is the only way the error reaches the user.
		if (listeners.size() == 0)
		{
			String msg = LanguageManager.format("Network.ConnectionErrorMore", text);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLostConnection(RelayConnection source, boolean tryAnother)
	{
		if (connection != source)
		{
			return;
		}

		if (tryAnother)
		{
			switchRelay();
		}

		// reportError decides between Retrying and Error based on the current state and the
		// continuous preference.
		reportError(LanguageManager.translate("Network.ConnectionLostShort"));
	}

	@Override
	public void onAuthenticated(RelayConnection source, boolean languageUpdate)
	{
		if (connection != source)
		{
			return;
		}

		// Authentication counts only during Connecting, so a late callback after a disconnect
		// cannot mark the client connected.
		if (state != State.Connecting)
		{
			return;
		}

		languageUpdateOffered = languageUpdate;

		setState(State.Connected);
		// Starts the keep-alive cycle: sendPingIfIdle reschedules itself every minute while
		// connected.
		sendPingIfIdle();

		SharedPreferences pref = Application.getInstance().getPreferences();
		// In relay mode the endpoint that worked, possibly a redirect target or switched relay, is
		// saved so the next start uses it.
		if (pref.getString("hostname", "").startsWith("$"))
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("relay_server", relayHost);
			editor.putInt("relay_port", relayPort);
			editor.apply();
		}

		// Push sessions are requested without a header by default, unless the push preference is
		// turned off.
		if (pref.getBoolean("push", true))
		{
			sendPushSessions(null);
		}
	}

	@Override
	public void onRelayRedirect(RelayConnection source, String host, int port)
	{
		if (connection != source)
		{
			return;
		}

		if (state != State.Connecting)
		{
			return;
		}

		// The redirect target replaces the relay endpoint and a new connection is built toward it;
		// the state stays Connecting so the next onAuthenticated is accepted.
		relayHost = host;
		relayPort = port;
		connection = null;
		try
		{
			connect();
		}
		catch (Exception ex)
		{
			lastError = ex.getMessage();
			setState(State.Error);
		}
	}

	@Override
	public void onConnectFailed(RelayConnection source, String error)
	{
		if (connection != source)
		{
			return;
		}

		// A failed connect always flips to the other relay before reporting, so the next retry
		// tries the alternative.
		switchRelay();
		reportError(LanguageManager.format("Network.ConnectionFailed", error));
	}

	@Override
	public void onProgress(RelayConnection source, int percent)
	{
		if (connection != source)
		{
			return;
		}

		if (state != State.Connected)
		{
			return;
		}

		for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
		{
			listeners.get(listenerIndex).onProgress(this, percent);
		}
	}

	/**
	 * Message 1 is a scheduled reconnect attempt and message 2 is the keep-alive check; disconnect
	 * removes both.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				retryConnect();
				break;
			case 2:
				sendPingIfIdle();
				break;
		}
		return true;
	}

	//endregion

	public void sendCheckProject(ProjectHeader header)
	{
		try
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(MessageType.C2S_CHECK_PROJECT.code);
			w.writeString(header.getFileName());
			w.writeInt(header.getRevision());
			w.writeInt(header.getPageCount());
			w.flush();
			connection.enqueue(m.toByteArray());
			w.close();
		}
		catch (Exception ignore)
		{
		}
	}

	public void clearLanguageUpdate()
	{
		languageUpdateOffered = false;
	}

	/**
	 * Clears the rate-limit history so connect will accept up to five attempts again at once.
	 */
	public void resetConnectAttempts()
	{
		for (int i = 0; i < connectTimes.length; ++i)
		{
			connectTimes[i] = 0;
		}
		connectTimesIndex = 0;
	}

	/**
	 * An empty unit id from the server leaves the stored one unchanged, but the reply still
	 * reports the id that is now stored.
	 */
	private void handleSetUnitId(ProtocolReader r) throws IOException
	{
		String unitId = r.readString();
		SharedPreferences pref = Application.getInstance().getPreferences();
		if (unitId.length() > 0)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("unit_id", unitId);
			editor.apply();
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_UNITID_CHANGED.code);
		w.writeString(pref.getString("unit_id", ""));
		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void handleUpdateProject(ProtocolReader r) throws IOException
	{
		String filename = r.readString();
		int revision = r.readInt();

		// A nonzero status ends handling with no reply and no file change.
		int status = r.readUnsignedShort();
		if (status != 0)
		{
			return;
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_PROJECT_UPDATED.code);
		w.writeString(filename);
		w.writeInt(revision);

		byte[] buffer = new byte[65536];
		FileOutputStream fs = null;
		// The new revision is written beside the old file and replaces it only when complete.
		final String partName = filename + ".part";
		try
		{
			fs = context.openFileOutput(partName, Context.MODE_PRIVATE);
			int available;
			// Copies every remaining packet byte into the part file in chunks of at most 64 KiB.
			while ((available = r.available()) > 0)
			{
				available = Math.min(available, buffer.length);
				available = r.read(buffer, 0, available);

				fs.write(buffer, 0, available);
			}
			fs.close();
			// The old file is replaced only after the new one is fully written; if the rename
			// fails the part file is deleted and status UNKNOWN is sent.
			if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename)))
			{
				throw new IOException("Unable to replace " + filename);
			}
			w.writeShort(StatusCode.SUCCESS.ordinal());
		}
		catch (Exception ex)
		{
			context.deleteFile(partName);
			w.writeShort(StatusCode.UNKNOWN.ordinal());
		}
		finally
		{
			if (fs != null)
			{
				try
				{
					fs.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}

		// The project is closed whether or not the update worked, so the next open reads from
		// disk.
		Project.closeProject(filename);

		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void handleUpdateProjectResource(ProtocolReader r) throws IOException
	{
		String projectName = r.readString();
		int revision = r.readInt();
		String path = r.readString();
		int size = r.readInt();

		boolean failed = true;
		// A size of zero counts as success and writes no file.
		if (size > 0)
		{
			try
			{
				byte[] buffer = new byte[size];
				// A short read leaves failed true, so the reply carries 1; 0 means the resource
				// was saved under the cache name for its revision and path.
				if (r.read(buffer, 0, size) == size)
				{
					String fileName = Application.getInstance().buildCacheFileName(revision, path);
					try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE))
					{
						file.write(buffer, 0, size);
					}
					failed = false;
				}
			}
			catch (Exception ex)
			{
				Log.e("mds", String.format("Failed to save resource for project %s", projectName));
			}
		}
		else
		{
			failed = false;
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_UPDATE_PROJECT_RESOURCE.code);
		w.writeString(projectName);
		w.writeInt(revision);
		w.writeString(path);
		w.writeInt(failed ? 1 : 0);
		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void handleLanguagePayload(ProtocolReader r) throws IOException
	{
		// Cleared first, so the offer is withdrawn even when the payload is refused or fails to
		// save.
		languageUpdateOffered = false;

		int status = r.readUnsignedShort();
		if (status != 0)
		{
			return;
		}

		// All bytes after the status and CRC are the language file.
		int crc = r.readInt();
		int size = r.available();
		byte[] buffer = new byte[size];
		if (size != r.read(buffer))
		{
			throw new IOException("Unable to read " + size + " bytes.");
		}

		// On a successful save, the CRC is stored and the project list activity is restarted on
		// top of a cleared stack so screens reload their text.
		if (LanguageManager.getInstance().saveLanguageFile(buffer))
		{
			SharedPreferences.Editor editor = Application.getInstance().getPreferences().edit();
			editor.putInt("language.ini.crc", crc);
			editor.apply();
			Intent intent = new Intent(context, ProjectListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * An advice packet with no payload clears any pending upgrade version.
	 */
	private void handleUpgradeAdvise(ProtocolReader r) throws IOException
	{
		pendingUpgradeVersion = (r.available() > 0) ? r.readString() : null;
	}

	private void handleUpgradePayload(ProtocolReader r, RelayConnection.Packet packet) throws Exception
	{
		completedUpgradeVersion = null;

		int status = r.readUnsignedShort();
		if (status != 0)
		{
			Toast.makeText(context, LanguageManager.translate("Upgrade.Unavailable"), Toast.LENGTH_LONG).show();
			return;
		}

		File file = null;
		OutputStream os = null;
		byte[] reqSha1 = new byte[20];
		// The file length is the packet length minus the code byte, two status bytes and 20 hash
		// bytes. For a packet of 1,000,023 bytes the file must be exactly 1,000,000 bytes.
		int reqLength = packet.length - (reqSha1.length + 3);

		if (20 != r.read(reqSha1))
		{
			throw new Exception("Unable to read SHA1");
		}

		// From Android N on, the file is prepared through FileProvider with the expected length
		// and type; older versions write straight to the external cache directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			file = FileProvider.prepareCacheFile(
					context,
					"upgrade",
					"upgrade.apk",
					"application/vnd.android.package-archive",
					reqLength);
		}
		else
		{
			file = new File(context.getExternalCacheDir(), "upgrade.apk");
		}

		try
		{
			if (file == null)
			{
				throw new Exception("Unable to write upgrade.apk");
			}

			os = new FileOutputStream(file);

			byte[] buffer = new byte[64 * 1024];
			MessageDigest digest = MessageDigest.getInstance("SHA1");

			int writtenLength = 0;
			int n;

			while (true)
			{
				n = r.read(buffer);
				if (n < 1)
				{
					break;
				}

				digest.update(buffer, 0, n);
				os.write(buffer, 0, n);

				writtenLength += n;
			}
			os.close();
			os = null;

			// Both the length and the SHA-1 of the received bytes must match the header; any
			// failure deletes the partial file and shows the message as a toast.
			if (reqLength != writtenLength)
			{
				throw new Exception("Upgrade length mismatch.");
			}

			String readSha1 = HexCodec.encodeHex(digest.digest());
			String reqHexSha1 = HexCodec.encodeHex(reqSha1);
			if (!readSha1.equals(reqHexSha1))
			{
				throw new Exception(LanguageManager.translate("Upgrade.Corrupt"));
			}

			// An empty string marks a completed download with no advised version, so
			// getUpgradeVersion is non-null whenever an upgrade file is ready.
			completedUpgradeVersion = pendingUpgradeVersion != null ? pendingUpgradeVersion : "";
			pendingUpgradeVersion = null;
		}
		catch (Exception ex)
		{
			if (os != null)
			{
				try
				{
					os.close();
					file.delete();
				}
				catch (Exception ignore)
				{
				}
			}
			Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public String getPendingUpgrade()
	{
		return pendingUpgradeVersion;
	}

	public String getUpgradeVersion()
	{
		return completedUpgradeVersion;
	}

	public void clearUpgrade()
	{
		pendingUpgradeVersion = null;
		completedUpgradeVersion = null;
	}

	public void reconnect() throws Exception
	{
		disconnect();
		connect();
	}

	/**
	 * Error, ErrorSeen and Connected are left alone, so after an error only an explicit reconnect
	 * retries; other states reconnect only when the continuous preference is on.
	 */
	public void reconnectIfContinuous()
	{
		switch (state)
		{
			default:
				if (Application.getInstance().getPreferences().getBoolean("continuous", true))
				{
					try
					{
						reconnect();
					}
					catch (Exception ignore)
					{
					}
				}
				break;

			case Error:
			case ErrorSeen:
			case Connected:
				break;
		}
	}

	private void connect() throws Exception
	{
		// Test we are not in a tightly looping connect/disconnect scenario.
		// Allow 5 connection in 10 seconds.

		long now = SystemClock.elapsedRealtime();
		boolean canConnect = false;
		// An attempt is allowed if any slot is at least ten seconds old or lies in the future.
		// Empty slots hold 0 and pass once the device has been up ten seconds; with all five slots
		// under ten seconds old, connect returns without changing state or throwing.
		for (long connectTime : connectTimes)
		{
			long diff = now - connectTime;
			if ((diff < 0) || (diff >= 10000))
			{
				canConnect = true;
				break;
			}
		}

		if (!canConnect)
		{
			return;
		}

		// The current time overwrites the oldest slot, and the index wraps from 4 back to 0.
		connectTimes[connectTimesIndex] = now;
		connectTimesIndex = ((connectTimesIndex + 1) % connectTimes.length);

		// Attempt connection.

		SharedPreferences pref = Application.getInstance().getPreferences();

		String hostname = pref.getString("hostname", "");
		int port = pref.getInt("port", 2001);

		String password = pref.getString("password", "");
		String unitId = pref.getString("unit_id", "");
		boolean encryption = pref.getBoolean("encryption", true);

		if (hostname.length() == 0)
		{
			throw new Exception(LanguageManager.translate("Network.ErrorNoHostname"));
		}

		if ((port < 1) || (port > 65535))
		{
			throw new Exception(LanguageManager.translate("Network.ErrorInvalidPort"));
		}

		if (unitId.length() == 0)
		{
			throw new Exception(LanguageManager.translate("Network.ErrorNoUnitID"));
		}

		byte[] machineId = null;
		String machine = pref.getString("machine", null);
		// A stored id of 40 hex characters decodes to 20 bytes; anything else is replaced by a new
		// SHA-1 of random UUIDs and the current time, which is saved for later connects.
		if ((machine != null) && (machine.length() == 40))
		{
			machineId = HexCodec.decodeHex(machine);
		}

		if ((machineId == null) || (machineId.length != 20))
		{
			try
			{
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				digest.update(UUID.randomUUID().toString().getBytes());
				digest.update(String.valueOf(System.currentTimeMillis()).getBytes());
				machineId = digest.digest(UUID.randomUUID().toString().getBytes());
			}
			catch (Exception ex)
			{
				throw new Exception("Unable to connect.");
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("machine", HexCodec.encodeHex(machineId));
			editor.apply();
		}

		String token = null;
		// A hostname starting with "$" selects relay mode: the rest is the token, and the relay
		// endpoint replaces host and port.
		if (hostname.startsWith("$"))
		{
			token = hostname.substring(1);
			hostname = relayHost;
			port = relayPort;
			// A relay host containing ':' is taken as an IPv6 address; without a global IPv6
			// address on the device the other relay is used.
			if (hostname.contains(":") && !Ipv6Probe.hasGlobalIpv6(context))
			{
				switchRelay();
				hostname = relayHost;
				port = relayPort;
			}
		}

		connection = new RelayConnection(this, hostname, port, token, unitId, password, encryption, machineId);

		// Connecting is set after the connection object exists, so its callbacks pass the identity
		// and state checks.
		setState(State.Connecting);
	}

	public void disconnect()
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}

		// Every disconnect resets the upgrade, language and outage bookkeeping and cancels pending
		// retries and pings.
		disconnectedSince = 0;
		pendingUpgradeVersion = null;
		completedUpgradeVersion = null;
		languageUpdateOffered = false;

		handler.removeMessages(1);
		handler.removeMessages(2);

		setState(State.Idle);
	}

	/**
	 * Flips between the two default relays and resets the port to 2001. Clearing the stored
	 * overrides makes a later start fall back to the default rather than a saved redirect.
	 */
	public void switchRelay()
	{
		if ("relay1.service.example".equals(relayHost))
		{
			relayHost = "relay2.service.example";
		}
		else
		{
			relayHost = "relay1.service.example";
		}
		relayPort = 2001;

		SharedPreferences.Editor editor = Application.getInstance().getPreferences().edit();
		editor.remove("relay_server");
		editor.remove("relay_port");
		editor.apply();
	}

	/**
	 * Passing true hides an error the user has already seen, while false returns it in both error
	 * states; the state itself is not changed.
	 */
	public String getError(boolean acknowledge)
	{
		if (state == State.Error)
		{
			return lastError;
		}
		else if (state == State.ErrorSeen)
		{
			return !acknowledge ? lastError : null;
		}
		else
		{
			return null;
		}
	}

	public boolean isLanguageUpdateOffered()
	{
		return languageUpdateOffered;
	}

	public boolean isConnected()
	{
		return (state == State.Connected);
	}

	private void reportError(String error)
	{
		// Retrying needs the continuous preference and a connection that was connecting or
		// connected; from any other state the error is final.
		boolean retry = Application.getInstance().getPreferences().getBoolean("continuous", true);
		switch (state)
		{
			default:
				retry = false;
				break;

			case Connecting:
			case Connected:
				break;
		}

		disconnect();

		if (retry)
		{
			handler.sendEmptyMessageDelayed(1, 15000);
			// Retrying is set after disconnect has moved to Idle, and the retry fires fifteen
			// seconds later. lastError is not updated on this path.
			setState(State.Retrying);

			for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
			{
				listeners.get(listenerIndex).onError(this, error);
			}
		}
		else
		{
			lastError = error;
			setState(State.Error);

			for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
			{
				listeners.get(listenerIndex).onError(this, error);
			}

			if (listeners.size() == 0)
			{
				String msg = LanguageManager.format("Network.ConnectionErrorMore", error);
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setState(State state)
	{
		// Repeated transitions to the same state do not notify listeners.
		if (this.state == state)
		{
			return;
		}

		this.state = state;

		for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
		{
			listeners.get(listenerIndex).onStateChanged(this);
		}
	}

	private void sendPingIfIdle()
	{
		if (state != State.Connected)
		{
			return;
		}

		if (connection == null)
		{
			return;
		}

		long time = connection.getMillisSinceRead();
		// No data read for 130 seconds is treated as a dead link and reported as a timeout.
		if (time >= (2 * 65000))
		{
			reportError(LanguageManager.translate("Network.ConnectionTimedout"));
			return;
		}

		time = connection.getMillisSinceWrite();
		// A ping is sent only when nothing has been written for 58 seconds, so regular traffic
		// serves as the keep-alive.
		if (time >= 58000)
		{
			try
			{
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				ProtocolWriter w = new ProtocolWriter(m);
				w.writeByte(MessageType.X2X_PING.code);
				w.flush();
				connection.enqueue(m.toByteArray());
				w.close();
			}
			catch (Exception ignore)
			{
			}
		}
		// The check repeats every 60 seconds; handlePacket moves it based on the time since the
		// last write.
		handler.sendEmptyMessageDelayed(2, 60000);
	}

	private void handleOutSession(ProtocolReader r) throws Exception
	{
		String filename = r.readString();
		int revision = r.readInt();

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_OUT_SESSION.code);
		w.writeString(filename);
		w.writeInt(revision);

		ProjectHeader header = Project.open(context, filename);

		// A revision mismatch answers NOT_PRESENT. Otherwise the session is parsed from the rest
		// of the packet and stored; a refused store or any exception answers LOCKED, and success
		// also returns the new session id.
		if (header.getRevision() != revision)
		{
			w.writeShort(StatusCode.NOT_PRESENT.ordinal());
		}
		else
		{
			try
			{
				SessionStore store = header.getContent();
				Session session = new Session(header, r);
				if (store.store(session, 1))
				{
					w.writeShort(StatusCode.SUCCESS.ordinal());
					w.writeUuid(session.sessionId);
				}
				else
				{
					w.writeShort(StatusCode.LOCKED.ordinal());
				}
			}
			catch (Exception ex)
			{
				w.writeShort(StatusCode.LOCKED.ordinal());
			}
		}

		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void handleRemoveProject(ProtocolReader r) throws IOException
	{
		String filename = r.readString();
		int revision = r.readInt();

		// Names with path separators or ".." are dropped with no reply, so only files inside the
		// app's private directory are touched.
		if (filename.contains("\\") || filename.contains("/") || filename.contains(".."))
		{
			return;
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_REMOVE_PROJECT.code);
		w.writeString(filename);
		w.writeInt(revision);

		boolean valid = false;
		FileInputStream file = null;
		try
		{
			file = context.openFileInput(filename);

			ProtocolReader fileReader = new ProtocolReader(file);
			// The file counts only if it starts with the expected header string and its second
			// integer equals the requested revision.
			if (fileReader.readString().equals("CreativeAudit"))
			{
				fileReader.readInt();
				int rev = fileReader.readInt();
				if (rev == revision)
				{
					valid = true;
				}
			}
		}
		catch (Exception ex)
		{
			// Not found.
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

		if (!valid)
		{
			w.writeInt(StatusCode.NOT_PRESENT.ordinal());
			w.flush();
			connection.enqueue(m.toByteArray());
			return;
		}

		// The project is closed before its sessions and file are deleted, so no open copy refers
		// to the removed file.
		Project.closeProject(filename);
		SessionStore.delete(context, filename);
		context.deleteFile(filename);

		w.writeInt(StatusCode.SUCCESS.ordinal());
		w.flush();
		connection.enqueue(m.toByteArray());
	}

	private void handleSendProject(ProtocolReader r) throws IOException
	{
		String filename = r.readString();
		int revision = r.readInt();

		if (filename.contains("\\") || filename.contains("/") || filename.contains(".."))
		{
			return;
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_SEND_PROJECT.code);
		w.writeString(filename);
		w.writeInt(revision);

		FileInputStream file = null;
		try
		{
			file = context.openFileInput(filename);

			ProtocolReader fileReader = new ProtocolReader(file);
			if (!fileReader.readString().equals("CreativeAudit"))
			{
				w.writeShort(StatusCode.NOT_PRESENT.ordinal());
			}
			else
			{
				fileReader.readInt();
				int rev = fileReader.readInt();
				if (rev != revision)
				{
					w.writeShort(StatusCode.NOT_PRESENT.ordinal());
				}
				else
				{
					// After the header check the file is reopened, so the whole file, header
					// included, is streamed after the SUCCESS status.
					fileReader.close();
					file = null;

					file = context.openFileInput(filename);
					w.writeShort(StatusCode.SUCCESS.ordinal());

					byte[] buffer = new byte[16 * 1024];
					int n;
					while ((n = file.read(buffer)) > 0)
					{
						w.write(buffer, 0, n);
					}
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			// Only a missing file is answered with NOT_PRESENT; other read errors leave the
			// method, no reply is sent and onPacket logs the exception.
			w.writeShort(StatusCode.NOT_PRESENT.ordinal());
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void sendProjectList(ProtocolReader r) throws IOException
	{
		boolean stateSupport = false;

		// An optional flags byte; bit 0 adds the extra header values and a per-project state after
		// each version.
		if (r.available() > 0)
		{
			stateSupport = (r.readUnsignedByte() & 0x01) == 0x01;
		}

		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_LIST_PROJECTS.code);
		if (stateSupport)
		{
			w.writeInt(10000);
			w.writeByte(1);
		}

		List<ProjectFiles.ProjectEntry> entries = ProjectFiles.loadAll(context);
		int count = entries.size();
		w.writeInt(count);
		for (int i = 0; i < count; i++)
		{
			ProjectFiles.ProjectEntry entry = entries.get(i);
			w.writeString(entry.fileName);
			w.writeInt(entry.version);
			if (stateSupport)
			{
				w.writeInt(entry.getState(context));
			}
		}

		w.writeByte(3);

		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	/**
	 * Every open request is answered at once with an UNAVAILABLE closed message.
	 */
	private void handlePeriscopeOpen() throws IOException
	{
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.C2S_PERISCOPE_CLOSED.code);
		w.writeShort(StatusCode.UNAVAILABLE.ordinal());
		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void sendPong() throws IOException
	{
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(m);
		w.writeByte(MessageType.X2X_PONG.code);
		w.flush();
		connection.enqueue(m.toByteArray());
		w.close();
	}

	private void handlePacket(final RelayConnection.Packet packet) throws Exception
	{
		boolean dispatch = false;
		ProtocolReader r = packet.openReader();

		int code = r.readUnsignedByte();
		// Built-in handlers run first and may send replies; dispatch marks packets that are also
		// forwarded to listeners, including codes with no handler here.
		switch (MessageType.fromCode(code))
		{
			case S2C_OUT_SESSION:
				dispatch = true;
				handleOutSession(r);
				break;

			case S2C_REMOVE_PROJECT:
				dispatch = true;
				handleRemoveProject(r);
				break;

			case S2C_SEND_PROJECT:
				dispatch = true;
				handleSendProject(r);
				break;

			case S2C_LIST_PROJECTS:
				dispatch = true;
				sendProjectList(r);
				break;

			case S2C_UPGRADE_ADVISE:
				dispatch = true;
				handleUpgradeAdvise(r);
				break;

			case S2C_PERISCOPE_OPEN:
				dispatch = true;
				handlePeriscopeOpen();
				break;

			case S2C_SET_UNITID:
				dispatch = true;
				handleSetUnitId(r);
				break;

			case S2C_UPDATE_PROJECT:
				dispatch = true;
				handleUpdateProject(r);
				break;

			case S2C_UPDATE_PROJECT_RESOURCE:
				dispatch = true;
				handleUpdateProjectResource(r);
				break;

			case S2C_LANGUAGE_PAYLOAD:
				dispatch = true;
				handleLanguagePayload(r);
				break;

			case S2C_UPGRADE_PAYLOAD:
				dispatch = true;
				handleUpgradePayload(r, packet);
				break;

			// Keep-alive packets are not forwarded to listeners.
			case X2X_PING:
				sendPong();
				break;

			case X2X_PONG:
				break;

			default:
				dispatch = true;
				break;
		}

		if (dispatch)
		{
			for (listenerIndex = 0; listenerIndex < listeners.size(); ++listenerIndex)
			{
				RelayClient.Listener listener = listeners.get(listenerIndex);
				// Each listener gets a new reader at the start of the packet, so one listener
				// consuming data does not affect the next.
				r = packet.openReader();
				MessageType type = MessageType.fromCode(r.readUnsignedByte());
				try
				{
					listener.onPacket(this, type, r);
				}
				catch (Exception ex)
				{
					String msg = String.format("Listener %s forward packet excpetion.", listener.getClass().getCanonicalName());
					Log.e("mds", msg, ex);
				}
			}
		}

		// The keep-alive is rescheduled so it fires 60 seconds after the last write. If the last
		// write was 20 seconds ago, the check runs in 40 seconds; a negative delay becomes 0.
		long pingDelay = 60000 - connection.getMillisSinceWrite();
		if (pingDelay < 0)
		{
			pingDelay = 0;
		}
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, pingDelay);
	}
}
