/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

public class OIDContainer extends ASN1Container {

	public OIDContainer(int flags) {
		super(flags);
	}

	int tag() {
		return 0x06;
	}
}
