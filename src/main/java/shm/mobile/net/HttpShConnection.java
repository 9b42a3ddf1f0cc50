/*
 * Carries the packet protocol over a series of short HTTP POST requests rather than a lasting
 * socket. Callers append framed packets to a shared byte queue and wake the ConnectionThread. On
 * each cycle that thread posts the whole queue plus an end-of-data marker, then reads reply frames
 * until the response ends, handling key exchange and session-ID frames, and waits before polling
 * again. connect blocks until the first request succeeds or the thread gives up. close queues a
 * close-control frame, wakes the thread and joins it, so frames still queued go out in a last
 * request before the thread exits.
 */
package shm.mobile.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.java.math.BigInteger;

public class HttpShConnection extends ShConnection {
	/**
	 * State before the first successful request and after each finished request; connect() waits
	 * while the thread is in this state.
	 */
	private static final int CONNECTION_CLOSED = 1;

	private static final int CONNECTION_OPEN = 2;

	/**
	 * Set when the server sends a close-control frame while connected, or when a failed request is
	 * not retried; it ends the run loop.
	 */
	private static final int CONNECTION_RESET = 3;

	/**
	 * Retries allowed after a failed request once a request has succeeded; the waits grow as 2, 4
	 * and 6 seconds.
	 */
	private static final int NRETRIES = 3;

	private ShConnectionListener listener;

	/**
	 * Outgoing frames waiting for the next POST; the send methods fill it, sendData drains it, and
	 * both sides lock on the stream itself.
	 */
	private ByteArrayOutputStream queue = new ByteArrayOutputStream();

	private ConnectionThread connThread;

	/**
	 * Starts at 0, so a failure on the very first request is not retried and connect() fails.
	 */
	private int retries;

	public void connect(
	String host,
	int port,
	ShConnectionListener listener,
	String proxyHost,
	int proxyPort)
	throws IOException {
		if (connected)
			throw new RuntimeException("Already connected.");
		// A new session starts with no leftover frames and no key, so encrypted sends block until
		// the new key exchange finishes.
		queue.reset();
		aesKey = null;
		// Set before starting the thread because its run loop only keeps going while connected is
		// true or frames are queued.
		connected = true;
		this.host = host;
		this.listener = listener;
		connThread = new ConnectionThread( this );
		connThread.start();
		// wait until the connection is obtained
		synchronized (connThread) {
			// The thread notifies this monitor after its first successful POST and again when it
			// exits, so the wait ends either way.
			if (connThread.state == CONNECTION_CLOSED) try {
				connThread.wait();
			} catch (Exception e) {}
		}
		// The thread clears connected when it gives up, which is how a failed first request
		// reaches the caller.
		if (!connected) throw new IOException("Connection failed");
	}

	private void sendControlPacket(
	int ctl,
	byte[] data) {
		try {
			synchronized (queue) {
				// Frame layout is a control byte, a 4-byte big-endian length, then the payload; a
				// 128-byte payload gives the length bytes 0, 0, 0, 0x80.
				queue.write(ctl);
				int length = data == null ? 0 : data.length;
				queue.write(length >> 24);
				queue.write(length >> 16 & 0xff);
				queue.write(length >> 8 & 0xff);
				queue.write(length & 0xff);
				if (data != null)
					queue.write(data);
			}
			// Wakes the thread from its between-poll wait so the frame goes out without waiting
			// out the delay.
			synchronized (connThread) {
				connThread.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPacket(
	int cmd,
	int protocol,
	byte[] data) {
		if (!connected)
			return;
		try {
			sendPacket(queue, cmd, protocol, data, 0, data == null ? 0 : data.length);
			synchronized(connThread) {
				connThread.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPacket(
	int cmd,
	int protocol,
	byte[] data,
	int offset,
	int length) {
		if (!connected)
			return;
		try {
			sendPacket(queue, cmd, protocol, data, offset, length);
			synchronized(connThread) {
				connThread.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPacketEncrypted(
	int cmd,
	int protocol,
	byte[] data) {
		// The base method returns at once when not connected and may block until the session key
		// is set.
		sendPacketEncrypted(queue, cmd, protocol, data);
		synchronized(connThread) {
			connThread.notifyAll();
		}
	}

	public void close() {
		// Queuing the close frame and clearing connected under the queue lock keeps the thread's
		// end-of-post check from seeing one change without the other.
		synchronized (queue) {
			if (connected) {
				sendControlPacket(CTL_CLOSE_HTTP_CONNECTION, null);
				connected = false;
			}
		}
		synchronized (connThread) {
			connThread.notifyAll();
		}
		try {
			// Returns once the thread has posted the remaining queue, including the close frame,
			// and left its loop.
			connThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the poll cycle for one connect() call: open, post queued frames, read the response,
	 * then wait. Its monitor serves both for the poll delay and for waking connect().
	 */
	static class ConnectionThread extends Thread {
		private DataInputStream in;

		private OutputStream out;

		/**
		 * Path segment sent by the server in a session-ID frame and added to every later request
		 * URL, so the server can link the requests.
		 */
		private String sessionID;

		private HttpConnection connection;

		int state;

		/**
		 * Milliseconds to wait between polls, recomputed from connActivity after each cycle.
		 */
		int delay;

		/**
		 * Count of consecutive cycles with no traffic, capped at 30.
		 */
		int inactiveConnections;

		boolean connActivity;
		
		final HttpShConnection owner;

		ConnectionThread(HttpShConnection owner) {
			this.owner = owner;
			sessionID = null;
			state = CONNECTION_CLOSED;
		}

		void closeConnection() {
			// A reset state is kept so the run loop still ends after this close.
			if (state != CONNECTION_RESET)
				state = CONNECTION_CLOSED;
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts the queue as one body followed by the end-of-data frame. The queue is reset only
		 * after both writes, so if a write throws the frames stay queued for the retry.
		 */
		private void sendData() throws Exception {
			synchronized (owner.queue) {
				// End Of HTTP Data (Close the HTTP Connection, when no data is available)
				try {
					if(owner.queue.size() > 0) {
						out.write(owner.queue.toByteArray());
						connActivity = true;
					}
					out.write(new byte[] { (byte)CTL_END_OF_HTTP_DATA, 0, 0, 0, 0 });
					owner.queue.reset();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}

		/**
		 * Reads one frame. At the end of the response read() returns -1 and readInt() throws,
		 * which is the normal way the read loop in run ends.
		 */
		private void readPacket() throws IOException {
			int ctl = in.read();
			int length = in.readInt();
			byte[] data = new byte[length];
			in.readFully(data);
			connActivity = true;
			switch (ctl) {
				case CTL_DATA_PLAIN :
					owner.listener.packetReceived(data, data.length);
					break;
				case CTL_DATA_ENCRYPTED :
					byte[] dec = new byte[data.length];
					synchronized (owner.aes) {
						owner.aes.init(false, owner.aesKey);
						// processBlock returns the bytes it consumed, one 16-byte block, so i
						// walks the ciphertext block by block. The shared engine is locked because
						// senders use it too.
						for (int i = 0; i < data.length; i += owner.aes.processBlock(data, i, dec, i))
							;
					}
					// The last plaintext byte holds the pad count, so the listener sees only the
					// unpadded bytes; a 32-byte plaintext ending in 14 delivers 18 bytes.
					owner.listener.packetReceived(dec, dec.length - dec[dec.length - 1]);
					break;
				case CTL_SET_PUBLIC_KEY :
					// The payload is the modulus as big-endian two's-complement bytes; the engine
					// is set to encrypt with the server's public key.
					owner.rsa.init(true, new RSAKeyParameters(
						false,
						new BigInteger(data),
						BigInteger.valueOf(65537))); // fixed public exponent
					break;
				case CTL_SET_RANDOM_BYTES :
					// generate a random 256bit AES key
					byte[] aesKeyBytes = new byte[AES_KEY_LENGTH_BYTES];
					Random random = new Random();
					// The server's bytes fill the start of the key and local random bytes fill the
					// rest. A payload longer than the key makes this copy throw, which ends the
					// read loop.
					System.arraycopy(data, 0, aesKeyBytes, 0, length);
					for (int i = length; i < aesKeyBytes.length; ++i)
						aesKeyBytes[i] = (byte)random.nextInt();
					// generate RSA encrypted AES key
					synchronized (owner.encMutex) {
						// The session-key frame is queued before notifyAll, so encrypted frames
						// from woken senders land behind it in the queue.
						owner.aesKey = new KeyParameter(aesKeyBytes);
						// send encrypted AES key
						owner.sendControlPacket(CTL_SET_SESSION_KEY,
								owner.rsa.processBlock(aesKeyBytes, 0, aesKeyBytes.length));
						owner.encMutex.notifyAll();
					}
					break;
				case CTL_SET_HTTP_SESSION_ID :
					sessionID = new String(data, 0, length);
					break;
				case CTL_CLOSE_HTTP_CONNECTION :
					// set the connection state to reset, in order not to
					// distract receiver if the exit is intended
					if (owner.connected)
						state = CONNECTION_RESET;
					break;
			}
		}

		private void connect() throws Exception {
			// Each cycle opens a fresh connection; once a session ID is known it becomes the path.
			connection = (HttpConnection)Connector.open(
					"http://" + owner.host + "/" +
					(sessionID != null ? sessionID : ""), Connector.READ_WRITE);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection","close");
			connActivity = false;
		}

		public void run() {
			// Keeps polling while connected, and after close until the queue is drained, unless
			// the session was reset.
			while ((owner.connected || owner.queue.size() > 0) &&
					state != CONNECTION_RESET) {
				try {
					connect();
					out = connection.openOutputStream();
					// Send data
					sendData();
					out.close();
					// If we have to close the connection
					synchronized(owner.queue) {
						// After close() the last post carried the close frame, so no response is
						// read.
						if (!owner.connected && owner.queue.size() == 0) {
							closeConnection();
							break;
						}
					}
					// Reset No. of Retries &
					// SET connection as opened
					owner.retries = NRETRIES;
					state = CONNECTION_OPEN;
					// Wakes a connect() that is waiting on the first successful post.
					synchronized (this) {
						notifyAll();
					}
					// Receive Data
					in = connection.openDataInputStream();
					// Read errors, including the end of the response, just end this cycle.
					try {
						do {
							readPacket();
						} while (state != CONNECTION_RESET);
					} catch (Exception e) {}
					closeConnection();
					// Wait if we don't have to reset the connection
					if (state != CONNECTION_RESET) {
						// Update delay between connections according to precedence
						if(connActivity) {
							delay = 2000;
							inactiveConnections = 0;
						}else{
							if(inactiveConnections < 30) {
								inactiveConnections++;
								if(inactiveConnections > 10)
									delay = (2000 + ((inactiveConnections-10)*1000));
							}
						}
						// Wait before next connection
						try {
							synchronized (this) {
								wait(delay);
							}
						} catch (Exception e) {}
					} else { // Close the connection if it is resetted
						// Only a session that was still connected reports the disconnection, and
						// only once.
						if (owner.connected) {
							owner.connected = false;
							if (owner.listener != null)
								owner.listener.disconnected();
						}
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					closeConnection();
					if (owner.retries > 0) { // Retry with a small delay, if we had a prior connection
						synchronized (this) {
							try {
								// Waits 2 s, 4 s, then 6 s as retries counts down from 3 to 1.
								wait(2000 * (NRETRIES - owner.retries + 1));
							} catch (Exception e) {}
						}
						owner.retries--;
						continue;
					}
					// With no retries left the session ends and the listener is told.
					if (owner.connected) {
						owner.connected = false;
						state = CONNECTION_RESET;
						owner.listener.disconnected();
					}
					break;
				}
			}
			// mark as disconnected and wake up all waiting threads
			owner.connected = false;
			synchronized (owner.encMutex) {
				owner.encMutex.notifyAll();
			}
			synchronized(this) {
				notifyAll();
			}
		}
	}

	/**
	 * Opens a one-off POST outside the session thread and exposes it as a StreamConnection. The
	 * caller writes frames to the output; openInputStream ends and sends the body before returning
	 * the response; close adds close and end-of-data frames before closing.
	 */
	public StreamConnection getStreamConnection()
	throws IOException {
		final HttpConnection conn = (HttpConnection)Connector.open("http://" + host + "/", Connector.READ_WRITE);
		final OutputStream out;
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection","close");
			out = conn.openOutputStream();
		} catch (IOException e) {
			conn.close();
			throw e;
		}
		StreamConnection res = new StreamConnection() {
			public void close() throws IOException {
				synchronized (out) {
					// Write failures are ignored, which covers a body already closed by
					// openInputStream; the connection is closed either way.
					try {
						// DISC PACKET
						out.write(CTL_CLOSE_HTTP_CONNECTION);
						out.write(0);
						out.write(0);
						out.write(0);
						out.write(0);
						// End Of HTTP Data (Close the HTTP Connection, when no data is available)
						out.write(CTL_END_OF_HTTP_DATA);
						out.write(0);
						out.write(0);
						out.write(0);
						out.write(0);
						out.close();
					} catch (Exception e) {
					}
					conn.close();
				}
			}
			
			public OutputStream openOutputStream()
			throws IOException {
				return out;
			}
			
			public InputStream openInputStream()
			throws IOException {
				synchronized (out) {
					// End Of HTTP Data
					out.write(CTL_END_OF_HTTP_DATA);
					out.write(0);
					out.write(0);
					out.write(0);
					out.write(0);
					out.close();
				}
				return conn.openInputStream();
			}
			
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
