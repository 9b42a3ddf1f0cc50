/*
 * Acts as a second client over TCP port 6652. Each frame is one control byte, a 4-byte length and
 * a body. Each connection first reads a modulus and a random block, then builds a 32-byte AES key
 * that starts with that block. It sends the key raised to 65537 modulo the modulus, then encrypts
 * both ways with AES/ECB. A daemon thread turns each incoming frame into a Packet and queues it
 * for expect, and signIn chains an auth connection to a second one.
 */
package shm.mobile.it;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A second user for the tests: speaks the client's framed protocol to the stand-in server over TCP. */
public class Peer implements AutoCloseable {
	/** A received packet: command, proto byte and its 0-terminated fields (the rest, raw, in data). */
	public static class Packet {
		public int cmd, proto;
		public byte[] data;

		/**
		 * Splits data at each 0 byte and drops bytes after the last 0, so "a\0b\0" gives [a, b]
		 * and "a\0b" gives [a].
		 */
		public List<String> fields() {
			List<String> out = new ArrayList<>();
			int start = 0;
			for (int i = 0; i < data.length; i++)
				if (data[i] == 0) {
					out.add(new String(data, start, i - start, StandardCharsets.UTF_8));
					start = i + 1;
				}
			return out;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private Cipher enc, dec;
	/**
	 * Filled by the reader thread; expect removes packets from it, including ones it skips.
	 */
	public final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();

	/** Signs in with the proxy account, then logs in the IM account user/pass with the given proto byte. */
	public static Peer signIn(String proxyUser, String proxyPass, int proto, String user, String pass) throws Exception {
		Peer auth = new Peer("auth.im-service.example");
		auth.sendPlain(240, 0, "test".getBytes());
		auth.sendPlain(241, 0, "1.0.0".getBytes());
		auth.send(242, 0, proxyUser + "\0" + proxyPass + "\0");
		// The reply's second field names the host for the session connection, and its first field
		// is sent to that host.
		List<String> reply = auth.expect(242).fields();
		auth.close();
		Peer peer = new Peer(reply.get(1));
		peer.send(244, 0, reply.get(0));
		peer.expect(244);
		peer.send(0, proto, user + "\0" + pass + "\0");
		Packet login = peer.expect(0);
		// Any data in the login reply is taken as an error message.
		if (login.data.length > 0)
			throw new IOException(login.text());
		return peer;
	}

	Peer(String host) throws Exception {
		socket = new Socket(host, 6652);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		BigInteger modulus = new BigInteger(readFrame()[1]);
		byte[] key = new byte[32];
		byte[] random = readFrame()[1];
		new SecureRandom().nextBytes(key);
		// The server's random bytes overwrite the start of the key; a block longer than 32 bytes
		// would make arraycopy throw.
		System.arraycopy(random, 0, key, 0, random.length);
		byte[] rsa = new BigInteger(1, key).modPow(BigInteger.valueOf(65537), modulus).toByteArray();
		// toByteArray can add a leading zero byte or come out short, so the result is
		// right-aligned in the modulus's byte length: a 1024-bit modulus gives 128 bytes, and a
		// 129-byte result loses its leading byte.
		byte[] block = new byte[(modulus.bitLength() + 7) / 8];
		int n = Math.min(rsa.length, block.length);
		System.arraycopy(rsa, rsa.length - n, block, block.length - n, n);
		writeFrame(0x26, block);
		// No cipher padding here: send adds its own padding, and readLoop strips it.
		enc = Cipher.getInstance("AES/ECB/NoPadding");
		enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		dec = Cipher.getInstance("AES/ECB/NoPadding");
		dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		Thread reader = new Thread(this::readLoop);
		reader.setDaemon(true);
		reader.start();
	}

	private byte[][] readFrame() throws IOException {
		int ctl = in.readUnsignedByte();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return new byte[][] { { (byte) ctl }, body };
	}

	private void readLoop() {
		try {
			while (true) {
				byte[][] frame = readFrame();
				byte[] body = frame[1];
				if (frame[0][0] == 1) {
					body = dec.doFinal(body);
					// The last byte gives the pad length to cut off.
					body = java.util.Arrays.copyOf(body, body.length - body[body.length - 1]);
				} else if (frame[0][0] != 0)
					continue;
				Packet p = new Packet();
				p.cmd = body[0] & 255;
				p.proto = body[1] & 255;
				p.data = java.util.Arrays.copyOfRange(body, 2, body.length);
				received.add(p);
			}
		} catch (Exception e) {
			// closed
		}
	}

	/**
	 * Synchronized so the three writes of one frame never interleave with another sender's.
	 */
	private synchronized void writeFrame(int ctl, byte[] body) throws IOException {
		out.writeByte(ctl);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	public void sendPlain(int cmd, int proto, byte[] payload) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(cmd);
		b.write(proto);
		b.write(payload);
		writeFrame(0, b.toByteArray());
	}

	/** Sends text encrypted, written as the client writes it (modified UTF-8). */
	public void send(int cmd, int proto, String text) throws Exception {
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		new DataOutputStream(utf).writeUTF(text);
		byte[] t = utf.toByteArray();
		// writeUTF puts a 2-byte length first. Those bytes are dropped, and cmd and proto take
		// their place, so length is the text bytes plus 2.
		int length = t.length - 2 + 2;
		// Rounds up to the next multiple of 16 and always adds at least one byte: length 10 gives
		// 16 with 6 pad bytes of 6, and length 16 gives 32 with 16 bytes of 16.
		byte[] plain = new byte[(length / 16 + 1) * 16];
		plain[0] = (byte) cmd;
		plain[1] = (byte) proto;
		System.arraycopy(t, 2, plain, 2, t.length - 2);
		for (int i = length; i < plain.length; i++)
			plain[i] = (byte) (plain.length - length);
		writeFrame(1, enc.doFinal(plain));
	}

	/** The next packet with this command, skipping others; fails after 10 s. */
	public Packet expect(int cmd) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each poll waits only for the time left.
			Packet p = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (p != null && p.cmd == cmd)
				return p;
		}
		throw new AssertionError("no packet " + cmd);
	}

	@Override
	public void close() throws IOException {
		// Closing the socket makes the reader's blocked read throw, which ends readLoop.
		socket.close();
	}
}
