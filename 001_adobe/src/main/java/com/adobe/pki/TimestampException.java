/*
 * A GeneralSecurityException with only a message, raised when a timestamp response cannot be read.
 */
package com.adobe.pki;

import java.security.GeneralSecurityException;

public class TimestampException extends GeneralSecurityException {
	private static final long serialVersionUID = 1L;

	public TimestampException(String message) {
		super(message);
	}
}
