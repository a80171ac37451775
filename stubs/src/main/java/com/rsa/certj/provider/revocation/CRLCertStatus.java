/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.provider.revocation;

import com.rsa.certj.Provider;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.revocation.CertRevocationInfo;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Checks a certificate against the CRLs of the database that its issuer signed. */
public class CRLCertStatus extends Provider {
	private static final int NOT_REVOKED = 0;
	private static final int REVOKED = 1;
	private static final int UNKNOWN = 2;

	public CRLCertStatus(String name) {
		super(name);
	}

	public CertRevocationInfo checkCertRevocation(CertPathCtx ctx, X509Certificate cert) {
		java.security.cert.X509Certificate checked = cert.getJCACertificate();
		List<Certificate> candidates = new ArrayList<Certificate>(ctx.database.getCertificates());
		candidates.addAll(Arrays.asList(ctx.trustAnchors));
		List<PublicKey> issuerKeys = new ArrayList<PublicKey>();
		for (Certificate candidate : candidates) {
			java.security.cert.X509Certificate issuer = candidate == null ? null
					: ((X509Certificate) candidate).getJCACertificate();
			if (issuer != null && issuer.getSubjectX500Principal().equals(checked.getIssuerX500Principal())) {
				issuerKeys.add(issuer.getPublicKey());
			}
		}
		int status = UNKNOWN;
		for (X509CRL crl : ctx.database.getCRLs()) {
			java.security.cert.X509CRL jcaCRL = crl.getJCACRL();
			if (!jcaCRL.getIssuerX500Principal().equals(checked.getIssuerX500Principal())) {
				continue;
			}
			for (PublicKey key : issuerKeys) {
				try {
					jcaCRL.verify(key);
				} catch (GeneralSecurityException e) {
					continue;
				}
				if (jcaCRL.isRevoked(checked)) {
					return new CertRevocationInfo(REVOKED);
				}
				status = NOT_REVOKED;
			}
		}
		return new CertRevocationInfo(status);
	}
}
