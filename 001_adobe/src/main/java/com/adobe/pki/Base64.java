package com.adobe.pki;

import java.util.Arrays;

public final class Base64 {

	private Base64() {

	}

	/**
	 * Encodes on one line, with no line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes len bytes from off, skipping whitespace such as PEM's line breaks. No options are
	 * defined.
	 */
	public static byte[] decode(byte[] source, int off, int len, int options) {
		return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(source, off, off + len));
	}
}
