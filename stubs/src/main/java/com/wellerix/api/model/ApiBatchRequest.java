// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

import java.util.List;

public class ApiBatchRequest extends ApiList<ApiBatchRequestElement> {
  public ApiBatchRequest(List<ApiBatchRequestElement> items) {
    super(items);
  }
}
