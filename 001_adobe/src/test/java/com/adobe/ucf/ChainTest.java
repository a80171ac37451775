/*
 * Drives the command-line packager with PKCS12 stores holding various chains and reads the
 * signatures.xml it writes. Each test starts from a fresh self-signed CA and a signer key pair; a
 * signer certificate can name a CRL file by file URI, which the tests write, rewrite or delete
 * between runs. Every run reuses the same output and store paths, so a later run overwrites the
 * earlier package, and the output is deleted before a failing run so its absence afterwards shows
 * the failure left nothing behind.
 */
package com.adobe.ucf;

import static com.adobe.ucf.Pki.PASS;
import static com.adobe.ucf.Pki.cert;
import static com.adobe.ucf.Pki.ucf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** The signer's chain built and checked, and its revocation checked against the CRLs it names. */
class ChainTest {
	@TempDir
	File tmp;
	KeyPair caKeys;
	X509Certificate ca;
	KeyPair signerKeys;
	/**
	 * Only a path here; tests that need the CRL write it themselves, and a test that deletes it
	 * checks an unreadable distribution point.
	 */
	File crlFile;
	String ucf;

	@BeforeEach
	void makeCA() throws Exception {
		caKeys = Pki.rsa();
		// Self-signed, so the helper marks it as a CA in its basic constraints.
		ca = cert("CN=CA", caKeys.getPublic(), "CN=CA", caKeys.getPrivate(), null);
		signerKeys = Pki.rsa();
		crlFile = new File(tmp, "ca.crl");
		ucf = new File(tmp, "out.ucf").getPath();
		Files.writeString(tmp.toPath().resolve("a.txt"), "a");
	}

	X509Certificate signer(String crlUrl) throws Exception {
		// Same subject and key on every call within a test, only the CRL location differs; null
		// leaves out the distribution point.
		return cert("CN=Signer", signerKeys.getPublic(), "CN=CA", caKeys.getPrivate(), crlUrl);
	}

	int sign(Certificate... chain) throws Exception {
		// The key must match the first certificate of the chain, so a chain led by the CA gets the
		// CA's key and any other the signer's.
		File store = Pki.store(tmp, chain[0].equals(ca) ? caKeys.getPrivate() : signerKeys.getPrivate(), chain);
		// Returns the packager's exit code; what the run wrote to standard error is left in
		// Pki.err.
		return ucf("-package", "-storetype", "pkcs12", "-keystore", store.getPath(), "-storepass", PASS,
				ucf, "-C", tmp.getPath(), "a.txt");
	}

	static String b64(byte[] der) {
		return Base64.getEncoder().encodeToString(der);
	}

	@Test
	void buildsTheSignersChain() throws Exception {
		X509Certificate signer = signer(null);
		assertEquals(0, sign(signer, ca));
		Document doc = Pki.verify(new File(ucf));
		// KeyInfo lists the signer first and then the CA, each as base64 of its DER.
		assertEquals(List.of(b64(signer.getEncoded()), b64(ca.getEncoded())), Pki.texts(doc, "X509Certificate"));
		// A signer with no distribution point contributes no CRL.
		assertEquals(List.of(), Pki.texts(doc, "X509CRL"));

		// A self-signed CA alone is a complete chain of one.
		assertEquals(0, sign(ca));
		assertEquals(List.of(b64(ca.getEncoded())), Pki.texts(Pki.verify(new File(ucf)), "X509Certificate"));

		// Removed first so the later check shows the failed run left no file, rather than finding
		// the package from before.
		new File(ucf).delete();
		// The store holds the signer without its issuer, so no chain can be built and the run
		// exits with 5.
		assertEquals(5, sign(signer));
		assertTrue(Pki.err.startsWith("Packaging failed: Unable to build a valid certificate chain for the signer.\n"));
		assertFalse(new File(ucf).exists());
	}

	@Test
	void checksRevocationAgainstTheNamedCRL() throws Exception {
		X509Certificate signer = signer(crlFile.toURI().toString());
		// An empty CRL: signed by the CA, revoking nothing.
		byte[] crl = Pki.crl(ca, caKeys.getPrivate());
		Files.write(crlFile.toPath(), crl);
		assertEquals(0, sign(signer, ca));
		// The CRL fetched from the signer's distribution point is embedded byte for byte.
		assertEquals(List.of(b64(crl)), Pki.texts(Pki.verify(new File(ucf)), "X509CRL"));

		new File(ucf).delete();
		// The rewritten CRL lists the signer's serial, turning the same chain into a revoked one.
		Files.write(crlFile.toPath(), Pki.crl(ca, caKeys.getPrivate(), signer));
		assertEquals(5, sign(signer, ca));
		assertTrue(Pki.err.startsWith("Packaging failed: The signer's certificate chain contains a revoked certificate\n"));
		assertFalse(new File(ucf).exists());
	}

	@Test
	void readsEachCRLEncodingAndSkipsAnUnreadablePoint() throws Exception {
		X509Certificate signer = signer(crlFile.toURI().toString());
		byte[] crl = Pki.crl(ca, caKeys.getPrivate());
		CMSSignedDataGenerator pkcs7 = new CMSSignedDataGenerator();
		pkcs7.addCRL(new X509CRLHolder(crl));
		// The PEM form wraps the base64 in MIME lines between the armour lines.
		String pem = "-----BEGIN X509 CRL-----\n" + Base64.getMimeEncoder().encodeToString(crl) + "\n-----END X509 CRL-----\n";
		// Both the PEM and the PKCS#7 wrapping must come out as the same DER CRL in the package.
		for (byte[] encoded : List.of(pem.getBytes(), pkcs7.generate(new CMSAbsentContent()).getEncoded())) {
			Files.write(crlFile.toPath(), encoded);
			assertEquals(0, sign(signer, ca));
			assertEquals(List.of(b64(crl)), Pki.texts(Pki.verify(new File(ucf)), "X509CRL"));
		}

		// With the file gone the distribution point cannot be read; signing still succeeds and
		// embeds no CRL.
		crlFile.delete();
		assertEquals(0, sign(signer, ca));
		assertEquals(List.of(), Pki.texts(Pki.verify(new File(ucf)), "X509CRL"));
	}
}
