// Stand-in for the CM API client library: how much of an object CM answers.
package com.wellerix.api;

public enum DataView {
  SUMMARY, FULL
}
