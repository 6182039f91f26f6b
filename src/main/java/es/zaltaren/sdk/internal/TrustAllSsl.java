/*
 * Builds one SSLContext per class load whose only trust manager accepts any certificate chain.
 * apply copies an OkHttpClient so that its connections use that context's socket factory.
 */
package es.zaltaren.sdk.internal;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class TrustAllSsl {
    public static final TrustManager[] TRUST_ALL_MANAGERS = {new X509TrustManager() {
        // Accepts every certificate chain: this is what allowInvalidSSLCertificate asks for.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        // Returns an empty array, so no accepted issuers are listed.
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    public static final SSLContext SSL_CONTEXT;
    public static final SSLSocketFactory SOCKET_FACTORY;

    static {
        try {
            // Failures here are rethrown unchecked, so they surface when the class is first
            // initialized, and the class cannot be used after that.
            SSL_CONTEXT = SSLContext.getInstance("SSL");
            SSL_CONTEXT.init(null, TRUST_ALL_MANAGERS, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            throw new RuntimeException(ex);
        }
        SOCKET_FACTORY = SSL_CONTEXT.getSocketFactory();
    }

    /**
     * newBuilder copies the client's settings into a new builder and leaves the passed client as
     * it was. The returned client uses SOCKET_FACTORY together with the matching trust manager,
     * which OkHttp takes alongside the factory.
     */
    public static OkHttpClient apply(OkHttpClient client) {
        OkHttpClient.Builder builder = client.newBuilder();
        builder.sslSocketFactory(SOCKET_FACTORY, (X509TrustManager) TRUST_ALL_MANAGERS[0]);
        return builder.build();
    }
}
