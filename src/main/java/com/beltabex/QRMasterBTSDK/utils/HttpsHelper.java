/*
 * Builds a TLS socket factory that trusts only the X.509 certificates read from the given streams
 * and, when a BKS stream is given, also presents the client key stored in it. The certificates go
 * into an empty in-memory store, a trust manager is made from that store, and the optional key
 * managers are added before one TLS context is set up. Any security or I/O failure is rethrown as
 * an IllegalStateException.
 */
package com.beltabex.QRMasterBTSDK.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsHelper {

    /**
     * A socket factory that trusts only the given certificates and, when a BKS file is given,
     * presents the client key held in it under the password.
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) starts the default-type store empty, so the passed certificates are the
            // only ones trusted.
            trustStore.load(null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certificates.length; i++) {
                Certificate certificate = certificateFactory.generateCertificate(certificates[i]);
                // Each certificate is stored under its array index as alias, such as "0" and "1",
                // so no entry overwrites another.
                trustStore.setCertificateEntry(Integer.toString(i), certificate);
                certificates[i].close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            KeyManager[] keyManagers = null;
            // With no BKS stream, keyManagers stays null and the context falls back to the
            // platform's default key managers. With one, password must be non-null, because it
            // opens both the store and its key.
            if (bksFile != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
