package com.wellerix.nav.cm;

import com.wellerix.api.ApiRootResource;
import com.wellerix.api.ClouderaManagerClientBuilder;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.v8.RootResourceV8;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Instant;

/**
 *  This class captures communication with CM that does *NOT* maintain any state (e.g,
 *  caching).
 */
public class StatelessCmClient implements Closeable {
  /**
   * The URL and credentials are kept to build a separate WebClient for each audit stream call,
   * outside the typed API.
   */
  private final ApiRootResource client;
  private final RootResourceV8 rootV8;
  private final String cmUrl;
  private final String cmUser;
  private final String cmPasswd;
  private final TrustManagerProvider trustManagerProvider;
  private final ObjectMapper objectMapper;

  public StatelessCmClient(String cmUrl, String cmUser, String cmPasswd, 
                           TrustManagerProvider trustManagerProvider, ObjectMapper objectMapper)
    throws IOException {
    // Built by the same builder setup as CmApiClient, without stream auto closure.
    this.client = CmApiClient.getApiClient(cmUrl, cmUser, cmPasswd, trustManagerProvider, CmApiClient.NOAUTOCLOSURE);
    this.rootV8 = client.getRootV8();
    this.cmUrl = cmUrl;
    this.cmUser = cmUser;
    this.cmPasswd = cmPasswd;
    this.objectMapper = objectMapper;
    this.trustManagerProvider = trustManagerProvider;
  }


  /**
   * A new WebClient per call, pointed at the v10 audit stream endpoint and using basic
   * credentials.
   */
  private WebClient getCmWebClient() {
    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
    bean.setAddress(cmUrl + "/api/v10/audits/stream");
    bean.setUsername(cmUser);
    bean.setPassword(cmPasswd);
    WebClient client = bean.createWebClient();
    // As in getApiClient, trust managers are set only for https with a non-null provider.
    if (CmApiClient.isTlsEnabled(cmUrl)) {
      ClientConfiguration config = WebClient.getConfig(client);
      HTTPConduit conduit = (HTTPConduit) config.getConduit();
      if (trustManagerProvider != null) {
        TLSClientParameters tlsParams = new TLSClientParameters();
        tlsParams.setTrustManagers(trustManagerProvider.getTrustManagers());
        conduit.setTlsClientParameters(tlsParams);
      }
    }
    return client;
  }
 

  /**
   * Same time conversion as CmApiClient.getAudits, but through the v8 root.
   */
  public List<ApiAudit> getAudits(String query, Instant startTime, Instant endTime, Integer limit, Integer offset) {
    String startTimeString = getStartTimeString(startTime);
    String endTimeString = getEndTimeString(endTime);
    return rootV8.getAuditsResource().readAudits(limit, offset, startTimeString, endTimeString, query).getAudits();
  }



  /** Returns an Iterator over audits in CM.  This is intended to be relatively cheap, by using streaming and only
   *  materializing one audit in memory at a time.
   *
   * @param query Query to pass to CM
   * @param startTime Earliest time to start looking for audits.
   */
  public Iterator<ApiAudit> auditIterator(String query, Instant startTime, Instant endTime, Integer limit, Integer offset) throws IOException {
    String startTimeString = getStartTimeString(startTime);
    String endTimeString = getEndTimeString(endTime);

    // The entity is taken as a raw InputStream so audits are parsed one at a time. The stream
    // stays open while the iterator uses it, and the iterator closes it and the client at the end.
    WebClient client = getCmWebClient();
    InputStream stream = (InputStream)client
      .query("startTime", startTimeString)
      .query("endTime", endTimeString)
      .query("query", query)
      .query("offset", offset)
      .query("maxResults", limit)
      .get()
      .getEntity();

    return new ApiAuditIterator(stream, objectMapper, client);
  }

  private String getStartTimeString(Instant startTime) {
    return startTime == null ? null : startTime.toString();
  }

  private String getEndTimeString(Instant endTime) {
    return endTime == null ? "now" : endTime.toString();
  }



  /**
   * Iterate over a stream containing potentially very many Audits.
   */
  private static class ApiAuditIterator implements Iterator<ApiAudit> {
    private JsonParser jp = null;
    private JsonToken currentToken;
    private final ObjectMapper objectMapper;
    private final WebClient client;

    public ApiAuditIterator(InputStream stream, ObjectMapper objectMapper, WebClient client)
        throws IOException {
      this.objectMapper = objectMapper;
      this.client = client;
      JsonFactory factory = new JsonFactory();
      jp = factory.createJsonParser(stream);

      // The stream is going to start with a "[", because it's a massive collection.  Skip over it.
      // If we don't have this token, it's not a Collection, and nothing will work correctly.
      JsonToken token = jp.nextToken();
      Preconditions.checkState(token == JsonToken.START_ARRAY);

      // After the opening bracket this is START_OBJECT when an audit follows, or END_ARRAY for an
      // empty list.
      currentToken = jp.nextToken();
      closeAtEnd();
    }

    @Override
    public boolean hasNext() {
      // Any other token, including END_ARRAY or null at end of input, ends the iteration.
      return currentToken == JsonToken.START_OBJECT;
    }

    @Override
    /** Returns the next element in the iteration. */
    public ApiAudit next() {
      Preconditions.checkState(currentToken == JsonToken.START_OBJECT);

      ApiAudit audit = null;

      try {
        // readValue consumes up to the object's END_OBJECT. nextToken then moves to the next
        // object or to the closing bracket.
        audit = objectMapper.readValue(jp, ApiAudit.class);
        currentToken = jp.nextToken();
        closeAtEnd();
      } catch (IOException e) {
        Throwables.propagate(e);
      }

      return audit;
    }

    /** Closes the parser, with its stream, and the web client once no audit follows. */
    private void closeAtEnd() throws IOException {
      if (currentToken != JsonToken.START_OBJECT) {
        jp.close();
        client.close();
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void close() {
    ClouderaManagerClientBuilder.closeClient(client);
  }
}
