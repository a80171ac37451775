/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

/**
 * One element of a decoding template. After decoding, data[dataOffset, dataOffset + dataLen) holds
 * the element's contents and dataPresent tells whether it was there.
 */
public abstract class ASN1Container implements Cloneable {
	/** The flag that makes an element optional. */
	static final int OPTIONAL = 0x10000;

	public byte[] data;
	public int dataOffset;
	public int dataLen;
	public boolean dataPresent;

	final int flags;

	protected ASN1Container(int flags) {
		this.flags = flags;
	}

	/** The identifier octet this container takes. */
	abstract int tag();

	/** Takes the element that spans [start, end) of in, its contents from contentStart. */
	void decoded(byte[] in, int start, int contentStart, int end) throws ASN_Exception {
		data = in;
		dataOffset = contentStart;
		dataLen = end - contentStart;
		dataPresent = true;
	}

	ASN1Container copy() {
		try {
			return (ASN1Container) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
