/*
 * Stand-in for the host's VcServiceUtil: the endpoint of each logged-in vCenter, read from the
 * system property <guid>.thumbprint that the host stand-in loads.
 */
package com.vmware.vise.vim.commons;

public class VcServiceUtil {

   public static ServiceEndpoint getServiceEndpoint(String serverGuid) {
      return new ServiceEndpoint(System.getProperty(serverGuid + ".thumbprint"));
   }

   /**
    * A vCenter's endpoint: the SSL thumbprint of its certificate, null where none is known.
    */
   public static class ServiceEndpoint {
      private final String _sslThumbprint;

      ServiceEndpoint(String sslThumbprint) {
         _sslThumbprint = sslThumbprint;
      }

      public String getSslThumbprint() {
         return _sslThumbprint;
      }
   }
}
