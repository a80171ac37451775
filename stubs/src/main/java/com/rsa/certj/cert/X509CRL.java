/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;

public class X509CRL {
	private final java.security.cert.X509CRL crl;
	private final byte[] der;

	/** Parses the DER CRL at offset; special is not used. */
	public X509CRL(byte[] der, int offset, int special) throws CertificateException {
		try {
			crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(der, offset, der.length - offset));
			this.der = crl.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new CertificateException("not an X.509 CRL: " + e.getMessage());
		}
	}

	public java.security.cert.X509CRL getJCACRL() {
		return crl;
	}

	public int getDERLen(int special) {
		return der.length;
	}

	/** Writes the DER encoding to out at offset. */
	public void getDEREncoding(byte[] out, int offset, int len) throws CertificateException {
		System.arraycopy(der, 0, out, offset, der.length);
	}
}
