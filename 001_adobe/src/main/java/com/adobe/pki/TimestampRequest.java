package com.adobe.pki;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An RFC 3161 TimeStampReq: version 1, the SHA-256 of the data as message imprint, certReq TRUE.
 */
public class TimestampRequest {
	// SEQUENCE { INTEGER 1, SEQUENCE { SEQUENCE { OID 2.16.840.1.101.3.4.2.1, NULL }, OCTET STRING (32)
	private static final byte[] HEAD = { 0x30, 0x39, 0x02, 0x01, 0x01, 0x30, 0x31, 0x30, 0x0d,
			0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00,
			0x04, 0x20 };
	// } BOOLEAN TRUE }
	private static final byte[] TAIL = { 0x01, 0x01, (byte) 0xff };

	private byte[] m_digest;

	public TimestampRequest(byte[] data) {
		try {
			m_digest = MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			assert (false);
		}
	}

	public byte[] getEncoded() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(HEAD);
		out.writeBytes(m_digest);
		out.writeBytes(TAIL);
		return out.toByteArray();
	}
}
