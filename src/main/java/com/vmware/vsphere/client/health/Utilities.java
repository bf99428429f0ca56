package com.vmware.vsphere.client.health;

import java.net.HttpURLConnection;

import com.vmware.vise.util.i18n.ResourceUtil;

public class Utilities {
   
   private static final String RESOURCE_BUNDLE_NAME = "HealthService";
   
   public static Exception getLocalizedException(String errorResourceId) {
      return new Exception(getLocalizedString(errorResourceId));
   }
   
   /*
    * Get localized error message
    */
   public static Exception getLocalizedException(int response) {
      return getLocalizedException(getErrorMessageId(response));
   }

   /*
    * Get a localized string from the resource file.
    */
   public static String getLocalizedString(String resourceId) {
      // The bundle is found through this class's loader, so the HealthService properties must be
      // reachable from it.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, resourceId,
            Utilities.class.getClassLoader());
   }

   /*
    * Helper function to map to a proper error message ID. If the status code is not identified, we will return
    * an unknownError message
    *
    * The ID's for the error messages here have to match the ID's from the properties file.
    */
   private static String getErrorMessageId(int response) {
      String appropriateErrorMessageId;
      switch (response) {       
      // A 404 is reported as the service being unavailable, and a 503 as the service not yet being
      // initialized.
      case HttpURLConnection.HTTP_NOT_FOUND:
         appropriateErrorMessageId = "serviceUnavailableError";
         break;
      case HttpURLConnection.HTTP_UNAVAILABLE:
         appropriateErrorMessageId = "serviceUninitializedError";
         break;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
         appropriateErrorMessageId = "insufficientPrivilegeError";
         break;
      // Any other status, including success codes, falls back to the generic unknown error.
      default:
         appropriateErrorMessageId = "unknownError";
      } 
      
      return appropriateErrorMessageId;
   }
}
