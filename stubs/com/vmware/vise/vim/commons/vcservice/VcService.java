/*
 * Stand-in for the host's VcService: a vCenter connection and its user's session.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.UserSession;

public class VcService {

   private final ConnectionInfo _connectionInfo;

   public VcService(UserSession userSession) {
      _connectionInfo = new ConnectionInfo(userSession);
   }

   public ConnectionInfo getConnectionInfo() {
      return _connectionInfo;
   }

   /**
    * What is known of the connection: the user's session.
    */
   public static class ConnectionInfo {
      private final UserSession _userSession;

      ConnectionInfo(UserSession userSession) {
         _userSession = userSession;
      }

      public UserSession getUserSession() {
         return _userSession;
      }
   }
}
