/*
 * Exercises the PKI helper conversions and parsers against keys, certificates and PEM text made in
 * the test itself. The key test passes generated RSA and DSA pairs through the wrapped key classes
 * and proves the converted private key still signs what the original public key verifies. The OID
 * and signature test checks a dotted OID string and a self-signed certificate from the shared test
 * helpers, plus the null results for input that is neither. The PEM test feeds three armoured
 * blocks of two types and expects only the blocks of the asked type, decoded, in order.
 */
package com.adobe.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.ucf.Pki;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class PKIUtilsTest {

	@Test
	void convertsRSAAndDSAKeys() throws Exception {
		for (String algorithm : List.of("RSA", "DSA")) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			// The private key is checked by signing with it, while the public key is checked by
			// equality with the original.
			PrivateKey converted = PKIUtils.getJCEPrivateKey(new JSAFE_PrivateKey(keys.getPrivate()));
			assertEquals(keys.getPublic(), PKIUtils.getJCEPublicKey(new JSAFE_PublicKey(keys.getPublic())));
			// Both algorithms run the same checks; the signature name is built from the algorithm,
			// giving SHA256withRSA or SHA256withDSA.
			Signature signature = Signature.getInstance("SHA256with" + algorithm);
			signature.initSign(converted);
			signature.update("data".getBytes());
			byte[] signed = signature.sign();
			// Verifying with the untouched public key shows the converted private key is the same
			// key, not just one of the right type.
			signature.initVerify(keys.getPublic());
			signature.update("data".getBytes());
			assertTrue(signature.verify(signed), algorithm);
		}
	}

	@Test
	void readsOIDsAndCertificateSignatures() throws Exception {
		assertArrayEquals(new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1 },
				PKIUtils.getOIDBytesFromString("1.2.840.113549.1.1.1"));
		// Text that is not a dotted number list gives null instead of throwing.
		assertNull(PKIUtils.getOIDBytesFromString("not an oid"));

		KeyPair keys = Pki.rsa();
		X509Certificate cert = Pki.cert("CN=Me", keys.getPublic(), "CN=Me", keys.getPrivate(), null);
		// The helper's view of the signature must match the bytes the platform's certificate
		// parser reports.
		assertArrayEquals(cert.getSignature(), PKIUtils.getSignature(cert.getEncoded()));
		// Bytes that hold no certificate signature give null.
		assertNull(PKIUtils.getSignature(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
	}

	@Test
	void looksUpPEMTokensOfTheTypeAsked() {
		String pem = "-----BEGIN CERTIFICATE-----\nAQID\n-----END CERTIFICATE-----\n"
				+ "-----BEGIN X509 CRL-----\nBAUG\nBwg=\n-----END X509 CRL-----\n"
				+ "-----BEGIN X509 CRL-----\nCQ==\n-----END X509 CRL-----\n";
		// The certificate block before them is skipped because only the X509 CRL type was asked
		// for.
		Vector tokens = PKIUtils.lookupPEMTokens(pem.getBytes(), "X509 CRL");
		assertEquals(2, tokens.size());
		// The second block's body is split over two lines; the token is its decoded bytes joined
		// across the line break.
		assertArrayEquals(Base64.getDecoder().decode("BAUGBwg="), (byte[]) tokens.get(0));
		assertArrayEquals(new byte[] { 9 }, (byte[]) tokens.get(1));
		// Null input yields null rather than an empty vector.
		assertNull(PKIUtils.lookupPEMTokens(null, "X509 CRL"));
	}
}
