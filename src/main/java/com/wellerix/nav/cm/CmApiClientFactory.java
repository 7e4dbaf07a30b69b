/*
 * Supplies CmApiClient instances to callers through a single getter.
 */
package com.wellerix.nav.cm;

public interface CmApiClientFactory {
  CmApiClient getCmApiClient();
}
