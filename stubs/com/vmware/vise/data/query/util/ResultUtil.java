/*
 * Stand-in for the host's ResultUtil: result sets with no items.
 */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

public class ResultUtil {

   public static ResultSet newEmptyResultSet() {
      ResultSet resultSet = new ResultSet();
      resultSet.items = new ResultItem[0];
      return resultSet;
   }

   public static ResultSet newErrorResultSet(Exception error) {
      ResultSet resultSet = newEmptyResultSet();
      resultSet.error = error;
      return resultSet;
   }
}
