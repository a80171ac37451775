/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509CRL;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.util.Vector;

/** PKCS #7 signed data, read for the CRLs it carries. */
public class SignedData extends ContentInfo {
	private byte[] message;
	private Vector crls;

	public void readInit(byte[] data, int offset, int len) throws PKCS7Exception {
		message = java.util.Arrays.copyOfRange(data, offset, offset + len);
	}

	public void readFinal() throws PKCS7Exception {
		crls = new Vector();
		try {
			for (CRL crl : CertificateFactory.getInstance("X.509").generateCRLs(new ByteArrayInputStream(message))) {
				crls.add(new X509CRL(((java.security.cert.X509CRL) crl).getEncoded(), 0, 0));
			}
		} catch (java.security.GeneralSecurityException | CertificateException e) {
			throw new PKCS7Exception("malformed PKCS #7 signed data: " + e.getMessage());
		}
	}

	/** The X509CRLs the message carries. */
	public Vector getCRLs() {
		return crls;
	}
}
