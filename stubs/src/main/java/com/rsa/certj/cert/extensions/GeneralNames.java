/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert.extensions;

public class GeneralNames {
	private final org.bouncycastle.asn1.x509.GeneralName[] names;

	public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
		this.names = names.getNames();
	}

	public int getNameCount() {
		return names.length;
	}

	public GeneralName getGeneralName(int index) {
		return new GeneralName(names[index]);
	}
}
