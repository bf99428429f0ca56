/*
 * Runs VcServiceHealthPropertyProvider through WebClientHost against two local HTTPS health
 * services on free ports, and checks the healthData it gives for each vCenter guid: the service's
 * data on success, localized errors on failure, and no item for objects it does not serve. Each
 * guid's setup is a set of system properties written once before all tests, which the host's
 * utilities read when the provider looks up a URL, thumbprint or session. A fresh host is built
 * for each test and its executor is shut down after it.
 */
package com.vmware.vsphere.client.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;
import com.vmware.vise.vim.http.HttpInvokerServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HealthServiceServer;
import standin.WebClientHost;

/**
 * Runs the provider as the host stand-in joins it, against stand-in health
 * services on free ports.
 */
public class VcServiceHealthPropertyProviderTest {

   /**
    * Distinct data files let the parallel test tell which service answered which guid.
    */
   private static final File DATA_A = new File("stubs/health-a.json");
   private static final File DATA_B = new File("stubs/health-b.json");
   /**
    * Registered as vc-badthumbprint's thumbprint; the tests expect the services' certificate not
    * to match it.
    */
   private static final String WRONG_THUMBPRINT =
         "00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33";

   private static HttpsServer _serviceA;
   private static HttpsServer _serviceB;
   /**
    * An instance field, so JUnit's new test instance gives each test its own host, registry and
    * thread pool.
    */
   private final WebClientHost _host = new WebClientHost();

   @BeforeClass
   public static void startHealthServices() throws Exception {
      _serviceA = HealthServiceServer.start(0, "session-a", DATA_A);
      _serviceB = HealthServiceServer.start(0, "session-b", DATA_B);
      // Both services load the same key store, so one certificate and one thumbprint serve every
      // guid that should be trusted.
      String thumbprint =
            SslThumbprintVerifier.getThumbprint(HealthServiceServer.getCertificate());
      login("vc-a", _serviceA, thumbprint, "session-a");
      login("vc-b", _serviceB, thumbprint, "session-b");
      // Each of these guids breaks one step: vc-nourl has no url property, vc-nosession has no
      // session, vc-badkey has a session key the server answers 401 to, and vc-badthumbprint has a
      // thumbprint the certificate does not match.
      login("vc-nourl", null, thumbprint, "session-a");
      login("vc-nosession", _serviceA, thumbprint, null);
      login("vc-badkey", _serviceA, thumbprint, "expired");
      login("vc-badthumbprint", _serviceA, WRONG_THUMBPRINT, "session-a");
   }

   private static void login(String guid, HttpsServer service, String thumbprint,
         String session) {
      // A missing url or session property makes the locator or session lookup give null for that
      // guid; these properties are global and never cleared, so every test sees all six guids.
      if (service != null) {
         System.setProperty(guid + ".url",
               "https://localhost:" + service.getAddress().getPort());
      }
      System.setProperty(guid + ".thumbprint", thumbprint);
      if (session != null) {
         System.setProperty(guid + ".session", session);
      }
   }

   @AfterClass
   public static void stopHealthServices() {
      _serviceA.stop(0);
      _serviceB.stop(0);
   }

   @After
   public void shutdownHost() {
      // Stops the cached thread pool of this test's host so its worker threads do not outlive the
      // test.
      _host.shutdown();
   }

   @Test
   public void registersAsHealthDataProviderOfFolder() {
      DataServiceExtensionRegistry registry = new DataServiceExtensionRegistry();
      ExecutorService executor = Executors.newSingleThreadExecutor();
      VcServiceHealthPropertyProvider provider = new VcServiceHealthPropertyProvider(
            registry, new HttpInvokerServiceLocator(), executor);
      // No query runs here, so the executor can stop at once; the constructor alone must register
      // the provider for healthData on Folder.
      executor.shutdown();
      assertSame(provider, registry.getDataAdapter("Folder", "healthData"));
   }

   @Test
   public void oneVcenterGetsItsHealthData() throws Exception {
      ResultSet result = _host.query("Folder:group-d1:vc-a");
      assertNull(result.error);
      // The provider gives the response body as a String, keyed here by the reference's
      // type:value:serverGuid text.
      assertEquals(read(DATA_A), healthDataByObject(result).get("Folder:group-d1:vc-a"));
   }

   @Test
   public void severalVcentersAreAskedInParallel() throws Exception {
      ResultSet result = _host.query("Folder:group-d1:vc-a", "Folder:group-d1:vc-b");
      assertNull(result.error);
      Map<String, Object> healthData = healthDataByObject(result);
      assertEquals(2, healthData.size());
      assertEquals(read(DATA_A), healthData.get("Folder:group-d1:vc-a"));
      assertEquals(read(DATA_B), healthData.get("Folder:group-d1:vc-b"));
   }

   @Test
   public void rejectedSessionGivesLocalizedStatusMessage() {
      ResultSet result = _host.query("Folder:group-d1:vc-badkey");
      assertNull(healthDataByObject(result).get("Folder:group-d1:vc-badkey"));
      // The 401 from vc-badkey becomes the insufficient-privilege message, and the object gets no
      // health data.
      assertEquals(Utilities.getLocalizedString("insufficientPrivilegeError"),
            result.error.getMessage());
   }

   @Test
   public void unknownThumbprintIsRefused() throws Exception {
      ResultSet result = _host.query("Folder:group-d1:vc-badthumbprint");
      Map<String, Object> healthData = healthDataByObject(result);
      // Unlike a missing URL, a refused certificate still leaves an item for the object, holding
      // null, alongside the generic HTTP error.
      assertTrue(healthData.containsKey("Folder:group-d1:vc-badthumbprint"));
      assertNull(healthData.get("Folder:group-d1:vc-badthumbprint"));
      assertEquals(Utilities.getLocalizedString("genericHTTPError"), result.error.getMessage());

      SslThumbprintVerifier verifier = new SslThumbprintVerifier();
      // The null entry checks that nulls among the thumbprints match nothing; the trust manager's
      // key store argument is not consulted, so null is passed.
      verifier.setThumbprints(new String[] {WRONG_THUMBPRINT, null});
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(null, verifier);
      X509Certificate certificate = HealthServiceServer.getCertificate();
      try {
         trustManager.checkServerTrusted(new X509Certificate[] {certificate}, "RSA");
         fail("The trust manager took an unknown thumbprint");
      } catch (CertificateException expected) {
      }
      try {
         // HostnameVerifier is an inner class, so it is created on the trust manager instance and
         // checks the certificate with the same verifier.
         trustManager.new HostnameVerifier().verify("localhost", certificate);
         fail("The host name verifier took an unknown thumbprint");
      } catch (SSLException expected) {
      }
   }

   @Test
   public void serverWithoutUrlGetsNoItemAndItsErrorJoinsOthers() {
      ResultSet alone = _host.query("Folder:group-d1:vc-nourl", "Folder:group-d1:vc-a");
      // vc-nourl yields no item at all, so only vc-a's remains, and a single error is reported by
      // its own message.
      assertEquals(1, alone.items.length);
      assertEquals("Folder:group-d1:vc-a", alone.items[0].resourceObject.toString());
      assertEquals(Utilities.getLocalizedString("httpServiceAddressLookupFailed"),
            alone.error.getMessage());

      ResultSet several = _host.query("Folder:group-d1:vc-nourl", "Folder:group-d1:vc-badkey");
      assertEquals(1, several.items.length);
      // With two failing guids the errors join into a CompositeException; the expected order,
      // vc-badkey's message before vc-nourl's although vc-nourl is asked first, pins the order in
      // which the provider collects them.
      assertTrue(several.error instanceof CompositeException);
      assertEquals(Utilities.getLocalizedString("insufficientPrivilegeError") + "; "
            + Utilities.getLocalizedString("httpServiceAddressLookupFailed"),
            several.error.getMessage());
   }

   @Test
   public void otherObjectsAndServersWithoutSessionGetNoHealthData() {
      // group-h4 is not a root folder and VirtualMachine is not a Folder, so neither gets an item;
      // vc-nosession gets an item holding null and adds no error.
      ResultSet result = _host.query("Folder:group-h4:vc-a", "VirtualMachine:vm-1:vc-a",
            "Folder:group-d1:vc-nosession");
      assertNull(result.error);
      Map<String, Object> healthData = healthDataByObject(result);
      assertEquals(1, healthData.size());
      assertTrue(healthData.containsKey("Folder:group-d1:vc-nosession"));
      assertNull(healthData.get("Folder:group-d1:vc-nosession"));
   }

   @Test
   public void emptyRequestGivesEmptyResult() {
      PropertyRequestSpec noObjects = new PropertyRequestSpec();
      noObjects.objects = new Object[0];
      noObjects.properties = new String[] {"healthData"};
      PropertyRequestSpec noProperties = new PropertyRequestSpec();
      noProperties.objects = new Object[] {"Folder:group-d1:vc-a"};
      noProperties.properties = new String[0];
      // A null spec, a spec with no objects and one with no properties must each give an empty
      // item array and no error.
      for (PropertyRequestSpec spec : new PropertyRequestSpec[] {null, noObjects, noProperties}) {
         ResultSet result = _host.query(spec);
         assertEquals(0, result.items.length);
         assertNull(result.error);
      }
   }

   private static Map<String, Object> healthDataByObject(ResultSet result) {
      Map<String, Object> healthData = new HashMap<String, Object>();
      for (ResultItem item : result.items) {
         // Assumes healthData is each item's first property; a later item for the same object
         // would overwrite an earlier one in the map.
         assertEquals("healthData", item.properties[0].propertyName);
         // HashMap keeps null values, so containsKey tells an item holding null data apart from no
         // item at all.
         healthData.put(item.resourceObject.toString(), item.properties[0].value);
      }
      return healthData;
   }

   private static String read(File file) throws Exception {
      // Decoded as UTF-8 to compare with the String the provider gives for the same bytes.
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
   }
}
