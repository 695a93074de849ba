/*
 * Builds the shared client lazily on the first getClient call and returns that same object
 * afterwards. The method is synchronized so that concurrent first calls cannot build two clients.
 */
package com.cydeno.flipsi.network;

import com.cydeno.flipsi.utils.TlsSocketFactory;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;

/**
 * Holds the one okhttp client of the app. Its TLS sockets come from TlsSocketFactory, which turns
 * on the newest TLS version the device offers, and the platform's trusted certificates check the
 * server.
 */
public class HttpClientProvider {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            try {
                builder.sslSocketFactory(new TlsSocketFactory(), TlsSocketFactory.createTrustManager());
            } catch (KeyStoreException | NoSuchAlgorithmException e) {
                // Without the trust manager the client keeps okhttp's own TLS set-up.
                e.printStackTrace();
            }
            // The client is built once either way, so a failed trust-manager set-up is not retried
            // later.
            client = builder.build();
        }
        return client;
    }
}
