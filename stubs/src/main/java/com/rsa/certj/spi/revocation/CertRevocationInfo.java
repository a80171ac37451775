/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.spi.revocation;

public class CertRevocationInfo {
	private final int status;

	/** 0 not revoked, 1 revoked, 2 unknown. */
	public CertRevocationInfo(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
