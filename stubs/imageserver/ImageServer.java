// Stand-in for the image server that the debug upgrade (ota/thales/HTTPMedia) posts to, which
// can't be had: a loopback HTTPS server (the JDK's com.sun.net.httpserver) with a self-signed
// certificate for localhost, the one the app's asset keystore/ServerGGL_CI.crt holds. It answers
// the image request (JSON: atkPblEcdsa, certPnEcdsa, hm1, m1, imageOwnerId, pn, imageType) with
// the image file given to it, and 404 (no image) when the request lacks a field or asks for
// another owner than the image's manifest names. A run points the flag Ota__upgrade_image_url
// at getUrl().
package imageserver;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageServer {
  /** Where the app's UpgradeParameters posts the image request. */
  public static final String PATH = "/ids/pbl/int12/v1.0/getPreSeriesImage";

  private static final String[] REQUEST_FIELDS =
      {"atkPblEcdsa", "certPnEcdsa", "hm1", "m1", "imageOwnerId", "pn", "imageType"};

  /** PKCS#8 EC key of the certificate in the asset keystore/ServerGGL_CI.crt. */
  private static final String KEY =
      "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCAXXmfbIfcF7SOPIOz4tqo5DHkqA42ddo6sey6Q4M+HmQ==";

  private final HttpsServer server;
  private final File image;
  private final List<String> requests = new ArrayList<>();

  private ImageServer(HttpsServer server, File image) {
    this.server = server;
    this.image = image;
  }

  /** Starts the server on a free loopback port; the certificate comes from the app's assets. */
  public static ImageServer start(Context context, File image) throws Exception {
    Certificate certificate;
    try (InputStream in = context.getAssets().open("keystore/ServerGGL_CI.crt")) {
      certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    PrivateKey key = KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("localhost", key, new char[0], new Certificate[] {certificate});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, new char[0]);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    ImageServer imageServer = new ImageServer(https, image);
    https.createContext(PATH, imageServer::handle);
    https.start();
    return imageServer;
  }

  public String getUrl() {
    return "https://localhost:" + server.getAddress().getPort() + PATH;
  }

  /** The bodies of the requests received so far. */
  public synchronized List<String> getRequests() {
    return new ArrayList<>(requests);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized (this) {
      requests.add(body);
    }
    byte[] answer = null;
    if ("POST".equals(exchange.getRequestMethod())) {
      byte[] imageBytes = Files.readAllBytes(image.toPath());
      if (matches(body, new String(imageBytes, StandardCharsets.UTF_8))) {
        answer = imageBytes;
      }
    }
    if (answer == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    }
    exchange.close();
  }

  private static boolean matches(String request, String image) {
    try {
      JSONObject json = new JSONObject(request);
      for (String field : REQUEST_FIELDS) {
        if (json.optString(field).isEmpty()) {
          return false;
        }
      }
      String owner = new JSONObject(image).getJSONObject("manifest")
          .getJSONObject("guiDisplayInfo").getString("imageOwnerId");
      return owner.equals(json.getString("imageOwnerId"));
    } catch (JSONException e) {
      return false;
    }
  }
}
