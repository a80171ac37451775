/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

/** Closes the SEQUENCE that a SequenceContainer opened. */
public class EndContainer extends ASN1Container {

	public EndContainer() {
		super(0);
	}

	int tag() {
		return -1;
	}
}
