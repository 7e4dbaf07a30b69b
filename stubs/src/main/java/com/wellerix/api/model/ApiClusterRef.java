// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiClusterRef {
  private String clusterName;

  public String getClusterName() {
    return clusterName;
  }
}
