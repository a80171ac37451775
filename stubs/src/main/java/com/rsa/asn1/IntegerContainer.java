/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

public class IntegerContainer extends ASN1Container {

	public IntegerContainer(int flags) {
		super(flags);
	}

	int tag() {
		return 0x02;
	}

	/** The two's-complement value. */
	public int getValueAsInt() {
		return new java.math.BigInteger(data, dataOffset, dataLen).intValue();
	}
}
