// Stand-in for the CM API client library: a model of CM's REST API.
package com.wellerix.api.model;

import java.util.Iterator;
import java.util.List;

/** A list that CM sends as {"items": [...]}. */
public class ApiList<T> implements Iterable<T> {
  private List<T> items;

  public ApiList() {
  }

  public ApiList(List<T> items) {
    this.items = items;
  }

  public List<T> getItems() {
    return items;
  }

  @Override
  public Iterator<T> iterator() {
    return items.iterator();
  }
}
