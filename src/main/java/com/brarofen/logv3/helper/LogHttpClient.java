/*
 * Builds the parent wrapper from a factory-made client with 60 000 ms socket and 30 000 ms
 * connection timeouts.
 */
package com.brarofen.logv3.helper;

public class LogHttpClient extends HttpClientWrapper {

  private static final int SOCKET_TIMEOUT_MS = 60 * 1000;
  private static final int CONNECTION_TIMEOUT_MS = 30 * 1000;

  public LogHttpClient() {
    super(HttpClientFactory.newInstance(SOCKET_TIMEOUT_MS, CONNECTION_TIMEOUT_MS));
  }
}
