/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj;

/** A named provider that CertJ.addProvider registers. */
public abstract class Provider {
	private final String name;

	protected Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
