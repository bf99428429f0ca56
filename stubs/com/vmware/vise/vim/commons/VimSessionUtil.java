/*
 * Stand-in for the host's VimSessionUtil: the service of each logged-in vCenter, whose session key
 * is the system property <guid>.session that the host stand-in loads.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VimSessionUtil {

   /*
    * The vCenter's service, or null where it has no session.
    */
   public static VcService getService(String serverGuid) {
      String sessionKey = System.getProperty(serverGuid + ".session");
      return sessionKey == null ? null : new VcService(new UserSession(sessionKey));
   }
}
