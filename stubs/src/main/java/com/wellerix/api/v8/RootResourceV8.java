// Stand-in for the CM API client library: the v8 resources that the code calls.
package com.wellerix.api.v8;

import com.wellerix.api.model.ApiAuditList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface RootResourceV8 {
  @Path("/audits")
  AuditsResource getAuditsResource();

  interface AuditsResource {
    @GET
    ApiAuditList readAudits(@QueryParam("maxResults") Integer maxResults,
        @QueryParam("offset") Integer offset, @QueryParam("startTime") String startTime,
        @QueryParam("endTime") String endTime, @QueryParam("query") String query);
  }
}
