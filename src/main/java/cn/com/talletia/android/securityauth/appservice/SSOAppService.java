/*
 * Builds and sends the client's authentication requests: login, multi-domain login, domain list,
 * device registration and token. Each request method first resolves the server scheme, host and
 * port. That comes either from the static SSOAuthConfig, which returns the inner or outer network
 * value, or from the currentDomainSPSI shared-preferences file. The method then fills a request
 * object with the caller's arguments plus the app version and network state, and hands it to
 * HttpManager.post with the caller's handler. The methods return nothing; any reply reaches the
 * caller only through that handler.
 */
package cn.com.talletia.android.securityauth.appservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.NetworkUtil;
import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.http.DomainHttpResponse;
import cn.com.talletia.android.securityauth.http.DomainRequestHttpRequest;
import cn.com.talletia.android.securityauth.http.GlobalArraySSOLoginHttpRequest;
import cn.com.talletia.android.securityauth.http.SSODeviceHttpRequest;
import cn.com.talletia.android.securityauth.http.SSODeviceHttpResponse;
import cn.com.talletia.android.securityauth.http.SSOLoginHttpRequest;
import cn.com.talletia.android.securityauth.http.SSOLoginHttpResponse;
import cn.com.talletia.android.securityauth.http.SSOTokenHttpRequest;
import cn.com.talletia.android.securityauth.http.SSOTokenHttpResponse;

/**
 * 安全认证服务对应的客户端调用接口，负责组装请求并发送给认证服务器
 * 
 */
public class SSOAppService
{
    /**
     * appcontext
     */
    private Context context;

    private static final String TAG = SSOAppService.class.getSimpleName();

    /**
     * 构造函数
     * 
     * @param context
     */
    public SSOAppService(Context context)
    {
        // The Context is held for the object's lifetime and reused by every request for package
        // lookups, network state, preferences and HttpManager.post.
        this.context = context;
    }

    /**
     * 登录请求
     * 
     * @param eToken
     * @param appId
     * @param LF
     * @param objRspHandler
     */
    public void login(String eToken, String appId, String LF,
            BaseAsyncHttpResponseHandler<SSOLoginHttpResponse> objRspHandler)
    {
        // Server settings come from SSOAuthConfig, so config or configIpUrl must have run first;
        // until then getAuthServerIPPort returns null.
        boolean serverHttpsFlag = SSOAuthConfig.getAuthServerHttpsFlag();
        // isInnerNet chooses between the inner and outer values kept in the same IPPort, so
        // configToInnerNet or configToOuterNet changes the target of later calls without
        // reconfiguring.
        String authServerIp = SSOAuthConfig.getAuthServerIPPort().getIp(SSOAuthConfig.isInnerNet());
        String authServerPort = SSOAuthConfig.getAuthServerIPPort().getPort(SSOAuthConfig.isInnerNet());

        SSOLoginHttpRequest objRequst = new SSOLoginHttpRequest(
                context,
                serverHttpsFlag,
                authServerIp,
                authServerPort);

        objRequst.setEToken(eToken);
        objRequst.setAppId(appId);
        objRequst.setLF(LF);
        // An empty string is sent as the version when the package lookup fails or yields no
        // versionName (see getAppVersion).
        String strAppVer = getAppVersion();
        String strNet = NetworkUtil.getNetStateStr(context);
        objRequst.setAppVer(strAppVer);
        objRequst.setNet(strNet);

        // The method returns nothing; the reply or failure is delivered only through
        // objRspHandler.
        HttpManager.post(context, objRequst, objRspHandler);
    }
    
    /**
     * 多服务器链接地址的登录请求，登录用
     * 
     * @param eToken
     * @param appId
     * @param LF
     * @param objRspHandler
     */
    public void globalArrayLogin(String eToken, String appId, String LF,
            BaseAsyncHttpResponseHandler<SSOLoginHttpResponse> objRspHandler)
    {
        // Unlike login, this path does not consult SSOAuthConfig and always builds a plain-HTTP
        // request.
        boolean serverHttpsFlag = false;
        // Host and port are read from the currentDomainSPSI preferences file, keys currentDomainSI
        // and currentDomainPort. When absent, the built-in default host and port 80 are used, so
        // this works before any domain has been stored.
        String authServerIp = SharedPreferencesUtil.getInstance(context).
                getString("currentDomainSPSI", "currentDomainSI", "mdm.sso-server.example");
        String authServerPort = SharedPreferencesUtil.getInstance(context).
                getString("currentDomainSPSI", "currentDomainPort", "80");

        GlobalArraySSOLoginHttpRequest objRequst = new GlobalArraySSOLoginHttpRequest(
                context,
                serverHttpsFlag,
                authServerIp,
                authServerPort);

        objRequst.setEToken(eToken);
        objRequst.setAppId(appId);
        objRequst.setLF(LF);
        String strAppVer = getAppVersion();
        String strNet = NetworkUtil.getNetStateStr(context);
        objRequst.setAppVer(strAppVer);
        objRequst.setNet(strNet);

        HttpManager.post(context, objRequst, objRspHandler);
    }
    
    /**
     * 获取域名列表
     * 
     * @param currentDomainUrl
     *            服务器地址
     * @param lastTime
     *            最后执行成功时间
     * @param objRspHandler
     *            返回处理
     */
    public void getDomainList(String currentDomainUrl,
            String lastTime,
            BaseAsyncHttpResponseHandler<DomainHttpResponse> objRspHandler)
    {
        // Only the port comes from preferences, defaulting to 80; the host is currentDomainUrl,
        // and lastTime is passed through as given.
        String authServerPort = SharedPreferencesUtil.getInstance(context).
                getString("currentDomainSPSI", "currentDomainPort", "80");
        
        DomainRequestHttpRequest objRequest = new DomainRequestHttpRequest(currentDomainUrl, lastTime, authServerPort);

        HttpManager.post(context, objRequest, objRspHandler);
    }

    /**
     * 获取版本名称
     * 
     * @return
     */
    public String getAppVersion()
    {
        // Starts empty so every path that does not find a version yields "" rather than null.
        String appVersionName = "";

        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Only a non-empty versionName is kept; otherwise the result stays "".
            if (StringUtil.isNotEmpty(pi.versionName))
            {
                appVersionName = pi.versionName;
            }
            else
            {
                appVersionName = "";
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is caught here, so callers never see an exception; the failure is only
            // logged as a warning.
            Log.w(TAG, "getAppVersion error", e);
        }

        return appVersionName;
    }

    /**
     * 设备登录请求
     * 
     * @param userId
     * @param appId
     * @param checkAdd
     * @param token
     * @param objRspHandler
     */
    public void device(String userId, String appId, String checkAdd, String token,
            BaseAsyncHttpResponseHandler<SSODeviceHttpResponse> objRspHandler)
    {
        try
        {
            // Server selection is the same as in login. The whole body sits inside the try, so a
            // NameNotFoundException from the package lookup below skips the post.
            boolean serverHttpsFlag = SSOAuthConfig.getAuthServerHttpsFlag();
            String authServerIp = SSOAuthConfig.getAuthServerIPPort().getIp(SSOAuthConfig.isInnerNet());
            String authServerPort = SSOAuthConfig.getAuthServerIPPort().getPort(SSOAuthConfig.isInnerNet());

            SSODeviceHttpRequest objRequst = new SSODeviceHttpRequest(serverHttpsFlag, authServerIp, authServerPort);
            // 版本号
            PackageManager pm = context.getPackageManager();
            // The version is read directly rather than via getAppVersion, so a null versionName is
            // sent as null instead of "".
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            String strAppCurrentVersion = pi.versionName;
            objRequst.setUId(userId);
            objRequst.setCurVer(strAppCurrentVersion);
            objRequst.setAppId(appId);
            // The Tel field is always sent as null from this method.
            objRequst.setTel(null);
            objRequst.setChAdd(checkAdd);
            objRequst.setToken(token);

            HttpManager.post(context, objRequst, objRspHandler);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On NameNotFoundException nothing is posted and objRspHandler is never called, so a
            // caller waiting on it receives no reply.
            Log.e(TAG, "device http error", e);
        }
    }

    /**
     * token获取
     * 
     * @param userId
     * @param eToken
     * @param appId
     * @param objRspHandler
     */
    public void token(String userId, String eToken, String appId,
            BaseAsyncHttpResponseHandler<SSOTokenHttpResponse> objRspHandler)
    {
        boolean serverHttpsFlag = SSOAuthConfig.getAuthServerHttpsFlag();
        String authServerIp = SSOAuthConfig.getAuthServerIPPort().getIp(SSOAuthConfig.isInnerNet());
        String authServerPort = SSOAuthConfig.getAuthServerIPPort().getPort(SSOAuthConfig.isInnerNet());

        SSOTokenHttpRequest objRequst = new SSOTokenHttpRequest(
                serverHttpsFlag,
                authServerIp,
                authServerPort);

        objRequst.setUId(userId);
        // The caller's eToken is sent through setToken, alongside the user id and app id.
        objRequst.setToken(eToken);
        objRequst.setAppId(appId);
        String strAppVer = getAppVersion();
        String strNet = NetworkUtil.getNetStateStr(context);
        objRequst.setAppVer(strAppVer);
        objRequst.setNet(strNet);

        HttpManager.post(context, objRequst, objRspHandler);
    }
}
