/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

/** A BIT STRING; its data leaves out the unused-bits octet. */
public class BitStringContainer extends ASN1Container {

	public BitStringContainer(int flags) {
		super(flags);
	}

	int tag() {
		return 0x03;
	}

	void decoded(byte[] in, int start, int contentStart, int end) throws ASN_Exception {
		if (contentStart == end) {
			throw new ASN_Exception("bit string without its unused-bits octet");
		}
		super.decoded(in, start, contentStart + 1, end);
	}

	/** Named bits: bit n, counted from the most significant bit of the first octet, sets 1 << n. */
	public int getValueAsInt() {
		int value = 0;
		for (int n = 0; n < 32 && n < dataLen * 8; n++) {
			if ((data[dataOffset + n / 8] & (0x80 >> (n % 8))) != 0) {
				value |= 1 << n;
			}
		}
		return value;
	}
}
