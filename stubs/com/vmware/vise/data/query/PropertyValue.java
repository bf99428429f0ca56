/*
 * Stand-in for the host's PropertyValue: a property's name and value.
 */
package com.vmware.vise.data.query;

public class PropertyValue {

   public String propertyName;
   public Object value;
}
