/*
 * Thin wrapper over java.net.URL that delegates parsing and every accessor, except getPort, which
 * falls back to the protocol's default port.
 */
package cn.com.talletia.android.http.util;

import java.net.MalformedURLException;

/**
 * URL解析：端口缺省时取协议的默认端口
 */
public class URL {

    private final java.net.URL url;

    public URL(String spec) throws MalformedURLException {
        this.url = new java.net.URL(spec);
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        int port = url.getPort();
        return port >= 0 ? port : url.getDefaultPort();
    }

    public String getPath() {
        return url.getPath();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
