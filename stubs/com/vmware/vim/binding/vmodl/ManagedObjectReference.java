/*
 * Stand-in for the host's ManagedObjectReference: an object of a vCenter, named by type, value and
 * the guid of its server; printed as type:value:serverGuid.
 */
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {

   private final String _type;
   private final String _value;
   private final String _serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   public String getType() {
      return _type;
   }

   public String getValue() {
      return _value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ManagedObjectReference && toString().equals(other.toString());
   }

   @Override
   public int hashCode() {
      return toString().hashCode();
   }

   @Override
   public String toString() {
      return _type + ":" + _value + ":" + _serverGuid;
   }
}
