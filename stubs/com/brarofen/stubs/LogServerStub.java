/*
 * A stand-in for the log server (http://log.example/muce/data/proxy and log-debug.example), which
 * can't be had. It takes the posts of com.brarofen.logv3.manager.LogSender, decrypts them with
 * its own table of keys per key_version, gunzips them, decodes the LogReportEventBatch, keeps and
 * prints its events and answers 200, or 400 for a body it can't read.
 *
 * LogSender's host is pointed at this machine by a hosts file (-Djdk.net.hosts.file, as the
 * tests do with src/test/resources/hosts), so the stand-in listens on port 80 there.
 * Run: LogServerStub.start(80).
 */
package com.brarofen.stubs;

import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.LogReportEventBatch;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LogServerStub {

  public static final String PATH = "/muce/data/proxy";

  /** The AES key of each key_version. */
  private static final Map<String, byte[]> KEYS = new HashMap<String, byte[]>();

  static {
    KEYS.put("2", "brarofen-log-v2!".getBytes(StandardCharsets.UTF_8));
  }

  private final HttpServer server;
  private final List<LogReportEvent> events =
    Collections.synchronizedList(new ArrayList<LogReportEvent>());
  private volatile int failStatus;

  private LogServerStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext(PATH, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status = failStatus != 0 ? failStatus : receive(exchange.getRequestURI(), body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
      }
    });
    server.start();
  }

  /** Starts the stand-in on port (80 for LogSender's URLs). */
  public static LogServerStub start(int port) throws IOException {
    return new LogServerStub(port);
  }

  /** The events received so far, in order. */
  public List<LogReportEvent> events() {
    synchronized (events) {
      return new ArrayList<LogReportEvent>(events);
    }
  }

  /** Answers every post with status, keeping nothing, until given 0. */
  public void failWith(int status) {
    failStatus = status;
  }

  public void stop() {
    server.stop(0);
  }

  private int receive(URI uri, byte[] body) {
    try {
      Map<String, String> query = parseQuery(uri.getRawQuery());
      if ("true".equals(query.get("encrypt"))) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = KEYS.get(query.get("key_version"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        body = cipher.doFinal(body);
      }
      if ("true".equals(query.get("gzip"))) {
        body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
      }
      LogReportEventBatch batch = new Wire().parseFrom(body, LogReportEventBatch.class);
      for (LogReportEvent event : batch.events) {
        System.out.println("[log " + query.get("profile") + " vn=" + query.get("vn")
          + " log_version=" + query.get("log_version") + "] " + event);
      }
      events.addAll(batch.events);
      return 200;
    } catch (Exception e) {
      System.out.println("[log] unreadable post: " + e);
      return 400;
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) throws IOException {
    Map<String, String> query = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(URLDecoder.decode(parts[0], "UTF-8"),
          parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
      }
    }
    return query;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
