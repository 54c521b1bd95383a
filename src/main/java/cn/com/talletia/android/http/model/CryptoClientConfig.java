/*
 * Serializable holder for one URL's message-encryption settings: the matched URL, algorithm, an
 * on/off flag, the server public key, the channel hash and the client private key. Each setting
 * has a plain getter and setter with no checks or conversion. The accessor names keep the
 * underscores of the fields they read and write.
 */
package cn.com.talletia.android.http.model;

import java.io.Serializable;

/**
 * 按URL配置的报文加密参数（JSON字段名即为属性名）
 */
public class CryptoClientConfig implements Serializable {

    private static final long serialVersionUID = -1633307532307436451L;

    /** 匹配的URL（host:port/path） */
    private String http_url;

    /** 加密算法 */
    private String http_crypto_algo;

    /** 是否加密 "true"/"false" */
    private String http_crypto_flag;

    /** 服务端公钥 */
    private String http_crypto_server_pub_key;

    /** 通道摘要 */
    private String http_crypto_channel_hash;

    /** 客户端私钥 */
    private String http_crypto_app_pri_key;

    /**
     * Accessors only pass values through, so empty or null settings are stored and returned
     * unchanged.
     */
    public String getHttp_url() {
        return http_url;
    }

    public void setHttp_url(String http_url) {
        this.http_url = http_url;
    }

    public String getHttp_crypto_algo() {
        return http_crypto_algo;
    }

    public void setHttp_crypto_algo(String http_crypto_algo) {
        this.http_crypto_algo = http_crypto_algo;
    }

    public String getHttp_crypto_flag() {
        return http_crypto_flag;
    }

    public void setHttp_crypto_flag(String http_crypto_flag) {
        this.http_crypto_flag = http_crypto_flag;
    }

    public String getHttp_crypto_server_pub_key() {
        return http_crypto_server_pub_key;
    }

    public void setHttp_crypto_server_pub_key(String http_crypto_server_pub_key) {
        this.http_crypto_server_pub_key = http_crypto_server_pub_key;
    }

    public String getHttp_crypto_channel_hash() {
        return http_crypto_channel_hash;
    }

    public void setHttp_crypto_channel_hash(String http_crypto_channel_hash) {
        this.http_crypto_channel_hash = http_crypto_channel_hash;
    }

    public String getHttp_crypto_app_pri_key() {
        return http_crypto_app_pri_key;
    }

    public void setHttp_crypto_app_pri_key(String http_crypto_app_pri_key) {
        this.http_crypto_app_pri_key = http_crypto_app_pri_key;
    }
}
