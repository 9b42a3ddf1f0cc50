/*
 * Carries the packet protocol over one persistent socket, tunnelled through an HTTP proxy with
 * CONNECT when the port is 443. connect opens the socket and does the proxy handshake if needed.
 * It then starts a Receiver thread that reads frames in a loop and a PingThread that sends
 * keep-alive frames; closeConnection stops both by clearing connected, closing the streams and
 * flagging the threads. Caller writes, the receiver's key reply and pings all lock on the same
 * output stream. The server's public key and random bytes arrive as frames, and the reply carrying
 * the session key unblocks encrypted sends.
 */
package shm.mobile.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.java.math.BigInteger;

import shm.mobile.shgui.Screen;

public class SocketShConnection extends ShConnection {

	private SocketConnection conn;

	private DataInputStream in;

	private DataOutputStream out;

	private boolean useProxy;

	private ShConnectionListener listener;

	private Receiver receiver;

	private PingThread pingThread;

	private String proxyHost;

	private int port;

	private int proxyPort;

	public void connect(
	String host,
	int port,
	ShConnectionListener listener,
	String proxyHost,
	int proxyPort)

	throws IOException {
		if (connected)
			throw new RuntimeException("Already connected.");
		// Set use of proxy when port is 443 (SSL)
		useProxy = port == 443;
		aesKey = null;
		this.listener = listener;
		this.host = host;
		this.port = port;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		// Through the proxy the socket goes to the proxy host, and the CONNECT request then names
		// host on port 443.
		if (useProxy)
			conn = (SocketConnection)Connector.open(
				"socket://" + proxyHost + ":" + proxyPort, Connector.READ_WRITE);
		else
			conn = (SocketConnection)Connector.open(
				"socket://" + host + ":" + port, Connector.READ_WRITE);
		// Socket options are best effort; failures are ignored.
		try {
			conn.setSocketOption(SocketConnection.KEEPALIVE, 1);
		} catch (Exception e) {}
		try {
			conn.setSocketOption(SocketConnection.DELAY, 0);
		} catch (Exception e) {}
		in = conn.openDataInputStream();
		out = conn.openDataOutputStream();
		// If the handshake fails, the streams and socket are closed before the error is rethrown.
		if (useProxy) try { // process proxy headers manually only if needed
			processProxyHeaders(in, out, host);
		} catch (IOException e) {
			in.close();
			out.close();
			conn.close();
			throw e;
		}
		// connected is set only after the handshake, just before the reader and ping threads
		// start.
		connected = true;
		receiver = new Receiver( this );
		pingThread = new PingThread( this );
		receiver.start();
		pingThread.start();
	}

	/**
	 * Sends CONNECT and reads the reply one byte at a time until a blank line, so no byte after
	 * the headers is taken from the stream. A line holding only CR LF after a text line ends the
	 * loop, and only a 200 status line passes.
	 */
	private void processProxyHeaders(
	InputStream in,
	OutputStream out,
	String host)
	throws IOException {
		out
			.write(("CONNECT " + host + ":443 HTTP/1.1\r\n"
				+ "Proxy-Connection: keep-alive\r\nHost: " + host + "\r\n" + "\r\n")
				.getBytes());
		out.flush();
		// read headers
		boolean lineHasText = true;
		StringBuffer sb = new StringBuffer();
		while (true) {
			int k = in.read();
			if (k < 0)
				throw new IOException( "Connection failed." );
			sb.append((char)k);
			if (k == '\n') {
				if (lineHasText == false)
					break;
				lineHasText = false;
			} else if (k != '\r') {
				lineHasText = true;
			}
		}
		if (sb.toString().startsWith("HTTP/1.1 200")
			|| sb.toString().startsWith("HTTP/1.0 200")) {
			return;
		} else {
			throw new IOException( "Connection failed." );
		}
	}

	private void sendControlPacket(
	int ctl,
	byte[] data)

	throws IOException {
		// Locked on the same stream as data frames and flushed, so pings and key replies go out
		// whole and at once.
		synchronized (out) {
			out.write(ctl);
			out.writeInt(data == null ? 0 : data.length);
			if (data != null)
				out.write(data);
			out.flush();
		}
	}

	public void sendPacket(
	int cmd,
	int protocol,
	byte[] data,
	int offset,
	int length) {
		try {
			sendPacket(out, cmd, protocol, data, offset, length);
			out.flush();
		} catch (Exception e) {
			// Only the first failure while connected tears the connection down and tells the
			// listener.
			if (connected) {
				closeConnection();
				listener.disconnected();
			}
		}
	}

	public void sendPacket(
	int cmd,
	int protocol,
	byte[] data) {
		try {
			sendPacket(out, cmd, protocol, data, 0, data == null ? 0 : data.length);
			out.flush();
		} catch (Exception e) {
			if (connected) {
				closeConnection();
				listener.disconnected();
			}
		}
	}

	public void sendPacketEncrypted(
	int cmd,
	int protocol,
	byte[] data) {
		try {
			sendPacketEncrypted(out, cmd, protocol, data);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (connected) {
				closeConnection();
				listener.disconnected();
			}
		}
	}

	public void close() {
		if (connected) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
			closeConnection();
			// The receiver may call close() from a listener callback; joining itself would never
			// return, so the joins are skipped then.
			if (Thread.currentThread() != receiver) {
				try {
					receiver.join();
				} catch (Exception e) {}
				try {
					pingThread.join();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Sends a keep-alive frame every 9 s through the proxy or every 180 s direct. die() wakes it
	 * early through notifyAll so it exits without waiting out the interval.
	 */
	static class PingThread extends Thread {
		private boolean deadFlag;
		final SocketShConnection owner;

		PingThread(
				SocketShConnection owner) {
			this.owner = owner;
			deadFlag = false;
		}

		public void die() {
			synchronized (this) {
				deadFlag = true;
				notifyAll();
			}
		}

		public void run() {
			while (!deadFlag) {
				synchronized (this) {
					// The flag is checked again under the lock, so a die() that came just before
					// the wait is not missed.
					if (deadFlag)
						break;
					try {
						if (owner.useProxy)
							wait(9000);
						else
							wait(180000);
					} catch (Exception e) {}
				}
				if (deadFlag)
					break;
				try {
					owner.sendControlPacket(CTL_KEEP_ALIVE, null);
				} catch (Exception e) {
					Screen.showError(e.toString());
					if (owner.connected) {
						owner.listener.disconnected();
						owner.closeConnection();
					}
				}
			}
		}
	}

	/**
	 * Reads one frame on the receiver thread; keep-alive and other unhandled control values are
	 * read and dropped.
	 */
	private void readPacket()
	throws IOException {
		int ctl = in.read();
		int length = in.readInt();
		byte[] data = new byte[length];
		in.readFully(data);
		switch (ctl) {
			case CTL_DATA_PLAIN :
				listener.packetReceived(data, data.length);
				break;
			case CTL_DATA_ENCRYPTED :
				byte[] dec = new byte[data.length];
				synchronized (aes) {
					aes.init(false, aesKey);
					int e = 0;
					for (int i = 0; i < data.length; i += e)
						e = aes.processBlock(data, i, dec, i);
					// The last byte holds the pad count, so only unpadded bytes reach the
					// listener; the callback runs while the engine lock is held.
					listener.packetReceived(dec, dec.length - dec[dec.length - 1]);
				}
				break;
			case CTL_SET_PUBLIC_KEY :
				rsa.init(true, new RSAKeyParameters(
					false,
					new BigInteger(data),
					BigInteger.valueOf(65537))); // fixed public exponent
				break;
			case CTL_SET_RANDOM_BYTES :
				// generate a random 256bit AES key
				byte[] aesKeyBytes = new byte[AES_KEY_LENGTH_BYTES];
				Random random = new Random();
				// A payload longer than the key makes this copy throw, which ends the receiver.
				System.arraycopy(data, 0, aesKeyBytes, 0, length);
				for (int i = length; i < aesKeyBytes.length; ++i)
					aesKeyBytes[i] = (byte)random.nextInt();
				// generate RSA encrypted AES key
				synchronized (encMutex) {
					aesKey = new KeyParameter(aesKeyBytes);
					// send encrypted AES key
					sendControlPacket(CTL_SET_SESSION_KEY, rsa.processBlock(
						aesKeyBytes,
						0,
						aesKeyBytes.length));
					encMutex.notifyAll();
				}
				break;
		}
	}

	/**
	 * die() only sets the flag. A read blocked on the socket ends when closeConnection closes the
	 * stream and the read throws, and connected is then already false, so the listener is not told
	 * twice.
	 */
	static class Receiver extends Thread {
		private boolean deadFlag;
		final SocketShConnection owner;

		Receiver(
				SocketShConnection owner) {
			this.owner = owner;
			deadFlag = false;
		}

		public void die() {
			deadFlag = true;
		}

		public void run() {
			try {
				while (!deadFlag)
					owner.readPacket();
			} catch (Exception e) {
				e.printStackTrace();
				if (owner.connected) {
					owner.closeConnection();
					if (owner.listener != null)
						owner.listener.disconnected();
				}
			}
		}
	}

	private void closeConnection() {
		// connected is cleared first so concurrent error paths skip their own teardown and
		// notification.
		connected = false;
		try {
			out.close();
		} catch (Exception e) {}
		try {
			in.close();
		} catch (Exception e) {}
		try {
			conn.close();
		} catch (Exception e) {}
		pingThread.die();
		receiver.die();
	}

	/**
	 * Opens a second socket to the same endpoint, with the same proxy handshake, for a caller that
	 * speaks frames directly. The wrapper flushes pending output when the input stream is
	 * requested, and close shuts the input and the socket.
	 */
	public StreamConnection getStreamConnection()
	throws IOException {
		final SocketConnection conn;
		if (useProxy)
			conn = (SocketConnection)Connector.open(
				"socket://" + proxyHost + ":" + proxyPort, Connector.READ_WRITE);
		else
			conn = (SocketConnection)Connector.open(
				"socket://" + host + ":" + port, Connector.READ_WRITE);
		try {
			conn.setSocketOption(SocketConnection.KEEPALIVE, 1);
		} catch (Exception e) {}
		try {
			conn.setSocketOption(SocketConnection.DELAY, 0);
		} catch (Exception e) {}
		final OutputStream out = conn.openOutputStream();
		final InputStream in = conn.openInputStream();
		try {
			if (useProxy)
				processProxyHeaders(in, out, host);
			// skip the two initial packets sent by the server
			readPacket(in);
			readPacket(in);
		} catch (IOException e) {
			// On failure everything opened here is closed before the error is rethrown.
			in.close();
			out.close();
			conn.close();
			throw e;
		}
		StreamConnection res = new StreamConnection() {
			public void close() throws IOException {
				try {
					in.close();
				} catch (Exception e) {
				}
				conn.close();
			}
			public OutputStream openOutputStream()
			throws IOException {
				return out;
			}
			public InputStream openInputStream()
			throws IOException {
				out.flush();
				return in;
			}
			// The data-stream variants return null.
			public DataOutputStream openDataOutputStream()
			throws IOException {
				return null;
			}
			public DataInputStream openDataInputStream()
			throws IOException {
				return null;
			}
		};
		return res;
	}
}
