// Stand-in for the sync server (PPCC protocol) and the relay (MDSR phase) that app.relay.RelayConnection
// and app.relay.RelayClient talk to. It serves the .ppc files of a folder and answers every message the
// client sends or expects, as the client implements them.
//
// Folder layout: <folder>/*.ppc projects; in/<file>/<guid>.ses received sessions; out/<file>/*.ses
// sessions to push (deleted once the device stores them); res/<file>/* resources sent after a project
// update; fetched/<file> projects fetched from a device; language.ini; upgrade.apk.
//
// Run alone: java -cp target/classes relay.RelayServer <folder> <port> <password> [plain] [e] [relay <port> <token>]
package relay;

import app.relay.MessageType;
import app.relay.ProtocolReader;
import app.relay.ProtocolWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on loopback and runs each accepted socket as a Unit on its own daemon thread: units on
 * the relay port first pass the MDSR token and password check, then every unit does a PPCC
 * handshake that may set up AES keys, and only then reads length-prefixed messages. handle answers
 * device requests from the folder and stores the other messages in replies, which takeReply drains
 * by unit and code. command sends one built message to every ready unit matching the id. pushed
 * maps session guids to out/ files, so a C2S_OUT_SESSION with status 0 deletes the delivered file.
 * Call start before getPort or any command.
 */
public class RelayServer {
	/** Writes a message body after its code byte. */
	public interface Body {
		void write(ProtocolWriter w) throws Exception;
	}

	private final File folder;
	private final int port;
	private final String password;
	private boolean encryption = true;
	private boolean eMode;
	private int relayPort = -1;
	private String relayToken;

	private ServerSocket server, relay;
	private final List<Unit> connections = new CopyOnWriteArrayList<>();
	private final List<Object[]> replies = new ArrayList<>();
	private final Map<UUID, File> pushed = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** port 0 picks a free port (see getPort); the password is the devices' pref "password". */
	public RelayServer(File folder, int port, String password) {
		this.folder = folder;
		this.port = port;
		this.password = password;
	}

	/** P mode: demand encryption (flag 0x01), which the device's pref "encryption" must match. Default on. */
	public RelayServer encryption(boolean on) {
		encryption = on;
		return this;
	}

	/** E mode (flag 0x02) on the direct port. The relay port always uses E mode. */
	public RelayServer eMode(boolean on) {
		eMode = on;
		return this;
	}

	/** Opens a second listener speaking the MDSR relay phase for host names "$token" (null token: any). */
	public RelayServer relay(int port, String token) {
		relayPort = port;
		relayToken = token;
		return this;
	}

	public void start() throws IOException {
		server = listen(port, false);
		if (relayPort >= 0)
			relay = listen(relayPort, true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getRelayPort() {
		return relay != null ? relay.getLocalPort() : -1;
	}

	public void stop() {
		close(server);
		close(relay);
		for (Unit u : connections)
			close(u.socket);
	}

	/** Unit ids of the devices that passed the handshake. */
	public List<String> getUnits() {
		List<String> ids = new ArrayList<>();
		for (Unit u : connections)
			if (u.ready)
				ids.add(u.id);
		return ids;
	}

	//region Server commands: unit null sends to every connected device; replies come back through takeReply.

	/** S2C_SET_UNITID; reply C2S_UNITID_CHANGED (5): str unit id. */
	public boolean setUnitId(String unit, String id) {
		return command(unit, MessageType.S2C_SET_UNITID, w -> w.writeString(id));
	}

	/** S2C_LIST_PROJECTS; reply 71: [i32 10000, u8 1 if withState], i32 n, n x (str file, i32 rev, [i32 active]), u8 3. */
	public boolean listProjects(String unit, boolean withState) {
		return command(unit, MessageType.S2C_LIST_PROJECTS, w -> w.writeByte(withState ? 1 : 0));
	}

	/** S2C_REMOVE_PROJECT; reply 73: str file, i32 rev, i32 status. */
	public boolean removeProject(String unit, String file, int revision) {
		return command(unit, MessageType.S2C_REMOVE_PROJECT, w -> { w.writeString(file); w.writeInt(revision); });
	}

	/** S2C_SEND_PROJECT; reply 77: str file, i32 rev, u16 status [+ file, also saved as fetched/file]. */
	public boolean sendProject(String unit, String file, int revision) {
		return command(unit, MessageType.S2C_SEND_PROJECT, w -> { w.writeString(file); w.writeInt(revision); });
	}

	/** S2C_UPDATE_PROJECT_RESOURCE; reply 17: str file, i32 rev, str path, i32 0 ok / 1 failed. */
	public boolean pushResource(String unit, String file, int revision, String path, byte[] data) {
		return command(unit, MessageType.S2C_UPDATE_PROJECT_RESOURCE, resource(file, revision, path, data));
	}

	private static Body resource(String file, int revision, String path, byte[] data) {
		return w -> {
			w.writeString(file);
			w.writeInt(revision);
			w.writeString(path);
			w.writeInt(data.length);
			w.write(data);
		};
	}

	/** S2C_UPGRADE_ADVISE with the version on offer; the device then asks (52) for upgrade.apk. */
	public boolean adviseUpgrade(String unit, String version) {
		return command(unit, MessageType.S2C_UPGRADE_ADVISE, w -> w.writeString(version));
	}

	/** S2C_PERISCOPE_OPEN; reply C2S_PERISCOPE_CLOSED (65): u16 status. */
	public boolean openPeriscope(String unit) {
		return command(unit, MessageType.S2C_PERISCOPE_OPEN, w -> { });
	}

	public boolean command(String unit, MessageType type, Body body) {
		byte[] m = message(type, body);
		boolean any = false;
		for (Unit u : connections) {
			if (u.ready && (unit == null || unit.equals(u.id))) {
				u.send(m);
				any = true;
			}
		}
		return any;
	}

	/** Removes and returns the body (after the code byte) of the first message with that code from the unit (null: any), or null. */
	public synchronized byte[] takeReply(String unit, int code) {
		for (int i = 0; i < replies.size(); i++) {
			Object[] r = replies.get(i);
			if ((int) r[1] == code && (unit == null || unit.equals(r[0]))) {
				replies.remove(i);
				return (byte[]) r[2];
			}
		}
		return null;
	}

	private synchronized void store(String unit, int code, byte[] body) {
		replies.add(new Object[] { unit, code, body });
	}

	//endregion

	//region Folder

	public File sessionsIn(String file) {
		return new File(folder, "in/" + file);
	}

	public File sessionsOut(String file) {
		return new File(folder, "out/" + file);
	}

	private File project(String file) {
		if (file.contains("/") || file.contains("\\") || file.contains(".."))
			return null;
		File f = new File(folder, file);
		return f.isFile() ? f : null;
	}

	/** The revision in a .ppc file's header. */
	public static int revisionOf(File ppc) throws IOException {
		try (ProtocolReader r = new ProtocolReader(new FileInputStream(ppc))) {
			if (!r.readString().equals("CreativeAudit"))
				throw new IOException("Not a project: " + ppc);
			r.readInt();
			return r.readInt();
		}
	}

	private byte[] read(String name) throws IOException {
		File f = new File(folder, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private int languageCrc() throws IOException {
		byte[] ini = read("language.ini");
		if (ini == null)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(ini);
		return (int) crc.getValue();
	}

	private static UUID guidOf(byte[] blob) throws IOException {
		ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(blob));
		return r.readInt() >= 2 ? r.readUuid() : null;
	}

	//endregion

	//region Plumbing

	private static byte[] message(MessageType type, Body body) {
		try {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			ProtocolWriter w = new ProtocolWriter(m);
			w.writeByte(type.code);
			body.write(w);
			return m.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private ServerSocket listen(int port, boolean viaRelay) throws IOException {
		ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					c.setTcpNoDelay(true);
					Unit u = new Unit(c, viaRelay);
					connections.add(u);
					Thread ut = new Thread(u, "relay-unit");
					ut.setDaemon(true);
					ut.start();
				} catch (IOException ignore) {
				}
			}
		}, "relay-accept");
		t.setDaemon(true);
		t.start();
		return s;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ignore) {
		}
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static byte[] sha1(byte[]... parts) {
		try {
			MessageDigest d = MessageDigest.getInstance("SHA1");
			for (byte[] p : parts)
				d.update(p);
			return d.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] u16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** AES/CBC/NoPadding with a zero IV; the key length picks AES-128 or AES-256. */
	private static Cipher cipher(int mode, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	//endregion

	/** One device connection: handshake, then framed (and maybe encrypted) messages. */
	private final class Unit implements Runnable {
		final Socket socket;
		final boolean viaRelay;
		DataInputStream in;
		OutputStream out;
		volatile String id = "";
		volatile boolean ready;
		Cipher enc, dec;
		boolean mac;

		Unit(Socket socket, boolean viaRelay) {
			this.socket = socket;
			this.viaRelay = viaRelay;
		}

		@Override
		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = socket.getOutputStream();
				if (viaRelay ? relayPhase() && handshake(true) : handshake(eMode)) {
					ready = true;
					while (true)
						handle(readMessage());
				}
			} catch (Exception ignore) {
				// Connection closed or broken.
			} finally {
				ready = false;
				connections.remove(this);
				close(socket);
			}
		}

		//region Handshake frames: magic, u32 code, u32 length, payload.

		byte[] readFrame(String magic, int code) throws IOException {
			byte[] head = new byte[12];
			in.readFully(head);
			if (!new String(head, 0, 4, StandardCharsets.ISO_8859_1).equals(magic))
				throw new IOException("Bad magic");
			ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(head, 4, 8));
			int got = r.readInt();
			byte[] payload = new byte[r.readInt()];
			in.readFully(payload);
			if (got != code)
				throw new IOException("Expected " + magic + " " + code + ", got " + got);
			return payload;
		}

		synchronized void writeFrame(String magic, int code, byte[] payload) throws IOException {
			out.write(concat(magic.getBytes(StandardCharsets.ISO_8859_1), le(code), le(payload.length), payload));
			out.flush();
		}

		boolean relayPhase() throws Exception {
			byte[] nonce = random(20);
			writeFrame("MDSR", 2, concat(new byte[1], nonce));
			ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(readFrame("MDSR", 8)));
			r.readUnsignedByte();
			String token = new String(r.readNBytes(r.readUnsignedByte()), StandardCharsets.UTF_8);
			byte[] hash = r.readNBytes(20);
			String error = null;
			if (relayToken != null && !relayToken.equals(token))
				error = "Unknown relay token.";
			else if (!Arrays.equals(hash, sha1(nonce, sha1(sha1(u16(token)), sha1(u16(password))))))
				error = "Mobile Device Password incorrect.";
			if (error != null) {
				byte[] text = error.getBytes(StandardCharsets.UTF_8);
				writeFrame("MDSR", 4, concat(new byte[] { 0, 0, (byte) text.length }, text));
				return false;
			}
			writeFrame("MDSR", 9, new byte[1]);
			return true;
		}

		boolean handshake(boolean useEMode) throws Exception {
			if (!viaRelay) {
				ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(readFrame("PPCC", MessageType.C2S_CONNECT.code)));
				int protocol = r.readUnsignedShort();
				id = r.readString();
				if (protocol != 3)
					return refuse(MessageType.StatusCode.PROTOCOL);
			}
			int connect = MessageType.S2C_CONNECT.code;
			byte[] nonce = random(32);
			if (useEMode) {
				writeFrame("PPCC", MessageType.S2C_CONNECT_CHALLENGE.code, concat(new byte[] { 0x02 }, nonce));
				ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(readFrame("PPCC", MessageType.C2S_CONNECT_RESPONSE.code)));
				int identity = r.readUnsignedByte();
				if (identity == 16)
					r.readNBytes(20);
				else if (identity == 8)
					r.readString();
				byte[] sessionKey = r.readNBytes(32);
				byte[] blob = r.readAllBytes();
				byte[] passwordKey = Arrays.copyOf(sha1(u16(password)), 16);
				dec = cipher(Cipher.DECRYPT_MODE, cipher(Cipher.DECRYPT_MODE, passwordKey).doFinal(sessionKey));
				enc = cipher(Cipher.ENCRYPT_MODE, cipher(Cipher.DECRYPT_MODE, passwordKey).doFinal(nonce));
				byte[] decrypted = blob.length >= 64 && blob.length % 16 == 0 ? dec.update(blob) : new byte[64];
				byte[] rest = Arrays.copyOfRange(decrypted, 16, decrypted.length);
				if (!Arrays.equals(Arrays.copyOf(sha1(rest), 16), Arrays.copyOf(decrypted, 16))
						|| !Arrays.equals(Arrays.copyOf(rest, 32), nonce))
					return refuse(MessageType.StatusCode.PASSWORD);
				ProtocolReader inner = new ProtocolReader(new ByteArrayInputStream(decrypted, 48, decrypted.length - 48));
				inner.readInt();
				inner.readNBytes(20);
				for (int i = 0; i < 4; i++)
					inner.readString(); // "android", SDK, platform, version
				id = inner.readString();
				byte[] answer = new byte[64];
				System.arraycopy(sessionKey, 0, answer, 16, 32);
				System.arraycopy(le(languageCrc()), 0, answer, 52, 4);
				System.arraycopy(sha1(Arrays.copyOfRange(answer, 16, 64)), 0, answer, 0, 16);
				writeFrame("PPCC", connect, concat(new byte[2], enc.update(answer)));
				mac = true;
				return true;
			}
			byte[] key = null, challenge = nonce;
			if (encryption) {
				key = random(32);
				int half = password.length() / 2;
				byte[] passwordKey = concat(Arrays.copyOf(sha1(u16(password.substring(0, half))), 16),
						Arrays.copyOf(sha1(u16(password.substring(half))), 16));
				challenge = cipher(Cipher.ENCRYPT_MODE, passwordKey).doFinal(key);
			}
			writeFrame("PPCC", MessageType.S2C_CONNECT_CHALLENGE.code, concat(new byte[] { (byte) (encryption ? 1 : 0) }, challenge));
			byte[] answer = readFrame("PPCC", MessageType.C2S_CONNECT_RESPONSE.code);
			if (!Arrays.equals(answer, encryption ? sha1(key) : sha1(nonce, sha1(u16(password)))))
				return refuse(MessageType.StatusCode.PASSWORD);
			if (encryption) {
				enc = cipher(Cipher.ENCRYPT_MODE, key);
				dec = cipher(Cipher.DECRYPT_MODE, key);
			}
			writeFrame("PPCC", connect, concat(new byte[4], le(languageCrc())));
			return true;
		}

		boolean refuse(MessageType.StatusCode status) throws IOException {
			writeFrame("PPCC", MessageType.S2C_CONNECT.code, new byte[] { (byte) status.ordinal(), 0 });
			return false;
		}

		//endregion

		//region Messages: u32 N, then N bytes ([8 MAC] [u8 pad] message [pad] when encrypted).

		byte[] readMessage() throws IOException {
			byte[] b = new byte[Integer.reverseBytes(in.readInt())];
			in.readFully(b);
			if (dec == null)
				return b;
			b = dec.update(b);
			int off = 0;
			if (mac) {
				if (!Arrays.equals(Arrays.copyOf(sha1(Arrays.copyOfRange(b, 8, b.length)), 8), Arrays.copyOf(b, 8)))
					throw new IOException("Bad MAC");
				off = 8;
			}
			return Arrays.copyOfRange(b, off + 1, b.length - b[off]);
		}

		synchronized void send(byte[] m) {
			try {
				byte[] body = m;
				if (enc != null) {
					int head = mac ? 9 : 1;
					body = new byte[(head + m.length + 15) & ~15];
					random.nextBytes(body);
					body[head - 1] = (byte) (body.length - head - m.length);
					System.arraycopy(m, 0, body, head, m.length);
					if (mac)
						System.arraycopy(sha1(Arrays.copyOfRange(body, 8, body.length)), 0, body, 0, 8);
					body = enc.update(body);
				}
				out.write(concat(le(body.length), body));
				out.flush();
			} catch (IOException e) {
				close(socket);
			}
		}

		void reply(MessageType type, Body body) {
			send(message(type, body));
		}

		void handle(byte[] m) throws Exception {
			ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(m, 1, m.length - 1));
			MessageType type = MessageType.fromCode(m[0] & 0xff);
			switch (type) {
				case X2X_PING:
					reply(MessageType.X2X_PONG, w -> { });
					return;
				case C2S_CHECK_PROJECT: {
					String file = r.readString();
					int rev = r.readInt();
					File p = project(file);
					MessageType.StatusCode status = p == null ? MessageType.StatusCode.NOT_OPEN
							: revisionOf(p) > rev ? MessageType.StatusCode.OUTDATED : MessageType.StatusCode.SUCCESS;
					reply(MessageType.S2C_CHECK_PROJECT, w -> { w.writeString(file); w.writeInt(rev); w.writeShort(status.ordinal()); });
					return;
				}
				case C2S_UPDATE_PROJECT: {
					String file = r.readString();
					int rev = r.readInt();
					File p = project(file);
					byte[] data = p == null ? null : Files.readAllBytes(p.toPath());
					reply(MessageType.S2C_UPDATE_PROJECT, w -> {
						w.writeString(file);
						w.writeInt(rev);
						w.writeShort((data == null ? MessageType.StatusCode.UNAVAILABLE : MessageType.StatusCode.SUCCESS).ordinal());
						if (data != null)
							w.write(data);
					});
					File[] resources = new File(folder, "res/" + file).listFiles(File::isFile);
					if (p != null && resources != null) {
						int newRev = revisionOf(p);
						for (File res : resources)
							reply(MessageType.S2C_UPDATE_PROJECT_RESOURCE, resource(file, newRev, res.getName(), Files.readAllBytes(res.toPath())));
					}
					return;
				}
				case C2S_IN_SESSION: {
					String file = r.readString();
					int rev = r.readInt();
					byte[] blob = r.readAllBytes();
					UUID guid = guidOf(blob);
					boolean known = project(file) != null;
					if (known) {
						File dir = sessionsIn(file);
						dir.mkdirs();
						Files.write(new File(dir, (guid != null ? guid : UUID.randomUUID()) + ".ses").toPath(), blob);
					}
					reply(MessageType.S2C_IN_SESSION, w -> {
						w.writeString(file);
						w.writeInt(rev);
						w.writeShort((known ? MessageType.StatusCode.SUCCESS : MessageType.StatusCode.NOT_OPEN).ordinal());
						if (known)
							w.writeUuid(guid);
					});
					return;
				}
				case C2S_PUSH_SESSIONS: {
					if (r.available() > 0) {
						String file = r.readString();
						push(file, r.readInt(), true);
					} else {
						File[] dirs = new File(folder, "out").listFiles(File::isDirectory);
						for (File dir : dirs != null ? dirs : new File[0]) {
							File p = project(dir.getName());
							push(dir.getName(), p != null ? revisionOf(p) : 0, false);
						}
					}
					return;
				}
				case C2S_DATA_CHANNEL: {
					// Same layout both ways after the code byte: str file, i32 rev, ustr sender, count, (ustr key, value)*.
					byte[] forward = m.clone();
					forward[0] = (byte) MessageType.S2C_DATA_CHANNEL.code;
					for (Unit u : connections)
						if (u != this && u.ready)
							u.send(forward);
					return;
				}
				case C2S_LANGUAGE_REQUEST: {
					byte[] ini = read("language.ini");
					int crc = languageCrc();
					reply(MessageType.S2C_LANGUAGE_PAYLOAD, w -> {
						w.writeShort((ini == null ? MessageType.StatusCode.UNAVAILABLE : MessageType.StatusCode.SUCCESS).ordinal());
						if (ini != null) {
							w.writeInt(crc);
							w.write(ini);
						}
					});
					return;
				}
				case C2S_UPGRADE_REQUEST: {
					byte[] apk = read("upgrade.apk");
					reply(MessageType.S2C_UPGRADE_PAYLOAD, w -> {
						w.writeShort((apk == null ? MessageType.StatusCode.UNAVAILABLE : MessageType.StatusCode.SUCCESS).ordinal());
						if (apk != null) {
							w.write(sha1(apk));
							w.write(apk);
						}
					});
					return;
				}
				case C2S_UNITID_CHANGED:
					id = r.readString();
					break;
				case C2S_OUT_SESSION: {
					r.readString();
					r.readInt();
					File done = r.readUnsignedShort() == 0 ? pushed.remove(r.readUuid()) : null;
					if (done != null)
						done.delete();
					break;
				}
				case C2S_SEND_PROJECT: {
					String file = r.readString();
					r.readInt();
					if (r.readUnsignedShort() == 0 && !file.contains("/") && !file.contains("\\") && !file.contains("..")) {
						File dir = new File(folder, "fetched");
						dir.mkdirs();
						Files.write(new File(dir, file).toPath(), r.readAllBytes());
					}
					break;
				}
				default:
					break;
			}
			// Replies to server commands (and anything unknown) are kept for the caller.
			store(id, m[0] & 0xff, Arrays.copyOfRange(m, 1, m.length));
		}

		/** Sends the sessions in out/<file>/ as S2C_OUT_SESSION, then S2C_PUSH_COMPLETE (always when asked for one project). */
		void push(String file, int rev, boolean complete) throws IOException {
			File[] files = sessionsOut(file).listFiles(File::isFile);
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					byte[] blob = Files.readAllBytes(f.toPath());
					UUID guid = guidOf(blob);
					if (guid != null)
						pushed.put(guid, f);
					reply(MessageType.S2C_OUT_SESSION, w -> { w.writeString(file); w.writeInt(rev); w.write(blob); });
				}
			}
			if (complete || (files != null && files.length > 0))
				reply(MessageType.S2C_PUSH_COMPLETE, w -> { w.writeString(file); w.writeInt(rev); });
		}

		//endregion
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: RelayServer <folder> <port> <password> [plain] [e] [relay <port> <token>]");
			System.exit(2);
		}
		RelayServer s = new RelayServer(new File(args[0]), Integer.parseInt(args[1]), args[2]);
		for (int i = 3; i < args.length; i++) {
			if (args[i].equals("plain"))
				s.encryption(false);
			else if (args[i].equals("e"))
				s.eMode(true);
			else if (args[i].equals("relay"))
				s.relay(Integer.parseInt(args[++i]), args[++i]);
		}
		s.start();
		System.out.println("Relay server on port " + s.getPort() + (s.getRelayPort() >= 0 ? ", relay on port " + s.getRelayPort() : "")
				+ ", serving " + s.folder.getAbsolutePath());
		Thread.currentThread().join();
	}
}
