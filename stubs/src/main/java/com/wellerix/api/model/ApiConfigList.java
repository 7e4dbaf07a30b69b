// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiConfigList extends ApiList<ApiConfig> {
}
