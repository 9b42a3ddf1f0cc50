/*
 * Stand-in for the BouncyCastle lightweight crypto API (not usable here, see README):
 * only what the client calls.
 */
package org.bouncycastle.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

public class KeyParameter implements CipherParameters
{
	private byte[] key;

	public KeyParameter(byte[] key)
	{
		this.key = key;
	}

	public byte[] getKey()
	{
		return key;
	}
}
