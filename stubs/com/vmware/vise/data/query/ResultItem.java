/*
 * Stand-in for the host's ResultItem: one queried object and the values of its properties.
 */
package com.vmware.vise.data.query;

public class ResultItem {

   public Object resourceObject;
   public PropertyValue[] properties;
}
