/*
 * Holds an outer and an inner address, each with its port as a string, and picks one pair with a
 * single boolean. Callers should pass the same flag to getIp and getPort to get an address and
 * port that belong together.
 */
package cn.com.talletia.android.common.http;

import java.io.Serializable;

/**
 * 服务器内外网地址与端口
 */
public class IPPort implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = 3176620862532651279L;

    private String ipOuter;
    private String ipInner;
    private String portOuter;
    private String portInner;

    public IPPort(String ipOuter, String ipInner, String portOuter, String portInner) {
        this.ipOuter = ipOuter;
        this.ipInner = ipInner;
        this.portOuter = portOuter;
        this.portInner = portInner;
    }

    /**
     * @param isInnerNet true 取内网地址，false 取外网地址
     */
    public String getIp(boolean isInnerNet) {
        return isInnerNet ? ipInner : ipOuter;
    }

    /**
     * @param isInnerNet true 取内网端口，false 取外网端口
     */
    public String getPort(boolean isInnerNet) {
        return isInnerNet ? portInner : portOuter;
    }

    @Override
    public String toString() {
        return "outer=" + ipOuter + ":" + portOuter + ", inner=" + ipInner + ":" + portInner;
    }
}
