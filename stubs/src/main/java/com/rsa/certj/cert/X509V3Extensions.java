/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.CRLDistributionPoints;
import com.rsa.certj.cert.extensions.X509V3Extension;

/** A certificate's extensions; only the CRL distribution points (type 31) are decoded. */
public class X509V3Extensions {
	private static final int CRL_DISTRIBUTION_POINTS = 31;

	private final java.security.cert.X509Certificate cert;

	X509V3Extensions(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	/** The extension 2.5.29.type, or null when the certificate has none of it. */
	public X509V3Extension getExtensionByType(int type) throws CertificateException {
		byte[] value = cert.getExtensionValue("2.5.29." + type);
		if (value == null || type != CRL_DISTRIBUTION_POINTS) {
			return null;
		}
		try {
			return new CRLDistributionPoints(value);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("bad CRL distribution points: " + e.getMessage());
		}
	}
}
