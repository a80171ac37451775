/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert;

public class CertificateException extends Exception {
	private static final long serialVersionUID = 1L;

	public CertificateException(String message) {
		super(message);
	}
}
