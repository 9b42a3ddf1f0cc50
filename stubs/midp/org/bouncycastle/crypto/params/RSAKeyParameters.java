/*
 * Stand-in for the BouncyCastle lightweight crypto API (not usable here, see README):
 * only what the client calls.
 */
package org.bouncycastle.crypto.params;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.java.math.BigInteger;

public class RSAKeyParameters implements CipherParameters
{
	private BigInteger modulus;
	private BigInteger exponent;

	public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getExponent()
	{
		return exponent;
	}
}
