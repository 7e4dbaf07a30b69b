// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiBatchRequestElement {
  public enum HTTPMethod { GET }

  private HTTPMethod method;
  private String url;

  public HTTPMethod getMethod() {
    return method;
  }

  public void setMethod(HTTPMethod method) {
    this.method = method;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
