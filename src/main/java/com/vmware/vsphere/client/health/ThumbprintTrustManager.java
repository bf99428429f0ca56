package com.vmware.vsphere.client.health;

import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Trust manager that trusts a server by the SSL thumbprint of its certificate
 * alone, as known to the given verifier.
 */
public class ThumbprintTrustManager implements X509TrustManager {

   private final SslThumbprintVerifier _verifier;

   /**
    * @param trustStore  not consulted: the provider passes null, and servers are
    *    trusted by thumbprint alone.
    * @param verifier  knows the thumbprints of the trusted servers.
    */
   public ThumbprintTrustManager(KeyStore trustStore, SslThumbprintVerifier verifier) {
      _verifier = verifier;
   }

   /*
    * Clients are not trusted: the plug-in only connects to servers.
    */
   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      throw new CertificateException("Client certificates are not trusted.");
   }

   /*
    * Trusts the chain when the verifier knows its leaf certificate by thumbprint.
    */
   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (chain == null || chain.length == 0 || !_verifier.verify(chain[0])) {
         throw new CertificateException("Server certificate thumbprint is not trusted.");
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   /**
    * Accepts a host when the peer's certificate passes the same verifier: the
    * thumbprint stands in for host name matching.
    */
   public class HostnameVerifier implements X509HostnameVerifier {

      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            verify(host, (X509Certificate) session.getPeerCertificates()[0]);
            return true;
         } catch (SSLException e) {
            return false;
         }
      }

      @Override
      public void verify(String host, SSLSocket ssl) throws IOException {
         verify(host, (X509Certificate) ssl.getSession().getPeerCertificates()[0]);
      }

      @Override
      public void verify(String host, X509Certificate cert) throws SSLException {
         try {
            if (_verifier.verify(cert)) {
               return;
            }
         } catch (CertificateException e) {
            throw new SSLException(e);
         }
         throw new SSLException("Certificate thumbprint of " + host + " is not trusted.");
      }

      /*
       * Names alone carry no thumbprint, so they are never enough.
       */
      @Override
      public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
         throw new SSLException("No certificate to check the thumbprint of " + host + ".");
      }
   }
}
