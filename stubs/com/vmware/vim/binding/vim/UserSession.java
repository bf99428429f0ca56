/*
 * Stand-in for the host's UserSession: the session of a user logged in to a vCenter.
 */
package com.vmware.vim.binding.vim;

public class UserSession {

   private final String _key;

   public UserSession(String key) {
      _key = key;
   }

   public String getKey() {
      return _key;
   }
}
