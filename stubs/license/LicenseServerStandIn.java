/*
 * Stand-in for the licence servers that the app asks and that can't be had here: licenses.example
 * (/api/act.php, the splash's code login) and validation.example (/api/c_youtube.php, the licence
 * monitor). One HTTPS server on 127.0.0.1:443 answers both; the tests' JVM settings point the two
 * names at this machine (stubs/hosts) and trust its certificate, which the build makes.
 * It holds no licences and always refuses.
 */
package license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServerStandIn {

  private final HttpsServer server;
  private final AtomicInteger answered = new AtomicInteger();
  private volatile String refusal;
  private volatile String lastQuery;

  private LicenseServerStandIn(HttpsServer server) {
    this.server = server;
  }

  /** Starts the stand-in on 127.0.0.1:443, keyed with the trust store that the JVM is given. */
  public static LicenseServerStandIn start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    LicenseServerStandIn standIn = new LicenseServerStandIn(server);
    server.createContext("/api/act.php", standIn::answer);
    server.createContext("/api/c_youtube.php", standIn::answer);
    server.start();
    return standIn;
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Makes every later reply this refusal: {@code "ok":false}, the reason, then the given key and
   * value pairs (numbers stay numbers). The flags that grant are refused.
   */
  public void refuse(String reason, Object... fields) {
    StringBuilder json = new StringBuilder("{\"ok\":false,\"reason\":").append(quote(reason));
    for (int i = 0; i < fields.length; i += 2) {
      String key = (String) fields[i];
      if (key.equals("ok") || key.equals("valid") || key.equals("success")) {
        throw new IllegalArgumentException("The stand-in never grants: " + key);
      }
      Object value = fields[i + 1];
      json.append(',').append(quote(key)).append(':')
          .append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
    }
    refusal = json.append('}').toString();
  }

  /** How many requests have been answered. */
  public int answered() {
    return answered.get();
  }

  /** The query string of the latest request, as sent. */
  public String lastQuery() {
    return lastQuery;
  }

  private void answer(HttpExchange exchange) throws IOException {
    if (!"GET".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(405, -1);
      exchange.close();
      return;
    }
    String query = exchange.getRequestURI().getRawQuery();
    lastQuery = query;
    String body = refusal;
    if (body == null) {
      String reason = parameter(query, "device_id").isEmpty() ? "missing_device" : "not_found";
      body = "{\"ok\":false,\"reason\":" + quote(reason) + "}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
    answered.incrementAndGet();
  }

  private static String parameter(String query, String name) {
    if (query == null) return "";
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static String quote(String text) {
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
