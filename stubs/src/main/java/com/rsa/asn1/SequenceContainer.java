/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

public class SequenceContainer extends ASN1Container {

	public SequenceContainer(int flags) {
		super(flags);
	}

	int tag() {
		return 0x30;
	}
}
