/*
 * Drives CmApiClient and StatelessCmClient as a caller would, over plain HTTP and HTTPS, against
 * two CmStandIn servers that serve the same deployment.json. The tests check returned names,
 * caching by object identity, error statuses and audit windows. Class setup first generates a
 * self-signed RSA key store with keytool, then points the javax.net.ssl key store properties at
 * it, and only then starts both servers, because the TLS server takes its key from those
 * properties. Each test gets fresh clients from connect and closes them in close, so cached lists
 * never carry over from one test to the next.
 */
package com.wellerix.nav.cm;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.standin.CmStandIn;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls both clients as a caller does, against the CM stand-in serving stubs/deployment.json.
 */
public class CmApiClientTest {
  /**
   * Audit window used by several tests; the server keeps timestamps t with T10 <= t < T12, so the
   * end is exclusive.
   */
  private static final Instant T10 = Instant.parse("2026-01-01T10:00:00.000Z");
  private static final Instant T12 = Instant.parse("2026-01-01T12:00:00.000Z");
  private static final File KEY_STORE = new File("target/cm-tls.p12");
  private static HttpServer server;
  private static HttpServer tlsServer;
  private static String url;
  private CmApiClient cm;
  private StatelessCmClient stateless;

  @BeforeClass
  public static void startCm() throws Exception {
    // Removed first because keytool -genkeypair fails when its default alias already exists in the
    // store; waitFor makes sure the file exists before the servers start.
    KEY_STORE.delete();
    // CN=localhost matches the host of the https URL used in
    // connectsOverTlsWithProvidersTrustManagers, and the store password is reused there to load
    // the same file as a trust store.
    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-storepass", "secret",
        "-keystore", KEY_STORE.getPath()).inheritIO().start().waitFor();
    // Must be set before the TLS server starts: CmStandIn uses SSLContext.getDefault(), which
    // reads these properties once and caches the context, so setting them later would have no
    // effect.
    System.setProperty("javax.net.ssl.keyStore", KEY_STORE.getPath());
    System.setProperty("javax.net.ssl.keyStorePassword", "secret");
    // Port 0 lets the OS choose a free port, which is then read back through getAddress; the last
    // argument selects plain HTTP or HTTPS.
    server = CmStandIn.start(new File("stubs/deployment.json"), 0, "admin", "secret", false);
    tlsServer = CmStandIn.start(new File("stubs/deployment.json"), 0, "admin", "secret", true);
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopCm() {
    // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
    server.stop(0);
    tlsServer.stop(0);
  }

  @Before
  public void connect() throws IOException {
    // mgmt-NAVIGATOR-1 is the management role that readsKerberosPrincipalsAndKeytab relies on.
    cm = new CmApiClient(url, "admin", "secret", "mgmt-NAVIGATOR-1", null);
    stateless = new StatelessCmClient(url, "admin", "secret", null, new ApiObjectMapper());
  }

  @After
  public void close() {
    cm.close();
    stateless.close();
  }

  private ApiCluster cluster1() {
    return cm.getCluster("cluster1").get();
  }

  private ApiService service(String name) {
    // Passing null as the dependent service makes this a plain lookup of the named service within
    // cluster1.
    return cm.findDependency(cluster1(), null, name);
  }

  private ApiRole role(String service, String type) {
    // Returns the first role of that type, or null when the service has none.
    return Iterables.getFirst(cm.getRolesByType(service(service), type), null);
  }

  /**
   * Copies the commands into a list so that assertEquals compares sequences in order; tests wrap
   * one-shot iterators as () -> it, which can be traversed only once.
   */
  private static List<String> commands(Iterable<ApiAudit> audits) {
    return Lists.newArrayList(Iterables.transform(audits, ApiAudit::getCommand));
  }

  @Test
  public void connects() throws IOException {
    assertFalse(CmApiClient.isTlsEnabled(url));
    assertThrows(MalformedURLException.class,
        () -> new CmApiClient("cm:7180", "admin", "secret", null, null));
    CmApiClient wrong = new CmApiClient(url, "admin", "wrong", null, null);
    WebApplicationException e = assertThrows(WebApplicationException.class, wrong::getClusters);
    assertEquals(401, e.getResponse().getStatus());
  }

  @Test
  public void connectsOverTlsWithProvidersTrustManagers() throws Exception {
    // Trusts exactly the self-signed certificate made in startCm, handed to both clients through a
    // TrustManagerProvider method reference.
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(KeyStore.getInstance(KEY_STORE, "secret".toCharArray()));
    String tlsUrl = "https://localhost:" + tlsServer.getAddress().getPort();
    assertTrue(CmApiClient.isTlsEnabled(tlsUrl));
    try (CmApiClient tls = new CmApiClient(tlsUrl, "admin", "secret", null, trust::getTrustManagers);
        StatelessCmClient tlsStateless = new StatelessCmClient(tlsUrl, "admin", "secret",
            trust::getTrustManagers, new ApiObjectMapper())) {
      assertEquals(2, tls.getClusters().size());
      // A non-empty audit result shows that the stateless client also connects using the
      // provider's trust managers.
      assertTrue(tlsStateless.auditIterator("username==admin", T10, T12, 9, 0).hasNext());
    }
  }

  @Test
  public void listsClustersOnce() {
    Collection<ApiCluster> clusters = cm.getClusters();
    assertEquals(ImmutableList.of("cluster1", "cluster2"),
        clusters.stream().map(ApiCluster::getName).collect(toList()));
    // assertSame proves that the second call returns the cached collection rather than a new list
    // built from another request.
    assertSame(clusters, cm.getClusters());
  }

  @Test
  public void findsClusterByExactName() {
    assertEquals("cluster1", cluster1().getName());
    assertFalse(cm.getCluster("cluster").isPresent());
  }

  @Test
  public void listsServicesCachedPerCluster() {
    // Summary and full lists are cached separately: full differs from the summary but is the same
    // object on the second call. cluster2 yields only hdfs2, so the cache is kept per cluster.
    Collection<ApiService> services = cm.getServicesSummary(cluster1());
    assertEquals(ImmutableList.of("hdfs1", "hive1"),
        services.stream().map(ApiService::getName).collect(toList()));
    Collection<ApiService> full = cm.getServices(cluster1());
    assertNotSame(services, full);
    assertSame(full, cm.getServices(cluster1()));
    assertEquals("hdfs2", Iterables.getOnlyElement(
        cm.getServices(cm.getCluster("cluster2").get())).getName());
  }

  @Test
  public void preloadsClusterThenPicksServicesByType() {
    cm.initializeTheDataForCluster("cluster1");
    assertEquals("hdfs1", Iterables.getOnlyElement(cm.getServicesByType("cluster1", "hdfs")).getName());
    // An unknown cluster gives exactly RuntimeException, not a subclass, while an empty name is
    // rejected with IllegalArgumentException.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> cm.initializeTheDataForCluster("cluster9"));
    assertEquals(RuntimeException.class, e.getClass());
    assertThrows(IllegalArgumentException.class, () -> cm.initializeTheDataForCluster(""));
  }

  @Test
  public void findsDependency() {
    assertEquals("hdfs1", cm.findDependency(cluster1(), service("hive1"), "hdfs1").getName());
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> cm.findDependency(cluster1(), service("hive1"), "zookeeper1"));
    // The message quotes both the missing dependency and the service that depends on it.
    assertTrue(e.getMessage().contains("'zookeeper1' for service 'hive1'"));
  }

  @Test
  public void listsRolesByType() {
    Collection<ApiRole> roles = cm.getRolesByType(service("hdfs1"), "DATANODE");
    assertEquals(ImmutableList.of("hdfs1-DATANODE-1", "hdfs1-DATANODE-2"),
        roles.stream().map(ApiRole::getName).collect(toList()));
    // Unlike the cluster and service lists, the role list is built anew on each call.
    assertNotSame(roles, cm.getRolesByType(service("hdfs1"), "DATANODE"));
  }

  @Test
  public void readsManagementServiceAndRoles() {
    assertEquals("mgmt", cm.getManagementService().getName());
    assertEquals("mgmt-EVENTSERVER-1", cm.getMgmtRoleByType("EVENTSERVER").getName());
    // A role type missing from the management service gives null, while a null type is rejected
    // outright.
    assertNull(cm.getMgmtRoleByType("ALERTPUBLISHER"));
    assertThrows(IllegalArgumentException.class, () -> cm.getMgmtRoleByType(null));
  }

  @Test
  public void findsHostById() {
    assertEquals("host-2", cm.getHostById("host-2").getHostId());
    assertNull(cm.getHostById("host-9"));
  }

  @Test
  public void readsRoleConfig() {
    ApiRole namenode = role("hdfs1", "NAMENODE");
    // Config values come back as strings and an unknown name gives null; the NAVIGATOR lookup
    // shows that role config also works for management roles.
    assertEquals("8022", cm.getRoleConfig(namenode, "namenode_port"));
    assertEquals("/dfs/nn", cm.getRoleConfig(namenode, "dfs_name_dir_list"));
    assertNull(cm.getRoleConfig(namenode, "no_such_config"));
    assertEquals("7187", cm.getRoleConfig(cm.getMgmtRoleByType("NAVIGATOR"), "navigator_server_port"));
  }

  @Test
  public void readsServiceConfig() {
    assertEquals("3", cm.getServiceConfig(service("hdfs1"), "dfs_replication"));
    assertEquals("8020", cm.getServiceConfig(service("hdfs1"), "hdfs_port"));
    assertNull(cm.getServiceConfig(service("hdfs1"), "no_such_config"));
  }

  @Test
  public void readsClientConfig() throws IOException {
    // The returned map is keyed by client-side property names such as dfs.replication.
    assertEquals("3", cm.getClientConfig(cluster1(), service("hdfs1")).get("dfs.replication"));
  }

  @Test
  public void readsRoleConfigFile() throws IOException {
    assertEquals("<configuration/>", IOUtils.toString(
        cm.getRoleConfigFile(role("hive1", "HIVEMETASTORE"), "hive-site.xml"), Charsets.UTF_8));
  }

  @Test
  public void readsAuditsInWindowAfterOffsetUpToLimit() throws Exception {
    // Trace: with T10 <= t < T12 and no limit, START and RESTART remain. With offset 1 and no end,
    // the first audit at or after T10 (START) is skipped and four audits follow. With
    // service==hdfs1, limit 1 and offset 1, only the second hdfs1 audit, STOP, is returned.
    assertEquals(ImmutableList.of("START", "RESTART"), commands(cm.getAudits(null, T10, T12, null, null)));
    assertEquals(ImmutableList.of("RESTART", "STOP", "START", "STOP"),
        commands(stateless.getAudits(null, T10, null, null, 1)));
    assertEquals(ImmutableList.of("STOP"), commands(cm.getAudits("service==hdfs1", null, null, 1, 1)));
    Iterator<ApiAudit> it = stateless.auditIterator("username==admin", T10, null, 2, 1);
    assertEquals(ImmutableList.of("RESTART", "START"), commands(() -> it));
    // A window whose start equals its end is empty because the end is exclusive.
    assertFalse(stateless.auditIterator("username==admin", T12, T12, 9, 0).hasNext());
    // A CM that answers once and waits for the client to close the connection.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        StatelessCmClient once = new StatelessCmClient("http://127.0.0.1:" + socket.getLocalPort(),
            "admin", "secret", null, new ApiObjectMapper())) {
      FutureTask<byte[]> closed = new FutureTask<>(() -> {
        try (Socket connection = socket.accept()) {
          connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\n"
              + "[{\"command\":\"STOP\"}]").getBytes(Charsets.UTF_8));
          // The response body is exactly 20 bytes. Reading the input to end of stream returns only
          // once the client closes the connection; the 5 second timeout turns a connection left
          // open into a failure of closed.get() instead of a hung test.
          connection.setSoTimeout(5000);
          return IOUtils.toByteArray(connection.getInputStream());
        }
      });
      new Thread(closed).start();
      Iterator<ApiAudit> read = once.auditIterator("", T10, T12, 9, 0);
      assertEquals(ImmutableList.of("STOP"), commands(() -> read));
      // Rethrows, wrapped in an ExecutionException, any failure of the server thread, including
      // the read timeout.
      closed.get();
    }
  }

  @Test
  public void readsUserAndAuthRoles() {
    assertEquals("auditor", cm.getUser("auditor").getName());
    assertEquals(ImmutableList.of("ROLE_ADMIN", "ROLE_AUDITOR"),
        cm.getRoles().getAuthRoles().stream().map(ApiAuthRole::getName).collect(toList()));
  }

  @Test
  public void readsKerberosPrincipalsAndKeytab() throws IOException {
    // With a management role configured, the principals map host to principal and the keytab comes
    // back as raw bytes. With no role, both calls return empty or null without a request error. An
    // unknown role makes the keytab request fail with 404.
    assertEquals(ImmutableMap.of("node1.example.com", "navigator/node1.example.com@EXAMPLE.COM"),
        cm.getKerberosPrincipals());
    assertArrayEquals("keytab".getBytes(Charsets.UTF_8), cm.getKerberosKeytab());
    try (CmApiClient noRole = new CmApiClient(url, "admin", "secret", null, null)) {
      assertTrue(noRole.getKerberosPrincipals().isEmpty());
      assertNull(noRole.getKerberosKeytab());
    }
    try (CmApiClient unknown = new CmApiClient(url, "admin", "secret", "mgmt-X-1", null)) {
      WebApplicationException e = assertThrows(WebApplicationException.class,
          unknown::getKerberosKeytab);
      assertEquals(404, e.getResponse().getStatus());
    }
  }

  @Test
  public void closesUnderlyingClient() throws IOException {
    CmApiClient closed = new CmApiClient(url, "admin", "secret", null, null);
    closed.close();
    // A second close throws IllegalStateException for both clients. A null mapper does not stop
    // StatelessCmClient from being built or closed.
    assertEquals("Client is closed",
        assertThrows(IllegalStateException.class, closed::close).getMessage());
    StatelessCmClient closedStateless = new StatelessCmClient(url, "admin", "secret", null, null);
    closedStateless.close();
    assertEquals("Client is closed",
        assertThrows(IllegalStateException.class, closedStateless::close).getMessage());
  }
}
