/* Stand-in for the RSA JSAFE toolkit class of this name (see README, stubs/): wraps a JCA key. */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

public class JSAFE_PrivateKey {
	private final PrivateKey key;

	public JSAFE_PrivateKey(PrivateKey key) {
		this.key = key;
	}

	/** "RSA" or "DSA". */
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	/** RSA: {modulus, privateExponent}; DSA: {p, q, g, x}; each unsigned big-endian. */
	public byte[][] getKeyData() {
		if (key instanceof RSAPrivateKey) {
			RSAPrivateKey rsa = (RSAPrivateKey) key;
			return new byte[][] { unsigned(rsa.getModulus()), unsigned(rsa.getPrivateExponent()) };
		}
		DSAPrivateKey dsa = (DSAPrivateKey) key;
		DSAParams params = dsa.getParams();
		return new byte[][] { unsigned(params.getP()), unsigned(params.getQ()), unsigned(params.getG()),
				unsigned(dsa.getX()) };
	}

	private static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}
}
