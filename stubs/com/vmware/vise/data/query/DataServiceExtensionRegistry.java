/*
 * Stand-in for the host's DataServiceExtensionRegistry: it keeps each registered adapter by the
 * type and properties it provides, so that the host stand-in routes a query to it.
 */
package com.vmware.vise.data.query;

import java.util.HashMap;
import java.util.Map;

public class DataServiceExtensionRegistry {

   private final Map<String, PropertyProviderAdapter> _adapters =
         new HashMap<String, PropertyProviderAdapter>();

   public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo typeInfo) {
      for (String property : typeInfo.properties) {
         _adapters.put(typeInfo.type + "." + property, adapter);
      }
   }

   /*
    * The adapter registered for the property of the type, or null where none is.
    */
   public PropertyProviderAdapter getDataAdapter(String type, String property) {
      return _adapters.get(type + "." + property);
   }
}
