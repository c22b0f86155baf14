/*
 * Stand-in for the two servers the app names, https://scores.example and
 * https://downloads.example, as one HTTPS proxy on this machine at the port in https.proxyPort.
 * The JVM reaches it through the https.proxyHost/https.proxyPort settings and trusts its
 * certificate through javax.net.ssl.trustStore, so the app's own addresses stay as they are. It
 * answers CONNECT for either host, then serves TLS with stub.folder/tls.p12 and one GET:
 * - scores.example/api/scores: {"at": now in ms, "rows": [{"id","score","h","a","done"}, ...]}
 *   from the match table that match changes, the time stamped when asked;
 * - downloads.example/assets/download/NAME (any query): the .json or .apk file NAME from
 *   stub.folder (release.json and the APK it names, made by fixtures.sh).
 * Anything else gets 404.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class Sites {
  public static final File FOLDER = new File(System.getProperty("stub.folder", "target/stub"));
  private static final Map<String, String> MATCHES = new LinkedHashMap<>();
  private static ServerSocket server;

  /** Adds a match to the table that /api/scores serves, or changes its score and done flag. */
  public static synchronized void match(String id, String score, String home, String away,
      boolean done) {
    MATCHES.put(id, "{\"id\":" + quote(id) + ",\"score\":" + quote(score) + ",\"h\":"
      + quote(home) + ",\"a\":" + quote(away) + ",\"done\":" + done + "}");
  }

  public static synchronized String scores() {
    return "{\"at\":" + System.currentTimeMillis() + ",\"rows\":["
      + String.join(",", MATCHES.values()) + "]}";
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** Starts listening once; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "android".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(FOLDER, "tls.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = new ServerSocket(Integer.getInteger("https.proxyPort"), 50,
      InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket client = server.accept();
          new Thread(() -> serve(client, tls)).start();
        } catch (IOException e) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  private static void serve(Socket plain, SSLContext tls) {
    try (Socket closing = plain) {
      String[] connect = head(plain.getInputStream()).split(" ");
      if (!connect[0].equals("CONNECT")) return;
      String host = connect[1].replaceFirst(":\\d+$", "");
      plain.getOutputStream().write(
        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket secure = (SSLSocket) tls.getSocketFactory()
          .createSocket(plain, host, plain.getPort(), false)) {
        secure.setUseClientMode(false);
        String path = head(secure.getInputStream()).split(" ")[1].replaceFirst("\\?.*", "");
        respond(secure.getOutputStream(), host, path);
      }
    } catch (IOException | RuntimeException ignored) {
      // The client went away or sent something this stand-in does not speak.
    }
  }

  /** Reads a request head byte by byte, so nothing after it is taken, and returns its first line. */
  private static String head(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      head.write(b);
      if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
    }
    return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
  }

  /** One answer at a time; a test may hold the class to keep a request waiting. */
  private static synchronized void respond(OutputStream out, String host, String path) throws IOException {
    byte[] body = null;
    if (host.equals("scores.example") && path.equals("/api/scores")) {
      body = scores().getBytes(StandardCharsets.UTF_8);
    } else if (host.equals("downloads.example")
        && path.matches("/assets/download/[A-Za-z0-9_-][A-Za-z0-9._-]*\\.(json|apk)")) {
      File file = new File(FOLDER, path.substring("/assets/download/".length()));
      if (file.isFile()) body = Files.readAllBytes(file.toPath());
    }
    String status = body == null ? "404 Not Found" : "200 OK";
    if (body == null) body = new byte[0];
    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
      + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }
}
