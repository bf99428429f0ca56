/*
 * Stand-in for the web client that loads the plug-in, which can't be had here. Like the client, it
 * hands the provider a data service registry, a service locator and an executor, and routes each
 * query for healthData on Folder to the adapter registered for it. The logged-in vCenters come from
 * a properties file: <guid>.url (the health service's base URL), <guid>.thumbprint and
 * <guid>.session, loaded as system properties for the host's utilities to read.
 * Arguments: the properties file, then one or more objects as type:value:serverGuid.
 */
package standin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.http.HttpInvokerServiceLocator;
import com.vmware.vsphere.client.health.VcServiceHealthPropertyProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebClientHost {

   static final String TYPE = "Folder";
   static final String PROPERTY = "healthData";

   private final DataServiceExtensionRegistry _registry = new DataServiceExtensionRegistry();
   private final ExecutorService _executor = Executors.newCachedThreadPool();

   public WebClientHost() {
      new VcServiceHealthPropertyProvider(_registry, new HttpInvokerServiceLocator(), _executor);
   }

   public static void main(String[] args) throws Exception {
      Properties logins = new Properties();
      try (InputStream in = new FileInputStream(args[0])) {
         logins.load(in);
      }
      System.getProperties().putAll(logins);

      WebClientHost host = new WebClientHost();
      try {
         ResultSet resultSet = host.query(Arrays.copyOfRange(args, 1, args.length));
         if (resultSet == null) {
            System.out.println("No data adapter is registered for " + PROPERTY + " on " + TYPE);
            System.exit(1);
         }
         for (ResultItem item : resultSet.items) {
            System.out.println(
                  item.resourceObject + " " + PROPERTY + ": " + item.properties[0].value);
         }
         if (resultSet.error != null) {
            System.out.println("Error: " + resultSet.error.getMessage());
         }
      } finally {
         host.shutdown();
      }
   }

   /*
    * Asks for healthData on the objects, given as type:value:serverGuid.
    */
   public ResultSet query(String... objects) {
      PropertyRequestSpec spec = new PropertyRequestSpec();
      spec.objects = new Object[objects.length];
      for (int i = 0; i < objects.length; i++) {
         String[] parts = objects[i].split(":", 3);
         spec.objects[i] = new ManagedObjectReference(parts[0], parts[1], parts[2]);
      }
      spec.properties = new String[] {PROPERTY};
      return query(spec);
   }

   /*
    * Routes the request to the adapter registered for healthData on Folder; null where none is.
    */
   public ResultSet query(PropertyRequestSpec spec) {
      PropertyProviderAdapter adapter = _registry.getDataAdapter(TYPE, PROPERTY);
      return adapter == null ? null : adapter.getProperties(spec);
   }

   public void shutdown() {
      _executor.shutdown();
   }
}
