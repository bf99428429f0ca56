/*
 * Stand-in for the host's ArrayUtil.
 */
package com.vmware.vise.util;

import java.lang.reflect.Array;
import java.util.List;

public class ArrayUtil {

   @SuppressWarnings("unchecked")
   public static <T> T[] toArray(List<T> list, Class<T> type) {
      return list.toArray((T[]) Array.newInstance(type, list.size()));
   }

   public static boolean isNullOrEmpty(Object[] array) {
      return array == null || array.length == 0;
   }
}
