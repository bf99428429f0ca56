/*
 * Stand-in for the host's CompositeException: several errors reported as one, whose message joins
 * theirs.
 */
package com.vmware.vise.core.model;

import java.util.List;

public class CompositeException extends Exception {

   private static final long serialVersionUID = 1L;

   public CompositeException(List<Exception> errors) {
      super(joinMessages(errors));
   }

   private static String joinMessages(List<Exception> errors) {
      StringBuilder messages = new StringBuilder();
      for (Exception error : errors) {
         messages.append(messages.length() == 0 ? "" : "; ").append(error.getMessage());
      }
      return messages.toString();
   }
}
