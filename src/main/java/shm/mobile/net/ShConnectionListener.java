/*
 * Callbacks a transport uses to deliver plain payloads and report disconnection.
 */
package shm.mobile.net;

public interface ShConnectionListener {
	public void packetReceived(byte[] b, int length);
	public void disconnected();
}
