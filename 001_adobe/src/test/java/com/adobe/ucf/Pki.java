/*
 * Supplies the fixtures the packaging tests share: RSA keys, X.509 certificates and CRLs made with
 * Bouncy Castle, PKCS12 stores, and runs of the packager and the JDK keytool. A test usually
 * builds keys and a certificate, writes a store with store, runs ucf with that store, then opens
 * the result with entries or verify and inspects signatures.xml with texts. ucf returns the exit
 * code and leaves what the run wrote to standard error in the static err, which the next call
 * replaces, so a test must read it before running again.
 */
package com.adobe.ucf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Test helpers: keys, certificates, CRLs and stores made here; running ucf; checking a package. */
public final class Pki {
	/**
	 * Used as both the store and key password, so the packager can be run with -storepass alone.
	 */
	static final String PASS = "pw";
	/**
	 * Seeded with the clock and incremented per certificate, so certificates get distinct serials,
	 * which CRL entries match on.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	/**
	 * Milliseconds in one day.
	 */
	static final long DAY = 86400000L;

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for subject's key, signed by issuerKey (self-signed when issuer == subject). */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, String crlUrl)
			throws Exception {
		// Validity runs from one day before to one day after now, so a fresh certificate is
		// already valid when used.
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - DAY),
				new Date(now.getTime() + DAY), new X500Name(subject), key);
		// Critical basic constraints mark the certificate as a CA only when issuer and subject
		// names are the same string, so every self-signed certificate here is a CA and every
		// issued one is not.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer.equals(subject)));
		// Null leaves out the CRL distribution points extension.
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		// Re-parsed through the platform's CertificateFactory so callers get a standard
		// X509Certificate.
		return x509(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** A DER CRL by ca listing the given certificates. */
	static byte[] crl(X509Certificate ca, PrivateKey caKey, X509Certificate... revoked) throws Exception {
		Date now = new Date();
		// The issuer is taken from the CA's subject so the CRL matches the CA that signed the
		// certificates.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(ca.getSubjectX500Principal().getName()), now);
		builder.setNextUpdate(new Date(now.getTime() + DAY));
		for (X509Certificate cert : revoked) {
			// Each entry is keyed by serial number with revocation time now and reason code zero.
			builder.addCRLEntry(cert.getSerialNumber(), now, 0);
		}
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
	}

	/** A PKCS12 store with the key under alias "signer", password PASS. */
	static File store(File dir, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store to fill.
		store.load(null, null);
		store.setKeyEntry("signer", key, PASS.toCharArray(), chain);
		// Always the same file name, so each call overwrites the store from the previous call in
		// that directory.
		File file = new File(dir, "store.p12");
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, PASS.toCharArray());
		}
		return file;
	}

	/** What the last ucf() printed on standard error. */
	static String err;

	static int ucf(String... args) {
		PrintStream stderr = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard error is swapped for a buffer so the packager's messages can be asserted;
		// autoflush keeps nothing held back in the PrintStream.
		System.setErr(new PrintStream(captured, true));
		try {
			// The exit code comes straight from doPackage: 0 is success, and the tests check
			// others such as 2, 5, 6, 7 and 8.
			return new UCF(new UCFPackager()).doPackage(args);
		} finally {
			// Restored in finally, so a throwing run does not leave later tests writing into the
			// buffer; err is set even then.
			System.setErr(stderr);
			err = captured.toString();
		}
	}

	static int keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Runs the keytool of the JDK running the tests, not one found on the PATH.
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(List.of(args));
		// Output is merged and discarded; only the exit code, after waiting for the process, is
		// returned.
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/** The entries of a zip, in order. */
	static Map<String, byte[]> entries(File zip) throws Exception {
		// Insertion order keeps the zip's entry order for the order assertions; a repeated name
		// would keep its first position with the last content.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	/**
	 * Checks a signed package: the XML signature validates with the first certificate in KeyInfo,
	 * and the Manifest holds the SHA-256 of every other entry. Returns signatures.xml.
	 */
	static Document verify(File ucf) throws Exception {
		Map<String, byte[]> entries = entries(ucf);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Removing signatures.xml leaves exactly the entries its Manifest must cover, mimetype
		// included.
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(entries.remove(UCF.PATH_SIGNATURES)));
		String ds = XMLSignature.XMLNS;
		// The first X509Certificate in the document is taken as the signer's.
		X509Certificate signer = x509(Base64.getDecoder().decode(
				doc.getElementsByTagNameNS(ds, "X509Certificate").item(0).getTextContent()));
		DOMValidateContext context = new DOMValidateContext(signer.getPublicKey(),
				doc.getElementsByTagNameNS(ds, "Signature").item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // rsa-sha1
		// Validates the signature over SignedInfo with the signer's public key.
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		NodeList refs = ((org.w3c.dom.Element) doc.getElementsByTagNameNS(ds, "Manifest").item(0))
				.getElementsByTagNameNS(ds, "Reference");
		// One Reference per remaining entry; a missing or extra one fails here.
		assertEquals(entries.size(), refs.getLength());
		for (int i = 0; i < refs.getLength(); i++) {
			org.w3c.dom.Element ref = (org.w3c.dom.Element) refs.item(i);
			// Each Reference's URI is an entry name, and its DigestValue must be the base64
			// SHA-256 of that entry's bytes.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(entries.get(ref.getAttribute("URI"))),
					Base64.getDecoder().decode(ref.getElementsByTagNameNS(ds, "DigestValue").item(0).getTextContent()));
		}
		return doc;
	}

	/** The texts of the elements of that local name, in any namespace. */
	static List<String> texts(Document doc, String name) {
		List<String> texts = new ArrayList<String>();
		// The wildcard namespace matches the element in xmldsig or any other namespace, such as
		// the timestamp element.
		NodeList nodes = doc.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent());
		}
		return texts;
	}
}
