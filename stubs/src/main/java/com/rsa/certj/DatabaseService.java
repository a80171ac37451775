/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj;

import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/** Certificates and CRLs kept in memory. */
public abstract class DatabaseService extends Provider implements Service {
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final List<X509CRL> crls = new ArrayList<X509CRL>();

	protected DatabaseService(String name) {
		super(name);
	}

	public void insertCertificate(X509Certificate cert) {
		certificates.add(cert);
	}

	public void insertCRL(X509CRL crl) {
		crls.add(crl);
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public List<X509CRL> getCRLs() {
		return crls;
	}
}
