/*
 * Packages one file with a self-signed key while a stub RFC 3161 server runs on a free local port,
 * then checks the timestamp embedded in the signature. The token is validated with the TSA
 * certificate it carries, and its message imprint must be the SHA-256 of the SignatureValue
 * element as the exact string built in the test. It then shows that -tsa none gives a signed
 * package without a timestamp, and that with the server stopped packaging fails with exit code 5
 * and leaves no file.
 */
package com.adobe.ucf;

import static com.adobe.ucf.Pki.PASS;
import static com.adobe.ucf.Pki.texts;
import static com.adobe.ucf.Pki.ucf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import stub.tsa.TimestampServer;

class TimestampTest {
	@TempDir
	File tmp;

	@Test
	void embedsAnRFC3161TokenOverTheSignatureValue() throws Exception {
		KeyPair keys = Pki.rsa();
		String store = Pki.store(tmp, keys.getPrivate(),
				Pki.cert("CN=Me", keys.getPublic(), "CN=Me", keys.getPrivate(), null)).getPath();
		Files.writeString(tmp.toPath().resolve("a.txt"), "a");
		File out = new File(tmp, "out.ucf");
		// Port 0 lets the system choose a free port; the URL is built from the port actually
		// bound.
		HttpServer tsa = TimestampServer.start(0);
		String url = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";
		try {
			assertEquals(0, ucf("-package", "-storetype", "pkcs12", "-keystore", store, "-storepass", PASS,
					"-tsa", url, out.getPath(), "-C", tmp.getPath(), "a.txt"));
		} finally {
			// Stopped in finally so a failed run does not keep the port bound; the same URL later
			// refuses connections.
			tsa.stop(0);
		}
		Document doc = Pki.verify(out);
		TimeStampToken token = new TimeStampToken(new CMSSignedData(
				Base64.getDecoder().decode(texts(doc, "EncapsulatedTimeStamp").get(0))));
		// The signer certificate is looked up in the token by its signer identifier.
		X509CertificateHolder tsaCert = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID())
				.iterator().next();
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
		// The element text is rewrapped with its namespace and Id as one string; a different
		// namespace declaration, attribute order or whitespace would change the digest.
		String signatureValue = "<SignatureValue xmlns=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"PackageSignatureValue\">"
				+ texts(doc, "SignatureValue").get(0) + "</SignatureValue>";
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signatureValue.getBytes("UTF-8")),
				token.getTimeStampInfo().getMessageImprintDigest());

		// Overwrites the timestamped package from before.
		assertEquals(0, ucf("-package", "-storetype", "pkcs12", "-keystore", store, "-storepass", PASS,
				"-tsa", "none", out.getPath(), "-C", tmp.getPath(), "a.txt"));
		assertEquals(List.of(), texts(Pki.verify(out), "EncapsulatedTimeStamp"));

		// Deleted so the check after the failed run can only pass if nothing was written.
		out.delete();
		// The server is stopped by now, so the request to the same URL fails.
		assertEquals(5, ucf("-package", "-storetype", "pkcs12", "-keystore", store, "-storepass", PASS,
				"-tsa", url, out.getPath(), "-C", tmp.getPath(), "a.txt"));
		assertTrue(Pki.err.startsWith("Packaging failed: Could not generate timestamp: "));
		assertFalse(out.exists());
	}
}
