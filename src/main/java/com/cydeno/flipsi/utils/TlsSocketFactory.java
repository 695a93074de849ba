/*
 * Layers TLS over an already connected socket and limits the session to a single protocol version.
 * Each createSocket(Socket, ...) call builds a fresh SSLContext from createTrustManager and wraps
 * the socket. It then enables only the highest of TLSv1.2, TLSv1.1 or TLSv1 that the socket
 * supports, and fails with an IOException when none of them is available.
 */
package com.cydeno.flipsi.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Any failure while building the context is printed and rethrown as an IOException, so callers
     * see only I/O errors. Example: supported protocols SSLv3, TLSv1 and TLSv1.1 give enabled =
     * {"TLSv1.1"}. Exactly one protocol is enabled, so the handshake cannot fall back to a lower
     * version.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        SSLSocketFactory factory = null;
        try {
            factory = createSslFactory();
        }
        catch (Exception x) {
            x.printStackTrace();
            throw new IOException("Unable create SSLSocketFactory");
        }
        SSLSocket socket = (SSLSocket) factory.createSocket(s, host, port, autoClose);
        String supportedProtocols[] = socket.getSupportedProtocols();
        ArrayList<String> supported = new ArrayList<String>(Arrays.asList(supportedProtocols));
        // This one-slot array stays null when none of the three names is supported, and the check
        // below turns that into an error.
        String[] enabledProtocols = new String[1];
        if (supported.contains("TLSv1.2")) {
            enabledProtocols[0] = "TLSv1.2";
        }
        else if (supported.contains("TLSv1.1")) {
            enabledProtocols[0] = "TLSv1.1";
        }
        else if (supported.contains("TLSv1")) {
            enabledProtocols[0] = "TLSv1";
        }
        if (enabledProtocols[0] == null) {
            throw new IOException("NO SUPPORT TLS");
        }
        LogUtils.log("POSTTask TLSSocketFactory createSocket1 setEnabledProtocols " + enabledProtocols[0]);
        socket.setEnabledProtocols(enabledProtocols);
        return socket;
    }

    /**
     * Null key managers mean no client certificate is offered; the trust decision comes entirely
     * from createTrustManager.
     */
    private SSLSocketFactory createSslFactory() throws Exception{
        TrustManager[] tm = new TrustManager[] {createTrustManager()};
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tm, new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Public and static, so other code can build the same trust manager this factory installs.
     */
    public static X509TrustManager createTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        return new DefaultTrustManager(null);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        LogUtils.log("POSTTask TLSSocketFactory getDefaultCipherSuites");
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        LogUtils.log("POSTTask TLSSocketFactory getSupportedCipherSuites");
        return null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        LogUtils.log("POSTTask TLSSocketFactory createSocket2");
        return null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        LogUtils.log("POSTTask TLSSocketFactory createSocket3");
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        LogUtils.log("POSTTask TLSSocketFactory createSocket4");
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        LogUtils.log("POSTTask TLSSocketFactory createSocket5");
        return null;
    }
}
