/*
 * Makes an Apache DefaultHttpClient with a connect timeout and a socket read timeout, both in
 * milliseconds. The read timeout bounds each wait for data, not the whole request, and 0 means no
 * limit.
 */
package com.brarofen.logv3.helper;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

  public static HttpClient newInstance(int socketTimeoutMs, int connectionTimeoutMs) {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setSoTimeout(params, socketTimeoutMs);
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMs);
    return new DefaultHttpClient(params);
  }
}
