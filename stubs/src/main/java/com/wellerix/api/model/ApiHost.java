// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiHost {
  private String hostId;

  public String getHostId() {
    return hostId;
  }
}
