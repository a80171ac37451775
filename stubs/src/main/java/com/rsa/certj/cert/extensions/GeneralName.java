/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.NameException;

import org.bouncycastle.asn1.ASN1String;

public class GeneralName {
	private final org.bouncycastle.asn1.x509.GeneralName name;

	public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
		this.name = name;
	}

	/** RFC 5280's GeneralName choice numbered from 1: 7 is a URL. */
	public int getGeneralNameType() {
		return name.getTagNo() + 1;
	}

	/** A string for the string choices (a URL among them), else the decoded name. */
	public Object getGeneralName() throws NameException {
		if (name.getName() instanceof ASN1String) {
			return ((ASN1String) name.getName()).getString();
		}
		return name.getName();
	}
}
