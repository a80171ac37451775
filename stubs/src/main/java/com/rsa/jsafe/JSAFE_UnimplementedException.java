/* Stand-in for the RSA JSAFE toolkit class of this name (see README, stubs/): wraps a JCA key. */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSAFE_UnimplementedException(String message) {
		super(message);
	}
}
