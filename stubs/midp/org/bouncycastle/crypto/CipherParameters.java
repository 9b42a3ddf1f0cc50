/*
 * Stand-in for the BouncyCastle lightweight crypto API (not usable here, see README):
 * only what the client calls.
 */
package org.bouncycastle.crypto;

public interface CipherParameters
{
}
