/*
 * Sends a JSON request as an HTTPS POST and returns the response body as a single string. It can
 * pin the server to one certificate and present a client certificate, each read from the app
 * assets. The two setters must be called before postWithAuthentication for their certificates to
 * be used. That method runs three stages in order (server trust, client key, then the connection),
 * and each stage logs its failures and rethrows them as HTTPMediaException. Logging goes through
 * an optional UpgradeManagerLog, which may be null.
 */
package com.google.euiccpixel.ota.thales;

import android.content.Context;
import android.util.Log;

import com.google.euiccpixel.ota.thales.certificate.CertificateFileInfo;
import com.valravel.device.cosupgrademanager.IHTTPMedia;
import com.valravel.device.cosupgrademanager.media.HTTPMediaException;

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

/**
 * This class implements the interface 'IHTTPMedia'.
 * This interface allows the 'CosUpgradeManager' to exchange structured data with the OTA Servers
 */
public class HTTPMedia implements IHTTPMedia {

    /**
     * Used only to open certificate files from the app assets.
     */
    private final Context mContext;
    private final UpgradeManagerLog mCosUpgradeManagerLog;

    /**
     * Prefix for asset paths; for example, a certificate name "server.crt" is opened as
     * "keystore/server.crt".
     */
    private java.lang.String mKeyStoreAssetsSubFolder = "keystore";

    /**
     * When null, or when its localisation is not ASSETS, no custom trust manager is built and the
     * TLS context falls back to its default trust managers.
     */
    private CertificateFileInfo mServerCertificateFileInfo;
    /**
     * When null, or when its localisation is not ASSETS, no key manager is built and no client
     * certificate is offered during the handshake.
     */
    private CertificateFileInfo mClientCertificateFileInfo;

    public HTTPMedia(Context context, UpgradeManagerLog cosUpgradeManagerLog) {
        mContext = context;
        mCosUpgradeManagerLog = cosUpgradeManagerLog;
    }

    /**
     * Replaces any earlier value; passing null removes server pinning for the next
     * postWithAuthentication call.
     */
    public void setServerCertificateFileIno(CertificateFileInfo certificateFileInfo) {
        mServerCertificateFileInfo = certificateFileInfo;
    }

    /**
     * Replaces any earlier value; passing null stops the client certificate from being sent on the
     * next call.
     */
    public void setClientCertificateFileIno(CertificateFileInfo certificateFileInfo) {
        mClientCertificateFileInfo = certificateFileInfo;
    }

    /**
     * The two factories below stay null unless their stage actually loads a certificate, and stage
     * 3 passes that null state on to SSLContext.init.
     */
    @Override
    public String postWithAuthentication(String targetURL, String jsonRequest) throws HTTPMediaException {
        String response;
        String fileName;
        InputStream inputStream;

        writeLogMessage(Log.INFO, "starting postWithAuthentication() ...");

        TrustManagerFactory trustManagerFactory = null;
        KeyManagerFactory keyManagerFactory = null;

        try {
            writeLogMessage(Log.INFO, "1 -> Server Certificate");

            if (mServerCertificateFileInfo != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                CertificateFileInfo.CertificateFileLocalisation localisation =
                        mServerCertificateFileInfo.getCertificateFileLocalisation();

                if (localisation == CertificateFileInfo.CertificateFileLocalisation.ASSETS) {
                    writeLogMessage(Log.INFO, "Manage server certificate from Assets");
                    fileName = mKeyStoreAssetsSubFolder + "/" + mServerCertificateFileInfo.getCertificateFileName();
                    writeLogMessage(Log.INFO, "Server certificate file name : " + fileName);

                    inputStream = mContext.getAssets().open(fileName);

                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(inputStream);
                    } finally {
                        // Closing in finally releases the asset stream even when the certificate
                        // fails to parse.
                        inputStream.close();
                    }
                    writeLogMessage(Log.INFO, "server certificate  : " + ((X509Certificate) ca).getSubjectDN());

                    // Create a KeyStore containing our trusted CAs
                    writeLogMessage(Log.INFO, "Create a KeyStore containing our trusted CAs ...");

                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                    // Loading with a null stream creates an empty keystore, and
                    // setCertificateEntry would throw KeyStoreException on a keystore that was
                    // never loaded.
                    keyStore.load(null, null);
                    // The single alias "ca" makes this certificate the only trust anchor, so the
                    // server chain must lead to it.
                    keyStore.setCertificateEntry("ca", ca);
                    writeLogMessage(Log.INFO, "Keystore : " + keyStoreType);

                    // Create a TrustManager that trusts the CAs in our KeyStore.
                    writeLogMessage(Log.INFO, "Create a TrustManager that trusts the CAs in our KeyStore ...");

                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
                    trustManagerFactory.init(keyStore);
                }
            } else {
                writeLogMessage(Log.INFO, "No Certificate Server defined");
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NullPointerException exception) {
            writeLogMessage(Log.ERROR, "Exception detected when managing Server certificate : " + exception.getMessage());
            throw new HTTPMediaException("Error occurred when managing Server certificate : " + exception.getMessage());
        }

        try {
            writeLogMessage(Log.INFO, "2 -> Client Certificate");

            // The PKCS12 instance is created even when no client certificate is configured, so an
            // unsupported type still fails this stage.
            KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");

            if (mClientCertificateFileInfo != null) {
                CertificateFileInfo.CertificateFileLocalisation localisation =
                        mClientCertificateFileInfo.getCertificateFileLocalisation();

                if (localisation == CertificateFileInfo.CertificateFileLocalisation.ASSETS) {
                    writeLogMessage(Log.INFO, "Manage client certificate from Assets");
                    fileName = mKeyStoreAssetsSubFolder + "/" + mClientCertificateFileInfo.getCertificateFileName();
                    writeLogMessage(Log.INFO, "Client certificate file name : " + fileName);

                    inputStream = mContext.getAssets().open(fileName);
                    try {
                        // The same password opens the PKCS12 file here and recovers the private
                        // key at the init call below.
                        clientKeyStore.load(inputStream, mClientCertificateFileInfo.getCertificatePassword());
                    } finally {
                        inputStream.close();
                    }

                    // Create a KeyManager that uses our client cert
                    writeLogMessage(Log.INFO, "Create a KeyManager that uses our client cert ...");

                    String algorithm = KeyManagerFactory.getDefaultAlgorithm();
                    writeLogMessage(Log.INFO, "KeyManagerFactory -> default algorithm : " + algorithm);

                    keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
                    // Throws UnrecoverableKeyException when the key password differs from the
                    // store password; the catch below turns that into HTTPMediaException.
                    keyManagerFactory.init(clientKeyStore, mClientCertificateFileInfo.getCertificatePassword());
                }
            } else {
                writeLogMessage(Log.INFO, "No Certificate Client defined");
            }
        } catch (CertificateException | KeyStoreException | IOException | IllegalArgumentException | NoSuchAlgorithmException | NullPointerException | UnrecoverableKeyException exception) {
            writeLogMessage(Log.ERROR, "Exception detected when managing Client certificate : " + exception.getMessage());
            throw new HTTPMediaException("Error occurred when managing Client certificate : " + exception.getMessage());
        }

        try {
            writeLogMessage(Log.INFO, "3 -> SSL Connection");

            writeLogMessage(Log.INFO, "Create an SSLContext that uses our TrustManager and our KeyManager (if present)");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arrays make SSLContext use its default key and trust managers, so a missing
            // certificate on either side changes only that side.
            sslContext.init(
                    (keyManagerFactory != null) ? keyManagerFactory.getKeyManagers() : null,
                    (trustManagerFactory != null) ? trustManagerFactory.getTrustManagers() : null,
                    null);

            URL url = new URL(targetURL);
            // The target URL must use https, because the cast to HttpsURLConnection fails for any
            // other kind of connection.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            writeLogMessage(Log.INFO, "Manage POST request ...");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8 ");
            // The length counts bytes in the platform default charset, which PrintWriter also
            // uses, so the header matches the body; for example, "{}" gives 2.
            urlConnection.setRequestProperty("Content-Length", "" +
                    Integer.toString(jsonRequest.getBytes().length));
            urlConnection.setUseCaches(false);
            // Only the connect phase is bounded, at 60000 ms, and no read timeout is set here.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            writeLogMessage(Log.INFO, "Sending HTTPS POST");
            // Getting the output stream opens the connection, so setup errors surface here as
            // IOException.
            OutputStream outputStream = urlConnection.getOutputStream();

            writeLogMessage(Log.INFO, "outputStream : " + ((outputStream != null) ? outputStream.toString() : "null"));

            writeLogMessage(Log.INFO, "Reading HTTPS response");
            // Send request
            if (outputStream != null) {
                PrintWriter out = new PrintWriter(outputStream);
                out.print(jsonRequest);
                // Closing the writer flushes and closes the underlying stream, so the whole body
                // has been sent before the response code is requested.
                out.close();
            }

            writeLogMessage(Log.INFO, "Manage response ...");

            // Blocks until the server replies; error statuses other than 404 and 204 are not
            // turned into exceptions here and go on to be read as a body.
            int responseCode = urlConnection.getResponseCode();
            writeLogMessage(Log.INFO, "HTTP response code : " + responseCode);

            // Both 404 and 204 mean no image; the HTTPMediaException thrown here is caught below
            // and rethrown unchanged.
            if (responseCode == 404) {
                urlConnection.disconnect();
                throw new HTTPMediaException("No image available (HTTP code 404)");
            } else if (responseCode == 204) {
                urlConnection.disconnect();
                throw new HTTPMediaException("No image available (HTTP code 204)");
            }

            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192);
                String inputLine;

                StringBuilder stringBuffer = new StringBuilder();

                // readLine strips line terminators, so a multi-line body comes back joined, for
                // example "{\n}" becomes "{}".
                while ((inputLine = in.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }

                response = stringBuffer.toString();
            } finally {
                if (in != null) {
                    in.close();
                }
                // Runs in finally so the connection is released even when reading fails.
                urlConnection.disconnect();
            }

            writeLogMessage(Log.INFO, "HTTP Response : " + response);

        } catch (HTTPMediaException | IllegalArgumentException | IllegalStateException | IOException | KeyManagementException | NoSuchAlgorithmException | NullPointerException | SecurityException exception) {
            writeLogMessage(Log.ERROR, "Exception detected when managing HTTPS exchange : " + exception.getMessage());

            // An HTTPMediaException is rethrown as is to keep its specific message, while any
            // other exception is wrapped.
            if (exception instanceof HTTPMediaException) {
                throw ((HTTPMediaException) exception);
            } else {
                throw new HTTPMediaException("Error occurred when managing HTTPS exchange : " + exception.getMessage());
            }
        }

        // Reached only when stage 3 finished without throwing, so response has been assigned.
        return response;
    }

    /**
     * Does nothing when no log was given to the constructor.
     */
    private void writeLogMessage(int priority, String message) {
        if (mCosUpgradeManagerLog != null) {
            mCosUpgradeManagerLog.writeLogMessage(priority, message);
        }
    }
}
