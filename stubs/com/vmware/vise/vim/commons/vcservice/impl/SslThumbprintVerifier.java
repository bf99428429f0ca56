/*
 * Stand-in for the host's SslThumbprintVerifier: it knows a certificate by its SHA-1 thumbprint.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SslThumbprintVerifier {

   private String[] _thumbprints = new String[0];

   public void setThumbprints(String[] thumbprints) {
      _thumbprints = thumbprints;
   }

   /*
    * True when the certificate's thumbprint is one of those given, ignoring case; nulls among them
    * match nothing.
    */
   public boolean verify(X509Certificate certificate) throws CertificateException {
      String thumbprint = getThumbprint(certificate);
      for (String known : _thumbprints) {
         if (thumbprint.equalsIgnoreCase(known)) {
            return true;
         }
      }
      return false;
   }

   /*
    * The SHA-1 digest of the certificate, as upper-case hex pairs joined by colons.
    */
   public static String getThumbprint(X509Certificate certificate)
         throws CertificateException {
      MessageDigest sha1;
      try {
         sha1 = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
         throw new CertificateException(e);
      }
      StringBuilder thumbprint = new StringBuilder();
      for (byte b : sha1.digest(certificate.getEncoded())) {
         thumbprint.append(thumbprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return thumbprint.toString();
   }
}
