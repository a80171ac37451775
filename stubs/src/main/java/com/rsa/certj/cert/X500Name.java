/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

/** A distinguished name; equal to another when the names are. */
public class X500Name {
	private final X500Principal name;

	public X500Name(X500Principal name) {
		this.name = name;
	}

	public boolean equals(Object other) {
		return other instanceof X500Name && name.equals(((X500Name) other).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name.getName();
	}
}
