/*
 * Stand-in for the BouncyCastle RSA engine (not usable here, see README): raw RSA, no padding,
 * the output padded to the modulus length.
 */
package org.bouncycastle.crypto.engines;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.java.math.BigInteger;

public class RSAEngine implements AsymmetricBlockCipher
{
	private RSAKeyParameters key;

	public void init(boolean forEncryption, CipherParameters param)
	{
		key = (RSAKeyParameters)param;
	}

	public int getInputBlockSize()
	{
		return (key.getModulus().bitLength() + 7) / 8;
	}

	public int getOutputBlockSize()
	{
		return (key.getModulus().bitLength() + 7) / 8;
	}

	public byte[] processBlock(byte[] in, int inOff, int len)
	{
		byte[] block = new byte[len + 1];
		System.arraycopy(in, inOff, block, 1, len);
		byte[] result = new BigInteger(block).modPow(key.getExponent(), key.getModulus()).toByteArray();
		byte[] out = new byte[getOutputBlockSize()];
		int n = Math.min(result.length, out.length);
		System.arraycopy(result, result.length - n, out, out.length - n, n);
		return out;
	}
}
