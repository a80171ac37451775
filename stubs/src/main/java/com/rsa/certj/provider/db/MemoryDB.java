/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj.provider.db;

import com.rsa.certj.DatabaseService;

public class MemoryDB extends DatabaseService {

	public MemoryDB(String name) {
		super(name);
	}
}
