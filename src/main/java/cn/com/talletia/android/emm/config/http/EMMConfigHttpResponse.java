/*
 * Holds the server's reply to the config command: a result code, a message, and the internal- and
 * external-network paths to the app package and its icon. It plugs into BaseHttpResponse through
 * three hooks. getResultCode returns RC, getResultDesc returns RM, and getDefaultSucessCode names
 * CODE_COMMON_SUCCESS as the success value. RC starts out as that same constant, so a reply in
 * which RC is never set reports success. RM and the four paths stay null unless they are filled.
 */
package cn.com.talletia.android.emm.config.http;

import cn.com.talletia.android.http.constants.ResultCodeConstants;
import cn.com.talletia.android.http.model.BaseHttpResponse;

/**
 * 服务器 包装外层对象 返回的实体结构
 * 
 */
public class EMMConfigHttpResponse extends BaseHttpResponse
{
    
    private static final long serialVersionUID = -1815385575372540558L;
    
    /**
     * 响应码 :必选                 
     */
    private String RC = ResultCodeConstants.CODE_COMMON_SUCCESS;

    /**
     * 响应描述信息
     */
    private String RM;
    
    /**
     * 内网应用包路径 可选
     */
    private String PPIn;
    
    /**
     * 外网应用包路径 可选
     */
    private String PPOu;
    
    /**
     * 内网应用ICON图标路径 可选
     */
    private String IPIn;
    
    /**
     * 外网应用ICON图标路径 可选
     */
    private String IPOu;

    public String getRC()
    {
        return RC;
    }

    public void setRC(String rC)
    {
        RC = rC;
    }

    public String getRM()
    {
        return RM;
    }

    public void setRM(String rM)
    {
        RM = rM;
    }

    public String getPPIn()
    {
        return PPIn;
    }

    public void setPPIn(String pPIn)
    {
        PPIn = pPIn;
    }

    public String getPPOu()
    {
        return PPOu;
    }

    public void setPPOu(String pPOu)
    {
        PPOu = pPOu;
    }

    public String getIPIn()
    {
        return IPIn;
    }

    public void setIPIn(String iPIn)
    {
        IPIn = iPIn;
    }

    public String getIPOu()
    {
        return IPOu;
    }

    public void setIPOu(String iPOu)
    {
        IPOu = iPOu;
    }

    @Override
    public String getResultCode()
    {
        // Exposes RC under the generic name that the BaseHttpResponse contract declares.
        return RC;
    }

    @Override
    public String getResultDesc()
    {
        return RM;
    }

    @Override
    public String getDefaultSucessCode()
    {
        // This is the same constant RC starts with, so getResultCode() equals this value until
        // setRC stores a different code.
        return ResultCodeConstants.CODE_COMMON_SUCCESS;
    }
}
