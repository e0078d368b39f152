/*
 * Passes every HttpClient call unchanged to one wrapped client and adds no behavior, so results
 * and exceptions come straight through. Because the class is not final, a subclass can override
 * just the calls it wants to change and keep plain forwarding for the rest. The wrapper holds
 * nothing of its own, so its params and connections are those of the wrapped client.
 */
package com.brarofen.logv3.helper;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * An {@link HttpClient} that hands every call to the client it wraps.
 */
public class HttpClientWrapper implements HttpClient {

  private final HttpClient client;

  public HttpClientWrapper(HttpClient client) {
    // The client is not checked here; a null one fails on the first call.
    this.client = client;
  }

  @Override
  public HttpParams getParams() {
    return client.getParams();
  }

  @Override
  public ClientConnectionManager getConnectionManager() {
    // Shutting this manager down also closes the wrapped client's connections.
    return client.getConnectionManager();
  }

  @Override
  public HttpResponse execute(HttpUriRequest request) throws IOException {
    return client.execute(request);
  }

  @Override
  public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
    return client.execute(request, context);
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
    return client.execute(target, request);
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
      throws IOException {
    return client.execute(target, request, context);
  }

  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
      throws IOException {
    // In the handler forms, the wrapped client runs the handler on the response and returns the
    // handler's result.
    return client.execute(request, responseHandler);
  }

  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
      HttpContext context) throws IOException {
    return client.execute(request, responseHandler, context);
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request,
      ResponseHandler<? extends T> responseHandler) throws IOException {
    return client.execute(target, request, responseHandler);
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request,
      ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
    return client.execute(target, request, responseHandler, context);
  }
}
