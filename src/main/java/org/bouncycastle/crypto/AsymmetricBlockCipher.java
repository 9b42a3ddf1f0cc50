package org.bouncycastle.crypto;

public interface AsymmetricBlockCipher {
	/**
	 * initialise the cipher.
	 * 
	 * @param forEncryption
	 *        if true the cipher is initialised for encryption, if false for decryption.
	 * @param param
	 *        the key and other data required by the cipher.
	 */
	public void init(
	boolean forEncryption,
	CipherParameters param);

	/**
	 * returns the largest size an input block can be.
	 * 
	 * @return maximum size for an input block.
	 */
	public int getInputBlockSize();

	/**
	 * returns the maximum size of the block produced by this cipher.
	 * 
	 * @return maximum size of the output block produced by the cipher.
	 */
	public int getOutputBlockSize();

	/**
	 * process the block of len bytes stored in in from offset inOff and return the result.
	 * 
	 * @param in
	 *        the input data
	 * @param inOff
	 *        the offset into the in array where the data to be processed starts
	 * @param len
	 *        the number of bytes to be processed.
	 * @return the result of the encryption/decryption process.
	 * @exception Exception
	 *            if the block cannot be processed.
	 */
	public byte[] processBlock(
	byte[] in,
	int inOff,
	int len)
	throws Exception;
}
