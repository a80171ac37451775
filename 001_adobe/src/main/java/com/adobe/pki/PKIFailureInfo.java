/*
 * Turns a bitmask of PKI failure flags into readable text; each constant is one bit, and
 * getFailureString appends one newline-terminated line for each set bit, in a fixed order.
 */
package com.adobe.pki;

public final class PKIFailureInfo  {
	public static final int BAD_ALGO = (1 << 0);
	public static final int BAD_REQUEST = (1 << 2);
	public static final int BAD_DATA_FORMAT = (1 << 5);
	public static final int TIME_NOT_AVAILABLE = (1 << 14);
	public static final int UNACCEPTED_POLICY = (1 << 15);
	public static final int UNACCEPTED_EXTENSION = (1 << 16);
	public static final int ADD_INFO_NOT_AVAILABLE = (1 << 17);
	public static final int SYSTEM_FAILURE = (1 << 25);
	
	/**
	 * Bits without a constant are ignored and zero gives an empty string; for example, info 0x21
	 * has bits 0 and 5 set and gives "Bad Algorithm\nBad Data Format\n".
	 */
	public static final String getFailureString(int info) {
		String result = "";
		if ((info & PKIFailureInfo.BAD_ALGO) != 0) {
			result += ("Bad Algorithm\n");
		}
		if ((info & PKIFailureInfo.BAD_REQUEST) != 0) {
			result += ("Bad Request\n");
		}
		if ((info & PKIFailureInfo.BAD_DATA_FORMAT) != 0) {
			result += ("Bad Data Format\n");
		}
		if ((info & PKIFailureInfo.TIME_NOT_AVAILABLE) != 0) {
			result += ("Time not Available\n");
		}
		if ((info & PKIFailureInfo.UNACCEPTED_POLICY) != 0) {
			result += ("Unaccepted Policy\n");
		}
		if ((info & PKIFailureInfo.UNACCEPTED_EXTENSION) != 0) {
			result += ("Unaccepted Extension\n");
		}
		if ((info & PKIFailureInfo.ADD_INFO_NOT_AVAILABLE) != 0) {
			result += ("Additional Info not available\n");
		}
		if ((info & PKIFailureInfo.SYSTEM_FAILURE) != 0) {
			result += ("System Failure\n");
		}

		return result;
	}
}
