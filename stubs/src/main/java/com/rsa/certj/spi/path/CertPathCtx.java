/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;

import java.util.Date;

/** What a path is built and checked with: trust anchors (null entries are skipped), time, database. */
public class CertPathCtx {
	public final int flags;
	public final Certificate[] trustAnchors;
	public final Date time;
	public final DatabaseService database;

	public CertPathCtx(int flags, Certificate[] trustAnchors, Object policies, Date time, DatabaseService database) {
		this.flags = flags;
		this.trustAnchors = trustAnchors;
		this.time = time;
		this.database = database;
	}
}
