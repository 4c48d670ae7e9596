/*
 * Builds TLS socket factories for OkHttp clients. Each factory's trust manager is remembered in a
 * weak map keyed by the factory, so the entry drops once the factory is unreferenced. Setup runs
 * in order: trust from the given certificates, then optional client keys from a BKS stream, then a
 * TLS context. Any security or I/O failure surfaces as an IllegalStateException.
 */
package com.calsalio.basic.data.http.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for OkHttp clients: trust the given certificates (the system's when none are
 * given), and present the client key of a BKS key store when one is given. getTrustManager hands
 * back the trust manager a factory was made with, for OkHttp's sslSocketFactory(factory, manager).
 */
public class HttpsUtils {

    /**
     * WeakHashMap is not thread-safe, so every access synchronizes on it.
     */
    private static final Map<SSLSocketFactory, X509TrustManager> trustManagers = new WeakHashMap<>();

    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            X509TrustManager trustManager = trustManager(certificates);
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                KeyStore clientKeys = KeyStore.getInstance("BKS");
                // The same password, possibly null, opens the key store and unlocks its keys.
                char[] secret = password == null ? null : password.toCharArray();
                clientKeys.load(bksFile, secret);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeys, secret);
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source.
            context.init(keyManagers, new TrustManager[]{trustManager}, null);
            SSLSocketFactory factory = context.getSocketFactory();
            synchronized (trustManagers) {
                trustManagers.put(factory, trustManager);
            }
            return factory;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("TLS setup failed", e);
        }
    }

    public static X509TrustManager getTrustManager(SSLSocketFactory factory) {
        synchronized (trustManagers) {
            // Returns null for a factory that was not made here or has been collected.
            return trustManagers.get(factory);
        }
    }

    private static X509TrustManager trustManager(InputStream[] certificates) throws GeneralSecurityException, IOException {
        KeyStore keyStore = null;
        // A null or empty array leaves keyStore null, and tmf.init(null) then falls back to the
        // system's trusted CAs.
        if (certificates != null && certificates.length > 0) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from null creates an empty store to fill with the given certificates.
            keyStore.load(null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            int index = 0;
            for (InputStream certificate : certificates) {
                if (certificate != null) {
                    // Aliases count only non-null streams, e.g. {a, null, b} gives ca0 and ca1;
                    // each stream is closed after parsing.
                    keyStore.setCertificateEntry("ca" + index++, certificateFactory.generateCertificate(certificate));
                    certificate.close();
                }
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // The first X509 manager found is the one returned; the factory normally yields exactly
        // one.
        for (TrustManager manager : tmf.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }
}
