/*
 * Stand-in for the host's ResultSet: the items of a query's answer and its error, if any.
 */
package com.vmware.vise.data.query;

public class ResultSet {

   public ResultItem[] items;
   public Exception error;
}
