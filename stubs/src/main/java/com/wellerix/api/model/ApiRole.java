// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiRole {
  private String name;
  private String type;
  private ApiServiceRef serviceRef;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }
}
