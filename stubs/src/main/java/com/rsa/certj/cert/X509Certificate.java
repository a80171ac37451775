/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

public class X509Certificate extends Certificate {
	private final java.security.cert.X509Certificate cert;
	private final byte[] der;

	/** Parses the DER certificate at offset; special is not used. */
	public X509Certificate(byte[] der, int offset, int special) throws CertificateException {
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der, offset, der.length - offset));
			this.der = cert.getEncoded();
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException("not an X.509 certificate: " + e.getMessage());
		}
	}

	public java.security.cert.X509Certificate getJCACertificate() {
		return cert;
	}

	public X500Name getIssuerName() {
		return new X500Name(cert.getIssuerX500Principal());
	}

	public X500Name getSubjectName() {
		return new X500Name(cert.getSubjectX500Principal());
	}

	/** Null when the certificate has no extensions. */
	public X509V3Extensions getExtensions() {
		boolean none = (cert.getCriticalExtensionOIDs() == null || cert.getCriticalExtensionOIDs().isEmpty())
				&& (cert.getNonCriticalExtensionOIDs() == null || cert.getNonCriticalExtensionOIDs().isEmpty());
		return none ? null : new X509V3Extensions(cert);
	}

	public int getDERLen(int special) {
		return der.length;
	}

	/** Writes the DER encoding to out at offset. */
	public void getDEREncoding(byte[] out, int offset, int len) throws CertificateException {
		System.arraycopy(der, 0, out, offset, der.length);
	}
}
