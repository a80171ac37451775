/*
 * Builds an XML-DSig-style package signature over a manifest of per-file SHA-256 digests. Callers
 * stream each file through updateFileDigest, close it with finalizeFileDigest, and record the
 * result with addFileDigestToManifest. sign() then digests the assembled manifest, fills the
 * SignedInfo template and signs it with the RSA key. getSignatureXML() must come after sign(): it
 * verifies the signer's chain, can fetch an RFC 3161 timestamp over the signature value, and fills
 * the final template. Every XML fragment comes from a MessageFormat template loaded as a class
 * resource.
 */
package com.adobe.ucf;

import com.adobe.pki.Base64;
import com.adobe.pki.PKIContext;
import com.adobe.pki.TimestampException;
import com.adobe.pki.TimestampRequest;
import com.adobe.pki.TimestampResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class CodeSigner {
	
	
	/**
	 * RSA key used by sign(); setPrivateKey rejects any other algorithm.
	 */
	private PrivateKey m_key;
	/**
	 * Certificates the caller supplies for chain building; any self-signed ones among them also
	 * become trust anchors in BuildAndVerifyCertChain.
	 */
	private Certificate[] m_chainBuildingCerts;
	/**
	 * End-entity certificate whose path is verified; it must be set before getSignatureXML, which
	 * calls getEncoded on it.
	 */
	private Certificate m_eeCert;
	
	/**
	 * Passed to PKIContext.VerifyCertPath together with m_crls and m_crlValidationCerts;
	 * getXMLKeyInfo then reads each element of all three as a byte array.
	 */
	private Vector m_certchain = new Vector(); // Vector of byte arrays of X509 certs...
	private Vector m_crls = new Vector();
	private Vector m_crlValidationCerts = new Vector();
	/**
	 * Set by sign(); getSignatureXML and createTimestampXML refuse to run while it is null.
	 */
	private byte[] signatureValue;
	
	/**
	 * One SHA-256 instance serves both the per-file digests and the manifest digest, so each file
	 * digest must be finalized before sign() runs, or pending file bytes would be folded into the
	 * manifest digest.
	 */
	private MessageDigest m_sharedDigest;
	/**
	 * Computed during sign() and reused in getSignatureXML, so SignedInfo and the final XML carry
	 * the same value.
	 */
	private byte[] m_manifestDigestValue;
	/**
	 * Built once from fileReference.template; argument {0} is the package path and {1} the Base64
	 * file digest.
	 */
	private MessageFormat m_fileReferenceFormat;
	
	/**
	 * Holds one formatted file reference per addFileDigestToManifest call, in call order.
	 */
	private StringBuffer m_packageManifest = new StringBuffer();
	private String m_timestampURL;
	/**
	 * Token bytes from the timestamp server, kept after createTimestampXML embeds them.
	 */
	private byte[] m_timestamp;
	
	public CodeSigner()
	{
		try {
			// Every Java platform must offer SHA-256, so the catch is treated as unreachable.
			m_sharedDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			assert(false);
		}

		// Resolved relative to this class's package through getResourceAsStream.
		String fileRefTemplate = readStringFromResource("fileReference.template");
        m_fileReferenceFormat = new MessageFormat(fileRefTemplate);
	}
	
	public void setPrivateKey(PrivateKey key) {
		
		// Only RSA keys are accepted because sign() uses SHA1withRSA.
		if (!"RSA".equals(key.getAlgorithm()))
			throw new IllegalArgumentException("not an RSA key");
		
		m_key = key;
	}
	
	public void setCertificateChain(Certificate[] certchain) throws CertificateException {
		
		// Each entry must be X.509 and within its validity period right now; checkValidity throws
		// CertificateExpiredException or CertificateNotYetValidException, both
		// CertificateException subtypes, so the first failing entry aborts and the previously
		// stored chain is kept.
		for (int i = 0; i < certchain.length; i++) {
			if (!(certchain[i] instanceof X509Certificate))
				throw new CertificateException("not an X509 certificate");
			
			((X509Certificate)certchain[i]).checkValidity();
		}
		
		m_chainBuildingCerts = certchain;
	}
	
	public void setSignerCertificate(Certificate cert) throws CertificateException {
		
		// Same X.509 and current-validity rules as the chain; a failure leaves the old signer
		// certificate in place.
		if (!(cert instanceof X509Certificate))
			throw new CertificateException("not an X509 certificate");
		
		((X509Certificate)cert).checkValidity();
		
		m_eeCert = cert;
	}
	
	public void setTimestampURL(String url) {
		m_timestampURL = url;
	}
	
	/**
	 * May be called many times per file; bytes accumulate in the shared digest until
	 * finalizeFileDigest.
	 */
	public void updateFileDigest(byte[] bytes, int offset, int length) {
		m_sharedDigest.update(bytes, offset, length);
	}
	
	public byte[] finalizeFileDigest() {
		// digest() also resets the shared instance, so the next file starts from a clean state.
		return m_sharedDigest.digest();
	}
	
	public void addFileDigestToManifest(byte[] digest, String path) {	
		String currentFileRef = m_fileReferenceFormat.format(new Object[] {path, Base64.encodeBytes(digest)});
		m_packageManifest.append(currentFileRef);
	}
	
	public byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException {
		
		if (m_key == null) {
			throw new IllegalStateException("private key must be set before calling sign()");
		}
		
		// Building SignedInfo also stores the manifest digest in m_manifestDigestValue, which
		// getSignatureXML needs later.
		byte[] signedInfo = getSignedInfo();
		
		Signature signature = null; 
		try {
			signature = Signature.getInstance("SHA1withRSA");
		} catch (NoSuchAlgorithmException e) {
			assert(false);
		}
		
		// initSign passes InvalidKeyException to the caller when the key does not suit the
		// algorithm.
		signature.initSign(m_key);
		
		try {
			signature.update(signedInfo);
			// Kept in a field as well as returned, because getSignatureXML and the timestamp
			// request both read it later.
			signatureValue = signature.sign();
		} catch (SignatureException e) {
			assert(false);
		}
		
		return signatureValue;
	}
	
	public String getSignatureXML() throws GeneralSecurityException, IOException
	{
		String timestamp;
		
		if (signatureValue == null)
			throw new IllegalStateException("sign() must be called before calling getSignatureXML().");
		
		// Runs chain building and revocation checks; a GeneralSecurityException here aborts before
		// any timestamp request is sent.
		String xmlKeyInfo = getXMLKeyInfo();
		
		// Without a URL the timestamp argument {4} is an empty string, so the template gets no
		// timestamp element.
		if (m_timestampURL != null) {
			timestamp = createTimestampXML(m_timestampURL);
		} else {
			timestamp = "";
		}
		
		if (xmlKeyInfo == null) 
			throw new RuntimeException("encountered internal error when constructing KeyInfo element");
		
		String template = readStringFromResource("PackageSignature.template");
		
		MessageFormat mf = new MessageFormat(template);
		
		// Template arguments: {0} manifest digest, {1} signature value, {2} certificate and CRL
		// elements, {3} the accumulated file references, {4} timestamp XML or empty.
		String signatureXMLString = mf.format(new Object[] { Base64.encodeBytes(m_manifestDigestValue), 
															 Base64.encodeBytes(signatureValue), 
										                     xmlKeyInfo, 
										                     m_packageManifest,
										                     timestamp });
		return signatureXMLString;
	}
	
	
	
	private byte[] getSignedInfo() {
	
		String template = readStringFromResource("SignedInfo.template");
		
		MessageFormat mf = new MessageFormat(template);
		
		byte[] manifestBytes = null;
		try {
			// The manifest is hashed as the UTF-8 bytes of the fully formatted packageManifest
			// template, not of the bare file references.
			manifestBytes = getManifestString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding not supported");
		}
		m_manifestDigestValue = m_sharedDigest.digest(manifestBytes);
		String encodedDigest = Base64.encodeBytes(m_manifestDigestValue);
		
		// SignedInfo takes only the Base64 manifest digest, as {0}.
		String signedInfoString = mf.format(new Object[] { encodedDigest });
		
		return signedInfoString.getBytes();
	}
	
	private String getKeyInfoCerts() throws CertificateEncodingException {
		
		StringBuffer keyInfoBuffer = new StringBuffer();
		
		if (m_chainBuildingCerts != null && m_chainBuildingCerts.length > 0 ) {
			
			String template = readStringFromResource("certificate.template");
			
			MessageFormat mf = new MessageFormat(template);
			
			for (int i = 0; i < m_chainBuildingCerts.length; i++) {
				keyInfoBuffer.append(mf.format(new Object[] { Base64.encodeBytes(m_chainBuildingCerts[i].getEncoded()) }));
			}
		}
		
		return keyInfoBuffer.toString();
	}
	
	/**
	 * Emits certificate elements for the verified chain, then the certificates that validate the
	 * CRLs, then the CRL elements themselves, in that order. The last two groups appear only when
	 * at least one CRL is present.
	 */
	public String getXMLKeyInfo() throws GeneralSecurityException {
		
		StringBuffer outBuffer = new StringBuffer();
		MessageFormat mf;
		String template;
		
		// Must run first: the three vectors read below are handed to PKIContext here and read back
		// afterwards.
		BuildAndVerifyCertChain();
		
		if (m_certchain.size() > 0) {
			
			template = readStringFromResource("certificate.template");
			
			mf = new MessageFormat(template);
			
			for (int i = 0; i < m_certchain.size(); i++) {
				outBuffer.append(mf.format(new Object[] { Base64.encodeBytes((byte[])m_certchain.get(i)) }));
			}
		}
		
		if (m_crls.size() > 0 && m_crlValidationCerts.size() > 0) {
			
			template = readStringFromResource("certificate.template");
			
			mf = new MessageFormat(template);
			
			for (int i = 0; i < m_crlValidationCerts.size(); i++) {
				outBuffer.append(mf.format(new Object[] { Base64.encodeBytes((byte[])m_crlValidationCerts.get(i)) }));
			}
		}
		
		if (m_crls.size() > 0) {
			
			template = readStringFromResource("crl.template");
			
			mf = new MessageFormat(template);
			
			for (int i = 0; i < m_crls.size(); i++) {
				outBuffer.append(mf.format(new Object[] { Base64.encodeBytes((byte[])m_crls.get(i)) }));
			}
		}
		
		return outBuffer.toString();
	}
	
	/**
	 * Verifies a path from m_eeCert using the supplied certificates. Trust anchors come only from
	 * self-signed entries, so a chain with no self-signed root gives an empty anchor list.
	 * Revocation is checked only when the path is valid and CRLs are present.
	 */
	private void BuildAndVerifyCertChain() throws GeneralSecurityException {
		
		PKIContext context = new PKIContext();
		context.Init();
		
		Vector inChainBuildingCerts = new Vector();
		Vector trustAnchors = new Vector();
		
		if (m_chainBuildingCerts != null) {
			
			for (int i = 0; i < m_chainBuildingCerts.length; i++) {
				
				byte[] rawCert = m_chainBuildingCerts[i].getEncoded();
				
				inChainBuildingCerts.add(rawCert);
				
				X509Certificate x509Certificate = (X509Certificate)m_chainBuildingCerts[i];
				X500Principal issuer = x509Certificate.getIssuerX500Principal();
				X500Principal subject = x509Certificate.getSubjectX500Principal();
				
				// Add self-signed certificates to trust anchors
				if (issuer.equals(subject))
					trustAnchors.add(rawCert);
			}
		}
		
		// Verify the certification path
		
		boolean hasValidPath = context.VerifyCertPath(m_eeCert.getEncoded(),
													 trustAnchors,
													 inChainBuildingCerts,
													 m_certchain,
													 m_crls,
													 m_crlValidationCerts);
		
		// Stays false when no CRLs are available, so a missing CRL is not counted as revoked.
		boolean pathIsRevoked = false; // assume not revoked
		
		// Verify the revocation status of the certification path
		if (hasValidPath && m_crls.size() > 0) {
			pathIsRevoked = !context.VerifyPathRevocation(m_certchain,
														  trustAnchors,
														  inChainBuildingCerts,
														  m_crls);
		}
		
		// The path failure is reported before revocation, so at most one of the two exceptions is
		// thrown.
		if (!hasValidPath) {
			throw new GeneralSecurityException("Unable to build a valid certificate chain for the signer.");
		}
		
		if (pathIsRevoked) {
			throw new GeneralSecurityException("The signer's certificate chain contains a revoked certificate");
		}
		
	}
	
	/**
	 * Wraps the accumulated file references in packageManifest.template as {0}; sign() hashes the
	 * result.
	 */
	private String getManifestString() {
		
		String packageManifestTemplate = readStringFromResource("packageManifest.template");
		
		MessageFormat mf = new MessageFormat(packageManifestTemplate);
		
		return mf.format(new Object[] { m_packageManifest });
	}
	
	/**
	 * An IOException leaves the empty string as the result, or fails the assert when assertions
	 * are enabled.
	 */
	private String readStringFromResource(String resource) {
		
		String resourceString = new String();
		
		try {
			resourceString = UCF.stringFromInputStream(this.getClass().getResourceAsStream(resource));
		} catch (IOException e) {
			assert(false);
		}
		
		return resourceString;
	}
	
	private String createTimestampXML(String tspURL) throws TimestampException {
		
		if (signatureValue == null)
			throw new IllegalStateException("sign() must be called before calling createTimestampXML().");
		
		// Performs the network request; any failure surfaces as TimestampException.
		m_timestamp = computeSignatureTimestamp(tspURL);
		
		String template = readStringFromResource("timestamp.template");
		
		MessageFormat mf = new MessageFormat(template);
		return mf.format( new Object[] { Base64.encodeBytes(m_timestamp) } );		
	}
	
	private byte[] computeSignatureTimestamp(String tspURL) throws TimestampException {
		
		// The timestamped bytes are this exact SignatureValue element text, not the raw signature,
		// so any change to its markup or Id changes what the token covers.
		String messageToDigest = "<SignatureValue xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"PackageSignatureValue\">" +
								 Base64.encodeBytes(signatureValue) +
								 "</SignatureValue>";
		byte[] timestamp = null;
		
		try {
			timestamp = getTimeStampFromURL(messageToDigest.getBytes("UTF-8"), tspURL);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding not supported");
		}
		
		return timestamp;
	}
	
	
	/**
	 * Writes the encoded request to the connection (a POST for an http URL), reads the whole reply
	 * in 512-byte chunks and parses it. Every IOException is rewrapped as TimestampException, so
	 * response is never null at the validity check.
	 */
	public byte[] getTimeStampFromURL(byte[] dataToTimestamp, String tspURL) throws TimestampException
	{
		TimestampRequest req = new TimestampRequest(dataToTimestamp);
		TimestampResponse response = null;
		
		try {
			
			URL url = new URL(tspURL);
			URLConnection tspConnection = url.openConnection();
			
			tspConnection.setRequestProperty("Content-Type", "application/timestamp-query");
			tspConnection.setDoInput(true);
			tspConnection.setDoOutput(true);
			
			OutputStream outputStream = tspConnection.getOutputStream();
			
			outputStream.write(req.getEncoded());
			outputStream.flush();
			
			ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
			byte[] tempArray = new byte[512];
			int bytesRead = 0;
			
			while ((bytesRead = tspConnection.getInputStream().read(tempArray)) > 0)
				resultStream.write(tempArray, 0, bytesRead);
			
			byte[] result = resultStream.toByteArray();
			response = new TimestampResponse(result);
		}
		catch (IOException e)
		{
			throw new TimestampException("Could not generate timestamp: "+e.getLocalizedMessage());
		}
		
		
		if(!response.isValid())
			throw new TimestampException("Timestamp response not valid");
		
		return response.getTimestampTokenBytes();
	}
	
}
