/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

import java.util.ArrayList;
import java.util.List;

/** A SEQUENCE OF (ofType 0x3000): one filled copy of the element container per element. */
public class OfContainer extends ASN1Container {
	private final int ofTag;
	private final ASN1Container element;
	private final List<ASN1Container> containers = new ArrayList<ASN1Container>();

	public OfContainer(int flags, int ofType, ASN1Container element) {
		super(flags);
		this.ofTag = (ofType >> 8) & 0xff;
		this.element = element;
	}

	int tag() {
		return ofTag;
	}

	void decoded(byte[] in, int start, int contentStart, int end) throws ASN_Exception {
		super.decoded(in, start, contentStart, end);
		containers.clear();
		for (int pos = contentStart; pos < end;) {
			ASN1Container one = element.copy();
			pos = ASN1.element(in, pos, end, one);
			if (!one.dataPresent) {
				throw new ASN_Exception("unexpected element in a SEQUENCE OF");
			}
			containers.add(one);
		}
	}

	public int getContainerCount() {
		return containers.size();
	}

	public ASN1Container containerAt(int index) {
		return containers.get(index);
	}
}
