/*
 * Connects to CM with both clients using the URL, user and password from the command line. It
 * prints every cluster and its services through CmApiClient, then walks the admin audits through
 * the StatelessCmClient iterator. Both clients are closed by try-with-resources whether the loops
 * end normally or throw.
 */
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.cm.StatelessCmClient;

import java.util.Iterator;

import org.joda.time.Instant;

/**
 * Usage: CmApiClientExample CM_URL USER PASSWORD. Prints each cluster with its services, then the
 * audits of admin since 1970.
 */
public class CmApiClientExample {
  public static void main(String[] args) throws Exception {
    // The fourth constructor argument is the management role name and the fifth the
    // TrustManagerProvider; both are null here, so no role is configured for the Kerberos calls.
    try (CmApiClient cm = new CmApiClient(args[0], args[1], args[2], null, null);
        StatelessCmClient stateless =
            new StatelessCmClient(args[0], args[1], args[2], null, new ApiObjectMapper())) {
      for (ApiCluster cluster : cm.getClusters()) {
        System.out.println("cluster " + cluster.getName());
        for (ApiService service : cm.getServices(cluster)) {
          System.out.println("  service " + service.getName() + " " + service.getType());
        }
      }
      // The query username==admin keeps only audits whose username field equals admin, from the
      // epoch up to the moment of this call.
      Iterator<ApiAudit> audits =
          stateless.auditIterator("username==admin", new Instant(0), Instant.now(), 100, 0);
      while (audits.hasNext()) {
        ApiAudit audit = audits.next();
        System.out.println("audit " + audit.getTimestamp() + " " + audit.getService() + " "
            + audit.getUsername() + " " + audit.getCommand());
      }
    }
  }
}
