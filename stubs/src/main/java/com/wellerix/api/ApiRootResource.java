// Stand-in for the CM API client library: the root of CM's REST API.
package com.wellerix.api;

import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.api.v8.RootResourceV8;

import javax.ws.rs.Path;

@Path("/")
public interface ApiRootResource {
  @Path("/api/v32")
  RootResourceV32 getRootV32();

  @Path("/api/v8")
  RootResourceV8 getRootV8();
}
