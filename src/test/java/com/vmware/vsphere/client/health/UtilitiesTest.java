/*
 * Checks that Utilities.getLocalizedException gives each tested HTTP status its own message text:
 * 404 for a missing service, 503 for one not yet initialized, 401 for an unauthorized session and
 * 500 for an unexpected response.
 */
package com.vmware.vsphere.client.health;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

   @Test
   public void statusCodesMapToTheirMessages() {
      assertEquals("The health service is not available on this vCenter Server.",
            Utilities.getLocalizedException(404).getMessage());
      assertEquals("The health service is not yet initialized. Try again later.",
            Utilities.getLocalizedException(503).getMessage());
      assertEquals("The session is not authorized to read the health data.",
            Utilities.getLocalizedException(401).getMessage());
      assertEquals("The health service returned an unexpected response.",
            Utilities.getLocalizedException(500).getMessage());
   }
}
