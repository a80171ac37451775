/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

/** Any element whose identifier octet is in bits 8-15 of the flags; its data spans the whole element. */
public class EncodedContainer extends ASN1Container {

	public EncodedContainer(int flags) {
		super(flags);
	}

	int tag() {
		return (flags >> 8) & 0xff;
	}

	void decoded(byte[] in, int start, int contentStart, int end) throws ASN_Exception {
		super.decoded(in, start, start, end);
	}
}
