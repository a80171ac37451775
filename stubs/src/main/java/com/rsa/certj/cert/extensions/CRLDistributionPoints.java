/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert.extensions;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;

/** The CRL distribution points extension (2.5.29.31). */
public class CRLDistributionPoints extends X509V3Extension {
	private final DistributionPoint[] points;

	/** From the extension value as X509Certificate.getExtensionValue gives it. */
	public CRLDistributionPoints(byte[] extensionValue) {
		points = CRLDistPoint.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets())
				.getDistributionPoints();
	}

	public int getDistributionPointCount() {
		return points.length;
	}

	/** A GeneralNames for a full name, else null. */
	public Object getDistributionPointName(int index) {
		DistributionPointName name = points[index].getDistributionPoint();
		if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
			return null;
		}
		return new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(name.getName()));
	}
}
