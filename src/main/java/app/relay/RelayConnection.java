/*
 * Maintains one client connection to a server, reached directly or through a relay, and turns its
 * byte stream into packets for a listener. The constructor starts a connect thread and a write
 * thread. The connect thread opens the socket and runs the handshake: a relay challenge exchange
 * when a relay name is given, then a plain or encrypted server challenge. It then reads
 * length-prefixed packets, while the write thread drains a queue filled by enqueue. Neither thread
 * calls the listener directly; both post Handler messages that handleMessage turns into Listener
 * calls. The ciphers, challengeMode and state are set by the connect thread during the handshake
 * and later used by the write thread, enqueue accepts data only once ready is set, and close stops
 * both threads.
 */
package app.relay;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;

import app.core.LanguageManager;
import app.core.TextCodec;

import com.quanolix.app.activities.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementing Handler.Callback lets the Handler built in the constructor route every background
 * event into handleMessage on the thread that created this object.
 */
public final class RelayConnection implements Handler.Callback {
	private final Listener listener;

	private final String host;
	private final int port;
	private final String relayName;
	private final String username;
	private final String password;
	private final boolean encrypted;
	/**
	 * Written unchanged into both the direct connect request and the encrypted client payload, so
	 * its length is whatever the caller passes.
	 */
	private final byte[] clientId;

	private final Handler handler;
	private final Socket socket;
	private final Thread connectThread;
	private final Thread writeThread;

	private InputStream input;
	private OutputStream output;

	/**
	 * Both stay null for unencrypted direct sessions, and that null is how writePacket and deliver
	 * choose between bare and padded framing. Once set they are only driven with update, so CBC
	 * chaining carries across packets and each direction must process its bytes in exactly the
	 * order the peer does.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	/**
	 * sha1Digest is touched only on the connect thread (handshake and deliver) and macDigest only
	 * by writePacket on the write thread, so the two threads never share digest state.
	 */
	private MessageDigest sha1Digest;
	private MessageDigest macDigest;
	private Random random;
	/**
	 * Random 32 bytes chosen in respondEncrypted; the server must echo them back, which
	 * finishEncryptedHandshake checks.
	 */
	private byte[] sessionKey;

	private State state;
	/**
	 * True only after the encrypted challenge path; it adds an 8-byte MAC to packet framing in
	 * both directions and picks finishEncryptedHandshake.
	 */
	private boolean challengeMode;
	/**
	 * Set once, by a finish method; this ends readHandshakeLoop, starts readPacketLoop and lets
	 * enqueue accept data. Nothing ever clears it.
	 */
	private volatile boolean ready;
	private volatile boolean closed;

	/**
	 * Guarded by this object's monitor: enqueue appends and notifies, sendLoop removes and waits.
	 */
	private final LinkedList<byte[]> pendingPackets;
	/**
	 * Both hold SystemClock.elapsedRealtime milliseconds and are read and written only under the
	 * monitor.
	 */
	private long lastReadTime;
	private long lastWriteTime;

	/**
	 * The relay states occur only when relayName is non-null; every handshake handler checks for
	 * the state it expects and fails the handshake otherwise.
	 */
	private enum State {
		WAITING_FOR_RELAY,
		AUTHENTICATING_WITH_RELAY,
		WAITING_FOR_SERVER,
		AUTHENTICATING_WITH_SERVER
	}

	/**
	 * A window onto a decrypted frame: only data[offset, offset + length) is packet content, the
	 * surrounding bytes being MAC, padding count and padding.
	 */
	public static final class Packet {
		public final byte[] data;
		public final int offset;
		public final int length;

		private Packet(byte[] data, int offset, int length) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * The reader is bounded to the window, so it cannot read into the MAC or padding.
		 */
		public ProtocolReader openReader() {
			return new ProtocolReader(new ByteArrayInputStream(this.data, this.offset, this.length));
		}
	}

	/**
	 * Every method is called from handleMessage, so on the Handler's thread and never on the
	 * socket threads.
	 */
	public static interface Listener {
		void onConnectFailed(RelayConnection connection, String errorText);
		void onRelayRedirect(RelayConnection connection, String host, int port);
		/**
		 * tryAnother carries the fatal flag of the ProtocolException that ended the handshake.
		 */
		void onDisconnected(RelayConnection connection, int errorCode, String errorText, boolean tryAnother);
		/**
		 * tryAnother is true when the drop happened while still waiting for or authenticating with
		 * the relay.
		 */
		void onLostConnection(RelayConnection connection, boolean tryAnother);
		void onAuthenticated(RelayConnection connection, boolean languageUpdate);
		void onPacket(RelayConnection connection, Packet packet);
		void onProgress(RelayConnection connection, int progress);
	}

	/**
	 * Starts itself from its constructor, so constructing RelayConnection begins connecting
	 * immediately.
	 */
	private final class ConnectThread extends Thread {
		public ConnectThread() {
			start();
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(-1);
			RelayConnection.this.connectLoop();
		}
	}

	/**
	 * Likewise starts itself; its run only ever executes sendLoop.
	 */
	private final class WriteThread extends Thread {
		public WriteThread() {
			android.os.Process.setThreadPriority(-1);
			start();
		}

		@Override
		public void run() {
			RelayConnection.this.sendLoop();
		}
	}

	/**
	 * Must run on a thread with a Looper, because new Handler(this) binds to the calling thread's
	 * Looper; both worker threads are already running when the constructor returns.
	 */
	public RelayConnection(Listener listener, String host, int port, String relayName, String username, String password, boolean encrypted, byte[] clientId) {
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.relayName = relayName;
		this.username = username;
		this.password = password;
		this.encrypted = encrypted;
		this.clientId = clientId;

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Seeding both timestamps here makes the elapsed-time getters count from construction
		// until the first real traffic.
		this.lastReadTime = this.lastWriteTime = SystemClock.elapsedRealtime();
		this.handler = new Handler(this);
		this.socket = new Socket();
		this.pendingPackets = new LinkedList<byte[]>();
		// The threads are started last, so the handler, socket and queue they use are already
		// assigned.
		this.connectThread = new ConnectThread();
		this.writeThread = new WriteThread();
	}

	/**
	 * Drives the whole read side: connect with a 5 s timeout, send the opening request, handshake
	 * until ready, then read packets. Both loops only leave by throwing, so the catch always runs
	 * and posts exactly one terminal message before the cleanup below.
	 */
	private void connectLoop() {
		try {
			this.sha1Digest = MessageDigest.getInstance("SHA1");
			this.macDigest = MessageDigest.getInstance("SHA1");

			this.socket.setTcpNoDelay(true);
			this.socket.connect(new InetSocketAddress(this.host, this.port), 5000);
			this.output = this.socket.getOutputStream();
			this.input = this.socket.getInputStream();
			this.sendConnectRequest();
			this.readHandshakeLoop();
			this.readPacketLoop();
		} catch (Exception e) {
			// A null input means the failure came before the streams existed (name lookup, refusal
			// or connect timeout), so it is reported as a connect failure with the exception's
			// text.
			if (this.input == null) {
				this.handler.sendMessage(this.handler.obtainMessage(MSG_CONNECT_FAILED, e.getMessage()));
			} else if (e instanceof ProtocolException) {
				ProtocolException protocolException = (ProtocolException)e;
				// arg1 carries the status code and arg2 the fatal flag, which handleMessage passes
				// on as tryAnother.
				this.handler.sendMessage(this.handler.obtainMessage(MSG_DISCONNECTED, protocolException.code, protocolException.fatal ? 1 : 0, protocolException.getMessage()));
			} else {
				// Everything else becomes a lost connection. That includes the plain Exception
				// thrown after a relay redirect and the InterruptedException caused by close. arg1
				// records whether the relay was still being dealt with.
				boolean isRelay = (this.state == State.WAITING_FOR_RELAY || this.state == State.AUTHENTICATING_WITH_RELAY);
				this.handler.sendMessage(this.handler.obtainMessage(MSG_LOST_CONNECTION, isRelay ? 1 : 0, 0));
			}
		}

		// Runs after every outcome; each close has its own try so one failure does not skip the
		// rest.
		try {
			this.socket.shutdownInput();
			this.socket.close();
		} catch (Exception e) {}
		if (this.output != null) {
			try {
				this.output.close();
			} catch (Exception e) {}
		}
		if (this.input != null) {
			try {
				this.input.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Consumer side of the queue: it waits on the monitor while the queue is empty and is woken by
	 * enqueue or close. The write itself happens outside the lock, so enqueue never blocks on the
	 * network. After a failed write the thread ends and anything still queued is never sent.
	 */
	private void sendLoop() {
		while (!this.closed) {
			byte[] data;

			synchronized (this) {
				if (this.closed) {
					break;
				} else if (this.pendingPackets.isEmpty()) {
					try {
						// An interrupt or spurious wakeup simply loops back to recheck closed and
						// the queue.
						this.wait();
					} catch (InterruptedException e) {}
					continue;
				} else {
					data = this.pendingPackets.removeFirst();
				}
			}

			try {
				this.writePacket(data);
			} catch (Exception e) {
				// Reported the same way as in connectLoop, so one broken socket can lead both
				// threads to post a lost-connection message.
				boolean isRelay = (this.state == State.WAITING_FOR_RELAY || this.state == State.AUTHENTICATING_WITH_RELAY);
				this.handler.sendMessage(this.handler.obtainMessage(MSG_LOST_CONNECTION, isRelay ? 1 : 0, 0));
				break;
			}
		}
	}

	/**
	 * Each handshake frame is a 12-byte header (4 magic bytes choosing server or relay handling, a
	 * 4-byte message code, a 4-byte payload length) followed by the payload. Frames are read and
	 * handled one by one until a finish method sets ready.
	 */
	private void readHandshakeLoop() throws Exception {
		while (!this.ready) {
			if (this.closed) {
				throw new InterruptedException();
			}

			// Read packet header
			int protocol0 = this.input.read(); // magic
			int protocol1 = this.input.read(); // magic
			int protocol2 = this.input.read(); // magic
			int protocol3 = this.input.read(); // magic
			// read returns -1 at end of stream, so any negative byte means the peer closed
			// mid-header.
			if (protocol0 < 0 || protocol1 < 0 || protocol2 < 0 || protocol3 < 0) {
				throw new Exception("Connection lost.");
			}
			boolean relayMode;
			// "PPCC" frames go to dispatch and "MDSR" frames to dispatchRelay; any other magic is
			// a fatal protocol error.
			if (protocol0 == 0x50 && protocol1 == 0x50 && protocol2 == 0x43 && protocol3 == 0x43) {
				relayMode = false;
			} else {
				if (protocol0 == 0x4D && protocol1 == 0x44 && protocol2 == 0x53 && protocol3 == 0x52) { // "MDSR": relay message
					relayMode = true;
				} else {
					throw new ProtocolException(true, LanguageManager.translate("Network.ErrorProtocol"));
				}
			}
			int tA = this.input.read();
			int tB = this.input.read();
			int tC = this.input.read();
			int tD = this.input.read();
			if (tA < 0 || tB < 0 || tC < 0 || tD < 0) {
				throw new Exception("Connection lost.");
			}
			// Bytes are combined least significant first: 0x02, 0x00, 0x00, 0x00 gives code 2.
			int messageCode = tA | (tB << 8) | (tC << 16) | (tD << 24);
			int lA = this.input.read();
			int lB = this.input.read();
			int lC = this.input.read();
			int lD = this.input.read();
			if (lA < 0 || lB < 0 || lC < 0 || lD < 0) {
				throw new Exception("Connection lost.");
			}
			// A length byte lD of 0x80 or more makes the result negative, which the range check
			// below rejects.
			int payloadLength = lA | (lB << 8) | (lC << 16) | (lD << 24);

			// Read packet payload
			if (payloadLength < 0 || payloadLength > 0x100000) { // max handshake packet length is 1MB
				// Lengths outside 0 to 0x100000 end the handshake before any buffer is allocated;
				// an empty payload is allowed here.
				throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
			}
			byte[] payload = new byte[payloadLength];
			// read may return fewer bytes than requested, so this loops until the buffer is full;
			// a return of 0 or -1 counts as a lost connection.
			for (int offset = 0; offset < payloadLength;) {
				int count = this.input.read(payload, offset, payloadLength - offset);
				if (count <= 0) {
					throw new Exception("Connection lost.");
				}
				offset += count;
			}

			// Handle packet
			if (relayMode) {
				this.dispatchRelay(messageCode, payload);
			} else {
				this.dispatch(messageCode, payload);
			}
		}
	}

	/**
	 * After the handshake, frames have no magic or code, only a 4-byte length and that many bytes,
	 * each handed to deliver. Unlike the handshake, a zero length is rejected.
	 */
	private void readPacketLoop() throws Exception {
		while (this.ready) {
			if (this.closed) {
				throw new InterruptedException();
			}

			// Read packet header
			int lA = this.input.read();
			int lB = this.input.read();
			int lC = this.input.read();
			int lD = this.input.read();
			if (lA < 0 || lB < 0 || lC < 0 || lD < 0) {
				throw new Exception("Connection lost.");
			}
			int payloadLength = lA | (lB << 8) | (lC << 16) | (lD << 24);

			// Read raw packet data
			if (payloadLength <= 0 || payloadLength > 67108864) { // max packet length is 64MB
				// This error is non-fatal, so the listener receives tryAnother false.
				throw new ProtocolException(LanguageManager.translate("Network.ErrorPacketTooLarge"));
			}
			byte[] payload = new byte[payloadLength];
			int prcProgress = 0;
			for (int offset = 0; offset < payloadLength;) {
				int count = this.input.read(payload, offset, payloadLength - offset);
				if (count <= 0) {
					throw new Exception("Connection lost.");
				}
				offset += count;

				synchronized (this) {
					// Updated per chunk, so getMillisSinceRead stays small while a large packet is
					// still arriving slowly.
					this.lastReadTime = SystemClock.elapsedRealtime();
				}

				// Progress is only posted for packets over 256 KiB, and only when the whole
				// percent rises. For 1,048,576 bytes with 262,144 received this gives 25, and
				// later chunks that still give 25 post nothing. The long multiply avoids overflow:
				// 67,108,864 × 100 exceeds the int range.
				if (payloadLength > 256*1024) {
					int prc = (int) (offset * 100L / payloadLength);
					if (prc > prcProgress) {
						prcProgress = prc;
						this.handler.sendMessage(this.handler.obtainMessage(MSG_PROGRESS, prc, 0));
					}
				}
			}

			this.deliver(payload);
		}
	}

	/**
	 * On the relay route nothing is sent, because the relay speaks first with its challenge. The
	 * direct route sends a C2S_CONNECT frame whose payload is short 3, username, "Android:" plus
	 * the version code, short 2, then clientId.
	 */
	private void sendConnectRequest() throws IOException, InterruptedException {
		if (this.closed) {
			throw new InterruptedException();
		}

		synchronized (this) {
			this.lastWriteTime = SystemClock.elapsedRealtime();
		}

		State nextState;
		if (this.relayName != null) {
			// wait for the relay's challenge
			nextState = State.WAITING_FOR_RELAY;
		} else {
			byte[] clientPayload;
			{
				ByteArrayOutputStream clientPayloadBuffer = new ByteArrayOutputStream();
				ProtocolWriter clientPayloadWriter = new ProtocolWriter(clientPayloadBuffer);
				clientPayloadWriter.writeShort(3);
				clientPayloadWriter.writeString(this.username);
				clientPayloadWriter.writeString("Android:" + Application.getInstance().getVersionCode());
				clientPayloadWriter.writeShort(2);
				clientPayloadWriter.write(this.clientId);
				clientPayloadWriter.flush();
				clientPayload = clientPayloadBuffer.toByteArray();
			}
			ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
			ProtocolWriter packet = new ProtocolWriter(packetBuffer);
			packet.write('P');
			packet.write('P');
			packet.write('C');
			packet.write('C');
			packet.writeInt(MessageType.C2S_CONNECT.code);
			packet.writeInt(clientPayload.length);
			packet.write(clientPayload);
			packet.flush();
			this.output.write(packetBuffer.toByteArray());
			this.output.flush();
			nextState = State.WAITING_FOR_SERVER;
		}

		// Assigned only after the write succeeds; if it throws, state stays null and connectLoop
		// reports a lost connection with tryAnother false.
		this.state = nextState;
	}
	/**
	 * The payload is one skipped byte and a 20-byte nonce. The reply is an MDSR frame carrying
	 * byte 0, a name-length byte, the UTF-8 relay name and a 20-byte proof.
	 */
	private void onRelayChallenge(ProtocolReader reader) throws IOException, ProtocolException {
		if (this.state != State.WAITING_FOR_RELAY) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		reader.readUnsignedByte();
		byte[] nonce = new byte[20];
		if (20 != reader.read(nonce)) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		byte[] mrdsv1Payload;
		{
			ByteArrayOutputStream mrdsv1PayloadBuffer = new ByteArrayOutputStream();
			ProtocolWriter mrdsv1PayloadWriter = new ProtocolWriter(mrdsv1PayloadBuffer);
			mrdsv1PayloadWriter.writeByte(0);
			byte[] relayNameBytes = TextCodec.encodeUtf8(this.relayName);
			mrdsv1PayloadWriter.writeByte(relayNameBytes.length);
			mrdsv1PayloadWriter.write(relayNameBytes);
			// Proof = SHA1(nonce ‖ SHA1(SHA1(UTF-16LE relayName) ‖ SHA1(UTF-16LE password))). Each
			// digest() call also resets the digest, so the update calls that follow it start from
			// empty.
			this.sha1Digest.reset();
			byte[] passSha1 = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.relayName));
			byte[] passSha2 = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.password));
			this.sha1Digest.update(passSha1);
			this.sha1Digest.update(passSha2);
			byte[] passHash = this.sha1Digest.digest();
			this.sha1Digest.update(nonce);
			this.sha1Digest.update(passHash);
			mrdsv1PayloadWriter.write(this.sha1Digest.digest());
			mrdsv1Payload = mrdsv1PayloadBuffer.toByteArray();
		}
		byte[] mrdv1Packet;
		{
			ByteArrayOutputStream mrdv1PacketBuffer = new ByteArrayOutputStream();
			ProtocolWriter mrdv1PacketWriter = new ProtocolWriter(mrdv1PacketBuffer);
			mrdv1PacketWriter.write('M');
			mrdv1PacketWriter.write('D');
			mrdv1PacketWriter.write('S');
			mrdv1PacketWriter.write('R');
			mrdv1PacketWriter.writeInt(8); // version
			mrdv1PacketWriter.writeInt(mrdsv1Payload.length);
			mrdv1PacketWriter.write(mrdsv1Payload);
			mrdv1PacketWriter.flush();
			mrdv1Packet = mrdv1PacketBuffer.toByteArray();
		}
		this.output.write(mrdv1Packet);
		this.output.flush();

		// From here the relay answers with accepted, redirect or error.
		this.state = State.AUTHENTICATING_WITH_RELAY;
	}

	/**
	 * After one skipped byte the relay is done, and from now on PPCC frames from the server pass
	 * dispatch's state check.
	 */
	private void onRelayAccepted(ProtocolReader reader) throws IOException, ProtocolException {
		if (this.state != State.AUTHENTICATING_WITH_RELAY) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		reader.readUnsignedByte();

		this.state = State.WAITING_FOR_SERVER;
	}

	/**
	 * The cases use the relay code constants; their values overlap the handler's MSG codes, but
	 * the two sets are never mixed.
	 */
	private void dispatchRelay(int messageCode, byte[] payload) throws Exception {
		ProtocolReader reader = new ProtocolReader(new ByteArrayInputStream(payload));

		switch (messageCode) {
		// Codes 0 and 1 are accepted in any state and skipped without reading the payload.
		case 0:
		case 1:
			// ignored
			break;

		case MSG_CHALLENGE:
			this.onRelayChallenge(reader);
			break;

		case MSG_REDIRECT:
			this.onRedirect(reader);
			break;

		case MSG_ERROR:
			this.onRelayError(reader);
			break;

		case MSG_ACCEPTED:
			this.onRelayAccepted(reader);
			break;

		default:
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}
	}

	/**
	 * Payload: two skipped bytes, a port as an unsigned short, then a length-prefixed UTF-8 host.
	 * The redirect is posted first and then an exception ends this connection, so the listener
	 * sees onRelayRedirect followed by onLostConnection with tryAnother true.
	 */
	private void onRedirect(ProtocolReader reader) throws Exception {
		if (this.state != State.WAITING_FOR_RELAY && this.state != State.AUTHENTICATING_WITH_RELAY) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		reader.readUnsignedByte();
		reader.readUnsignedByte();

		int port = reader.readUnsignedShort() & 0xffff;
		int addrStrLength = reader.readUnsignedByte();
		byte[] addrStrBytes = new byte[addrStrLength];
		if (reader.read(addrStrBytes) != addrStrLength) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}
		String addrStr = TextCodec.decodeUtf8(addrStrBytes);

		this.handler.sendMessage(this.handler.obtainMessage(MSG_RELAY_REDIRECT, port, 0, addrStr));
		throw new Exception("Redirecting to new relay");
	}

	/**
	 * Always throws. Payload: two skipped bytes, then length-prefixed UTF-8 text that becomes the
	 * error message.
	 */
	private void onRelayError(ProtocolReader reader) throws IOException, ProtocolException {
		if (this.state != State.WAITING_FOR_RELAY && this.state != State.AUTHENTICATING_WITH_RELAY) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		reader.readUnsignedByte();
		reader.readUnsignedByte();
		int messageLength = reader.readUnsignedByte();
		byte[] messageBytes = new byte[messageLength];
		if (reader.read(messageBytes) != messageLength) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}
		String message = TextCodec.decodeUtf8(messageBytes);

		// A wrong password is reported by the relay only as text.
		if (message.equalsIgnoreCase("Mobile Device Password incorrect.")) {
			// The password case is given the PASSWORD status code with no text, so the listener
			// can recognise it by code. Every relay error here is non-fatal, meaning tryAnother
			// false.
			throw new ProtocolException(MessageType.StatusCode.PASSWORD.ordinal(), null);
		} else {
			throw new ProtocolException(message);
		}
	}

	/**
	 * Bit 0x02 of the first flags byte selects the encrypted response; the full flags byte is
	 * passed on for the other bits.
	 */
	private void onChallenge(ProtocolReader reader) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ProtocolException {
		if (this.state != State.WAITING_FOR_SERVER) {
			throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
		}

		int flags = reader.readUnsignedByte();
		if ((flags & 0x02) == 0) {
			this.respondPlain(reader, flags);
		} else {
			this.respondEncrypted(reader, flags);
		}
	}

	/**
	 * Any non-zero status ends the handshake with that code and the server text if present,
	 * whatever the state. Status 0 is accepted only after a challenge has been answered, and
	 * challengeMode picks which finish parses the rest.
	 */
	private void onConnectResponse(ProtocolReader reader) throws IOException, ProtocolException {
		int statusCode = reader.readUnsignedShort();
		if (statusCode == 0) {
			if (this.state != State.AUTHENTICATING_WITH_SERVER) {
				throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
			}

			if (!this.challengeMode) {
				this.finishPlainHandshake(reader);
			} else {
				this.finishEncryptedHandshake(reader);
			}
		} else {
			String errorMessage = reader.available() > 0 ? reader.readString() : null;
			throw new ProtocolException(statusCode, errorMessage);
		}
	}

	/**
	 * Only valid on a direct connection. It reads a 32-byte nonce, requires flag bit 0x01 to agree
	 * with the encrypted setting, and answers with a 20-byte digest in C2S_CONNECT_RESPONSE.
	 */
	private void respondPlain(ProtocolReader reader, int flags) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ProtocolException {
		if (this.relayName != null) {
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));
		}

		byte[] serverNonceBytes = new byte[32];
		if (32 != reader.read(serverNonceBytes)) {
			throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
		}

		boolean clientShouldHaveEncryption = (flags & 0x01) != 0;
		if (clientShouldHaveEncryption && !this.encrypted) {
			throw new ProtocolException(LanguageManager.translate("Network.EncryptionIsOff"));
		} else if (!clientShouldHaveEncryption && this.encrypted) {
			throw new ProtocolException(LanguageManager.translate("Network.EncryptionIsOn"));
		}

		this.sha1Digest.reset();
		if (clientShouldHaveEncryption) {
			// The key is the first 16 bytes of SHA1 over each half of the password in UTF-16LE. An
			// odd length puts the extra character in the second half, so "abcde" splits into "ab"
			// and "cde". The 32 bytes make an AES-256 key.
			byte[] sha1PasswordA = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.password.substring(0, this.password.length() / 2)));
			byte[] sha1PasswordB = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.password.substring(this.password.length() / 2)));
			byte[] passwordKeyBytes = new byte[32];
			System.arraycopy(sha1PasswordA, 0, passwordKeyBytes, 0, 16);
			System.arraycopy(sha1PasswordB, 0, passwordKeyBytes, 16, 16);
			IvParameterSpec ivp = new IvParameterSpec(new byte[16]);
			SecretKeySpec passwordKey = new SecretKeySpec(passwordKeyBytes, "AES");
			Cipher passwordCipher = Cipher.getInstance("AES/CBC/NoPadding");
			passwordCipher.init(Cipher.DECRYPT_MODE, passwordKey, ivp);

			// Decrypting the 32-byte nonce (two blocks, zero IV) yields the 32-byte session key,
			// used by the ciphers in both directions.
			byte[] serverKey = passwordCipher.doFinal(serverNonceBytes);
			SecretKeySpec cipherKey = new SecretKeySpec(serverKey, "AES");
			this.encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, cipherKey, ivp);
			this.decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, cipherKey, ivp);
			this.random = new Random();

			// The proof sent is SHA1(serverKey), which shows the server that the same key was
			// derived.
			this.sha1Digest.update(serverKey);
		} else {
			// The unencrypted proof is SHA1(nonce ‖ SHA1(UTF-16LE password)); the ciphers stay
			// null, so later packets are unframed.
			byte[] sha1Password = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.password));
			this.sha1Digest.update(serverNonceBytes);
			this.sha1Digest.update(sha1Password);
		}

		byte[] packet;
		{
			ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
			ProtocolWriter packetWriter = new ProtocolWriter(packetBuffer);
			packetWriter.write('P');
			packetWriter.write('P');
			packetWriter.write('C');
			packetWriter.write('C');
			packetWriter.writeInt(MessageType.C2S_CONNECT_RESPONSE.code);
			packetWriter.writeInt(20);
			packetWriter.write(this.sha1Digest.digest());
			packetWriter.flush();
			packet = packetBuffer.toByteArray();
		}
		this.output.write(packet);
		this.output.flush();

		this.state = State.AUTHENTICATING_WITH_SERVER;
		// Without challengeMode, packets carry only the padding count and no MAC.
		this.challengeMode = false;
	}

	/**
	 * Allowed through a relay even when encrypted is false. It derives separate keys for each
	 * direction and sends the client's identity inside an encrypted payload.
	 */
	private void respondEncrypted(ProtocolReader reader, int flags) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ProtocolException {
		if (!this.encrypted && this.relayName == null) {
			throw new ProtocolException(LanguageManager.translate("Network.EncryptionIsOff"));
		}

		byte[] serverNonceBytes = new byte[32];
		if (32 != reader.read(serverNonceBytes)) {
			throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
		}

		String domainInfo = null;
		// Flag 0x10 adds a domain string, preceded by 20 bytes to skip when 0x04 is also set;
		// domainInfo is only used under 0x10.
		if ((flags & 0x10) != 0) {
			if ((flags & 0x04) != 0) {
				if (reader.skip(20L) != 20L) {
					throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
				}
			}
			domainInfo = reader.readString();
		}

		this.sessionKey = new byte[32];
		new SecureRandom().nextBytes(this.sessionKey);

		IvParameterSpec ivp = new IvParameterSpec(new byte[16]);
		this.sha1Digest.reset();
		// The password key is the first 16 bytes of SHA1(UTF-16LE password), giving AES-128.
		// doFinal returns the cipher to the zero IV, so the two calls below transform sessionKey
		// and the nonce independently.
		byte[] passwordHash = this.sha1Digest.digest(TextCodec.encodeUtf16le(this.password));
		byte[] passwordKeyBytes = new byte[16];
		System.arraycopy(passwordHash, 0, passwordKeyBytes, 0, 16);
		Cipher passwordCipher = Cipher.getInstance("AES/CBC/NoPadding");
		passwordCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(passwordKeyBytes, "AES"), ivp);
		// The outgoing key comes from the client's random session key and the incoming key from
		// the server nonce; each result is 32 bytes and so an AES-256 key.
		byte[] encSessionKey = passwordCipher.doFinal(this.sessionKey);
		byte[] decSessionNonce = passwordCipher.doFinal(serverNonceBytes);
		this.encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
		this.encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encSessionKey, "AES"), ivp);
		this.decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
		this.decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decSessionNonce, "AES"), ivp);
		this.random = new Random();

		String osName = "android";
		String osVer = String.valueOf(Build.VERSION.SDK_INT);
		String platform = Build.BRAND;
		if (platform == null || platform.isEmpty()) {
			platform = Build.MODEL;
		} else {
			// Brand "google" with model "Pixel" gives "Google Pixel"; an empty brand falls back to
			// the model alone.
			platform = platform.substring(0, 1).toUpperCase() + platform.substring(1); // capitalise brand
			if (Build.MODEL != null) {
				platform += " " + Build.MODEL;
			}
		}
		String version = Application.getInstance().getVersionName() + "/" + Application.getInstance().getVersionCode();

		ByteArrayOutputStream clientPayloadBuffer = new ByteArrayOutputStream();
		ProtocolWriter clientPayload = new ProtocolWriter(clientPayloadBuffer);
		// Layout: a 16-byte slot, the server nonce echoed, int 0, clientId, then five strings.
		clientPayload.write(ivp.getIV()); // replaced by the payload hash below
		clientPayload.write(serverNonceBytes);
		clientPayload.writeInt(0);
		clientPayload.write(this.clientId);
		clientPayload.writeString(osName);
		clientPayload.writeString(osVer);
		clientPayload.writeString(platform);
		clientPayload.writeString(version);
		clientPayload.writeString(this.username);
		clientPayload.flush();
		// NoPadding needs whole 16-byte blocks, so zeros are appended: a 115-byte payload gets 13
		// zeros and becomes 128.
		while ((clientPayloadBuffer.size() & 0x0F) != 0) {
			clientPayloadBuffer.write(0);
		}
		byte[] clientPayloadRaw = clientPayloadBuffer.toByteArray();
		this.sha1Digest.reset();
		// The slot receives the first 16 bytes of SHA1 over everything after it, the same rule
		// finishEncryptedHandshake applies to the reply.
		this.sha1Digest.update(clientPayloadRaw, 16, clientPayloadRaw.length-16);
		byte[] clientPayloadHash = this.sha1Digest.digest();
		System.arraycopy(clientPayloadHash, 0, clientPayloadRaw, 0, 16);
		// update rather than doFinal keeps the CBC chain running into the first writePacket, so
		// this must be the first data through encryptCipher.
		byte[] clientPayloadEncrypted = this.encryptCipher.update(clientPayloadRaw);

		byte[] mrdv1Payload;
		{
			ByteArrayOutputStream mrdv1PayloadBuffer = new ByteArrayOutputStream();
			ProtocolWriter mrdv1PayloadWriter = new ProtocolWriter(mrdv1PayloadBuffer);
			// Selector: 16 then SHA1(UTF-16LE(domainInfo + ":" + lowercased username)), or 8 then
			// the username string, or a single 0. The session key and the encrypted payload follow
			// either way.
			if ((flags & 0x10) != 0) {
				mrdv1PayloadWriter.writeByte(16);
				this.sha1Digest.reset();
				byte[] ms2mPassword = this.sha1Digest.digest(TextCodec.encodeUtf16le(domainInfo + ":" + this.username.toLowerCase()));
				mrdv1PayloadWriter.write(ms2mPassword);
			} else if ((flags & 0x8) != 0) {
				mrdv1PayloadWriter.writeByte(8);
				mrdv1PayloadWriter.writeString(this.username);
			} else {
				mrdv1PayloadWriter.write(0);
			}
			mrdv1PayloadWriter.write(this.sessionKey);
			mrdv1PayloadWriter.write(clientPayloadEncrypted);
			mrdv1PayloadWriter.flush();
			mrdv1Payload = mrdv1PayloadBuffer.toByteArray();
		}
		ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
		ProtocolWriter packet = new ProtocolWriter(packetBuffer);
		packet.write('P');
		packet.write('P');
		packet.write('C');
		packet.write('C');
		packet.writeInt(MessageType.C2S_CONNECT_RESPONSE.code);
		packet.writeInt(mrdv1Payload.length);
		packet.write(mrdv1Payload);
		packet.flush();
		this.output.write(packetBuffer.toByteArray());
		this.output.flush();

		this.state = State.AUTHENTICATING_WITH_SERVER;
		// With challengeMode set, every packet in both directions carries an 8-byte MAC.
		this.challengeMode = true;
	}

	/**
	 * Only reached from dispatch, so during the handshake on the connect thread, writing straight
	 * to output rather than through the queue. Only the low byte of the pong code is written, so
	 * the code must fit in one byte.
	 */
	private void sendPong() throws IOException {
		byte[] packet = new byte[12];
		packet[0] = 0x50; // P
		packet[1] = 0x50; // P
		packet[2] = 0x43; // C
		packet[3] = 0x43; // C
		packet[4] = (byte) MessageType.X2X_PONG.code; // message code
		packet[5] = 0; // ^^^
		packet[6] = 0; // ^^^
		packet[7] = 0; // ^^^
		packet[8] = 0; // payload length == 0
		packet[9] = 0; // ^^^
		packet[10] = 0; // ^^^
		packet[11] = 0; // ^^^
		this.output.write(packet);
		this.output.flush();
	}

	/**
	 * The rest of the reply must be a multiple of 16 and at least 64 bytes: a 16-byte checksum,
	 * the 32-byte session key echo and at least two ints. Decrypting with update advances the
	 * incoming chain, which deliver then continues.
	 */
	private void finishEncryptedHandshake(ProtocolReader reader) throws IOException, ProtocolException {
		int length = reader.available();
		byte[] buffer = new byte[length];
		if (reader.read(buffer) != length) {
			throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
		} else if ((length & 0x0F) != 0 || length < 64) {
			throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
		}
		byte[] fullResponse = this.decryptCipher.update(buffer);

		this.sha1Digest.reset();
		// The first 16 bytes must equal the start of SHA1 over everything after them.
		this.sha1Digest.update(fullResponse, 16, fullResponse.length-16);
		byte[] sha1 = this.sha1Digest.digest();
		for (int i = 0; i < 16; i++) {
			if (fullResponse[i] != sha1[i]) {
				throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
			}
		}

		// The server must return exactly the session key this client generated.
		for (int i = 0; i < 32; i++) {
			if (fullResponse[i + 16] != this.sessionKey[i]) {
				throw new ProtocolException(LanguageManager.translate("Network.HandshakeError"));
			}
		}

		// The inner stream covers everything from offset 48, which is fullResponse.length - 48
		// bytes.
		ByteArrayInputStream inner = new ByteArrayInputStream(fullResponse, 48, fullResponse.length-16-32); // 48: skip checksum(16)+client nonce(32)
		ProtocolReader innerReader = new ProtocolReader(inner);
		innerReader.readInt();
		int serverLanguageCrc = innerReader.readInt();
		int languageCrc = Application.getInstance().getPreferences().getInt("language.ini.crc", 0);
		// An update is wanted when the server reports a non-zero CRC and either no custom language
		// is installed or the CRC differs from the saved "language.ini.crc". A server CRC of 0
		// never triggers one.
		boolean languageUpdate = serverLanguageCrc != 0 && (!LanguageManager.hasCustomLanguage() || serverLanguageCrc != languageCrc);
		// Setting ready ends readHandshakeLoop after this frame and opens enqueue to callers.
		synchronized (this) {
			this.ready = true;
		}
		this.handler.sendMessage(this.handler.obtainMessage(MSG_AUTHENTICATED, languageUpdate ? 1 : 0, 0));
	}

	/**
	 * The trailing fields are optional: with at least 2 bytes a short is skipped, and with 4 more
	 * the language CRC is compared as in the encrypted case. A shorter reply simply means no
	 * update.
	 */
	private void finishPlainHandshake(ProtocolReader reader) throws IOException {
		boolean languageUpdate = false;
		if (reader.available() >= 2) {
			reader.readUnsignedShort();
			if (reader.available() >= 4) {
				int serverLanguageCrc = reader.readInt();
				int languageCrc = Application.getInstance().getPreferences().getInt("language.ini.crc", 0);
				languageUpdate = serverLanguageCrc != 0 && (!LanguageManager.hasCustomLanguage() || serverLanguageCrc != languageCrc);
			}
		}
		synchronized (this) {
			this.ready = true;
		}
		this.handler.sendMessage(this.handler.obtainMessage(MSG_AUTHENTICATED, languageUpdate ? 1 : 0, 0));
	}

	/**
	 * Server frames are refused while the relay has not yet accepted. Every handshake frame resets
	 * both timestamps, and an unknown message type ends the handshake with its code in the text.
	 */
	private void dispatch(int messageCode, byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ProtocolException {
		switch (this.state) {
		case WAITING_FOR_RELAY:
		case AUTHENTICATING_WITH_RELAY:
			throw new ProtocolException(true, LanguageManager.translate("Network.HandshakeError"));

		default:
			break;
		}

		synchronized (this) {
			this.lastReadTime = this.lastWriteTime = SystemClock.elapsedRealtime();
		}

		ProtocolReader reader = new ProtocolReader(new ByteArrayInputStream(payload));

		MessageType messageType = MessageType.fromCode(messageCode);
		switch (messageType) {
		case X2X_PING:
			this.sendPong();
			break;

		case S2C_CONNECT_CHALLENGE:
			this.onChallenge(reader);
			break;

		case S2C_CONNECT:
			this.onConnectResponse(reader);
			break;

		default:
			throw new ProtocolException(LanguageManager.format("Network.HandshakeUnknown", messageCode));
		}
	}

	/**
	 * For an unencrypted session the whole payload is the packet. When decrypting, the layout is
	 * [8-byte MAC if challengeMode][padding count][data][padding].
	 */
	private void deliver(byte[] data) throws Exception {
		int offset = 0, length = data.length;

		if (this.decryptCipher != null) {
			// CBC without padding only handles whole 16-byte blocks.
			if ((length & 0x0f) != 0) {
				throw new ProtocolException(LanguageManager.translate("Network.ErrorEncryptionData")); // not a multiple of 16
			}
			data = this.decryptCipher.update(data);

			if (this.challengeMode) {
				this.sha1Digest.reset();
				// The MAC is the first 8 bytes of SHA1 over everything after it, the mirror of
				// writePacket.
				this.sha1Digest.update(data, 8, data.length-8);
				byte[] sha1 = this.sha1Digest.digest();
				for (int i = 0; i < 8; i++) {
					if (data[i] != sha1[i]) {
						throw new ProtocolException(LanguageManager.translate("Network.ErrorEncryptionData"));
					}
				}

				offset = 8;
				length -= 8;
			}

			int padding = data[offset];
			// The count must be 0 to 15, and padding + 2 ≤ length leaves at least one data byte.
			// Example: a 32-byte frame in challengeMode gives offset 8 and length 24; a count of 5
			// then gives offset 9 and length 18.
			if (padding < 0 || padding > 0x0f || padding + 2 > length) {
				throw new Exception(LanguageManager.translate("Network.ErrorEncryptionCorrupt"));
			}
			offset++;
			length -= padding + 1;
		}

		// The Packet shares the decrypted array and is handed to the handler thread.
		Packet packet = new Packet(data, offset, length);
		this.handler.sendMessage(this.handler.obtainMessage(MSG_PACKET, packet));
	}

	/**
	 * Runs on the Handler's thread; messages posted before close but handled after it are dropped.
	 */
	@Override
	public boolean handleMessage(final Message message) {
		if (this.closed) {
			return true; // drop
		}

		switch (message.what) {
		case MSG_CONNECT_FAILED: {
			this.listener.onConnectFailed(this, (String)message.obj);
			break;
		}

		case MSG_LOST_CONNECTION: {
			boolean tryAnother = message.arg1 != 0;
			this.listener.onLostConnection(this, tryAnother);
			break;
		}

		case MSG_PACKET: {
			this.listener.onPacket(this, (Packet)message.obj);
			break;
		}

		case MSG_PROGRESS: {
			this.listener.onProgress(this, message.arg1);
			break;
		}

		case MSG_AUTHENTICATED: {
			boolean languageUpdate = message.arg1 != 0;
			this.listener.onAuthenticated(this, languageUpdate);
			break;
		}

		case MSG_RELAY_REDIRECT: {
			// The host travels in obj and the port in arg1.
			this.listener.onRelayRedirect(this, (String)message.obj, message.arg1);
			break;
		}

		case MSG_DISCONNECTED: {
			boolean tryAnother = message.arg2 != 0;
			// arg1 is the status code and arg2 the fatal flag.
			this.listener.onDisconnected(this, message.arg1, (String)message.obj, tryAnother);
			break;
		}
		}

		return true;
	}

	/**
	 * Builds [4-byte length][8-byte MAC if challengeMode][padding count][data][random padding].
	 * The length field counts everything after itself, matching readPacketLoop.
	 */
	private void writePacket(byte[] data) throws IOException, ShortBufferException {
		boolean challengeMode = this.challengeMode;
		// 8 bytes of MAC plus the padding-count byte, or only the padding-count byte
		int computedLength = (challengeMode ? 9 : this.encryptCipher != null ? 1 : 0) + data.length;
		// Example: in challengeMode with 20 data bytes, computedLength is 29, totalLength rounds
		// to 32 and the padding count is 3.
		boolean isEncrypted = this.encryptCipher != null;
		int totalLength = isEncrypted ? (computedLength + 15) & ~0x0f : computedLength;
		byte[] packet = new byte[totalLength + 4];

		byte[] header = packet;
		header[0] = (byte)(totalLength & 0xff);
		header[1] = (byte)(((totalLength >> 8) & 0xff));
		header[2] = (byte)(((totalLength >> 16) & 0xff));
		header[3] = (byte)(((totalLength >> 24) & 0xff));
		int offset = 4;
		if (isEncrypted) {
			// In challengeMode, bytes 4 to 11 are reserved for the MAC, which is filled in after
			// padding.
			int alignerOffset = challengeMode ? 12 : 4;
			packet[alignerOffset] = (byte)(totalLength - computedLength); // aligner
			offset = alignerOffset + 1;
		}
		System.arraycopy(data, 0, packet, offset, data.length);
		offset += data.length;

		if (this.encryptCipher != null) {
			// Pseudo-random bytes fill the gap up to the block boundary.
			while (computedLength < totalLength) {
				packet[offset] = (byte)this.random.nextInt(256);
				offset++;
				computedLength++;
			}

			if (this.challengeMode) {
				this.macDigest.reset();
				// The MAC covers the padding count, the data and the padding (totalLength - 8
				// bytes from offset 12). It uses macDigest because this runs on the write thread
				// while deliver uses sha1Digest.
				this.macDigest.update(packet, 12, totalLength-8);
				byte[] sha1 = this.macDigest.digest();
				System.arraycopy(sha1, 0, packet, 4, 8);
			}

			// Encryption is in place over everything after the length prefix. The continuing CBC
			// chain needs packets encrypted in sending order, which the single write thread
			// provides.
			this.encryptCipher.update(packet, 4, totalLength, packet, 4);
		}

		// Writing in 128 KiB chunks refreshes lastWriteTime and, for packets over 256 KiB, posts
		// rising whole-percent progress as in readPacketLoop.
		int written = 0;
		int prcProgress = 0;
		while (written < packet.length) {
			int writtenNow = Math.min(packet.length - written, 128*1024);
			this.output.write(packet, written, writtenNow);
			this.output.flush();
			written += writtenNow;
			synchronized (this) {
				this.lastWriteTime = SystemClock.elapsedRealtime();
			}

			if (packet.length > 256*1024) {
				int prc = (int) (written * 100L / packet.length);
				if (prc > prcProgress) {
					prcProgress = prc;
					this.handler.sendMessage(this.handler.obtainMessage(MSG_PROGRESS, prc, 0));
				}
			}
		}
	}

	/**
	 * Repeat calls return at once. The first call sets closed and notifies the write thread.
	 * Closing the socket makes the connect thread's blocking read fail, and its cleanup then
	 * closes the streams.
	 */
	public void close() {
		synchronized (this) {
			if (this.closed) {
				return;
			} else {
				this.closed = true;
				this.notify();
			}
		}

		try {
			this.socket.shutdownInput();
			this.socket.close();
		} catch (Exception e) {}
		this.writeThread.interrupt();
		this.connectThread.interrupt();
	}

	/**
	 * Data is silently dropped before the handshake completes or after close. The array is queued
	 * by reference, so the caller must not change it afterwards.
	 */
	public synchronized void enqueue(byte[] data) {
		if (this.ready && !this.closed) {
			this.pendingPackets.addLast(data);
			this.notify();
		}
	}

	/**
	 * elapsedRealtime is monotonic, so wall-clock changes do not affect either getter.
	 */
	public synchronized long getMillisSinceRead() {
		return SystemClock.elapsedRealtime() - this.lastReadTime;
	}

	public synchronized long getMillisSinceWrite() {
		return SystemClock.elapsedRealtime() - this.lastWriteTime;
	}

	/**
	 * Codes for messages posted to the Handler, read only by handleMessage.
	 */
	private static final int MSG_CONNECT_FAILED = 1;
	private static final int MSG_LOST_CONNECTION = 2;
	private static final int MSG_DISCONNECTED = 3;
	private static final int MSG_AUTHENTICATED = 4;
	private static final int MSG_PACKET = 5;
	private static final int MSG_RELAY_REDIRECT = 6;
	private static final int MSG_PROGRESS = 7;

	/**
	 * Message codes inside MDSR frames, read only by dispatchRelay.
	 */
	private static final int MSG_CHALLENGE = 2;
	private static final int MSG_REDIRECT = 3;
	private static final int MSG_ERROR = 4;
	private static final int MSG_ACCEPTED = 9;

	/**
	 * code is non-zero only for server or relay status codes; fatal reaches onDisconnected as
	 * tryAnother.
	 */
	private static final class ProtocolException extends Exception {
		public final int code;
		public final boolean fatal;

		public ProtocolException(int code, String message) {
			super(message);
			this.code = code;
			this.fatal = false;
		}

		public ProtocolException(String message) {
			super(message);
			this.code = 0;
			this.fatal = false;
		}

		public ProtocolException(boolean fatal, String message) {
			super(message);
			this.code = 0;
			this.fatal = fatal;
		}
	}
}
