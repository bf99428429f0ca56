/*
 * Stand-in for the host's PropertyProviderAdapter: what the data service asks for the properties
 * that a plug-in registered to provide.
 */
package com.vmware.vise.data.query;

public interface PropertyProviderAdapter {

   ResultSet getProperties(PropertyRequestSpec propertyRequestSpec);
}
