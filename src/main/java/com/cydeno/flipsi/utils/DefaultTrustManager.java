/*
 * Wraps the first X509TrustManager that the platform's default TrustManagerFactory makes for a key
 * store, and forwards every check to it unchanged. The class therefore trusts exactly the chains
 * that the platform manager for that key store trusts. The constructor fails rather than leave the
 * delegate null.
 */
package com.cydeno.flipsi.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates with the platform's X509 trust manager for the given key store; a null key
 * store means the system's trusted certificates.
 */
public class DefaultTrustManager implements X509TrustManager {

    private final X509TrustManager trustManager;

    public DefaultTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        X509TrustManager found = null;
        // The factory can return managers of several kinds, so the loop takes the first X509 one.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        // The failure is thrown as NoSuchAlgorithmException, so callers handle it together with
        // the factory's own failures.
        if (found == null) {
            throw new NoSuchAlgorithmException("No X509TrustManager available");
        }
        trustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain that does not lead to an accepted issuer makes the delegate throw
        // CertificateException, and the exception passes straight to the caller.
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
