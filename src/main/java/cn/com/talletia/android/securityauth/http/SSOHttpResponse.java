/*
 * Base for SSO replies: the setters fill RC and RM, which are handed to BaseHttpResponse as its
 * result code and description, with CODE_COMMON_SUCCESS as the default success code.
 */
package cn.com.talletia.android.securityauth.http;

import cn.com.talletia.android.http.constants.ResultCodeConstants;
import cn.com.talletia.android.http.model.BaseHttpResponse;

/**
 * SSO服务应答基类：RC 应答码（"1"成功），RM 应答描述
 */
public class SSOHttpResponse extends BaseHttpResponse {

    private static final long serialVersionUID = -3349561384580383154L;

    private String RC;

    private String RM;

    public String getRC() {
        return RC;
    }

    public void setRC(String rC) {
        RC = rC;
    }

    public String getRM() {
        return RM;
    }

    public void setRM(String rM) {
        RM = rM;
    }

    @Override
    public String getResultCode() {
        // RC is returned as stored, with no trim and no null check.
        return RC;
    }

    @Override
    public String getResultDesc() {
        return RM;
    }

    @Override
    public String getDefaultSucessCode() {
        return ResultCodeConstants.CODE_COMMON_SUCCESS;
    }
}
