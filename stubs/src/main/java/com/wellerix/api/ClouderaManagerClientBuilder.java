// Stand-in for the CM API client library: builds a CXF JAX-RS proxy of CM's REST API.
package com.wellerix.api;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;

public class ClouderaManagerClientBuilder {
  private final JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
  // CXF 3.6's HttpClient conduit at times hangs a call after another client is closed.
  private final Map<String, Object> properties =
      Maps.newHashMap(ImmutableMap.of("force.urlconnection.http.conduit", true));
  private TrustManager[] trustManagers;

  public ClouderaManagerClientBuilder withBaseURL(URL baseUrl) {
    bean.setAddress(baseUrl.toString());
    return this;
  }

  public ClouderaManagerClientBuilder withUsernamePassword(String user, String password) {
    bean.setUsername(user);
    bean.setPassword(password);
    return this;
  }

  public ClouderaManagerClientBuilder setTrustManagers(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
    return this;
  }

  public ClouderaManagerClientBuilder enableStreamAutoClosure() {
    properties.put("response.stream.auto.close", true);
    return this;
  }

  public ApiRootResource build() {
    bean.setProperties(properties);
    bean.setProvider(new JacksonJsonProvider(new ApiObjectMapper()));
    bean.setResourceClass(ApiRootResource.class);
    ApiRootResource root = bean.create(ApiRootResource.class);
    if (trustManagers != null) {
      TLSClientParameters tlsParams = new TLSClientParameters();
      tlsParams.setTrustManagers(trustManagers);
      WebClient.getConfig(root).getHttpConduit().setTlsClientParameters(tlsParams);
    }
    return root;
  }

  public static void closeClient(ApiRootResource root) {
    WebClient.client(root).close();
  }
}
