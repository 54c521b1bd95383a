/*
 * Keeps the single-sign-on module's process-wide settings in static fields. These cover the
 * server's inner and outer addresses and ports, the HTTPS flag, the device-unregistration URLs,
 * the full endpoint URLs, the bound package name and the raw configuration map. The config
 * overloads load an XML resource through ResourceUtil into a key/value map, copy each known key
 * into these fields, and can write a gesture-lock flag into shared preferences. Request-building
 * code then reads the getters, which pick the inner or outer value by the isInnerNet flag (outer
 * by default). The values seen are whatever the last setter or config call left.
 */
package cn.com.talletia.android.securityauth.config;

import android.content.Context;

import cn.com.talletia.android.common.http.IPPort;
import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.resource.util.ResourceUtil;

import java.util.Map;

/**
 * Every member is static, so one set of values is shared by all callers in the process.
 */
public class SSOAuthConfig
{
    private static final String TAG = SSOAuthConfig.class.getSimpleName();

    /**
     * Returned unchanged by getAuthDataFileDir; the leading dot is part of the directory name.
     */
    private static final String AUTH_DATA_FILE_DIR = ".cn.com.talletia.emm.sso.data";

    /**
     * Returned by getAuthDataDateFormart; a SimpleDateFormat-style pattern of date, a space, then
     * 24-hour time.
     */
    private static final String AUTH_DATA_DATE_FORMART = "yyyyMMdd HH:mm:ss";

    /**
     * Suffix that getAuthDataFileName joins after moaPackageName, so the full file name follows
     * the configured package.
     */
    private static final String AUTH_DATA_FILE_NAME = "sso.auth";

    /**
     * moa默认包名
     */
    public final static String DEFAULT_MOA_PACKAGE_NAME = "com.zte.softda";

    /**
     * 保存moa包名
     */
    private static String moaPackageName = DEFAULT_MOA_PACKAGE_NAME;

    /**
     * 保存唯一标识的共享文件名
     */
    private static final String SSO_SHARE_FILE_NAME = "zte_app_sso_share_file";

    /**
     * 是否是内网的标识 true为内网，false为外网
     * 如果不传配置，则默认是外网环境
     */
    private static boolean isInnerNet = false;

    /**
     * 认证AuthHttps
     */
    private static boolean authServerHttpsFlag = false;

    /**
     * 认证服务器的IP、端口
     */
    private static IPPort authServerIPPort;

    /**
     * 设备注销内网地址
     */
    private static String deviceUnregInnerNetUrl;

    /**
     * 设备注销外网地址
     */
    private static String deviceUnregOuterNetUrl;
    
    /**
     * 配置参数
     */
    protected static Map<String, String> configMap = null;
    
    /**
     * 获取配置值
     * @param key
     * @return
     */
    public static String getConfig(String key)
    {
        // Returns null whenever StringUtil.isEmptyObj flags the map; otherwise it is a plain
        // lookup, which is also null for a missing key.
        return StringUtil.isEmptyObj(configMap) ? null : configMap.get(key);
    }
    
    /**
     * 配置模块
     * 
     * @param context
     * @param authKey
     * @param xmlId
     */
    public static void config(Context context, String authKey, int xmlId)
    {
        //初始化资源解析
        ResourceUtil objResourceUtil = new ResourceUtil(context.getApplicationContext());
        // The ResourceUtil is built on the application context taken from the caller's context,
        // then the four-argument overload does all the work.
        config(context, authKey, xmlId, objResourceUtil);
    }

    /**
     * 配置模块
     * 
     * @param context
     * @param authKey
     * @param xmlId
     * @param objResourceUtil
     */
    public static void config(Context context, String authKey, int xmlId, ResourceUtil objResourceUtil)
    {
        try
        {
            // The whole XML resource is read into one String map; every setting below is a key
            // looked up in it.
            Map<String, String> configXml = objResourceUtil.getResourceHashMap(xmlId);
            // A missing or empty map stops here before any field is changed, so earlier
            // configuration stays in force.
            if (StringUtil.isEmptyObj(configXml))
            {
                Log.w(TAG, "config Map is  null");
                return;
            }
            // The raw map is stored first, so getConfig sees every key even if a later step throws
            // and the rest is skipped.
            setConfigMap(configXml);

            String ssoMoaPackageName = configXml.get("sso_moa_package_name");
            String ssoOpenGustureLockflag = configXml.get("sso_open_gusture_lock_flag");
            String serverHttpsFlagStr = configXml.get("sso_api_server_https_flag");
            String serverOuterNetIP = configXml.get("sso_api_server_ip_outer");
            String serverInnerNetIP = configXml.get("sso_api_server_ip_inner");
            String serverOuterNetPort = configXml.get("sso_api_server_port_outer");
            String serverInnerNetPort = configXml.get("sso_api_server_port_inner");

            String deviceUnregOuterNetUrl = configXml.get("sso_device_unreg_outer_url");
            String deviceUnregInnerNetUrl = configXml.get("sso_device_unreg_inner_url");

            String apiServerFullURLTokenOuter = configXml.get("sso_api_server_full_url_token_outer");
            String apiServerFullURLLoginOuter = configXml.get("sso_api_server_full_url_login_outer");
            String apiServerFullURLDeviceOuter = configXml.get("sso_api_server_full_url_device_outer");

            String apiServerFullURLTokenInner = configXml.get("sso_api_server_full_url_token_inner");
            String apiServerFullURLLoginInner = configXml.get("sso_api_server_full_url_login_inner");
            String apiServerFullURLDeviceInner = configXml.get("sso_api_server_full_url_device_inner");

            // Missing keys are only logged and processing continues. Apart from the package name,
            // the matching fields are then set from the null or empty values.
            if (StringUtil.isEmpty(ssoMoaPackageName))
            {
                Log.w(TAG, "sso_moa_package_name is  null");
            }
            if (StringUtil.isEmpty(ssoOpenGustureLockflag))
            {
                Log.w(TAG, "sso_open_gusture_lock_flag is  null");
            }
            if (StringUtil.isEmpty(serverHttpsFlagStr))
            {
                Log.w(TAG, "sso_api_server_https_flag is null");
            }
            if (StringUtil.isEmpty(serverOuterNetIP))
            {
                Log.w(TAG, "sso_api_server_ip_outer is null");
            }
            if (StringUtil.isEmpty(serverInnerNetIP))
            {
                Log.w(TAG, "sso_api_server_ip_inner is null");
            }
            if (StringUtil.isEmpty(serverOuterNetPort))
            {
                Log.w(TAG, "sso_api_server_port_outer is null");
            }
            if (StringUtil.isEmpty(serverInnerNetPort))
            {
                Log.w(TAG, "sso_api_server_port_inner is  null");
            }
            if (StringUtil.isEmpty(deviceUnregOuterNetUrl))
            {
                Log.w(TAG, "sso_device_unreg_outer_url is  null");
            }
            if (StringUtil.isEmpty(deviceUnregInnerNetUrl))
            {
                Log.w(TAG, "sso_device_unreg_inner_url is  null");
            }

            // Full URLs are copied without checks, so a key missing from this map replaces an
            // earlier value with null.
            setApiServerFullURLDeviceOuter(apiServerFullURLDeviceOuter);
            setApiServerFullURLLoginOuter(apiServerFullURLLoginOuter);
            setApiServerFullURLTokenOuter(apiServerFullURLTokenOuter);
            setApiServerFullURLDeviceInner(apiServerFullURLDeviceInner);
            setApiServerFullURLLoginInner(apiServerFullURLLoginInner);
            setApiServerFullURLTokenInner(apiServerFullURLTokenInner);
            // The package name is only replaced when present, so otherwise it keeps
            // DEFAULT_MOA_PACKAGE_NAME or a value set earlier.
            if (StringUtil.isNotEmpty(ssoMoaPackageName))
            {
                setMoaPackageName(ssoMoaPackageName);
            }

            // Boolean.valueOf gives true only for the text "true" in any letter case; null, empty
            // or other text gives false, so "yes" or "1" turns the gesture lock off.
            boolean openGustureLockFlag = Boolean.valueOf(ssoOpenGustureLockflag);

            // With a null or empty authKey, as the xmlId-only and ResourceUtil-only overloads
            // pass, no preference is written.
            if (StringUtil.isNotEmpty(authKey))
            {
                setUseGestureLock(context, openGustureLockFlag, authKey);
            }

            // Both network variants of IP and port go into one IPPort; getIp and getPort receive
            // the isInnerNet flag when it is read later.
            IPPort serverIpPort = new IPPort(
                    serverOuterNetIP,
                    serverInnerNetIP,
                    serverOuterNetPort,
                    serverInnerNetPort);

            // Same parsing rule as the gesture flag: only "true" enables HTTPS.
            boolean authServerHttpsFlag = Boolean.valueOf(serverHttpsFlagStr);

            // The server settings are applied last. If anything above throws, the previous
            // address, flag and unregistration URLs stay in place while the map and URLs already
            // set keep their new values.
            configIpUrl(authServerHttpsFlag, serverIpPort, deviceUnregOuterNetUrl, deviceUnregInnerNetUrl);
        }
        catch (Exception e)
        {
            // Exceptions are logged and not rethrown, so callers get no signal that configuration
            // stopped partway.
            Log.w(TAG, "config error", e);
        }
    }

    /**
     * 配置模块
     * 
     * @param context
     * @param configId
     * @param objResourceUtil
     */
    public static void config(Context context, int configId, ResourceUtil objResourceUtil)
    {
        try
        {
            // Passes a null authKey, so this path never writes the gesture-lock preference.
            config(context, null, configId);
        }
        catch (Exception e)
        {
            Log.w(TAG, "config error", e);
        }
    }

    /**
     * 设置sso的配置文件
     */
    public static void config(Context context, ResourceUtil objResourceUtil)
    {
        try
        {
            // The id is looked up by the resource name map_sso_config with type xml, so that
            // resource must exist for any configuration to happen.
            int xmlId = objResourceUtil.getResourceIdResNameAndResType("map_sso_config",
                    "xml");

            // Null authKey again: only the map, URLs, package name and server settings are
            // configured.
            config(context, null, xmlId);
        }
        catch (Exception e)
        {
            Log.w(TAG, "config error", e);
        }

    }

    /**
     * 配置IP，port，设备注销地址
     * 
     * @param authIPPort
     */
    public static void configIpUrl(boolean https, IPPort authIPPort, String unregOuterUrl, String unregInnerUrl)
    {
        // Four plain assignments with no validation; passing a null IPPort makes
        // getAuthServerIPPort warn and return null afterwards.
        setAuthServerHttpsFlag(https);
        setAuthServerIPPort(authIPPort);
        setDeviceUnregInnerNetUrl(unregInnerUrl);
        setDeviceUnregOuterNetUrl(unregOuterUrl);
    }

    /**
     * 设置开启手势锁
     * 
     * @param context
     * @param boolen
     * @param authKey
     */
    public static void setUseGestureLock(Context context, boolean boolen, String authKey)
    {
        // The flag is stored as an int, 1 for on and 0 for off.
        int useGestureLock = boolen ? 1 : 0;
        // The key is per authKey: for example, authKey "k1" gives "UseGestureLock_k1". It is
        // stored in the shared file named by getSsoShareFileName.
        SharedPreferencesUtil.getInstance(context).addOrModifyInt(
                getSsoShareFileName(),
                "UseGestureLock_" + authKey,
                useGestureLock);

    }

    /**
     * 配置内/外网环境
     * 
     * @param isInnerNet
     */
    public static void configConnectionType(boolean isInnerNet)
    {
        // Only flips the flag; address fields are untouched, and every network-dependent getter
        // reads it at call time.
        setInnerNet(isInnerNet);
    }

    /**
     * 
     * 配置为内网环境
     */
    public static void configToInnerNet()
    {
        setInnerNet(true);
    }

    /**
     * 
     * <p>
     * 功能描述：配置为外网环境
     * </p>
     */
    public static void configToOuterNet()
    {
        setInnerNet(false);
    }

    /**
     * 
     * <p>
     * 功能描述：获取设备注销地址(与内外网有关)
     * </p>
     * 
     * @return
     */
    public static String getDeviceUnregUrl()
    {
        // Chosen per call: with isInnerNet false, the default, the outer URL is returned; either
        // may be null if never configured.
        return isInnerNet() ? deviceUnregInnerNetUrl : deviceUnregOuterNetUrl;
    }

    /**
     * 获取ip
     * 
     * @return
     */
    public static String getIp()
    {
        // Requires configIpUrl or config to have supplied an IPPort first, since
        // getAuthServerIPPort returns null until then.
        return getAuthServerIPPort().getIp(isInnerNet);
    }

    /**
     * 获取port
     * 
     * @return
     */
    public static String getPort()
    {
        return getAuthServerIPPort().getPort(isInnerNet);
    }

    /**
     * 获取服务器配置
     * 
     * @return
     */
    public static IPPort getAuthServerIPPort()
    {
        // Null means neither configIpUrl nor a completed config has set the server; a warning is
        // logged and null is handed back for the caller to handle.
        if (authServerIPPort == null)
        {
            Log.w(TAG, "please configIpUrl");
            return null;
        }

        return authServerIPPort;
    }

    /**
     * @return 当前是否是内网环境
     * 
     * @hide
     */
    public static boolean isInnerNet()
    {
        return isInnerNet;
    }

    /**
     * 设置是否是内网环境
     * 
     * @param isInnerNet
     * @hide
     */
    public static void setInnerNet(boolean isInnerNet)
    {
        // A plain static write that changes which inner or outer value every later getter and
        // request uses.
        SSOAuthConfig.isInnerNet = isInnerNet;
    }

    /**
     * 获取认证数据的目录名
     * 
     * @return
     */
    public static String getAuthDataFileDir()
    {
        return AUTH_DATA_FILE_DIR;
    }

    /**
     * 获取认证文件中日期的格式化字符串
     * 
     * @return
     */
    public static String getAuthDataDateFormart()
    {
        return AUTH_DATA_DATE_FORMART;
    }

    /**
     * 获取认证数据文件名（moa包名_文件名）
     * 
     * @return
     */
    public static String getAuthDataFileName()
    {
        // Built on each call from the current package name. For example, package "a.b" gives
        // "a.b_sso.auth", so changing the name through config or setMoaPackageName also changes
        // the file name.
        return moaPackageName + "_" + AUTH_DATA_FILE_NAME;
    }

    /**
     * 获取配置的moa包名
     * 
     * @return
     */
    public static String getMoaPackageName()
    {
        return moaPackageName;
    }

    /**
     * 获取保存唯一标识的共享文件名
     * 
     * @return
     */
    public static String getSsoShareFileName()
    {
        return SSO_SHARE_FILE_NAME;
    }

    /**
     * 
     * 功能描述:获取认证服务是否使用https
     * 
     * @return 是否使用https
     */
    public static boolean getAuthServerHttpsFlag()
    {
        return authServerHttpsFlag;
    }

    /**
     * 
     * 功能描述:设置认证服务是否使用https
     * 
     * @param authServerHttpsFlag 是否使用https
     */
    public static void setAuthServerHttpsFlag(boolean authServerHttpsFlag)
    {
        SSOAuthConfig.authServerHttpsFlag = authServerHttpsFlag;
    }

    /**
     * 
     * 功能描述:设置要绑定用户的包名
     */
    public static void setMoaPackageName(String packageName)
    {
        // Unlike config, this setter does no empty check, so any string, including empty, is
        // accepted.
        moaPackageName = packageName;
    }

    /**
     * 
     * <p>
     * 功能描述：设置设备注销内网地址
     * </p>
     * 
     * @param unregInnerNetUrl
     */
    public static void setDeviceUnregInnerNetUrl(String unregInnerNetUrl)
    {
        SSOAuthConfig.deviceUnregInnerNetUrl = unregInnerNetUrl;
    }

    /**
     * 
     * <p>
     * 功能描述：设置设备注销外网地址
     * </p>
     * 
     * @param unregOuterNetUrl
     */
    public static void setDeviceUnregOuterNetUrl(String unregOuterNetUrl)
    {
        SSOAuthConfig.deviceUnregOuterNetUrl = unregOuterNetUrl;
    }

    /**
     * 
     * <p>
     * 功能描述：配置服务器的IP、端口信息
     * </p>
     * 
     * @param authServerIPPort
     */
    public static void setAuthServerIPPort(IPPort authServerIPPort)
    {
        // Replacing the IPPort changes the host and port of every request built after this call.
        SSOAuthConfig.authServerIPPort = authServerIPPort;
    }

    /**
     * Getter method for property <tt>configMap</tt>.
     * 
     * @return the configMap
     */
    public static Map<String, String> getConfigMap()
    {
        return configMap;
    }

    /**
     * Setter method for property <tt>configMap</tt>.
     * 
     * @param configMap the configMap to set
     */
    public static void setConfigMap(Map<String, String> configMap)
    {
        // The map is kept by reference, so later changes the caller makes to it show up in
        // getConfig.
        SSOAuthConfig.configMap = configMap;
    }

    /**
     * Getter method for property <tt>deviceUnregInnerNetUrl</tt>.
     * 
     * @return the deviceUnregInnerNetUrl
     */
    public static String getDeviceUnregInnerNetUrl()
    {
        return deviceUnregInnerNetUrl;
    }

    /**
     * Getter method for property <tt>deviceUnregOuterNetUrl</tt>.
     * 
     * @return the deviceUnregOuterNetUrl
     */
    public static String getDeviceUnregOuterNetUrl()
    {
        return deviceUnregOuterNetUrl;
    }

    /**
     * Getter method for property <tt>apiServerFullURLTokenOuter</tt>.
     * 
     * @return the apiServerFullURLTokenOuter
     */
    public static String getApiServerFullURLTokenOuter()
    {
        return apiServerFullURLTokenOuter;
    }

    /**
     * Setter method for property <tt>apiServerFullURLTokenOuter</tt>.
     * 
     * @param apiServerFullURLTokenOuter the apiServerFullURLTokenOuter to set
     */
    public static void setApiServerFullURLTokenOuter(String apiServerFullURLTokenOuter)
    {
        SSOAuthConfig.apiServerFullURLTokenOuter = apiServerFullURLTokenOuter;
    }

    /**
     * Getter method for property <tt>apiServerFullURLLoginOuter</tt>.
     * 
     * @return the apiServerFullURLLoginOuter
     */
    public static String getApiServerFullURLLoginOuter()
    {
        return apiServerFullURLLoginOuter;
    }

    /**
     * Setter method for property <tt>apiServerFullURLLoginOuter</tt>.
     * 
     * @param apiServerFullURLLoginOuter the apiServerFullURLLoginOuter to set
     */
    public static void setApiServerFullURLLoginOuter(String apiServerFullURLLoginOuter)
    {
        SSOAuthConfig.apiServerFullURLLoginOuter = apiServerFullURLLoginOuter;
    }

    /**
     * Getter method for property <tt>apiServerFullURLDeviceOuter</tt>.
     * 
     * @return the apiServerFullURLDeviceOuter
     */
    public static String getApiServerFullURLDeviceOuter()
    {
        return apiServerFullURLDeviceOuter;
    }

    /**
     * Setter method for property <tt>apiServerFullURLDeviceOuter</tt>.
     * 
     * @param apiServerFullURLDeviceOuter the apiServerFullURLDeviceOuter to set
     */
    public static void setApiServerFullURLDeviceOuter(String apiServerFullURLDeviceOuter)
    {
        SSOAuthConfig.apiServerFullURLDeviceOuter = apiServerFullURLDeviceOuter;
    }

    /**
     * Getter method for property <tt>apiServerFullURLTokenInner</tt>.
     * 
     * @return the apiServerFullURLTokenInner
     */
    public static String getApiServerFullURLTokenInner()
    {
        return apiServerFullURLTokenInner;
    }

    /**
     * Setter method for property <tt>apiServerFullURLTokenInner</tt>.
     * 
     * @param apiServerFullURLTokenInner the apiServerFullURLTokenInner to set
     */
    public static void setApiServerFullURLTokenInner(String apiServerFullURLTokenInner)
    {
        SSOAuthConfig.apiServerFullURLTokenInner = apiServerFullURLTokenInner;
    }

    /**
     * Getter method for property <tt>apiServerFullURLLoginInner</tt>.
     * 
     * @return the apiServerFullURLLoginInner
     */
    public static String getApiServerFullURLLoginInner()
    {
        return apiServerFullURLLoginInner;
    }

    /**
     * Setter method for property <tt>apiServerFullURLLoginInner</tt>.
     * 
     * @param apiServerFullURLLoginInner the apiServerFullURLLoginInner to set
     */
    public static void setApiServerFullURLLoginInner(String apiServerFullURLLoginInner)
    {
        SSOAuthConfig.apiServerFullURLLoginInner = apiServerFullURLLoginInner;
    }

    /**
     * Getter method for property <tt>apiServerFullURLDeviceInner</tt>.
     * 
     * @return the apiServerFullURLDeviceInner
     */
    public static String getApiServerFullURLDeviceInner()
    {
        return apiServerFullURLDeviceInner;
    }

    /**
     * Setter method for property <tt>apiServerFullURLDeviceInner</tt>.
     * 
     * @param apiServerFullURLDeviceInner the apiServerFullURLDeviceInner to set
     */
    public static void setApiServerFullURLDeviceInner(String apiServerFullURLDeviceInner)
    {
        SSOAuthConfig.apiServerFullURLDeviceInner = apiServerFullURLDeviceInner;
    }

    public static String getApiServerFullURLDevice()
    {
        // Resolved per call by isInnerNet; the selected field stays null until config or its
        // setter has given it a value.
        return isInnerNet() ? apiServerFullURLDeviceInner : apiServerFullURLDeviceOuter;
    }

    public static String getApiServerFullURLLogin()
    {
        // Same inner-or-outer selection for the login URL.
        return isInnerNet() ? apiServerFullURLLoginInner : apiServerFullURLLoginOuter;

    }

    public static String getApiServerFullURLToken()
    {
        // Same selection for the token URL; the six full-URL fields below start null and change
        // only through config or their setters.
        return isInnerNet() ? apiServerFullURLTokenInner : apiServerFullURLTokenOuter;
    }

    /**
     * TOKEN全路径 外网
     */
    private static String apiServerFullURLTokenOuter;

    /**
     * LOGIN全路径 外网
     */
    private static String apiServerFullURLLoginOuter;

    /**
     * DEVICE全路径 外网
     */
    private static String apiServerFullURLDeviceOuter;

    /**
     * TOKEN全路径 内网
     */
    private static String apiServerFullURLTokenInner;

    /**
     * LOGIN全路径 内网
     */
    private static String apiServerFullURLLoginInner;

    /**
     * DEVICE全路径 内网
     */
    private static String apiServerFullURLDeviceInner;
}
