/*
 * Stand-in for the host's PropertyRequestSpec: the objects queried and the properties asked of
 * them.
 */
package com.vmware.vise.data.query;

public class PropertyRequestSpec {

   public Object[] objects;
   public String[] properties;
}
