/*
 * Checks that a timestamp response parser reads status, text, failure information and the token
 * from DER responses built with the Bouncy Castle ASN.1 classes. A granted response must yield its
 * token bytes unchanged, and a rejected one its free text and failure name. Responses that cannot
 * be decoded, or are granted yet carry no token, must raise the exception with the exact messages
 * asserted.
 */
package com.adobe.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.junit.jupiter.api.Test;

class TimestampResponseTest {

	@Test
	void readsGrantedAndRejectedResponses() throws Exception {
		// The token content is two arbitrary bytes; only its encoding is compared, not its
		// meaning.
		ContentInfo token = new ContentInfo(CMSObjectIdentifiers.signedData, new DEROctetString(new byte[] { 1, 2 }));
		TimestampResponse granted = new TimestampResponse(
				new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), token).getEncoded());
		assertTrue(granted.isValid());
		// Status numbers follow the PKIStatus values: granted reads as zero and rejection as two.
		assertEquals(0, granted.getStatus());
		assertArrayEquals(token.getEncoded(), granted.getTimestampTokenBytes());

		// Built with a free text and a bad-algorithm failure bit but no token, as a rejection
		// carries none.
		TimestampResponse rejected = new TimestampResponse(new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection,
				new PKIFreeText("unsupported"), new org.bouncycastle.asn1.cmp.PKIFailureInfo(
						org.bouncycastle.asn1.cmp.PKIFailureInfo.badAlg)), null).getEncoded());
		assertFalse(rejected.isValid());
		assertEquals(2, rejected.getStatus());
		// The text and the failure name both come back with a trailing newline.
		assertEquals("unsupported\n", rejected.getStatusString());
		assertEquals("Bad Algorithm\n", rejected.getFailureInfo());
	}

	@Test
	void refusesWhatIsNoValidResponse() throws Exception {
		// Three bytes that are not DER fail at parse time, before any status is read.
		assertEquals("Cannot parse the response",
				assertThrows(TimestampException.class, () -> new TimestampResponse(new byte[] { 1, 2, 3 })).getMessage());
		// A granted status alone is not enough; a missing token is refused with its own message.
		assertEquals("TSP response is invalid as No TimestampInfo is present", assertThrows(TimestampException.class,
				() -> new TimestampResponse(new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), null).getEncoded()))
				.getMessage());
	}
}
