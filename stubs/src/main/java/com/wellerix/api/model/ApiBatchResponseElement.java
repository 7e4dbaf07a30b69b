// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiBatchResponseElement {
  private Integer statusCode;
  private Object response;

  public Integer getStatusCode() {
    return statusCode;
  }

  public Object getResponse() {
    return response;
  }
}
