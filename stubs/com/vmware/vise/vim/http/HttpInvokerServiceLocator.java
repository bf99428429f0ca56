/*
 * Stand-in for the host's HttpInvokerServiceLocator: the URLs of the services of each logged-in
 * vCenter, from the base URL in the system property <guid>.url that the host stand-in loads.
 */
package com.vmware.vise.vim.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpInvokerServiceLocator {

   /*
    * The vCenter's base URL plus the path, or null where no base URL is known.
    */
   public URL getServiceUrl(String serverGuid, String path) {
      String baseUrl = System.getProperty(serverGuid + ".url");
      if (baseUrl == null) {
         return null;
      }
      try {
         return new URL(baseUrl + path);
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException(e);
      }
   }
}
