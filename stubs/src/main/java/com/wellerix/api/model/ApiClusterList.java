// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

import java.util.List;

public class ApiClusterList extends ApiList<ApiCluster> {
  public List<ApiCluster> getClusters() {
    return getItems();
  }
}
