/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.CRLCertStatus;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.revocation.CertRevocationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CertJ {
	/** The service type of a database. */
	private static final int DATABASE = 1;

	private final List<Provider> providers = new ArrayList<Provider>();

	public void addProvider(Provider provider) throws CertJException {
		if (find(Provider.class, provider.getName()) != null) {
			throw new CertJException("a provider named " + provider.getName() + " is already added");
		}
		providers.add(provider);
	}

	public Service bindService(int type, String name) throws CertJException {
		DatabaseService db = find(DatabaseService.class, name);
		if (type != DATABASE || db == null) {
			throw new CertJException("no service of type " + type + " named " + name);
		}
		return db;
	}

	/**
	 * Builds the path from target to one of ctx's trust anchors through ctx's database: target
	 * first, the anchor's certificate last. The CRL vectors are left as they are.
	 */
	public boolean buildCertPath(CertPathCtx ctx, Certificate target, Vector outPath, Vector outCRLs,
			Vector outCRLCerts, Object reserved) throws CertJException {
		return need(PKIXCertPath.class).buildCertPath(ctx, (X509Certificate) target, outPath);
	}

	public CertRevocationInfo checkCertRevocation(CertPathCtx ctx, Certificate cert) throws CertJException {
		return need(CRLCertStatus.class).checkCertRevocation(ctx, (X509Certificate) cert);
	}

	private <T> T find(Class<T> type, String name) {
		for (Provider p : providers) {
			if (type.isInstance(p) && (name == null || name.equals(p.getName()))) {
				return type.cast(p);
			}
		}
		return null;
	}

	private <T> T need(Class<T> type) throws CertJException {
		T provider = find(type, null);
		if (provider == null) {
			throw new CertJException("no " + type.getSimpleName() + " provider added");
		}
		return provider;
	}
}
