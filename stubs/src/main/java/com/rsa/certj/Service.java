/* Stand-in for the RSA Cert-J toolkit class of this name (see README, stubs/), handing on to the JDK and BouncyCastle. */
package com.rsa.certj;

/** What CertJ.bindService hands out. */
public interface Service {
}
