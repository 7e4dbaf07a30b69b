/*
 * Wraps the CM REST root resource in lazily filled caches, so each cluster, host, service, role,
 * config and Kerberos lookup reaches CM once per key. Each getter checks its cache, fetches from
 * CM on a miss, and stores the result with compareAndSet or putIfAbsent, so concurrent callers end
 * up sharing the first value stored. Config values fall back to their defaults when unset.
 * Kerberos principals and the keytab come from one batch call for a management role.
 * getServicesByType reads the service cache only, so getServices or initializeTheDataForCluster
 * must run for that cluster first, and close releases the underlying client.
 */
package com.wellerix.nav.cm;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.ApiRootResource;
import com.wellerix.api.ClouderaManagerClientBuilder;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchRequestElement;
import com.wellerix.api.model.ApiBatchResponseElement;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Atomics;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.activation.DataSource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper that abstracts interactions with CM, providing some conveniences for caching
 * certain data.
 * <br><br>
 * Instances of this class implement the {@link Closeable} interface since the
 * underlying CM client may use resources that must be cleaned up.
 */
public class  CmApiClient implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(CmApiClient.class);

  /**
   * Batch-request path for a management role's principals; fetchKerberosPrincipals fills the %s
   * with roleName.
   */
  private static final String KRB_PRINCIPALS_URI = "/api/v6/cm/service/roles/%s/kerberosPrincipals";

  /**
   * Filled lazily by their getters; null means not fetched yet, and compareAndSet keeps whichever
   * value was stored first.
   */
  private final AtomicReference<List<ApiHost>> hosts;
  private final AtomicReference<List<ApiCluster>> clusters;
  private final AtomicReference<RolePrincipals> principals;

  /**
   * Keyed by the owner's simple class name, ':' and its name, e.g. "ApiService:hdfs", so a service
   * and a role with the same name keep separate entries.
   */
  private final ConcurrentMap<String, ApiConfigList> configs;
  //the mapping is from cluster name (and view, if not full) to list of api-services within that cluster
  private final ConcurrentMap<String, Collection<ApiService>> services;
  //the mapping is from service-name to list of api-roles within that service
  private final ConcurrentMap<String, Collection<ApiRole>> roles;
  /**
   * Management roles keyed by role type; if CM reports several roles of one type, the first one
   * read is kept.
   */
  private final ConcurrentMap<String, ApiRole> mgmtRoles;

  private final ApiRootResource client;
  private final RootResourceV32 root;
  private final String roleName;

  /**
   * Filled on the first getManagementService call and reused on later calls.
   */
  private ApiService mgmtService = null;

  /**
   * Values for the autoClosure argument; the five-argument constructor passes NOAUTOCLOSURE.
   */
  public static final boolean NOAUTOCLOSURE = false;
  public static final boolean AUTOCLOSURE = true;

  public CmApiClient(String cmUrl, String cmUser, String cmPasswd, String roleName,
          TrustManagerProvider trustManagerProvider, boolean autoClosure)
          throws IOException {
    // The CM connection is built here, so a malformed URL makes the constructor throw
    // MalformedURLException.
    client = getApiClient(cmUrl, cmUser, cmPasswd, trustManagerProvider, autoClosure);
    root = client.getRootV32();
    clusters = Atomics.newReference();
    hosts = Atomics.newReference();
    configs = Maps.newConcurrentMap();
    services = Maps.newConcurrentMap();
    roles = Maps.newConcurrentMap();
    mgmtRoles = Maps.newConcurrentMap();
    principals = Atomics.newReference();
    this.roleName = roleName;
  }

  public CmApiClient(String cmUrl, String cmUser, String cmPasswd, String roleName,
          TrustManagerProvider trustManagerProvider) throws IOException {
    this(cmUrl, cmUser, cmPasswd, roleName, trustManagerProvider, NOAUTOCLOSURE);
  }

  /**
   * Builds the authenticated CM client, and StatelessCmClient uses it too; trust managers are set
   * only for https URLs with a non-null provider, otherwise none are passed to the builder.
   */
  static ApiRootResource getApiClient(
          String cmUrl, String cmUser, String cmPasswd,
          TrustManagerProvider trustManagerProvider, boolean autoClosure)
          throws MalformedURLException {
    ClouderaManagerClientBuilder cmb = new ClouderaManagerClientBuilder()
            .withBaseURL(new URL(cmUrl))
            .withUsernamePassword(cmUser, cmPasswd);

    if (isTlsEnabled(cmUrl) && trustManagerProvider != null) {
      cmb.setTrustManagers(trustManagerProvider.getTrustManagers());
    }

    if (autoClosure) {
      LOG.debug("Enabling stream auto closure");
      cmb.enableStreamAutoClosure();
    }
    return cmb.build();
  }


  public static boolean isTlsEnabled(String cmUrl) {
    return cmUrl.startsWith("https://");
  }

  /**
   * Returns the list of CM-managed clusters.
   */
  public Collection<ApiCluster> getClusters() {
    // Two threads may both fetch on a miss; compareAndSet keeps the first list, and both return it
    // through clusters.get().
    if (clusters.get() == null) {
      ApiClusterList list = root.getClustersResource().readClusters(null);
      clusters.compareAndSet(null, list.getClusters());
    }

    return clusters.get();
  }

  /**
   * Returns the full list of services running in the given cluster.
   */
  public Collection<ApiService> getServices(ApiCluster cluster) {
    return getApiServices(cluster, DataView.FULL);
  }

  public Collection<ApiService> getServicesSummary(ApiCluster cluster) {
    return getApiServices(cluster, DataView.SUMMARY);
  }

  /**
   * Cached per cluster name, with ':' and the view added for any view but the full one.
   * putIfAbsent returns whichever list won, so all callers share one instance.
   */
  private Collection<ApiService> getApiServices(ApiCluster cluster, DataView dataView){
    String key = dataView == DataView.FULL ? cluster.getName() : cluster.getName() + ":" + dataView;
    Collection<ApiService> list = this.services.get(key);
    if (list == null) {
      list = root.getClustersResource().getServicesResource(cluster.getName())
            .readServices(dataView)
            .getServices();
      // Only the FULL view is stored under the bare cluster name, and getServicesByType reads that
      // key directly.
      list = putIfAbsent(services, key, list);
    }
    return list;
  }

  public ApiService getManagementService() {
    if (mgmtService == null) {
      mgmtService = root.getClouderaManagerResource().getMgmtServiceResource().readService();
    }
    return mgmtService;
  }

  public ApiHost getHostById(String id) {
    // The host list is loaded once in full view and then scanned linearly; an unknown id returns
    // null without a refetch.
    if (hosts.get() == null) {
      ApiHostList list = root.getHostsResource().readHosts(DataView.FULL);
      hosts.compareAndSet(null, list.getHosts());
    }

    for (ApiHost host : hosts.get()) {
      if (id.equals(host.getHostId())) {
        return host;
      }
    }

    return null;
  }

  /**
   * Returns the value of the given config parameter for the given CM role.
   *
   * @param role The role.
   * @param configName The config name.
   */
  public String getRoleConfig(ApiRole role, String configName) {
    // The cache is checked before CM is called; a fetched list is stored under "ApiRole:" plus the
    // role name.
    ApiConfigList list = getConfig(role, role.getName());
    if (list == null) {
      // A role with no cluster name belongs to the management service, so its config is read
      // through the CM-level resource instead of a cluster.
      if (role.getServiceRef().getClusterName() == null) {
        list = root.getClouderaManagerResource().getMgmtServiceResource().getRolesResource()
                .readRoleConfig(role.getName(), DataView.FULL);
      } else {
        list = root.getClustersResource().getServicesResource(role.getServiceRef().getClusterName())
                .getRolesResource(role.getServiceRef().getServiceName())
                .readRoleConfig(role.getName(), DataView.FULL);
      }
      list = setConfig(role, role.getName(), list);
    }

    for (ApiConfig cfg : list) {
      if (configName.equals(cfg.getName())) {
        // An unset value falls back to the default; null is returned when the name is absent or
        // when both are null.
        return cfg.getValue() != null ? cfg.getValue() : cfg.getDefaultValue();
      }
    }
    return null;
  }

  /**
   * Returns the value of the given config parameter for the given CM service.
   *
   * @param service The service.
   * @param configName The config name.
   */
  public String getServiceConfig(ApiService service, String configName) {
    ApiConfigList list = getConfig(service, service.getName());
    if (list == null) {
      // Service configs are always read under the service's cluster; there is no
      // management-service branch here.
      list = root.getClustersResource().getServicesResource(service.getClusterRef().getClusterName())
              .readServiceConfig(service.getName(), DataView.FULL);
      list = setConfig(service, service.getName(), list);
    }

    for (ApiConfig cfg : list) {
      if (configName.equals(cfg.getName())) {
        return cfg.getValue() != null ? cfg.getValue() : cfg.getDefaultValue();
      }
    }
    return null;
  }

  /**
   * Returns the roles of the given type that run in the given service.
   */
  public Collection<ApiRole> getRolesByType(ApiService service, String type) {
    // The cache key is the service name alone, without the cluster name.
    Collection<ApiRole> list = roles.get(service.getName());
    if (list == null) {
      list = root.getClustersResource().getServicesResource(service.getClusterRef().getClusterName())
              .getRolesResource(service.getName())
              .readRoles()
              .getRoles();
      list = putIfAbsent(roles, service.getName(), list);
    }

    // A fresh list is built on each call, so callers may change it without touching the cached
    // roles.
    Collection<ApiRole> ret = Lists.newArrayList();
    for (ApiRole role : list) {
      if (type.equals(role.getType())) {
        ret.add(role);
      }
    }

    return ret;
  }

  public ApiRole getMgmtRoleByType(String roleType) {
    Preconditions.checkArgument(roleType != null);

    // A miss loads every management role at once and caches each by type; a type CM does not
    // report stays absent, so each later call for it refetches and returns null.
    if (mgmtRoles.get(roleType) == null) {
      List<ApiRole> roles = root.getClouderaManagerResource().getMgmtServiceResource().getRolesResource()
          .readRoles().getRoles();
      for (ApiRole role : roles) {
        mgmtRoles.putIfAbsent(role.getType(), role);
      }
    }
    return mgmtRoles.get(roleType);
  }

  public HadoopConfiguration getClientConfig(ApiCluster cluster, ApiService service) throws IOException {
    // The client configuration archive is read fully into memory, and its stream is closed before
    // HadoopConfiguration receives the bytes.
    DataSource dataSource = root.getClustersResource().getServicesResource(cluster.getName())
            .getClientConfig(service.getName());
    byte[] confArchive;
    try (InputStream in = dataSource.getInputStream()) {
      confArchive = IOUtils.toByteArray(in);
    }
    return new HadoopConfiguration(confArchive);
  }

  /**
   * The stream is not cached, and the caller must close it.
   */
  public InputStream getRoleConfigFile(ApiRole role, String fileName) throws IOException {
    return root.getClustersResource().getServicesResource(role.getServiceRef().getClusterName())
            .getRolesResource(role.getServiceRef().getServiceName())
            .getProcessesResource(role.getName())
            .getConfigFile(fileName)
            .getInputStream();
  }

  public List<ApiAudit> getAudits(String query, Instant startTime, Instant endTime, Integer limit, Integer offset) {
    // A null start is passed on as null, while a null end becomes "now", so an open range runs up
    // to the current time.
    String startTimeString = startTime == null ? null : startTime.toString();
    String endTimeString = endTime == null ? "now" : endTime.toString();
    return root.getAuditsResource().readAudits(limit, offset, startTimeString, endTimeString, query).getAudits();
  }

  public ApiUser2 getUser(String username) {
    return root.getUsersResource().readUser2(username);
  }

  public ApiAuthRoleList getRoles() {
    return root.getAuthRolesResource().readAuthRoles(null);
  }

  /**
   * Looks for a service with the given name in the given cluster. Throws if none is found.
   *
   * @param service The service to find the dependency for.
   * @param dependencyName The dependency to look for.
   */
  public ApiService findDependency(ApiCluster cluster, ApiService service, String dependencyName) {
    // Searches the cached full service list of the cluster; the service argument appears only in
    // the error message.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(dependencyName));
    for (ApiService svc : getServices(cluster)) {
      if (dependencyName.equals(svc.getName())) {
        return svc;
      }
    }
    throw new IllegalStateException(String.format(
            "Unable to find dependency service '%s' for service '%s'.",
            dependencyName, service.getName()));
  }

  public Map<String, String> getKerberosPrincipals() {
    // Both Kerberos getters share one fetch; with no roleName the cached object has an empty map
    // and a null keytab, so getKerberosKeytab then returns null.
    if (principals.get() == null) {
      fetchKerberosPrincipals();
    }

    return principals.get().principals;
  }

  public byte[] getKerberosKeytab() {
    if (principals.get() == null) {
      fetchKerberosPrincipals();
    }

    return principals.get().keytab;
  }

  @Override
  public void close() {
    // Releases the client that every resource call goes through, so call it only after all lookups
    // are done.
    ClouderaManagerClientBuilder.closeClient(client);
  }

  private ApiConfigList getConfig(Object o, String name) {
    String key = o.getClass().getSimpleName() + ":" + name;
    return configs.get(key);
  }

  private ApiConfigList setConfig(Object o, String name, ApiConfigList config) {
    String key = o.getClass().getSimpleName() + ":" + name;
    return putIfAbsent(configs, key, config);
  }

  /**
   * Returns whichever value ended up in the map: the existing one if another caller stored first,
   * otherwise val.
   */
  private <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V val) {
    V old = map.putIfAbsent(key, val);
    return old != null ? old : val;
  }

  private void fetchKerberosPrincipals() {
    // Without a role name no request is made; an empty principal map is cached so later calls
    // don't try again.
    if (roleName == null) {
      LOG.warn("Not fetching kerberos data from CM due to no role name configured.");
      RolePrincipals principals = new RolePrincipals();
      principals.principals = Maps.newHashMap();
      this.principals.compareAndSet(null, principals);
      return;
    }

    String uri = String.format(KRB_PRINCIPALS_URI, roleName);
    ApiBatchRequestElement req = new ApiBatchRequestElement();
    req.setMethod(ApiBatchRequestElement.HTTPMethod.GET);
    req.setUrl(uri);
    // One GET is wrapped in a batch request; getOnlyElement throws unless exactly one response
    // element comes back.
    ApiBatchResponseElement res = Iterables.getOnlyElement(root.getBatchResource()
            .execute(new ApiBatchRequest(Collections.singletonList(req))));
    // Any status other than 200 is logged and rethrown as a WebApplicationException carrying CM's
    // status code.
    if (res.getStatusCode().intValue() != Response.Status.OK.getStatusCode()) {
      LOG.error("Error when fetching keytab: {}", res.getResponse());
      throw new WebApplicationException(res.getStatusCode());
    }

    RolePrincipals principals;
    try {
      // The batch response body is cast to a JSON string and mapped onto the public fields
      // principals and keytab.
      principals = new ApiObjectMapper().readValue((String) res.getResponse(), RolePrincipals.class);
    } catch (IOException ioe) {
      // An IOException is rethrown unchecked through Throwables.propagate.
      throw Throwables.propagate(ioe);
    }
    // compareAndSet keeps an earlier result if another thread stored one first.
    this.principals.compareAndSet(null, principals);
  }

  private static class RolePrincipals {
    public Map<String, String> principals;
    public byte[] keytab;
  }

  public Collection<ApiService> getServicesByType(String clusterName, String serviceType) {
    Collection<ApiService> servicesForType = Lists.newLinkedList();
    // Reads the FULL-view entry without fetching; if getServices has not run for clusterName, the
    // map returns null and the loop throws NullPointerException. The type match ignores case.
    for (ApiService service : services.get(clusterName)) {
      if (service != null && StringUtils.equalsIgnoreCase(serviceType, service.getType())) {
        servicesForType.add(service);
      }
    }
    return servicesForType;
  }

  public Optional<ApiCluster> getCluster(String clusterName) {
    Collection<ApiCluster> clusters = getClusters();
    for (ApiCluster cluster : clusters) {
      // The name match is exact and case-sensitive, and a miss returns absent instead of throwing.
      if (cluster.getName().equals(clusterName)) {
        return Optional.of(cluster);
      }
    }

    return Optional.absent();
  }

  /**
   * Eagerly fetches the services of the named cluster from CM.
   */
  public void initializeTheDataForCluster(String clusterName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(clusterName));
    // Looks the name up in the cluster list, which is fetched first if it is not cached, and
    // throws a RuntimeException if the cluster is absent.
    Optional<ApiCluster> cluster = getCluster(clusterName);
    if (!cluster.isPresent()) {
      String msg =  "There is no cluster defined with the name" + clusterName;
      LOG.debug(msg, clusterName);
      throw new RuntimeException(msg);
    }
    // Fills the FULL-view service cache that getServicesByType reads.
    getServices(cluster.get());
  }
}
