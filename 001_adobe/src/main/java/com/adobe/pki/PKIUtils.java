/*
 * Static helpers that turn RSA toolkit ASN.1 and JSAFE objects into standard Java values: they
 * pull Base64 bodies out of PEM text, rebuild JCE keys through KeyFactory, reduce a dotted OID to
 * its content bytes and extract the trailing bit string of a signed structure. The class holds no
 * state and cannot be instantiated, and most failures return null instead of throwing.
 */
package com.adobe.pki;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public final class PKIUtils implements Serializable {
	private static final long serialVersionUID = 8321676081937506844L;

	private PKIUtils() {

	}

	/**
	 * Finds the BEGIN and END markers in lockstep, so the nth BEGIN pairs with the nth END; it
	 * returns null only for null input and an empty vector when no block is found.
	 */
	public static Vector lookupPEMTokens(byte[] inBytes, String type) {
		if (inBytes == null || type == null) {
			return null;
		}

		Vector list = new Vector();

		// Decoded with the platform default charset; PEM text is ASCII, so this holds for the
		// usual charsets.
		String responseStr = new String(inBytes);
		Pattern beginTag = Pattern.compile(
				"-----BEGIN " + type + "-----",
				Pattern.DOTALL | Pattern.MULTILINE);
		Matcher beginM = beginTag.matcher(responseStr);

		Pattern endTag = Pattern.compile("-----END " + type
				+ "-----", Pattern.DOTALL | Pattern.MULTILINE);
		Matcher endM = endTag.matcher(responseStr);
		while (beginM.find() && endM.find()) {

			// The end index stops one character short of the END marker, dropping the character
			// just before it, such as a line break.
			String pemEncoded = responseStr.substring(beginM.end(),
					endM.start() - 1);

			byte[] decodedBytes = Base64.decode(pemEncoded.getBytes(), 0,
					pemEncoded.getBytes().length, 0);
			list.add(decodedBytes);
		}
		return list;
	}

	/**
	 * Rebuilds a JCE private key from JSAFE key data; RSAPrivateKeySpec takes (modulus, private
	 * exponent) and DSAPrivateKeySpec takes (x, p, q, g), so element order matters. It returns
	 * null for other algorithms or when the factory rejects the spec.
	 */
	public static PrivateKey getJCEPrivateKey(JSAFE_PrivateKey rsaPrivateKey) {
		String algorithm = rsaPrivateKey.getAlgorithm();
		PrivateKey privateKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);

			byte[][] keyData = rsaPrivateKey.getKeyData();
			KeySpec spec = null;
			if (algorithm.equalsIgnoreCase("RSA")) {
				spec = new RSAPrivateKeySpec(new BigInteger(1, keyData[0]),
						new BigInteger(1, keyData[1]));
			} else if (algorithm.equalsIgnoreCase("DSA")) {
				spec = new DSAPrivateKeySpec(new BigInteger(1, keyData[3]),
						new BigInteger(1, keyData[0]), new BigInteger(1,
								keyData[1]), new BigInteger(1, keyData[2]));
			}

			if (spec != null) {
				privateKey = keyFactory.generatePrivate(spec);
			}

		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		}

		return privateKey;
	}

	/**
	 * Requests the BER public-key encoding and passes it to X509EncodedKeySpec, so the bytes must
	 * be a SubjectPublicKeyInfo structure; any algorithm other than RSA or DSA, and any failure,
	 * gives null.
	 */
	public static PublicKey getJCEPublicKey(JSAFE_PublicKey rsaPublicKey) {
		String algorithm = rsaPublicKey.getAlgorithm();
		PublicKey publicKey = null;

		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
			byte[] keyData = null;
			if (algorithm.equalsIgnoreCase("RSA")) {
				keyData = rsaPublicKey.getKeyData("RSAPublicKeyBER")[0];
			} else if (algorithm.equalsIgnoreCase("DSA")) {
				keyData = rsaPublicKey.getKeyData("DSAPublicKeyBER")[0];
			}

			if (keyData != null) {
				publicKey = keyFactory
						.generatePublic(new X509EncodedKeySpec(keyData));
			}
		} catch (InvalidKeySpecException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (JSAFE_UnimplementedException e) {
		}

		return publicKey;
	}

	/**
	 * Encodes the dotted string through GSS Oid into full DER, then decodes it to keep only the
	 * content bytes; for example "1.2.840" encodes as 06 03 2A 86 48 and returns 2A 86 48. A
	 * malformed string gives null.
	 */
	public static byte[] getOIDBytesFromString(String oidString) {

		try {
			Oid oid = new Oid(oidString);
			if (oid == null) {
				return null;
			}
			OIDContainer asn1Oid = new OIDContainer(0);
			ASN1Container[] asn1Cont = { asn1Oid };

			ASN1.berDecode(oid.getDER(), 0, asn1Cont);

			byte[] oidBytes = new byte[asn1Oid.dataLen];
			System.arraycopy(asn1Oid.data, asn1Oid.dataOffset, oidBytes, 0,
					asn1Oid.dataLen);

			return oidBytes;
		} catch (GSSException e) {
			return null;
		} catch (ASN_Exception e) {
			return null;
		}
	}

	/**
	 * Expects a sequence holding two encoded elements and then a bit string, the shape of a signed
	 * certificate or CRL, and returns a copy of the bit string's data, or null when parsing fails
	 * or it is absent.
	 */
	public static byte[] getSignature(byte[] derBytes) {
		BitStringContainer signatureDERCont = new BitStringContainer(0);
		ASN1Container[] asn1Def = { new SequenceContainer(0),
				new EncodedContainer(0x3000), new EncodedContainer(0x3000),
				signatureDERCont, new EndContainer() };

		try {
			ASN1.berDecode(derBytes, 0, asn1Def);

			if (!signatureDERCont.dataPresent) {
				return null;
			}

			byte[] signature = new byte[signatureDERCont.dataLen];
			System.arraycopy(signatureDERCont.data, signatureDERCont.dataOffset,
					signature, 0, signatureDERCont.dataLen);

			return signature;
		} catch (ASN_Exception e) {
			return null;
		}
	}

}
