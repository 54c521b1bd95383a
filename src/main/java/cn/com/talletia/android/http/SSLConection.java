/*
 * Changes process-wide HttpsURLConnection defaults so that every later connection accepts any
 * hostname and any server certificate chain. It installs a hostname verifier that always returns
 * true. It then builds a TLS SSLContext around a trust manager whose checks do nothing, and makes
 * that context's socket factory the default.
 */
package cn.com.talletia.android.http;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 允许所有https连接：HttpsURLConnection（WebService调用所用）不再校验服务器证书与主机名。
 * 注意：这会关闭TLS的服务器身份校验。
 */
public class SSLConection {

    private static TrustManager[] trustManagers;

    private SSLConection() {
    }

    public static void allowAllSSL() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        // The trust manager array is created once and reused on later calls, but each call still
        // builds a new SSLContext and installs its factory again.
        if (trustManagers == null) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Returns an empty issuer list rather than null.
                    return new X509Certificate[0];
                }
            } };
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
