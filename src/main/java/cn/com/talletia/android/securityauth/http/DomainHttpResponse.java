/*
 * Reply of the global server list request: to the code and message of SSOHttpResponse it adds D,
 * which setD stores and getD return as given.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.securityauth.model.GlobalSvrConfigRespEntity;

/**
 * 全球服务器（域）列表应答（GetGlobalSvrConfig）：D 为列表及其更新时间
 */
public class DomainHttpResponse extends SSOHttpResponse {

    private static final long serialVersionUID = 4400172553740806513L;

    private GlobalSvrConfigRespEntity D;

    public GlobalSvrConfigRespEntity getD() {
        return D;
    }

    public void setD(GlobalSvrConfigRespEntity d) {
        D = d;
    }
}
