/*
 * Stand-in for the host's ValidationUtil.
 */
package com.vmware.vise.util;

public class ValidationUtil {

   /*
    * Throws IllegalArgumentException when any of the parameters is null.
    */
   public static void paramsNotNull(Object... params) {
      for (int i = 0; i < params.length; i++) {
         if (params[i] == null) {
            throw new IllegalArgumentException("Parameter " + i + " is null.");
         }
      }
   }
}
