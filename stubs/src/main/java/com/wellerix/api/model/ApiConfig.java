// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiConfig {
  private String name;
  private String value;
  private String defaultValue;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
