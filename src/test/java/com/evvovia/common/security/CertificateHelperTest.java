/*
 * Tests that the certificate helper creates a self-signed certificate and a certificate issued by
 * it, each verifying with its issuer's public key. They also check that a DER file loads back as
 * an equal certificate and that a keystore from newKeyStore holds the leaf key with its chain. A
 * second test checks that the signature algorithm follows the signing key's type. A third checks
 * which hex key strings validateKey accepts and which exceptions it throws for the rest.
 */
package com.evvovia.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateHelperTest {

  @Rule
  public TemporaryFolder m_Tmp = new TemporaryFolder();

  @Test
  public void createsCertificatesThatVerifyWithTheirIssuer() throws Exception {
    KeyAndCertificate ca = CertificateHelper.createSelfSignedCertificate("Test CA", "Org", "Town", "RSA", 2048);
    X509Certificate caCert = ca.getCertificate();
    // The certificate is self-signed, so it must verify with its own public key; verify throws if
    // the signature does not match.
    caCert.verify(caCert.getPublicKey());
    assertEquals(caCert.getSubjectX500Principal(), caCert.getIssuerX500Principal());
    assertEquals("SHA256withRSA", caCert.getSigAlgName());

    // The leaf is signed with the CA's private key, so the check below verifies it with the CA's
    // public key.
    KeyAndCertificate leaf = CertificateHelper.createCertificate(caCert, ca.getPrivateKey(), "leaf", "Org", "Town", "RSA", 2048);
    X509Certificate leafCert = leaf.getCertificate();
    leafCert.verify(caCert.getPublicKey());
    leafCert.checkValidity();
    assertEquals(caCert.getSubjectX500Principal(), leafCert.getIssuerX500Principal());
    // The test expects the common name to lead the subject's name string.
    assertTrue(leafCert.getSubjectX500Principal().getName().startsWith("CN=leaf"));

    File der = m_Tmp.newFile("leaf.der");
    Files.write(der.toPath(), leafCert.getEncoded());
    assertEquals(leafCert, CertificateHelper.loadX509Certificate(der));

    KeyStore store = CertificateHelper.newKeyStore();
    // A KeyStore has to be loaded before entries can be set; null arguments give an empty store.
    store.load(null, null);
    // The chain lists the leaf first and then its issuer.
    store.setKeyEntry("leaf", leaf.getPrivateKey(), "pw".toCharArray(), new Certificate[] { leafCert, caCert });
    assertEquals(leaf.getPrivateKey(), store.getKey("leaf", "pw".toCharArray()));
  }

  @Test
  public void signsWithTheSigningKeysAlgorithm() throws Exception {
    // Null organisation and town are accepted.
    KeyAndCertificate dsa = CertificateHelper.createSelfSignedCertificate("dsa", null, null, "DSA", 2048);
    dsa.getCertificate().verify(dsa.getCertificate().getPublicKey());
    assertEquals("SHA256withDSA", dsa.getCertificate().getSigAlgName());

    KeyAndCertificate rsa = CertificateHelper.createSelfSignedCertificate("rsa", null, null, "RSA", 1024);
    // An RSA issuer signs a DSA key, so the signature below is SHA256withRSA, the issuer's
    // algorithm, not DSA.
    KeyAndCertificate dsaLeaf = CertificateHelper.createCertificate(rsa.getCertificate(), rsa.getPrivateKey(), "leaf", null, null, "DSA", 1024);
    dsaLeaf.getCertificate().verify(rsa.getCertificate().getPublicKey());
    assertEquals("SHA256withRSA", dsaLeaf.getCertificate().getSigAlgName());
  }

  @Test
  public void validatesHexRsaKeysAndRejectsOthers() throws Exception {
    String hex = HexFormat.of().formatHex(CertificateHelper.generateKeyPair("RSA", 1024).getPublic().getEncoded());
    // Hex is accepted in lower or upper case.
    CertificateHelper.validateKey(hex, false);
    CertificateHelper.validateKey(hex.toUpperCase(), false);
    // With the second argument true, empty and null pass without an exception.
    CertificateHelper.validateKey("", true);
    CertificateHelper.validateKey(null, true);

    // Non-hex characters, an odd length, and short valid hex that is no key each must raise
    // InvalidKeySpecException.
    for (String bad : new String[] { "zz" + hex, hex.substring(1), "abcd" }) {
      try {
        CertificateHelper.validateKey(bad, false);
        fail(bad);
      } catch (InvalidKeySpecException expected) {
      }
    }
    try {
      // With the second argument false, an empty string raises IllegalArgumentException instead.
      CertificateHelper.validateKey("", false);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
