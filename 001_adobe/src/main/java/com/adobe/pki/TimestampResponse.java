/*
 * Parses a time-stamp response in the constructor and throws TimestampException on malformed or
 * inconsistent input, so the getters only read stored fields. The status info is decoded first:
 * free-text entries are joined into statusString and the failure bits are rendered by
 * PKIFailureInfo. Statuses 0 and 1 must carry a token and set isValid; statuses 2 to 5 without a
 * token also construct, but leave isValid false.
 */
package com.adobe.pki;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.asn1.UTF8StringContainer;

import java.io.UnsupportedEncodingException;

public class TimestampResponse {
	private int status = 3;
	private String statusString = "";
	/**
	 * Stays null when the response has no failure-info bits.
	 */
	private String failureString;
	private EncodedContainer timestampTokenDER = null;
	/**
	 * Copy of the token bytes that getTimestampTokenBytes fills on first use.
	 */
	private byte[] timestampTokenBytes;
	private boolean isValid = false;

	public TimestampResponse(byte[] response) throws TimestampException {
		if (response == null) {
			throw new IllegalArgumentException("Response cannot be null");
		}
		EncodedContainer statusInfo = new EncodedContainer(0x3000);
		EncodedContainer tst = new EncodedContainer(0x13000);

		ASN1Container[] asn1resp = { new SequenceContainer(0), statusInfo, tst, new EndContainer() };
		try {
			ASN1.berDecode(response, 0, asn1resp);
		} catch (ASN_Exception e) {
			throw new TimestampException("Cannot parse the response");
		}
		
		if (statusInfo.dataPresent) {
			try {
				IntegerContainer pkiStatus = new IntegerContainer(0);
				OfContainer pkiFreeText = new OfContainer(0x10000, 0x3000,
						new UTF8StringContainer(0));
				BitStringContainer pkiFailureInfo = new BitStringContainer(0x10000);
				ASN1Container[] asn1StatusInfo= {new SequenceContainer(0), 
						pkiStatus, pkiFreeText, pkiFailureInfo, new EndContainer()};
				// The nested status structure is decoded in place from the outer buffer, starting
				// at the container's offset.
				ASN1.berDecode(statusInfo.data,statusInfo.dataOffset, asn1StatusInfo);
				status = pkiStatus.getValueAsInt();

				if (pkiFreeText.dataPresent) {
					for (int i=0; i < pkiFreeText.getContainerCount(); i++) {
						try {
							UTF8StringContainer cont =(UTF8StringContainer)pkiFreeText.containerAt(i);
							// Each entry is decoded as UTF-8 and given a newline; for example,
							// entries "a" and "b" give "a\nb\n".
							statusString += ((new String (cont.data, cont.dataOffset, cont.dataLen, "UTF-8")) + "\n");
						} catch (UnsupportedEncodingException e) {
							// Won't happen
						}
					}
				}
				if( pkiFailureInfo.dataPresent ) {
					failureString = PKIFailureInfo.getFailureString(pkiFailureInfo.getValueAsInt());
				}
			} catch (ASN_Exception e) {
				throw new TimestampException("Cannot parse the timestamp status");
			}
			// Status 0 is granted, 1 is granted with modifications
			if (status == 0 || status == 1) {
				if(tst.dataPresent) {
					timestampTokenDER = tst;
					this.isValid = true;
				} else {
					// A granted status without a token is rejected instead of yielding a valid
					// object with no token.
					throw new TimestampException("TSP response is invalid as No TimestampInfo is present");
				}
			} else if (tst.dataPresent ||
					status < 0 ||
					status > 5) {
				// Reached for a status of 2 to 5 that still carries a token, or for any status
				// outside 0 to 5.
				throw new TimestampException("TSP response is invalid.");
			} 
			
		} else {
			throw new TimestampException("Status not present in timestamp");
		}
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public String getStatusString() {
		return this.statusString;
	}
	
	public String getFailureInfo() {
		return this.failureString;
	}
	
	/**
	 * Returns the parsed container itself, and null unless isValid is true.
	 */
	public EncodedContainer getDERTimestampToken() {
		return this.timestampTokenDER;
	}
	
	/**
	 * Call only when isValid is true; otherwise the token container is null and this throws
	 * NullPointerException. The copy is made once and the same array is returned afterwards.
	 */
	public byte[] getTimestampTokenBytes() {
		if (this.timestampTokenBytes == null) {
			this.timestampTokenBytes = new byte[this.timestampTokenDER.dataLen];
			System.arraycopy(this.timestampTokenDER.data, this.timestampTokenDER.dataOffset, 
					this.timestampTokenBytes, 0, this.timestampTokenDER.dataLen);
		}
		return this.timestampTokenBytes;
	}
	
	public boolean isValid() {
		return this.isValid;
	}
}
