/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public PKCS7Exception(String message) {
		super(message);
	}
}
