// Stand-in for the CM API client library: the v32 resources that the code calls.
package com.wellerix.api.v32;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchResponse;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.v8.RootResourceV8;

import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface RootResourceV32 extends RootResourceV8 {
  @Path("/clusters")
  ClustersResource getClustersResource();

  @Path("/cm")
  ClouderaManagerResource getClouderaManagerResource();

  @Path("/hosts")
  HostsResource getHostsResource();

  @Path("/users")
  UsersResource getUsersResource();

  @Path("/authRoles")
  AuthRolesResource getAuthRolesResource();

  @Path("/batch")
  BatchResource getBatchResource();

  interface ClustersResource {
    @GET
    ApiClusterList readClusters(@QueryParam("view") DataView view);

    @Path("/{clusterName}/services")
    ServicesResource getServicesResource(@PathParam("clusterName") String clusterName);
  }

  interface ServicesResource {
    @GET
    ApiServiceList readServices(@QueryParam("view") DataView view);

    @GET
    @Path("/{serviceName}/config")
    ApiConfigList readServiceConfig(@PathParam("serviceName") String serviceName,
        @QueryParam("view") DataView view);

    @GET
    @Path("/{serviceName}/clientConfig")
    DataSource getClientConfig(@PathParam("serviceName") String serviceName);

    @Path("/{serviceName}/roles")
    RolesResource getRolesResource(@PathParam("serviceName") String serviceName);
  }

  /** The roles of a cluster service and of the management service. */
  interface RolesResource {
    @GET
    ApiRoleList readRoles();

    @GET
    @Path("/{roleName}/config")
    ApiConfigList readRoleConfig(@PathParam("roleName") String roleName,
        @QueryParam("view") DataView view);

    @Path("/{roleName}/process")
    ProcessesResource getProcessesResource(@PathParam("roleName") String roleName);
  }

  interface ProcessesResource {
    @GET
    @Path("/configFiles/{configFileName}")
    DataSource getConfigFile(@PathParam("configFileName") String configFileName);
  }

  interface ClouderaManagerResource {
    @Path("/service")
    MgmtServiceResource getMgmtServiceResource();
  }

  interface MgmtServiceResource {
    @GET
    ApiService readService();

    @Path("/roles")
    RolesResource getRolesResource();
  }

  interface HostsResource {
    @GET
    ApiHostList readHosts(@QueryParam("view") DataView view);
  }

  interface UsersResource {
    @GET
    @Path("/{userName}")
    ApiUser2 readUser2(@PathParam("userName") String userName);
  }

  interface AuthRolesResource {
    @GET
    ApiAuthRoleList readAuthRoles(@QueryParam("view") DataView view);
  }

  interface BatchResource {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    ApiBatchResponse execute(ApiBatchRequest request);
  }
}
