/*
 * Stand-in for the BouncyCastle AES engine (not usable here, see README): one 16-byte block at a
 * time, handed to the JDK's AES/ECB/NoPadding.
 */
package org.bouncycastle.crypto.engines;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class AESEngine implements BlockCipher
{
	private Cipher cipher;

	public void init(boolean forEncryption, CipherParameters params)
	throws IllegalArgumentException
	{
		try
		{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(((KeyParameter)params).getKey(), "AES"));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}

	public String getAlgorithmName()
	{
		return "AES";
	}

	public int getBlockSize()
	{
		return 16;
	}

	public int processBlock(byte[] inBuf, int inOff, byte[] outBuf, int outOff)
	{
		try
		{
			return cipher.update(inBuf, inOff, 16, outBuf, outOff);
		}
		catch (Exception e)
		{
			// Too-short input or output buffers end here as IllegalStateException, whereas
			// BouncyCastle's AESEngine throws DataLengthException or OutputLengthException for
			// them.
			throw new IllegalStateException(e.toString());
		}
	}

	public void reset()
	{
	}
}
