/*
 * Stand-in for the host's ResourceUtil: localized strings in the client locale, which here is the
 * JVM's default.
 */
package com.vmware.vise.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceUtil {

   public static String getString(String bundleName, String key, ClassLoader loader) {
      return ResourceBundle.getBundle(bundleName, getLocale(), loader).getString(key);
   }

   public static Locale getLocale() {
      return Locale.getDefault();
   }
}
