/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

public final class ASN1 {

	private ASN1() {
	}

	/**
	 * Decodes the element at offset into the template: a SequenceContainer opens a SEQUENCE whose
	 * elements the following containers take in order, up to an EndContainer; any other first
	 * container takes the one element.
	 */
	public static void berDecode(byte[] in, int offset, ASN1Container[] template) throws ASN_Exception {
		element(in, offset, in.length, template[0]);
		if (!(template[0] instanceof SequenceContainer)) {
			return;
		}
		int pos = template[0].dataOffset;
		int end = pos + template[0].dataLen;
		for (int i = 1; i < template.length && !(template[i] instanceof EndContainer); i++) {
			pos = element(in, pos, end, template[i]);
		}
	}

	/**
	 * Decodes the element at pos, which must end by end, into c. Returns the offset after it, or
	 * pos when c is optional and the element there has another tag.
	 */
	static int element(byte[] in, int pos, int end, ASN1Container c) throws ASN_Exception {
		c.dataPresent = false;
		if (pos >= end || (in[pos] & 0xff) != c.tag()) {
			if ((c.flags & ASN1Container.OPTIONAL) != 0) {
				return pos;
			}
			throw new ASN_Exception(pos >= end ? "missing element" : "unexpected tag " + (in[pos] & 0xff));
		}
		if (pos + 2 > end) {
			throw new ASN_Exception("truncated element");
		}
		int len = in[pos + 1] & 0xff;
		int start = pos + 2;
		if (len > 0x80 && len <= 0x84 && start + len - 0x80 <= end) {
			int n = len - 0x80;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (in[start++] & 0xff);
			}
		} else if (len >= 0x80) {
			throw new ASN_Exception("bad length");
		}
		if (len < 0 || len > end - start) {
			throw new ASN_Exception("length past the end of the data");
		}
		c.decoded(in, pos, start, start + len);
		return start + len;
	}
}
