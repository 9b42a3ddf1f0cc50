/*
 * Stand-in for the BouncyCastle big integer of its CLDC build (not usable here, see README):
 * only what the client calls, handing the arithmetic to java.math.BigInteger.
 */
package org.bouncycastle.java.math;

public class BigInteger
{
	final java.math.BigInteger value;

	public BigInteger(byte[] bytes)
	{
		value = new java.math.BigInteger(bytes);
	}

	private BigInteger(java.math.BigInteger value)
	{
		this.value = value;
	}

	public static BigInteger valueOf(long value)
	{
		return new BigInteger(java.math.BigInteger.valueOf(value));
	}

	public BigInteger modPow(BigInteger exponent, BigInteger modulus)
	{
		return new BigInteger(value.modPow(exponent.value, modulus.value));
	}

	public int bitLength()
	{
		return value.bitLength();
	}

	public byte[] toByteArray()
	{
		return value.toByteArray();
	}
}
