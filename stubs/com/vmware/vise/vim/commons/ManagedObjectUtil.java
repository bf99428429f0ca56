/*
 * Stand-in for the host's ManagedObjectUtil.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ManagedObjectUtil {

   /*
    * A vCenter's root folder is its Folder group-d1.
    */
   public static boolean isRootFolder(ManagedObjectReference ref) {
      return "Folder".equals(ref.getType()) && "group-d1".equals(ref.getValue());
   }

   public static ManagedObjectReference deepCopy(ManagedObjectReference ref) {
      return new ManagedObjectReference(ref.getType(), ref.getValue(), ref.getServerGuid());
   }
}
