package com.adobe.ucf;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * What the signing options are handed to: the key, then the certificates, then the TSA.
 */
public interface ISigner {

	public abstract void setPrivateKey(PrivateKey key);

	public abstract void setSignerCertificate(Certificate cert) throws CertificateException;

	public abstract void setCertificateChain(Certificate[] certchain) throws CertificateException;

	public abstract void setTimestampURL(String url);
}
