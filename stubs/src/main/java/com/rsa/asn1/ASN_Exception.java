/* Stand-in for the RSA ASN.1 toolkit class of this name (see README, stubs/): a small template BER decoder. */
package com.rsa.asn1;

public class ASN_Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public ASN_Exception(String message) {
		super(message);
	}
}
