/*
 * Posts a JSON string over HTTPS and returns the response body, optionally limiting trust to a
 * server CA and presenting a client key, both loaded from asset files. postWithAuthentication2
 * works in three stages in order: it builds a TrustManagerFactory from the server certificate,
 * then a KeyManagerFactory from the PKCS12 client file, then an SSLContext from whichever of these
 * exist, and sends the POST. Callers set serverCertificate, clientCertificate and
 * certificateDirectory as public fields before calling. A certificate left null, or stored
 * anywhere other than ASSETS, leaves that stage's factory null so platform defaults apply.
 * Failures surface as NetworkException, and progress goes through log to the optional SplitLogger.
 */
package app.flash.update;

import android.content.Context;
import android.util.Log;

import cos.upgrade.HttpPoster;
import app.cos.sdk.upgrade.error.NetworkException;
import app.info.cert.CertificateFile;
import util.MessageBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpsPostClient implements HttpPoster {

  // -----------
  public final SplitLogger logger;
  public final Context context;
  /**
   * Only read when its localisation is ASSETS; its file is opened from certificateDirectory plus
   * "/" plus fileName.
   */
  public CertificateFile serverCertificate;
  public CertificateFile clientCertificate;
  /**
   * Asset subfolder prefixed to both certificate file names, e.g. fileName "ca.pem" opens
   * "keystore/ca.pem".
   */
  public String certificateDirectory = "keystore";
  // -----------

  /**
   * Creates a client that reads certificates from the assets of the given context.
   *
   * @param context Context
   * @param logger  Logger, may be null
   */
  public HttpsPostClient(Context context, SplitLogger logger) {
    this.context = context;
    this.logger = logger;
  }

  /**
   * Returns the response body with line breaks removed; throws NetworkException for certificate
   * errors, HTTP 404 or 204, and any connection or I/O failure.
   */
  public String postWithAuthentication2(String addressUrl, String postRequest) throws NetworkException {

    log(Log.INFO, "starting postWithAuthentication() ...");

    // Stays null without an ASSETS server certificate, and SSLContext.init then falls back to the
    // platform's installed trust anchors.
    TrustManagerFactory tmf = null;

    // ----------------------------------------------------------------------------------------------------------
    // 1 -> Server certificate
    // in case of server certificate, a TrustManager must be created with the list of trusted CA

    try {
      log(Log.INFO, "1 -> Server Certificate");

      if (serverCertificate != null) {
        String serverFileName;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        //============= Server Certificate defined as Assets
        if (this.serverCertificate.localisation == CertificateFile.CertificateFileLocalisation.ASSETS) {
          log(Log.INFO, "Manage server certificate from Assets");
          serverFileName = certificateDirectory + "/" + this.serverCertificate.fileName;
          log(Log.INFO, "Server certificate file name : " + serverFileName);

          // Load CAs from an InputStream
          Certificate ca;
          // try-with-resources closes the asset stream even when certificate parsing throws.
          try (InputStream serverInput = context.getAssets().open(serverFileName)) {
            ca = cf.generateCertificate(serverInput);
          }
          log(Log.INFO, "server certificate  : " + ((X509Certificate) ca).getSubjectDN());

          // Create a KeyStore containing our trusted CAs
          log(Log.INFO, "Create a KeyStore containing our trusted CAs ...");
          String keyStoreType = KeyStore.getDefaultType();
          KeyStore keyStore = KeyStore.getInstance(keyStoreType);
          // load(null, null) initialises an empty keystore; setCertificateEntry on an unloaded
          // store throws KeyStoreException.
          keyStore.load(null, null);
          // The factory is initialised with this store alone, so only a server chain ending at
          // this one CA is accepted and system CAs are not consulted.
          keyStore.setCertificateEntry("ca", ca);
          log(Log.INFO, "Keystore : " + keyStoreType);

          // Create a TrustManager that trusts the CAs in our KeyStore ...
          log(Log.INFO, "Create a TrustManager that trusts the CAs in our KeyStore ...");
          String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
          tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
          tmf.init(keyStore);

        }
        // ==========================
      } else {
        log(Log.INFO, "No Certificate Server defined");
      }
    } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NullPointerException e) {
      String eS = MessageBuilder.finish(e, MessageBuilder.start("Exception detected when managing Server certificate : "));
      log(Log.ERROR, eS);
      throw new NetworkException(MessageBuilder.finish(e, MessageBuilder.start("Error occurred when managing Server certificate : ")));
    }

    // ----------------------------------------------------------------------------------------------------------
    // 2 -> Client Certificate and Key
    // in case of client certificate, a Key Manager must be created with the list of trusted CA

    KeyManagerFactory kmf = null;

    try {
      log(Log.INFO, "2 -> Client Certificate");

      ////////////
      // Create a KeyStore containing our pkcs12 formated key and certificate
      KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");

      if (clientCertificate != null) {

        //============= Client Certificate defined as Assets
        if (this.clientCertificate.localisation == CertificateFile.CertificateFileLocalisation.ASSETS) {
          log(Log.INFO, "Manage client certificate from Assets");
          String clientFileName;
          clientFileName = certificateDirectory + "/" + this.clientCertificate.fileName;
          log(Log.INFO, "Client certificate file name : " + clientFileName);

          try (InputStream clientInput = context.getAssets().open(clientFileName)) {
            // certificateChars serves both as the PKCS12 store password here and as the key
            // password in kmf.init, so the two must match.
            clientKeyStore.load(clientInput, clientCertificate.certificateChars);
          }

          // Create a KeyManager that uses our client cert
          log(Log.INFO, "Create a KeyManager that uses our client cert ...");
          String kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
          log(Log.INFO, "KeyManagerFactory -> default algorithm : " + kmfAlgorithm);
          kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
          kmf.init(clientKeyStore, clientCertificate.certificateChars);
        }
        // ==========================
      } else {
        log(Log.INFO, "No Certificate Client defined");
      }
    } catch (CertificateException | KeyStoreException | IOException | IllegalArgumentException | NoSuchAlgorithmException | NullPointerException |
             UnrecoverableKeyException e) {
      String eS = MessageBuilder.finish(e, MessageBuilder.start("Exception detected when managing Client certificate : "));
      log(Log.ERROR, eS);
      throw new NetworkException(MessageBuilder.finish(e, MessageBuilder.start("Error occurred when managing Client certificate : ")));
    }

    // ----------------------------------------------------------------------------------------------------------
    // 3 -> Post

    try {
      log(Log.INFO, "3 -> SSL Connection");

      // Create an SSLContext that uses our TrustManager and our KeyManager (if present)
      log(Log.INFO, "Create an SSLContext that uses our TrustManager and our KeyManager (if present)");

      SSLContext context = SSLContext.getInstance("TLS");
      // Null arrays select the default key managers (none) and default trust; the third null
      // selects the default SecureRandom.
      context.init(kmf != null ? kmf.getKeyManagers() : null, tmf != null ? tmf.getTrustManagers() : null, null);

      URL url = new URL(addressUrl);
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      connection.setSSLSocketFactory(context.getSocketFactory());

      log(Log.INFO, "Manage POST request ...");
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("charset", "utf-8 ");
      // The header counts bytes in the platform default charset, the same one PrintWriter uses
      // below, e.g. "é" is 2 bytes under UTF-8, not 1 char.
      connection.setRequestProperty("Content-Length", "" + postRequest.getBytes().length);
      connection.setUseCaches(false);
      connection.setConnectTimeout(60000);
      connection.setDoInput(true);
      connection.setDoOutput(true);

      log(Log.INFO, "Sending HTTPS POST");

      OutputStream outputStream = connection.getOutputStream();
      log(Log.INFO, "outputStream : " + ((outputStream != null) ? outputStream.toString() : "null"));

      log(Log.INFO, "Reading HTTPS response");

      if (outputStream != null) {
        PrintWriter out = new PrintWriter(outputStream);
        out.print(postRequest);
        // Closing the writer flushes the body to the connection, which has to happen before
        // getResponseCode reads the reply.
        out.close();
      }

      log(Log.INFO, "Manage response ...");

      int httpResult = connection.getResponseCode();
      log(Log.INFO, "HTTP response code : " + httpResult);

      // Only 404 and 204 are rejected here; a code of 400 or above makes getInputStream throw
      // IOException, which the catch below wraps.
      if (httpResult == 404) {
        throw new NetworkException("No image available (HTTP code 404)");
      }

      if (httpResult == 204) {
        throw new NetworkException("No image available (HTTP code 204)");
      }

      StringBuilder sb = new StringBuilder();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192)) {
        String line;
        // readLine drops line terminators, so a body "a\nb" is returned as "ab".
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
      } finally {
        // Runs even when reading fails, so the connection is always released.
        connection.disconnect();
      }
      String errorMessage = sb.toString();

      log(Log.INFO, "HTTP Response : " + errorMessage);

      return errorMessage;

    } catch (NetworkException | IllegalArgumentException | IllegalStateException | IOException | KeyManagementException | NoSuchAlgorithmException |
             NullPointerException | SecurityException e) {
      String eS = MessageBuilder.finish(e, MessageBuilder.start("Exception detected when managing HTTPS exchange : "));
      log(Log.ERROR, eS);
      // The NetworkException thrown for 404 or 204 is rethrown unchanged to keep its message;
      // every other exception is wrapped.
      if (e instanceof NetworkException)
        throw (NetworkException) e;
      else
        throw new NetworkException(MessageBuilder.finish(e, MessageBuilder.start("Error occurred when managing HTTPS exchange : ")));
    }
  }

  /**
   * With a null logger, messages are dropped silently.
   */
  public final void log(int level, String message) {
    if (logger != null) {
      logger.printLog(level, message);
    }
  }
}
