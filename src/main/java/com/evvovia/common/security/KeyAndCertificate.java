/*
 * Holds a certificate and a private key together as one value; the constructor stores both as
 * given, without checking them, and the two getters return them unchanged.
 */
package com.evvovia.common.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate together with the private key of its public key.
 */
public class KeyAndCertificate {

  private final X509Certificate m_Certificate;
  private final PrivateKey m_PrivateKey;

  public KeyAndCertificate(X509Certificate p_Certificate, PrivateKey p_PrivateKey) {
    m_Certificate = p_Certificate;
    m_PrivateKey = p_PrivateKey;
  }

  public X509Certificate getCertificate() {
    return m_Certificate;
  }

  public PrivateKey getPrivateKey() {
    return m_PrivateKey;
  }
}
