package cn.com.talletia.android.http.model;

import cn.com.talletia.android.common.util.StringUtil;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;

/**
 * 基础的Http(JSON)请求VO：子类声明的字段即为请求报文字段，本类字段只用于组装URL与请求头，不进入报文。
 * 请求地址为 http[s]://ip:port/webServicePath/webServiceMethod
 */
public abstract class BaseHttpRequest implements Serializable, IBaseCryptoHttpRequest {

    @Expose(deserialize = false, serialize = false)
    private static final long serialVersionUID = 5107420379516452110L;

    /** 服务器是否https */
    @Expose(deserialize = false, serialize = false)
    protected boolean serverHttpsFlag;

    /** 服务器地址 */
    @Expose(deserialize = false, serialize = false)
    protected String serverIp;

    /** 服务器端口 */
    @Expose(deserialize = false, serialize = false)
    protected String serverPort;

    /** 服务路径，如 emm/login */
    @Expose(deserialize = false, serialize = false)
    protected String webServicePath;

    /** 服务方法，如 service.jssm */
    @Expose(deserialize = false, serialize = false)
    protected String webServiceMethod;

    /** 是否启用请求加密 */
    @Expose(deserialize = false, serialize = false)
    protected boolean cryptoFlag;

    /** 加密配置文件ID */
    @Expose(deserialize = false, serialize = false)
    protected int cryptoConfigFileId;

    /** 请求头 */
    @Expose(deserialize = false, serialize = false)
    protected List<BasicHeader> headers = new ArrayList<BasicHeader>();

    /**
     * Only the server parts are set here; the path and method stay null, and cryptoFlag and
     * cryptoConfigFileId stay false and 0, until something else assigns them.
     */
    public BaseHttpRequest(boolean serverHttpsFlag, String serverIp, String serverPort) {
        this.serverHttpsFlag = serverHttpsFlag;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    /**
     * 生成请求URL
     */
    public String genRequestUrl() {
        StringBuilder sbf = new StringBuilder();
        // The builder always holds at least the scheme, so appendSegment can read its last
        // character without an empty check.
        sbf.append(serverHttpsFlag ? "https://" : "http://");
        sbf.append(serverIp);
        // A null or empty port is left out entirely, and the URL then uses the scheme's default
        // port.
        if (StringUtil.isNotEmpty(serverPort)) {
            sbf.append(':').append(serverPort);
        }
        appendSegment(sbf, webServicePath);
        appendSegment(sbf, webServiceMethod);
        return sbf.toString();
    }

    /**
     * Joins a segment with exactly one slash at the seam: "…host" + "emm" adds a slash, "…host/" +
     * "/emm" drops the segment's leading slash, and "…host/" + "emm" is appended as is; only one
     * slash on each side is considered.
     */
    private static void appendSegment(StringBuilder sbf, String segment) {
        if (StringUtil.isEmpty(segment)) {
            return;
        }
        boolean endSlash = sbf.charAt(sbf.length() - 1) == '/';
        boolean startSlash = segment.startsWith("/");
        if (endSlash && startSlash) {
            sbf.append(segment.substring(1));
        } else if (!endSlash && !startSlash) {
            sbf.append('/').append(segment);
        } else {
            sbf.append(segment);
        }
    }

    @Override
    public void addHeader(BasicHeader header) {
        // A null header is ignored rather than stored.
        if (header == null) {
            return;
        }
        // Names are compared case-insensitively, so adding "Content-Type" after "content-type"
        // keeps the first and silently drops the new one instead of replacing it; entries with a
        // null name never match.
        for (BasicHeader item : headers) {
            if (item.getName() != null && item.getName().equalsIgnoreCase(header.getName())) {
                return;
            }
        }
        headers.add(header);
    }

    public List<BasicHeader> getHeaders() {
        // Returns the live list, so changes made by the caller go straight into this request's
        // headers.
        return headers;
    }

    @Override
    public int getCryptoConfigFileId() {
        return cryptoConfigFileId;
    }

    public void setCryptoConfigFileId(int cryptoConfigFileId) {
        this.cryptoConfigFileId = cryptoConfigFileId;
    }

    @Override
    public boolean isCryptoFlag() {
        return cryptoFlag;
    }

    public void setCryptoFlag(boolean cryptoFlag) {
        this.cryptoFlag = cryptoFlag;
    }

    public boolean isServerHttpsFlag() {
        return serverHttpsFlag;
    }

    public void setServerHttpsFlag(boolean serverHttpsFlag) {
        this.serverHttpsFlag = serverHttpsFlag;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getWebServicePath() {
        return webServicePath;
    }

    public String getWebServiceMethod() {
        return webServiceMethod;
    }
}
