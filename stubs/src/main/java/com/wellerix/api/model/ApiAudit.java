// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

public class ApiAudit {
  private String timestamp;
  private String service;
  private String username;
  private String command;

  public String getTimestamp() {
    return timestamp;
  }

  public String getService() {
    return service;
  }

  public String getUsername() {
    return username;
  }

  public String getCommand() {
    return command;
  }
}
