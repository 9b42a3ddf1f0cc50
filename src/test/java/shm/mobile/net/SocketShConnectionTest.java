/*
 * Makes a connect fail on a refused port, then reuses the same SocketShConnection for a live
 * loopback server.
 */
package shm.mobile.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The socket transport: a connect that fails leaves the connection free for the next connect. */
public class SocketShConnectionTest {
	@Test
	public void connectsAgainAfterAFailedConnect() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// Port 0 picks a free port; closing the socket at once leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 1, lo);
		closed.close();
		ShConnectionListener listener = new ShConnectionListener() {
			public void packetReceived(byte[] b, int length) {
			}

			public void disconnected() {
			}
		};
		SocketShConnection conn = new SocketShConnection();
		try {
			conn.connect("127.0.0.1", closed.getLocalPort(), listener, null, 0);
			fail("connected to a closed port");
		} catch (IOException expected) {
		}
		// The OS completes the handshake into the backlog of 1, so connect succeeds without any
		// accept.
		try (ServerSocket server = new ServerSocket(0, 1, lo)) {
			conn.connect("127.0.0.1", server.getLocalPort(), listener, null, 0);
			assertTrue(conn.isConnected());
			conn.close();
		}
	}
}
