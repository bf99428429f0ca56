/*
 * Serves a "healthData" property for vCenter root folders by POSTing to each server's health
 * service over HTTPS and returning the response body. getProperties keeps only root-folder
 * references, resolves a health URL for each one, and builds a single HttpClient for all of them.
 * That client trusts only the servers' certificate thumbprints. One target is queried on the
 * calling thread; several are queried concurrently on the injected executor, sharing the same
 * client. Each response becomes one result item, while failures and servers without a health URL
 * are folded into the result set's error. The client's connection manager is shut down after every
 * call.
 */
package com.vmware.vsphere.client.health;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;
import com.vmware.vise.vim.http.HttpInvokerServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Property provider to provide the service health data for VC service on VC
 * reflecting the current state of the vSphere services
 *
 */
public class VcServiceHealthPropertyProvider implements PropertyProviderAdapter {

   /**
    * Shared by the static request helpers, so it must stay static.
    */
   private static final Log _logger = LogFactory
         .getLog(VcServiceHealthPropertyProvider.class);

   /**
    * HttpClient parameter name for the read timeout, set on each POST in getRequest.
    */
   private static final String PARAM_SOCKET_TIMEOUT
         = "http.socket.timeout";
   /**
    * Read timeout in milliseconds applied to each health POST.
    */
   private static final Integer SOCKET_TIMEOUT_MILLIS = 30000;

   /**
    * HttpClient parameter name for the connect timeout, set on each POST in getRequest.
    */
   private static final String PARAM_CONNECTION_TIMEOUT
         = "http.connection.timeout";
   /**
    * Connect timeout in milliseconds; also reused as the ping timeout in checkConnectivity.
    */
   private static final Integer CONNECTION_TIMEOUT_MILLIS = 15000;

   /**
    * Passed to ExecutorUtil.executeTasks as the time bound for the concurrent requests; it does
    * not apply to the single-target path.
    */
   private static final long ABSOLUTE_TIMEOUT_SECONDS = 60;
   /**
    * The only property this adapter registers, and the property name set on every returned item.
    */
   private static final String PROPERTY_NAME = "healthData";

   /**
    * Resolves a vCenter server GUID to the URL of its health service.
    */
   private final HttpInvokerServiceLocator _serviceLocator;
   /**
    * Runs one request task per target when more than one vCenter server is queried.
    */
   private final ExecutorService _taskExecutor;

   public VcServiceHealthPropertyProvider(DataServiceExtensionRegistry reg,
         HttpInvokerServiceLocator serviceLocator,
         ExecutorService taskExecutor) {
      // All three are required; the registry is used only here to register this adapter and is not
      // kept.
      ValidationUtil.paramsNotNull(reg, serviceLocator, taskExecutor);
      _serviceLocator = serviceLocator;
      _taskExecutor = taskExecutor;
      TypeInfo vcServerType = new TypeInfo();
      // Registration is for the Folder type, so requests may name any folder; getVcServers later
      // drops every folder that is not a root folder.
      vcServerType.type = Folder.class.getSimpleName();
      vcServerType.properties = new String[] {
            PROPERTY_NAME
      };

      // Registering in the constructor makes the instance reachable by the data service as soon as
      // it is built.
      reg.registerDataAdapter(this, vcServerType);
   }

   /**
    * @see {@link PropertyProviderAdapter#getProperties(PropertyRequestSpec)}
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      // A null spec, or one with no objects or no properties, yields an empty result rather than
      // an error.
      if (!isValidRequest(propertyRequestSpec)) {
         return ResultUtil.newEmptyResultSet();
      }

      Set<ManagedObjectReference> allVcServers =
            getVcServers(propertyRequestSpec.objects);
      // Servers whose health URL cannot be resolved are dropped here. They are not queried and are
      // reported only through one aggregated error.
      List<HealthServiceLocation> requestTargets =
            getRequestTargets(allVcServers);
      Collection<ManagedObjectReference> serversWithoutServiceData =
            getUnsupportedServers(allVcServers, requestTargets);
      StopWatch watch = logRequestStart(requestTargets.size());
      ResultSet resultSet = null;
      HttpClient httpClient = null;
      try {
         httpClient = getHttpClient(requestTargets);
         List<RequestResult> requestResults;
         // A single target runs on the calling thread, so no executor task or overall timeout is
         // involved. Zero targets go down the async path with an empty task list.
         if (requestTargets.size() == 1) {
            requestResults =
                  getResult(requestTargets.get(0), httpClient);
         } else {
            requestResults = getResultsAsync(requestTargets, httpClient);
         }

         // Only reached when every request path returned. Failures inside individual requests are
         // already carried in the RequestResults rather than thrown.
         resultSet = createResultSet(requestResults,
               serversWithoutServiceData);
      } catch (GeneralSecurityException e) {
         _logger.error("Security exception creating HTTP client.", e);
         resultSet = ResultUtil.newErrorResultSet(e);
      } catch (InterruptedException e) {
         _logger.error("Interrupted while executing query.", e);
         resultSet = ResultUtil.newErrorResultSet(e);
      } catch (TimeoutException e) {
         _logger.error("Task executor unexpectedly timed out.", e);
         resultSet = ResultUtil.newErrorResultSet(e);
      } finally {
         // Logging failures are swallowed so they cannot replace the result or skip disposal of
         // the client.
         try {
            logRequestStop(allVcServers.size(), watch);
         } catch (Exception e) {
            // Nothing to do here
         }
         // Runs on every path, including when client creation failed and httpClient is still null.
         tryDispose(httpClient);
      }

      return resultSet;
   }

   /**
    * The count shortcut works because each target was built from a distinct server. Equal sizes
    * therefore mean every server got a health URL. Example: 3 servers with 2 resolved URLs gives a
    * set of 2, and the set difference returns the remaining server.
    */
   private Collection<ManagedObjectReference> getUnsupportedServers(
         Set<ManagedObjectReference> allServers,
         List<HealthServiceLocation> supportedServers) {
      _logger.info("All VC Servers: " + allServers);
      Set<ManagedObjectReference>
            supportedMobs = new HashSet<ManagedObjectReference>(supportedServers
                  .size());
      for (HealthServiceLocation target : supportedServers) {
         _logger.info("Adding supported service: " + target);
         // Reads the field directly, which is the copy made in the HealthServiceLocation
         // constructor, not a fresh copy from getVcServer.
         supportedMobs.add(target.vcServer);
      }
      if (supportedMobs.size() == allServers.size()) {
         _logger.info("No unsupported servers.");
         return Collections.emptySet();
      }
      Set<ManagedObjectReference>
            unsupportedServers = CollectionUtil.minus(allServers, supportedMobs);
      _logger.info("Servers without health service support: "
            + unsupportedServers);
      return unsupportedServers;
   }

   /**
    * Merges each task's value with its exception into one RequestResult per target, in target
    * order.
    */
   private List<RequestResult> getResultsAsync(
         List<HealthServiceLocation> targets, HttpClient httpClient)
               throws InterruptedException, TimeoutException {
      List<ExecutorUtil.TaskResult<RequestResult>> taskResults =
            ExecutorUtil.executeTasks(
               getRequestTasks(targets, httpClient),
               _taskExecutor, ABSOLUTE_TIMEOUT_SECONDS, TimeUnit.SECONDS, true);

      List<RequestResult> results = new ArrayList<RequestResult>();
      for (int i = 0; i < taskResults.size(); i++) {
         ExecutorUtil.TaskResult<RequestResult> taskResult = taskResults.get(i);
         RequestResult result = taskResult.getResult();
         // A task that failed has no result, so its target is taken from the task list, which
         // the task results follow in order.
         if (result == null) {
            result = new RequestResult(null, null, targets.get(i));
         }
         // An exception from the task itself is attached only when the result does not already
         // hold a request error. The more specific localized error from executeRequest is
         // therefore kept.
         if (taskResult.getException() != null &&
               result.error == null) {
            result = new RequestResult(result.result,
                  taskResult.getException(), result.target);
         }
         results.add(result);
      }
      return results;
   }

   /**
    * Wraps the synchronous single request in a list so createResultSet handles both paths alike.
    */
   private List<RequestResult> getResult(
         HealthServiceLocation target, HttpClient httpClient){
      RequestResult requestResult = executeRequest(target, httpClient);
      List<RequestResult> results = new ArrayList<RequestResult>(1);
      results.add(requestResult);
      return results;
   }

   /**
    * Every request result becomes an item, so a failed server still appears with a null healthData
    * value. Example: two failed requests plus any server without a health URL give three errors,
    * which are combined into a CompositeException. Exactly one error is set as-is, and none leaves
    * error unset.
    */
   private ResultSet createResultSet(List<RequestResult> requestResults,
         Collection<ManagedObjectReference> serversWithoutServiceData) {
      assert(requestResults != null) : "requestResults is null";
      List<Exception> errors = new ArrayList<Exception>();
      List<ResultItem> items = new ArrayList<ResultItem>();
      ResultSet resultSet = new ResultSet();
      for (RequestResult requestResult : requestResults) {
         if (requestResult.error != null) {
            errors.add(requestResult.error);
         }
         items.add(requestResult.toResultItem());
      }

      if (!serversWithoutServiceData.isEmpty()) {
         // Added once no matter how many servers lack a URL; those servers get no result items at
         // all.
         errors.add(Utilities.getLocalizedException(
               "httpServiceAddressLookupFailed"));
      }

      if (errors.size() == 1) {
         resultSet.error = errors.get(0);
      } else if (errors.size() > 1) {
         resultSet.error = new CompositeException(errors);
      }

      resultSet.items =
            ArrayUtil.toArray(items,  ResultItem.class);
      return resultSet;
   }

   /**
    * Each Callable only delegates to executeRequest, which catches its own failures, so tasks
    * normally complete with a RequestResult. All tasks share one HttpClient, which is why
    * getHttpClient picks a pooling connection manager for more than one location.
    */
   private List<Callable<RequestResult>> getRequestTasks(
         List<HealthServiceLocation> targets, final HttpClient httpClient) {
      List<Callable<RequestResult>> tasks = new ArrayList<Callable<RequestResult>>();
      for (final HealthServiceLocation target : targets) {
         tasks.add(new Callable<RequestResult>() {
            private final HealthServiceLocation _target = target;
            private final HttpClient _client = httpClient;

            @Override
            public RequestResult call() {
               return executeRequest(_target, _client);
            }
         });
      }
      return tasks;
   }


   /**
    * Output order follows the iteration order of the set. That order is also the task order that
    * getResultsAsync relies on when it maps task results back to targets.
    */
   private List<HealthServiceLocation> getRequestTargets(
         Set<ManagedObjectReference> vcServers) {
      List<HealthServiceLocation> serviceLocations = new ArrayList<HealthServiceLocation>();
      for (ManagedObjectReference vcServer : vcServers) {
         String guid = vcServer.getServerGuid();
         URL serviceLocation = _serviceLocator.getServiceUrl(guid, "/Health");
         // A missing URL is logged and skipped rather than failing the request;
         // getUnsupportedServers later reports it.
         if (serviceLocation == null) {
            _logger.error("Health service URL lookup failed for vCenter server " + guid);
         } else {
            serviceLocations.add(new HealthServiceLocation(vcServer, serviceLocation));
         }
      }
      return serviceLocations;
   }

   /**
    * Create an HTTP client whose SSL connections are verified against the
    * thumbprints of the given vCenter servers.
    * @param serviceLocations  Servers informations.
    * @return a new {@link HttpClient} that is able to communicate
    * with the health service run on the remote vCenter Servers.
    * @throws GeneralSecurityException
    */
   private HttpClient getHttpClient(List<HealthServiceLocation> serviceLocations)
         throws GeneralSecurityException {
      List<String> thumbprints = getThumbprints(serviceLocations);
      SSLSocketFactory sslSocketFactory = getSSLSocketFactory(thumbprints);
      SchemeRegistry schemeRegistry =
            getSchemeRegistry(serviceLocations, sslSocketFactory);

      ClientConnectionManager connectionManager;
      // Several locations mean concurrent requests through one client, which needs a pooling
      // manager. A single request can use a basic manager that holds one connection.
      if (serviceLocations.size() > 1) {
         connectionManager =
               new PoolingClientConnectionManager(schemeRegistry);
      } else {
         connectionManager =
               new BasicClientConnectionManager(schemeRegistry);
      }
      return new DefaultHttpClient(connectionManager);
   }

   /**
    * Produces one thumbprint per location, in the same order, taken from the vCenter service
    * endpoint registered for each server's GUID.
    */
   private List<String> getThumbprints(List<HealthServiceLocation> serviceLocations) {
      List<String> thumbprints = new ArrayList<String>();
      for (HealthServiceLocation serviceLocation : serviceLocations) {
         thumbprints.add(
               VcServiceUtil.getServiceEndpoint(serviceLocation.vcServer.getServerGuid())
                  .getSslThumbprint());
      }
      return thumbprints;
   }

   /**
    * Create an SSL socket factory enforcing the thumbprint on the remote server.
    * @return SSL socket factory.
    * @throws GeneralSecurityException
    */
   private SSLSocketFactory getSSLSocketFactory(List<String> thumbprints)
         throws GeneralSecurityException {
      // Trust managers to allow the use a server cert thumbprints
      ThumbprintTrustManager thumbprintTrustManager = getTrustManager(thumbprints);
      // No key managers and the default random source are used; trust rests entirely on the
      // thumbprint trust manager.
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      sslContext.init(null, new TrustManager[] {thumbprintTrustManager}, null);
      // The hostname verifier is an inner instance bound to this trust manager, so hostname checks
      // use the same thumbprint state.
      ThumbprintTrustManager.HostnameVerifier hostnameVerifier =
            thumbprintTrustManager.new HostnameVerifier();
      return new SSLSocketFactory(sslContext, hostnameVerifier);
   }

   /**
    * Builds a scheme registry mapping each protocol + port combination
    * represented in the service locations to the given ssl factory.
    * @param serviceLocations  Service location. Must not be null.
    * @param sslSocketFactory  SSL socket factory. Must not be null.
    * @return a scheme registry mapping each protocol + port combination in the
    * service locations to the given ssl factory. Must not be null.
    */
   private SchemeRegistry getSchemeRegistry(List<HealthServiceLocation> serviceLocations,
         SSLSocketFactory sslSocketFactory) {
      // Groups ports by protocol so duplicate protocol and port pairs are registered once.
      // Example: https on 443 twice and once on 8443 gives {https: {443, 8443}} and two schemes.
      Map<String, Set<Integer>> protocolMap = new HashMap<String, Set<Integer>>();
      for (HealthServiceLocation serviceLocation : serviceLocations) {
         String protocol = serviceLocation.getServiceLocation().getProtocol();
         if (!protocolMap.containsKey(protocol)) {
            protocolMap.put(protocol, new HashSet<Integer>());
         }
         protocolMap.get(protocol).add(serviceLocation.getServiceLocation().getPort());
      }

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      for (String protocol : protocolMap.keySet()) {
         for (Integer port : protocolMap.get(protocol)) {
            // Every registered scheme, whatever its protocol name, uses the same
            // thumbprint-checking SSL factory.
            schemeRegistry.register(new Scheme(protocol, port, sslSocketFactory));
         }
      }
      return schemeRegistry;
   }


   /**
    * Get a trust manager that validates the thumbprint for the remote host.
    *
    * @return a non null trust manager.
    * @throws KeyStoreException if the trust manager cannot be created.
    */
   private ThumbprintTrustManager getTrustManager(List<String> thumbprints)
         throws KeyStoreException {
      String[] thumbprintArray =
            ArrayUtil.toArray(thumbprints, String.class);
      // The verifier receives the thumbprints of all target servers at once, so one trust manager
      // serves the whole client.
      SslThumbprintVerifier tpVerifier = new SslThumbprintVerifier();
      tpVerifier.setThumbprints(thumbprintArray);
      return new ThumbprintTrustManager(null, tpVerifier);
   }

   /*
    * Validate the request and return true if valid. Otherwise log the
    * corresponding error message and return false.
    */
   private boolean isValidRequest(PropertyRequestSpec propertyRequestSpec) {
      // A null spec is rejected without logging; the empty cases below are logged as errors.
      if (propertyRequestSpec == null) {
         return false;
      }
      if (ArrayUtil.isNullOrEmpty(propertyRequestSpec.objects)
            || ArrayUtil.isNullOrEmpty(propertyRequestSpec.properties)) {
         _logger.error("Property provider adapter got a null or empty list"
               + " of properties or objects");
         return false;
      }
      return true;
   }

   /**
    * Identifies the VC Servers (i.e. root folders) contained in an objects array.
    * @param objects
    * @return set of VC Servers (root folders) in the objects array.
    */
   private Set<ManagedObjectReference> getVcServers(Object[] objects) {
      // This check only matters for direct callers, since isValidRequest already rejects empty
      // object arrays.
      if (objects == null || objects.length == 0) {
         return Collections.emptySet();
      }
      Set<ManagedObjectReference> vcServers = new HashSet<ManagedObjectReference>();
      for (Object object : objects) {
         // Non-reference objects and non-root folders are silently ignored, and the set removes
         // duplicate references.
         if (object instanceof ManagedObjectReference) {
            ManagedObjectReference managedObject = (ManagedObjectReference) object;
            if (ManagedObjectUtil.isRootFolder(managedObject)) {
               vcServers.add(managedObject);
            }
         }
      }
      return vcServers;
   }

   /**
    * Execute HTTP request to get service health data.
    * @param target the service location whose service health data is being queried.
    * @param client
    * @return the health data or the error of the request for the given target.
    */
   private static RequestResult executeRequest(HealthServiceLocation target,
         HttpClient client) {
      _logger.info("Requesting " + target.getServiceLocation());
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      Exception originalError = null;
      Exception error = null;
      String healthData = null;
      try {

         HttpUriRequest request = getRequest(target);

         // No request returned, can happen if the vc session is closing
         if (request == null) {
            return new RequestResult(null, null, target);
         }

         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         // BasicResponseHandler returns the body as a string for a successful status and throws
         // HttpResponseException otherwise, which the catch below maps by status code.
         healthData = client.execute(request, responseHandler);
         _logger.info("Request for " + target.getServiceLocation()
               + " succeeded in " + stopWatch.getTime() + " ms.");
      } catch (HttpResponseException httpException){
         originalError = httpException;
         // The error shown to the user is chosen from the HTTP status code; other failures fall
         // back to a generic message key.
         error = Utilities.getLocalizedException(httpException.getStatusCode());
      } catch (Exception e) {
         originalError = e;
         error = Utilities.getLocalizedException("genericHTTPError");
      }

      if (originalError != null) {
         _logger.error("Request for " + target.getServiceLocation() + " failed after "
               + stopWatch.getTime() + " ms.\n", originalError);
         // Purely diagnostic: it only writes log entries and does not change the returned error.
         checkConnectivity(client, target);
      }
      return new RequestResult(healthData, error, target);
   }

   /**
    * Check if the http connection for a vc server can be established.
    *
    * @param client
    * @param location
    */
   private static void checkConnectivity(HttpClient client, HealthServiceLocation location) {
      if (location == null) {
         _logger.warn("Null service location, cannot connect.");
         return;
      }

      int statusCode = -1;

      try {
         HttpUriRequest request = getConnectivityTestRequest(location);
         // Reuses the request client, so the target's trust settings and registered schemes apply
         // to this probe too.
         statusCode = client.execute(request).getStatusLine().getStatusCode();
         if (statusCode == HttpStatus.SC_OK) {
            _logger.info("Http connection successful for "
                  + location.getServiceLocation());
            return;
         } else {
            _logger.info("Http response with status code " + statusCode
                  + " for: " + location.getServiceLocation());
         }
      } catch (SSLPeerUnverifiedException e) {
         // Thrown when the server's certificate does not match any expected thumbprint.
         _logger.warn("Thumbprint not valid for: "
               + location.getServiceLocation());
      } catch (Exception e) {
         _logger.warn("Error contacting vc url: "
               + location.getServiceLocation(), e);
      }

      // Check reachability for possible firewall issues
      try {
         String host = location.getServiceLocation().toURI().getHost();
         // Uses the connect timeout as the reachability limit, so a silent host costs up to 15
         // seconds.
         if (InetAddress.getByName(host).isReachable(
               CONNECTION_TIMEOUT_MILLIS)) {
            _logger.info("Able to ping host: " + host);
         } else {
            _logger.info("Unable to ping host: " + host);
         }
      } catch (Exception e) {
         _logger.warn("Error pinging host: " + location.getServiceLocation(), e);
      }
   }

   private static HttpUriRequest getRequest(HealthServiceLocation location)
         throws URISyntaxException, UnsupportedEncodingException {
      // Create the post and set a max timeout for all http operations
      HttpPost post = new HttpPost(location.getServiceLocation().toURI());
      // Timeouts are set on each request rather than on the client, so every POST, including those
      // sharing a pooled client, carries them.
      post.getParams().setParameter(PARAM_SOCKET_TIMEOUT, SOCKET_TIMEOUT_MILLIS);
      post.getParams().setParameter(PARAM_CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_MILLIS);

      // Set the client locale as a header
      Locale clientLocale = ResourceUtil.getLocale();
      // The header is omitted when no locale is available, leaving language selection to the
      // server.
      if (clientLocale != null) {
         post.setHeader("Accept-Language", clientLocale.toString());
      }

      VcService vcService =VimSessionUtil.getService(
            location.getVcServer().getServerGuid());
      // Without a VIM service or session key for this server the health service cannot be
      // authenticated. Null then signals executeRequest to return an empty, error-free result.
      if (vcService == null) {
         // Something went wrong with login
         return null;
      }

      String vimSessionKey = null;
      UserSession userSession =
            vcService.getConnectionInfo().getUserSession();
      if (userSession != null) {
         vimSessionKey = userSession.getKey();
      }
      if (vimSessionKey == null) {
         // Something went wrong with login
         return null;
      }

      // Provide the VIM session key as a form parameter
      List<NameValuePair> formParams = new ArrayList<NameValuePair>();
      formParams.add(new BasicNameValuePair("vimSessionKey", vimSessionKey));
      // The session key travels as a URL-encoded form body of the POST, not as a query parameter.
      post.setEntity(new UrlEncodedFormEntity(formParams));

      return post;
   }

   /**
    * Builds a bare http URL with only the host from the health URL. The port and path are dropped,
    * so the probe uses the default HTTP port and root.
    */
   private static HttpUriRequest getConnectivityTestRequest(
         HealthServiceLocation location)
               throws URISyntaxException, UnsupportedEncodingException {
      URIBuilder builder = new URIBuilder();
      builder.setScheme("http").setHost(
            location.getServiceLocation().getHost());
      URI uri = builder.build();

      // The least useless request is an unauthenticated get request
      return new HttpGet(uri);
   }

   /**
    * Logs the number of servers that have a health URL, while logRequestStop logs the number of
    * root folders requested.
    */
   private StopWatch logRequestStart(int requestSize) {
      _logger.info("Processing request for service health on "
            + requestSize + " vCenter servers.");
      StopWatch watch = new StopWatch();
      watch.start();
      return watch;
   }

   private void logRequestStop(int objectsSize, StopWatch watch) {
      // The watch must have been started by logRequestStart; getProperties guards this call with
      // its own catch.
      watch.stop();
      _logger.info("Processed request for service health on "
            + objectsSize + " vCenter servers in "
            + watch.getTime() + " ms");
   }

   /**
    * Shutting down the connection manager closes all connections the client opened. The client
    * must not be used afterwards.
    */
   private void tryDispose(HttpClient client) {
      if (client != null &&
            client.getConnectionManager() != null) {
         client.getConnectionManager().shutdown();
      }
   }

   /**
    * Pairs a vCenter root folder with its health service URL; both are required.
    */
   static class HealthServiceLocation {
      private final ManagedObjectReference vcServer;
      private final URL serviceLocation;

      HealthServiceLocation(ManagedObjectReference vcServer, URL serviceUrl) {
         ValidationUtil.paramsNotNull(vcServer, serviceUrl);
         // Copies the reference on the way in and again in getVcServer, so later changes by
         // callers cannot alter the stored reference.
         this.vcServer = ManagedObjectUtil.deepCopy(vcServer);
         this.serviceLocation = serviceUrl;
      }

      public URL getServiceLocation() {
         return serviceLocation;
      }

      public ManagedObjectReference getVcServer() {
         return ManagedObjectUtil.deepCopy(vcServer);
      }

      @Override
      public String toString() {
         // Only the URL is shown, which is what the log messages about targets print.
         return serviceLocation.toString();
      }
   }

   /**
    * Holds the outcome of one health request. The target is always set, while result and error may
    * each be null, for example both null when no request could be built.
    */
   static class RequestResult {
      public final String result;
      public final Exception error;
      public final HealthServiceLocation target;

      public RequestResult(String result, Exception error, HealthServiceLocation target) {
         ValidationUtil.paramsNotNull(target);
         this.result = result;
         this.error = error;
         this.target = target;
      }

      public ResultItem toResultItem() {
         ResultItem item = new ResultItem();
         // The resource object is a fresh copy of the root folder, so the item is keyed to the
         // server even when the request failed.
         item.resourceObject = target.getVcServer();
         PropertyValue value = new PropertyValue();
         value.propertyName = PROPERTY_NAME;
         // Holds the raw response body, not parsed here, or null when there was no successful
         // response.
         value.value = this.result;
         item.properties = new PropertyValue[] {value};
         return item;
      }
   }
}
