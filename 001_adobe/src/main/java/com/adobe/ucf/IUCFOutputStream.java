/*
 * Contract through which Packager drives package writing. Packager forwards the key, certificates
 * and timestamp URL to it, points it at a file with setOutput, and releases it with close(). Files
 * and the mimetype entry each carry an addToSignature flag, and finalizeSig may throw
 * GeneralSecurityException as well as IOException.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public interface IUCFOutputStream{
	
	public abstract void setPrivateKey(PrivateKey key);
	
	public abstract void addFile(File file, String packagePath, boolean addToSignature) throws IOException;
	
	public abstract void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException;
	
    public abstract void finalizeSig() throws IOException, GeneralSecurityException;
	
	public abstract void close() throws IOException;
	
	public abstract void setCertificateChain(Certificate[] certchain) throws CertificateException;
	
	public abstract void setSignerCertificate(Certificate cert) throws CertificateException;
	
	public abstract void setTimestampURL(String url);
	
	public abstract void setOutput(File output) throws FileNotFoundException;

}
