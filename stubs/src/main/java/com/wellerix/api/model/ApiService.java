// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiService {
  private String name;
  private String type;
  private ApiClusterRef clusterRef;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }
}
