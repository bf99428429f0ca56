/*
 * Stand-in for the host's TypeInfo: a type and the properties provided for it.
 */
package com.vmware.vise.data.query;

public class TypeInfo {

   public String type;
   public String[] properties;
}
