/*
 * Generates key pairs, creates X.509 certificates through the JDK-internal sun.security.x509
 * classes, checks hex-encoded RSA public keys, and reads a certificate from a file. The short
 * createCertificate picks a signing algorithm and a validity window and generates a fresh key
 * pair. It then passes all of these to the long overload, which fills an X509CertInfo, signs it
 * and pairs the certificate with the new private key. All methods are static and share no state.
 */
package com.evvovia.common.security;

import com.evvovia.common.util.FileHelper;
import com.evvovia.common.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class CertificateHelper {

  ////////////////////////////////////////////////////////////////////
  // public static constants
  ////////////////////////////////////////////////////////////////////

  public static final String SHA1_WITH_DSA = "SHA1withDSA";
  public static final String MD5_WITH_RSA = "MD5withRSA";

  ////////////////////////////////////////////////////////////////////
  // static methods
  ////////////////////////////////////////////////////////////////////

  public static KeyStore newKeyStore() throws KeyStoreException {
    // The keystore comes back unloaded, so the caller must call load on it, even with null
    // arguments, before reading or storing entries.
    return KeyStore.getInstance("JCEKS");
  }

  /**
   * Checks that the text is a hex-encoded X.509 RSA public key.
   *
   * @param p_Text the hex-encoded key
   * @param p_AcceptEmpty true when empty keys may be used (and not validated).
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeySpecException
   */
  public static void validateKey(String p_Text, boolean p_AcceptEmpty) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // Null and empty text are treated alike: with p_AcceptEmpty true they pass unchecked,
    // otherwise they raise IllegalArgumentException.
    if (p_Text != null && p_Text.length() != 0) {
      byte[] l_Decoded;
      try {
        l_Decoded = StringHelper.hexDecode(p_Text);
      } catch (IllegalArgumentException ex) {
        // Bad hex is rethrown as InvalidKeySpecException, so a caller sees one exception type for
        // every malformed key.
        throw new InvalidKeySpecException(ex);
      }
      // The returned key is discarded; only the exception from parsing matters here.
      getRSAPublicKey(l_Decoded);
    } else if (!p_AcceptEmpty) {
      throw new IllegalArgumentException("CertificateHelper.validateKey cannot validate an empty or null key string !");
    }
  }

  private static RSAPublicKey getRSAPublicKey(byte[] p_EncodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
    X509EncodedKeySpec l_KeySpec = new X509EncodedKeySpec(p_EncodedKey);
    KeyFactory l_KeyFactory = KeyFactory.getInstance("RSA");
    // generatePublic throws InvalidKeySpecException when the bytes are not an X.509
    // SubjectPublicKeyInfo that the RSA factory can parse.
    return (RSAPublicKey) l_KeyFactory.generatePublic(l_KeySpec);
  }

  public static KeyPair generateKeyPair(String p_Algorithm, int p_Bits)
      throws NoSuchAlgorithmException {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(p_Algorithm);
    kpg.initialize(p_Bits);
    return kpg.generateKeyPair();
  }

  public static KeyAndCertificate createSelfSignedCertificate(
      String p_CommonName,
      String p_Organization,
      String p_Locality,
      String p_KeyAlgorithm,
      int p_KeyLengthBits)
      throws Exception {
    // Null issuer certificate and key make the long overload name the subject as issuer and sign
    // with the new private key.
    return CertificateHelper.createCertificate(null, null, p_CommonName, p_Organization, p_Locality,
        p_KeyAlgorithm, p_KeyLengthBits);
  }

  public static KeyAndCertificate createCertificate(
      X509Certificate p_IssuerCert,
      PrivateKey p_IssuerKey,
      String p_CommonName,
      String p_Organization,
      String p_Locality,
      String p_KeyAlgorithm,
      int p_KeyLengthBits)
      throws Exception {

    String l_SigningAlgorithm;

    // An RSA key always signs with SHA256withRSA; otherwise the issuer key decides, e.g. an EC key
    // with an RSA issuer key gives SHA256withRSA, while no issuer key or a DSA issuer key gives
    // SHA256withDSA.
    if ("RSA".equals(p_KeyAlgorithm)) {
      l_SigningAlgorithm = "SHA256withRSA";
    } else {
      if (p_IssuerKey == null || p_IssuerKey instanceof DSAPrivateKey) {
        l_SigningAlgorithm = "SHA256withDSA";
      } else {
        l_SigningAlgorithm = "SHA256withRSA";
      }
    }

    GregorianCalendar l_GC = new GregorianCalendar();
    // Backdating the start by one day keeps the certificate valid for a peer whose clock runs up
    // to a day behind.
    l_GC.add(Calendar.DAY_OF_MONTH, -1);

    Date l_Start = l_GC.getTime();

    // Added to the backdated start, so the end lies 500 years minus one day from now.
    l_GC.add(Calendar.YEAR, 500);

    Date l_End = l_GC.getTime();
    return createCertificate(
        CertificateHelper.generateKeyPair(p_KeyAlgorithm, p_KeyLengthBits),
        p_IssuerCert,
        p_IssuerKey,
        p_CommonName,
        p_Organization,
        p_Locality,
        l_SigningAlgorithm,
        l_Start,
        l_End);
  }

  public static KeyAndCertificate createCertificate(
      KeyPair p_KP,
      X509Certificate p_IssuerCert,
      PrivateKey p_IssuerKey,
      String p_CommonName,
      String p_Organization,
      String p_Locality,
      String p_SigningAlgorithm,
      Date p_ValidityStart,
      Date p_ValidityEnd)
      throws CertificateException, IOException, NoSuchAlgorithmException, SignatureException,
      InvalidKeyException, NoSuchProviderException {

    // Missing name parts become empty strings; organizational unit, state and country are always
    // left empty.
    X500Name l_Owner = new X500Name(p_CommonName == null ? "" : p_CommonName,
        "",
        p_Organization == null ? "" : p_Organization,
        p_Locality == null ? "" : p_Locality,
        "",
        "");

    // The serial set below is a random 20-bit number, between 0 and 1048575.
    X509CertInfo info = new X509CertInfo();

    // Add all mandatory attributes
    info.set(X509CertInfo.SERIAL_NUMBER,
        new CertificateSerialNumber(new BigInteger(20,
            new SecureRandom())));

    info.set(X509CertInfo.SUBJECT,
        l_Owner);

    info.set(X509CertInfo.KEY,
        new CertificateX509Key(p_KP.getPublic()));
    if (p_IssuerCert != null) {
      // The issuer name is taken from the issuer certificate's subject, so the new certificate
      // chains to it by name.
      info.set(X509CertInfo.ISSUER, new X500Name(p_IssuerCert.getSubjectDN().getName()));
    } else {
      info.set(X509CertInfo.ISSUER, l_Owner);
    }
    info.set(X509CertInfo.VALIDITY,
        new CertificateValidity(p_ValidityStart, p_ValidityEnd));
    // This algorithm id must name the same algorithm that sign is given below.
    info.set(X509CertInfo.ALGORITHM_ID,
        new CertificateAlgorithmId(AlgorithmId.get(p_SigningAlgorithm)));

    // Sign with the issuer key, or with the own key when self-signed.
    X509CertImpl cert = new X509CertImpl(info);

    cert.sign(p_IssuerKey == null ? p_KP.getPrivate() : p_IssuerKey, p_SigningAlgorithm);
    // The returned private key is always the new pair's, never the issuer's.
    return new KeyAndCertificate(cert, p_KP.getPrivate());
  }

  public static X509Certificate loadX509Certificate(File p_File) throws Exception {
    byte[] l_DerCert = FileHelper.readFileContents(p_File);
    // CertificateFactory accepts both DER bytes and Base64 text framed by BEGIN/END lines.
    CertificateFactory cf = CertificateFactory.getInstance("X509");
    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(l_DerCert));
  }

}
