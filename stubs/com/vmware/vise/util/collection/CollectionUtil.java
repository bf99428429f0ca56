/*
 * Stand-in for the host's CollectionUtil.
 */
package com.vmware.vise.util.collection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CollectionUtil {

   /*
    * The elements of a that are not in b.
    */
   public static <T> Set<T> minus(Collection<T> a, Collection<T> b) {
      Set<T> difference = new HashSet<T>(a);
      difference.removeAll(b);
      return difference;
   }
}
