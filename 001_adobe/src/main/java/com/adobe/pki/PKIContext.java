package com.adobe.pki;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.Service;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.CRLDistributionPoints;
import com.rsa.certj.cert.extensions.GeneralName;
import com.rsa.certj.cert.extensions.GeneralNames;
import com.rsa.certj.cert.extensions.X509V3Extension;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.CRLCertStatus;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.revocation.CertRevocationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Vector;

public class PKIContext {

	private CertJ m_certJContext;
	private CRLCertStatus m_crlRevChecker;
	private PKIXCertPath m_graphBuilder;
	private MemoryDB m_inMemoryCertStoreProvider;
	private boolean m_isInit = false;

	public PKIContext() {

	}

	public void Init() throws GeneralSecurityException {
		try {
			m_crlRevChecker = new CRLCertStatus("crlRevChecker");
			m_graphBuilder = new PKIXCertPath("PKIXGraphBuilder");
			m_inMemoryCertStoreProvider = new MemoryDB("inMemoryDB");
			m_certJContext = new CertJ();
			m_certJContext.addProvider(m_crlRevChecker);
			m_certJContext.addProvider(m_graphBuilder);
			m_certJContext.addProvider(m_inMemoryCertStoreProvider);
		} catch (CertJException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage());
		}
		m_isInit = true;
	}

	private boolean isCertSelfSigned(X509Certificate cert) {
		X500Name issuer = cert.getIssuerName();
		X500Name subject = cert.getSubjectName();
		if (issuer.equals(subject)) {
			return true;
		} else {
			return false;
		}
	}

	private void harvestCRLsFromChain(Vector inCertPath, Vector outCRLs)
			throws GeneralSecurityException {

		for (int i = 0; i < inCertPath.size(); i++) {
			X509Certificate currentCert = (X509Certificate) inCertPath
					.get(i);
			getCRLsFromCert(currentCert, outCRLs);
		}
	}

	public boolean VerifyPathRevocation(Vector inCertPath, // DER encoded
															// X509Certificate
															// byte arrays
			Vector inTrustAnchors, // DER encoded X509Certificate byte arrays
			Vector inCerts, // DER encoded X509Certificate byte arrays
			Vector inCRLs) // DER encoded X509CRL byte arrays
			throws GeneralSecurityException {
		/* Check initialization */
		if (m_isInit == false) {
			return false;
		}

		/*
		 * 1) Insert all of the X509Certificates passed in into the MemoryDB
		 * 
		 * 2) Create an array of X509Certificate trust anchors for the path
		 * context
		 * 
		 * 3) Convert all of the DER encoded X509CRL byte arrays into X509CRL
		 * objects & insert them into the MemoryDB with insertCRL
		 * 
		 * 4) Construct a CertPathCtx with the MemoryDB as the Certstore (need
		 * all certs and CRLs imported before calling this)
		 * 
		 * 5) Check revocation on each cert in the path
		 */

		boolean foundRevokedCert = false;
		try {
			Service service = m_certJContext.bindService(
					1, "inMemoryDB");
			DatabaseService dbService = (DatabaseService) service;

			for (int i = 0; i < inCerts.size(); i++) {
				X509Certificate oneCert = new X509Certificate(
						(byte[]) inCerts.elementAt(i), 0, 0);
				dbService.insertCertificate(oneCert);
			}

			Certificate[] trustAnchors = new Certificate[Math.max(
					inTrustAnchors.size(), 1)];
			for (int i = 0; i < inTrustAnchors.size(); i++) {
				X509Certificate x509TrustAnchor = new X509Certificate(
						(byte[]) inTrustAnchors.elementAt(i), 0, 0);
				trustAnchors[i] = x509TrustAnchor;
			}

			for (int crlIndex = 0; crlIndex < inCRLs.size(); crlIndex++) {
				X509CRL oneCRL = new X509CRL((byte[]) inCRLs.elementAt(crlIndex),
						0, 0);
				dbService.insertCRL(oneCRL);
			}

			Date now = new Date();
			CertPathCtx revCheckPathCtx = new CertPathCtx(0, trustAnchors,
					null, now, dbService);

			for (int i = 0; (i < inCertPath.size()) && (foundRevokedCert == false); i++) {
				X509Certificate oneCert = new X509Certificate(
						(byte[]) inCertPath.elementAt(i), 0, 0);
				CertRevocationInfo revInfo = m_certJContext.checkCertRevocation(
						revCheckPathCtx, oneCert);
				// Status 1 marks a revoked certificate
				if (revInfo.getStatus() == 1) {
					foundRevokedCert = true;
				}
			}
		} catch (CertificateException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage());
		} catch (CertJException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage());
		}

		return (foundRevokedCert == false);
	}

	public boolean VerifyCertPath(byte[] eeCert, Vector inTrustAnchors, // DER
																		// encoded
																		// X509Certificate
																		// byte
																		// arrays
			Vector inCerts, // DER encoded X509Certificate byte arrays
			Vector outPath, // DER encoded X509Certificate byte arrays
			Vector outCRLs, // DER encoded X509CRL byte arrays
			Vector outCRLCerts)

			throws GeneralSecurityException {
		boolean result = false;
		/* Check initialization */
		if (m_isInit == false) {
			return false;
		}

		/*
		 * 1) Insert all of the X509Certificates passed in into the MemoryDB
		 * 
		 * 2) Create an array of X509Certificate trust anchors for the path
		 * context
		 * 
		 * 3) Create a CertPathCtx with the MemoryDB as the Certstore
		 * 
		 * 4) Try and build the path
		 * 
		 * 5) Convert the path to DER byte arrays
		 */

		try {
			Service service = m_certJContext.bindService(
					1, "inMemoryDB");
			DatabaseService dbService = (DatabaseService) service;

			for (int i = 0; i < inCerts.size(); i++) {
				X509Certificate oneCert = new X509Certificate(
						(byte[]) inCerts.elementAt(i), 0, 0);
				dbService.insertCertificate(oneCert);
			}

			Certificate[] trustAnchors = new Certificate[Math.max(
					inTrustAnchors.size(), 1)];
			for (int i = 0; i < inTrustAnchors.size(); i++) {
				X509Certificate x509TrustAnchor = new X509Certificate(
						(byte[]) inTrustAnchors.elementAt(i), 0, 0);
				trustAnchors[i] = x509TrustAnchor;
			}

			Date now = new Date();
			CertPathCtx pathCtx = new CertPathCtx(4,
					trustAnchors, null, now, dbService);
			X509Certificate x509EE = new X509Certificate(eeCert, 0, 0);
			Vector outX509CRLs = new Vector();
			Vector outX509CRLcerts = new Vector();
			Vector outCertPath = new Vector();
			if (m_certJContext.buildCertPath(pathCtx, x509EE, outCertPath,
					outX509CRLs, outX509CRLcerts, null)) {
				harvestCRLsFromChain(outCertPath, outCRLs);
				// Convert to DER byte arrays
				for (int i = 0; i < outCertPath.size(); i++) {
					X509Certificate oneCert = (X509Certificate) outCertPath
							.elementAt(i);
					byte[] rawCert = new byte[oneCert.getDERLen(0)];
					oneCert.getDEREncoding(rawCert, 0,
							oneCert.getDERLen(0));
					outPath.add(rawCert);
				}
				// Hand on the CRLs and CRL signer certificates that path building collected
				for (int i = 0; i < outX509CRLs.size(); i++) {
					X509CRL oneCRL = (X509CRL) outX509CRLs.elementAt(i);
					byte[] rawCRL = new byte[oneCRL.getDERLen(0)];
					oneCRL.getDEREncoding(rawCRL, 0, oneCRL.getDERLen(0));
					outCRLs.add(rawCRL);
				}
				for (int i = 0; i < outX509CRLcerts.size(); i++) {
					X509Certificate oneCert = (X509Certificate) outX509CRLcerts.elementAt(i);
					byte[] rawCert = new byte[oneCert.getDERLen(0)];
					oneCert.getDEREncoding(rawCert, 0, oneCert.getDERLen(0));
					outCRLCerts.add(rawCert);
				}

				result = true;
			}
		} catch (CertificateException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage());
		} catch (CertJException e) {
			throw new GeneralSecurityException(e.getLocalizedMessage());
		}
		return result;
	}

	/*
	 * getCRLsFromCert: Gets a list of any valid CRLs that are acquired from
	 * URLs DER encoded in the embedded CRL Distribution Points
	 */
	private void getCRLsFromCert(X509Certificate cert, Vector outCRLs)
			throws GeneralSecurityException {
		X509V3Extensions allExtension = cert.getExtensions();
		if (allExtension == null) {
			return;
		}

		try {
			X509V3Extension crldpExt = allExtension.getExtensionByType(31);
			if (crldpExt != null) {
				CRLDistributionPoints distPt = (CRLDistributionPoints) crldpExt;
				int numDPs = distPt.getDistributionPointCount();
				for (int i = 0; i < numDPs; i++) {
					try {
						Object name = distPt.getDistributionPointName(i);
						if (name instanceof GeneralNames) {
							GeneralNames genName = (GeneralNames) name;
							for (int j = 0; j < genName.getNameCount(); j++) {
								GeneralName oneName = genName
										.getGeneralName(j);
								// Type 7 is a URL name
								if (oneName.getGeneralNameType() == 7) {
									String url = (String) oneName
											.getGeneralName();
									Vector crls = getCRLsFromURL(url);
									if (crls != null) {
										outCRLs.addAll(crls);
									}
								}
							}
						}
					} catch (IOException e) {
						// Skip this distribution point
					}
				}
			}
		} catch (CertificateException e) {
			throw new GeneralSecurityException("Unable to obtain CRLs: "
					+ e.getLocalizedMessage());
		} catch (NameException e) {
			throw new GeneralSecurityException("Unable to obtain CRLs: "
					+ e.getLocalizedMessage());
		}
	}

	private Vector getCRLsFromURL(String url) throws GeneralSecurityException,
			IOException {
		byte[] result = null;

		URL crlURL = new URL(url);
		URLConnection crlConnection = crlURL.openConnection();
		crlConnection.setDoInput(true);
		ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
		byte[] tempArray = new byte[512];
		int bytesRead = 0;
		InputStream is = null;
		try {
			is = crlConnection.getInputStream();
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Unable to obtain CRLs: "
					+ e.getLocalizedMessage());
		}
		while ((bytesRead = is.read(tempArray)) > 0) {
			resultStream.write(tempArray, 0, bytesRead);
		}
		result = resultStream.toByteArray();

		if (result != null) {
			Vector outCRLs = null;

			/*
			 * Could be a Base64 encoded CRL, get CRLs for each X509 CRL block
			 * and create a CRL array
			 */
			outCRLs = lookupPEMCRLs(result);
			if (outCRLs != null) {
				return outCRLs;
			}

			/* Maybe a PKCS#7 message with embedded CRLs */
			outCRLs = lookupPKCS7CRLs(result);
			if (outCRLs != null) {
				return outCRLs;
			}

			/*
			 * Maybe DER encoded CRL, really simple, create a CRL and return it
			 */
			try {
				X509CRL crl = new X509CRL(result, 0, 0);
				outCRLs = new Vector();
				byte[] rawCRL = new byte[crl.getDERLen(0)];
				crl.getDEREncoding(rawCRL, 0, crl.getDERLen(0));
				outCRLs.add(rawCRL);
			} catch (CertificateException e1) {
				throw new java.security.cert.CertificateException(
						e1.getLocalizedMessage());
			}

			if (outCRLs != null) {
				return outCRLs;
			}

			// Can't handle any more so send back nothing
			return null;

		} else {
			return null;
		}
	}

	private Vector lookupPEMCRLs(byte[] data) {
		Vector retval = null;
		Vector inBytes = PKIUtils.lookupPEMTokens(data, "X509 CRL");
		if (inBytes == null) {
			return null;
		}

		Vector outCRLs = new Vector();
		for (int i = 0; i < inBytes.size(); i++) {
			try {
				byte[] rawCRL = (byte[]) inBytes.elementAt(i);
				// Parsed only to validate the CRL
				new X509CRL(rawCRL, 0, 0);
				outCRLs.add(rawCRL);
			} catch (CertificateException e) {
				assert (false);
			}
		}

		if (outCRLs.size() > 0) {
			retval = outCRLs;
		}
		return retval;
	}

	/*
	 * Lookup PKCS7 CRLs: Checks for a PKCS#7 message embedded CRLs, returns the
	 * DER encoded version
	 */

	private Vector lookupPKCS7CRLs(byte[] response) {
		Vector retval = new Vector();

		try {
			// Message type 2 is signed data
			if (ContentInfo.getMessageType(response, 0, response.length)
					== 2) {
				SignedData signedData = (SignedData) ContentInfo.getInstance(
						2, m_certJContext, null);
				signedData.readInit(response, 0, response.length);
				signedData.readFinal();
				Vector containedCRLs = signedData.getCRLs();

				if (containedCRLs != null) {
					for (int i = 0; i < containedCRLs.size(); i++) {
						X509CRL oneCRL = (X509CRL) containedCRLs.get(i);
						byte[] rawCRL = new byte[oneCRL.getDERLen(0)];
						oneCRL.getDEREncoding(rawCRL, 0,
								oneCRL.getDERLen(0));
						retval.add(rawCRL);
					}
				}
			}
		} catch (PKCS7Exception e) {
			assert (false);
		} catch (CertificateException e) {
			assert (false);
		}
		if (retval.size() > 0) {
			return retval;
		} else {
			return null;
		}
	}

}
