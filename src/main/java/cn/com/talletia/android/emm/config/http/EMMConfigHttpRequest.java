/*
 * Builds the request body for the server-config command. The constructor hands the HTTPS flag,
 * server IP and port to BaseHttpRequest, and fills the language and device fields from LocaleUtil
 * and the running device's build information. It then stores the caller's Token and fixes the
 * service path, the method and the command name GetSvrConfig. CurVer, AppId and packageName stay
 * null until their setters are called. The other fields can be read or replaced through their
 * getters and setters after construction. CommandName has no accessor in this class, so only code
 * that reaches the protected field can change it.
 */
package cn.com.talletia.android.emm.config.http;

import cn.com.talletia.android.common.util.LocaleUtil;
import cn.com.talletia.android.http.model.BaseHttpRequest;

/**
 * 请求参数实体
 * 
 */
public class EMMConfigHttpRequest extends BaseHttpRequest
{
    
    private static final long serialVersionUID = -7529110635029886082L;
    
    /**
     * 语言ID (可选)
     */
    protected String LangId;
    
    /**
     * 设备名称(可选)
     */
    protected String DN;
    
    /**
     * 设备类型 (可选)
     * 
     *  (1-SP设备, 2-Android设备, 3-iOS(iPhone、iPad)设备, 4-Windows Phone设备, 5-其他设备)
     * 
     */
    protected String DT;
    
    /**
     * 设备型号 (可选)
     */
    protected String DM;
    
    /**
     * 操作系统版本 (可选)
     */
    protected String OSVer;
    
    /**
     * 安全令牌 Token,必选
     */
    protected String Token;
    
    /**
     * 当前版本 可选
     */
    protected String CurVer;
    
    /**
     * 应用标识ID 可选
     */
    protected String AppId;
    
    /**
     * 应用包名,多个包名用";"分割 可选
     */
    protected String packageName;

    /**
     * 命令名称
     */
    protected String CommandName;

    /**
     * 构造函数
     * @param Token
     * @param serverHttpsFlag
     * @param serverIp
     * @param serverPort
     */
    public EMMConfigHttpRequest(String Token,
            boolean serverHttpsFlag,
            String serverIp,
            String serverPort)
    {
        // Java requires the superclass constructor to run first. The connection settings live in
        // BaseHttpRequest, so this class keeps no host or port of its own.
        super(serverHttpsFlag, serverIp, serverPort);
        
        this.LangId = LocaleUtil.getLocaleID();
        // DN and DM are both taken from Build.MODEL, so they hold the same string unless setDN or
        // setDM later changes one of them.
        this.DN = android.os.Build.MODEL;
        this.DT = "2";//设备类型 (1-SP设备, 2-Android设备, 3-iOS(iPhone、iPad)设备, 4-Windows Phone设备, 5-其他设备)
        this.DM = android.os.Build.MODEL;
        // VERSION.RELEASE is the user-visible release string, not the numeric API level.
        this.OSVer = android.os.Build.VERSION.RELEASE;
        this.Token = Token;
        
        // These inherited fields are assigned after super() returns, so they replace anything the
        // base constructor put there. Together with CommandName they select the endpoint and
        // command that this request invokes.
        this.webServicePath = "emm/appExchange";
        this.webServiceMethod = "service.jssm";
        this.CommandName="GetSvrConfig";
    }

    public String getLangId()
    {
        return LangId;
    }

    public void setLangId(String langId)
    {
        this.LangId = langId;
    }

    public String getDN()
    {
        return DN;
    }

    public void setDN(String dN)
    {
        DN = dN;
    }

    public String getDT()
    {
        return DT;
    }

    public void setDT(String dT)
    {
        DT = dT;
    }

    public String getDM()
    {
        return DM;
    }

    public void setDM(String dM)
    {
        DM = dM;
    }

    public String getOSVer()
    {
        return OSVer;
    }

    public void setOSVer(String oSVer)
    {
        OSVer = oSVer;
    }

    public String getToken()
    {
        return Token;
    }

    public void setToken(String token)
    {
        Token = token;
    }

    public String getCurVer()
    {
        return CurVer;
    }

    public void setCurVer(String curVer)
    {
        CurVer = curVer;
    }

    public String getAppId() 
    {
        return AppId;
    }

    public void setAppId(String appId)
    {
        AppId = appId;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }
}
