package org.bouncycastle.crypto;

public interface BlockCipher {
	/**
	 * Initial the block cipher with the given Parameters. Depending on
	 * implementation this might lead to per-computations on internal
	 * datastructures May not be called, if only decryption is needed, but
	 * no per-computations are necessary. <br>
	 *
	 * @param forEncryption
	 *            direction of Cipher (true =
	 *           encryption , false = decryption)
	 * @param params
	 *            Parameters for En/Decryption
	 * @throws IllegalArgumentException
	 *             on wrong Parameters given
	 * @see #processBlock
	 *
	 */
	public void init(
	boolean forEncryption,
	CipherParameters params)

	throws IllegalArgumentException;

	/**
	 * the name of this algorithm
	 */
	public String getAlgorithmName();

	/**
	 * the size of each block in this Algorithm
	 */
	public int getBlockSize();

	/**
	 * The Cipher core routine. If an initialisation is needed, <code>init()</code> should be called appropriately. <br>
	 *
	 * @param inBuf
	 *            input buffer
	 * @param inOff
	 *            offset in input
	 * @param outBuf
	 *            output buffer
	 * @param outOff
	 *            offset in output
	 *
	 * @exception Exception
	 *                thrown when an illegal Datalength is to be processed
	 * @see #init(boolean,CipherParameters)
	 */
	public int processBlock(
	byte[] inBuf,
	int inOff,
	byte[] outBuf,
	int outOff)

	throws Exception;

	/**
	 * Reset this block cipher, this leads to possible pre-computations being
	 * cleared, as before <code>init()</code> should be called. Internally
	 * it will use the same parameters as determined before.
	 */
	public void reset();
}
