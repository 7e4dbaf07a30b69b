package com.wellerix.nav.ssl;

import javax.net.ssl.TrustManager;

/**
 * Supplies the trust managers used for https connections to CM. The library's caller hands an
 * implementation in.
 */
public interface TrustManagerProvider {
  TrustManager[] getTrustManagers();
}
