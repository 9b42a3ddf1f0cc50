/*
 * Base class for the socket and HTTP transports. It holds the protocol constants, the connection
 * flag, the host, the RSA and AES engines and the session key, and writes and reads the frames
 * both transports use. A frame is a control byte, a 4-byte big-endian length and that many bytes;
 * plain data frames start their payload with a command byte and a protocol byte. Encrypted sends
 * wait on encMutex until a subclass stores aesKey after the key exchange and notifies.
 */
package shm.mobile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class ShConnection {
	public static final int RSA_KEY_LENGTH = 1024;

	public static final int AES_KEY_LENGTH = 256;

	public static final int AES_KEY_LENGTH_BYTES = AES_KEY_LENGTH / 8;

	public static final int HEADER_SIZE = 5; // CTL + 4 bytes LENGTH

	public static final int CTL_DATA_PLAIN = 0x00; // plain data packet
	
	public static final int CTL_DATA_ENCRYPTED = 0x01; // aes encrypted data packet

	public static final int CTL_SET_PUBLIC_KEY = 0x20; // public key follows

	public static final int CTL_SET_RANDOM_BYTES = 0x21; // random bytes follow

	public static final int CTL_SET_SESSION_KEY = 0x26; // rsa encrypted aes key

	public static final int CTL_KEEP_ALIVE = 0xF0;
	
	public static final int CTL_SET_HTTP_SESSION_ID = 0xFD;

	public static final int CTL_END_OF_HTTP_DATA = 0xFE;

	public static final int CTL_CLOSE_HTTP_CONNECTION = 0xFF;

	/**
	 * Monitor for the wait on aesKey; subclasses notify it after setting the key and when a
	 * session ends.
	 */
	protected Object encMutex = new Object();

	protected RSAEngine rsa = new RSAEngine();

	/**
	 * Used for both directions, so every use re-inits it under a lock on the engine.
	 */
	protected AESEngine aes = new AESEngine();

	/**
	 * Null until the key exchange finishes; subclasses reset it to null on each connect.
	 */
	protected KeyParameter aesKey;

	protected boolean connected;

	protected String host;

	public abstract void connect(
	String host,
	int port,
	ShConnectionListener listener,
	String proxyHost,
	int proxyPort)
	throws IOException;

	public abstract void close();

	/**
	 * Reads one whole frame, looping over short reads, and returns the payload only for plain data
	 * frames; any other frame is consumed and null is returned. Length bytes 00 00 01 02 give 258.
	 */
	public byte[] readPacket(
	InputStream in)

	throws IOException {
		byte[] packet = null;
		int ctl = in.read();
		if (ctl < 0)
			throw new IOException("Unexpected end of stream");
		int length; // 4 bytes length
		length = (in.read() & 255) << 24;
		length += (in.read() & 255) << 16;
		length += (in.read() & 255) << 8;
		length += (in.read() & 255);
		packet = new byte[length];
		for (int bytesRead = 0; bytesRead < length; ) {
			int n = in.read(packet, bytesRead, length - bytesRead);
			if (n < 0)
				throw new IOException("Unexpected end of stream");
			bytesRead += n;
		}
		return ctl == CTL_DATA_PLAIN ? packet : null;
	}

	public abstract void sendPacket(int cmd, int protocol, byte[] data);

	public abstract void sendPacket(
	int cmd,
	int protocol,
	byte[] data,
	int offset,
	int length);

	public void sendPacket(
	OutputStream out,
	int cmd,
	int protocol,
	byte[] data)
	throws IOException {
		sendPacket(out, cmd, protocol, data, 0, data == null ? 0 : data.length);
	}

	public void sendPacket(
	OutputStream out,
	int cmd,
	int protocol,
	byte[] data,
	int startIndex,
	int dataLength)

	throws IOException {
		synchronized (out) {
			// The length counts the command and protocol bytes, so a 10-byte payload gives length
			// 12 and a 17-byte frame.
			int length = data == null ? 2 : dataLength + 2;
			byte[] pak = new byte[HEADER_SIZE + length];
			pak[0] = (byte)CTL_DATA_PLAIN;
			pak[1] = (byte)(length >> 24);
			pak[2] = (byte)((length >> 16) & 0xFF);
			pak[3] = (byte)((length >> 8) & 0xFF);
			pak[4] = (byte)(length & 0xFF);
			pak[HEADER_SIZE] = (byte)cmd;
			pak[HEADER_SIZE + 1] = (byte)protocol;
			if (data != null)
				System.arraycopy(data, startIndex, pak, HEADER_SIZE + 2, dataLength);
			// One write of the whole frame under the stream lock keeps concurrent frames from
			// interleaving.
			out.write(pak);
		}
	}

	public abstract void sendPacketEncrypted(
	int cmd,
	int protocol,
	byte[] data);

	protected void sendPacketEncrypted(
	OutputStream out,
	int cmd,
	int protocol,
	byte[] data) {
		if (!connected)
			return;
		synchronized (encMutex) {
			// Waits only if no key is set yet; the subclass notifies after storing the key.
			if (aesKey == null) {
				try {
					encMutex.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		int length = data.length + 2; // Length of bytes to encrypt CMD & Proto & Data
		// Always adds 1 to 16 pad bytes: 30 data bytes give length 32, a 48-byte buffer and 16 pad
		// bytes of value 16. The receiver drops as many bytes as the last one says.
		byte[] b = new byte[(length / 16 + 1) * 16]; // Round up
		// Put Data in byte array
		b[0] = (byte)cmd;
		b[1] = (byte)protocol;
		System.arraycopy(data, 0, b, 2, data.length);
		// Generate Padding
		for (int i = length; i < b.length; i++)
			b[i] = (byte)(b.length - length);
		byte[] enc = new byte[b.length];
		try {
			synchronized (aes) {
				aes.init(true, aesKey);
				int e = 0;
				// processBlock returns the block size, so i steps through b one block at a time.
				for (int i = 0; i < b.length; i += e)
					e = aes.processBlock(b, i, enc, i);
			}
			// Header and ciphertext are written under the stream lock so they stay together.
			synchronized (out) {
				out.write(CTL_DATA_ENCRYPTED);
				// 4 bytes length
				out.write(enc.length >> 24);
				out.write(enc.length >> 16 & 0xff);
				out.write(enc.length >> 8 & 0xff);
				out.write(enc.length & 0xFF);
				// Write encrypted data
				out.write(enc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public String getHost() {
		return host;
	}

	public abstract StreamConnection getStreamConnection()
	throws IOException;
}
