/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.provider.path;

import com.rsa.certj.CertJException;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** Builds certificate paths with the JDK's PKIX CertPathBuilder, revocation not checked. */
public class PKIXCertPath extends Provider {

	public PKIXCertPath(String name) {
		super(name);
	}

	/** Fills outPath with target, each issuer, then the anchor's certificate; false when no path. */
	public boolean buildCertPath(CertPathCtx ctx, X509Certificate target, Vector outPath) throws CertJException {
		java.security.cert.X509Certificate ee = target.getJCACertificate();
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (Certificate anchor : ctx.trustAnchors) {
			if (anchor != null) {
				anchors.add(new TrustAnchor(((X509Certificate) anchor).getJCACertificate(), null));
			}
		}
		try {
			for (TrustAnchor anchor : anchors) {
				if (anchor.getTrustedCert().equals(ee)) {
					ee.checkValidity(ctx.time);
					outPath.add(target);
					return true;
				}
			}
			if (anchors.isEmpty()) {
				return false;
			}
			List<Object> certs = new ArrayList<Object>();
			certs.add(ee);
			for (X509Certificate cert : ctx.database.getCertificates()) {
				certs.add(cert.getJCACertificate());
			}
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(ee);
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
			params.setRevocationEnabled(false);
			params.setDate(ctx.time);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
			for (java.security.cert.Certificate cert : result.getCertPath().getCertificates()) {
				outPath.add(new X509Certificate(cert.getEncoded(), 0, 0));
			}
			outPath.add(new X509Certificate(result.getTrustAnchor().getTrustedCert().getEncoded(), 0, 0));
			return true;
		} catch (CertPathBuilderException | java.security.cert.CertificateExpiredException
				| java.security.cert.CertificateNotYetValidException e) {
			return false;
		} catch (GeneralSecurityException | CertificateException e) {
			throw new CertJException("cannot build a certificate path: " + e.getMessage());
		}
	}
}
