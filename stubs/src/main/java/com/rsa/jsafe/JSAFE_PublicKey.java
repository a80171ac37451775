/* Stand-in for the RSA JSAFE toolkit class of this name (see README, stubs/): wraps a JCA key. */
package com.rsa.jsafe;

import java.security.PublicKey;

public class JSAFE_PublicKey {
	private final PublicKey key;

	public JSAFE_PublicKey(PublicKey key) {
		this.key = key;
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	/** "RSAPublicKeyBER" or "DSAPublicKeyBER", as the key is: {the X.509 SubjectPublicKeyInfo DER}. */
	public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
		if (!format.equals(key.getAlgorithm() + "PublicKeyBER")) {
			throw new JSAFE_UnimplementedException(format + " is not available for a " + key.getAlgorithm() + " key");
		}
		return new byte[][] { key.getEncoded() };
	}
}
