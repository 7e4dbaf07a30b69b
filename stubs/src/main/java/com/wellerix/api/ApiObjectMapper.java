// Stand-in for the CM API client library: the JSON mapper of its models.
package com.wellerix.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApiObjectMapper extends ObjectMapper {
  public ApiObjectMapper() {
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
}
