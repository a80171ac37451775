/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.CertJ;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;

/** A PKCS #7 message; only signed data (type 2) is read. */
public abstract class ContentInfo {
	private static final String PKCS7 = "1.2.840.113549.1.7.";
	private static final int SIGNED_DATA = 2;

	/** N of the content type 1.2.840.113549.1.7.N, 0 when the bytes are no PKCS #7 ContentInfo. */
	public static int getMessageType(byte[] data, int offset, int len) {
		try {
			String type = org.bouncycastle.asn1.cms.ContentInfo
					.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOfRange(data, offset, offset + len)))
					.getContentType().getId();
			return type.startsWith(PKCS7) ? Integer.parseInt(type.substring(PKCS7.length())) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public static ContentInfo getInstance(int type, CertJ certJ, Object reserved) throws PKCS7Exception {
		if (type != SIGNED_DATA) {
			throw new PKCS7Exception("PKCS #7 content type " + type + " is not supported");
		}
		return new SignedData();
	}
}
