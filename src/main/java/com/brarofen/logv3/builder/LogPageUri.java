/*
 * Immutable pair holding a page uri and its normalized form.
 */
package com.brarofen.logv3.builder;

public class LogPageUri {
  public final String uri;
  public final String normalizedUri;

  public LogPageUri(String uri, String normalizedUri) {
    this.uri = uri;
    this.normalizedUri = normalizedUri;
  }
}
