/*
 * Manages single sign-on state for one app id. The stored authorization record (token, user info
 * and expiry) is read, saved and deleted through an SSOAuthDataFileManager. Gesture-lock and
 * app-center values are kept through SharedPreferencesUtil. Network and package settings are held
 * statically in SSOAuthConfig, so they are shared by every instance. setAccessSSOGetAccessCallBack
 * stores a callback, then checks the server first as outer and then as inner network, and reports
 * either the host, port and region stored in another package's preferences or fixed defaults. A
 * push service is started and stopped with matching intents, and logout stops it before the auth
 * file is deleted.
 */
package cn.com.talletia.android.securityauth.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.http.CheckNetAsyncHttpResponseHandler;
import cn.com.talletia.android.securityauth.http.SSOLoginHttpResponse;
import cn.com.talletia.android.securityauth.http.SSOTokenHttpRequest;
import cn.com.talletia.android.securityauth.http.SSOTokenHttpResponse;
import cn.com.talletia.android.securityauth.interfaces.SSOGetAccessCallBack;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;
import cn.com.talletia.android.securityauth.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 接入SSO的管理类
 */
public class SSOAuthManager {
    /**
     * 日志标签
     */
    private static final String TAG = SSOAuthManager.class.getSimpleName();
    /**
     * 本地上下文
     */
    protected Context context;

    /**
     * 应用id, 用来区分多个应用
     */
    protected String appId;

    /**
     * 是否要显示对话框
     */
    protected boolean isShowDialogFlag = true;

    /**
     * 授权信息管理类
     */
    private SSOAuthDataFileManager authDataFileManager;

    /**
     * 提供根据资源名称及资源类型获取资源id的方法
     */
    protected ResourceUtil resourceUtil;


    /**
     * APP 之间共享数据的SharedPreferences
     */
    protected SharedPreferencesUtil sharedPreferencesUtil;

    /**
     * 推送服务
     */
    public static String PUSH_ACTION = "cn.com.talletia.emm.push.service.action.PUSH_SERVICE";

    /**
     * 保存上下文并初始化授权信息导入导出类的构造函数
     *
     * @param context 上下文
     */
    public SSOAuthManager(Context context) {
        // Only the appId constructors set appId and resourceUtil. With this one, getPushEnv ends
        // in its catch and returns null, so push intents carry no category, and config passes a
        // null resourceUtil.
        this.context = context;
        //初始化授权信息导入导出类
        authDataFileManager = new SSOAuthDataFileManager(context);
    }

    /**
     * <Pre>
     * 构造函数
     * </Pre>
     *
     * @param appId            应用ID
     * @param isShowDialogFlag 是否显示对话框
     * @param context          上下文
     */
    public SSOAuthManager(Context context, String appId, boolean isShowDialogFlag) {
        this.context = context;
        this.appId = appId;
        //初始化授权信息导入导出类
        authDataFileManager = new SSOAuthDataFileManager(context);
        //初始化资源工具类
        resourceUtil = new ResourceUtil(context);
        this.isShowDialogFlag = isShowDialogFlag;
    }

    /**
     * <Pre>
     * 构造函数，默认显示对话框
     * </Pre>
     *
     * @param context 上下文
     * @param appId   应用ID
     */
    public SSOAuthManager(Context context, String appId) {
        // Delegates with true, so instances built this way show dialogs by default.
        this(context, appId, true);
    }

    /**
     * Null until setAccessSSOGetAccessCallBack runs. It is read later, from the HTTP response
     * handlers, when a check outcome is known.
     */
    private SSOGetAccessCallBack ssoGetAccessCallBack;

    /**
     * 获取Token
     *
     * @return Token值，授权信息管理类不存在时为null
     */
    public String getToken() {
        return authDataFileManager != null ? authDataFileManager.getToken() : null;
    }

    /**
     * 获取用户信息
     *
     * @return 用户信息，读取不到时为null
     */
    public UserInfo getUserInfo() {
        //用户信息
        UserInfo info = null;
        // Returns null both when no record can be read and when the record holds no user info.
        // Every call goes through readAuthDataFromFile again.
        if (authDataFileManager != null) {
            //从本地读取授权信息
            SSOAuthResultData objSSOAuthResultData = authDataFileManager.readAuthDataFromFile();
            if (objSSOAuthResultData != null) {
                info = objSSOAuthResultData.getUserInfo();
            }
        }
        return info;
    }

    /**
     * The callback must be stored before the check starts, because every outcome reports through
     * it. The result arrives later through the response handlers, not when this method returns.
     */
    public void setAccessSSOGetAccessCallBack(final SSOGetAccessCallBack ssoGetAccessCallBack) {
        this.ssoGetAccessCallBack = ssoGetAccessCallBack;
        //---检测内外网，在回调方法里完成返回ip port
        checkOuterInnerNet(context);
    }

    /**
     * <Pre>
     * 推出-包括删除Token文件
     * </Pre>
     *
     * @return boolean 结果true -成功，false -失败
     */
    public boolean logout() {
        // Push is stopped before the file is deleted, and the return value reflects only the
        // deletion. A false result therefore means the file was not removed even though the stop
        // intent was already sent.
        stopPushService();
        return authDataFileManager.deleteAuthDataFile();
    }

    /**
     * <Pre>
     * 读取授权数据
     * </Pre>
     *
     * @return SSOAuthResultData 手势密码登录信息
     */
    public SSOAuthResultData readAuthData() {
        //手势密码信息类
        SSOAuthResultData result;
        //从本地读取
        result = authDataFileManager.readAuthDataFromFile();
        return result;
    }

    /**
     * <Pre>
     * 保存认证数据
     * </Pre>
     *
     * @param authResultData 待保存的认证数据
     * @return boolean 成功标志
     */
    public boolean saveAuthData(SSOAuthResultData authResultData) {
        //保存标志
        boolean result;
        //保存
        result = authDataFileManager.saveAuthDataToFile(authResultData);
        return result;
    }

    /**
     * <Pre>
     * 判断是否使用手势锁，true-使用，false-不使用
     * </Pre>
     *
     * @return boolean 结果
     */
    public boolean ifUseGestureLock() {
        //是否使用手势密码，0-不使用，非0-使用
        int iUseGestureLock =
                SharedPreferencesUtil.getInstance(context).getInt(SSOAuthConfig.getSsoShareFileName(), "UseGestureLock_"
                        + appId, 0);
        //结果
        return (iUseGestureLock != 0) ? true : false;
    }

    /**
     * <Pre>
     * 设置是否使用手势锁
     * </Pre>
     *
     * @param ifUseGestureLock true-使用，false-不使用
     */
    public void setUseGestureLock(boolean ifUseGestureLock) {
        //使用情况
        int i = ifUseGestureLock ? 1 : 0;
        // Stores 1 or 0 in the shared SSO file under a key ending in appId, so each app id keeps
        // its own flag. ifUseGestureLock reads the same key with default 0, so a flag that was
        // never set means no gesture lock.
        SharedPreferencesUtil.getInstance(context).addOrModifyInt(SSOAuthConfig.getSsoShareFileName(),
                "UseGestureLock_" + appId, i);
    }


    /**
     * <Pre>
     * 获取是否安装MOA
     * </Pre>
     *
     * @return boolean 结果
     */
    public boolean hasMOAInstalled() {
        //结果
        boolean hasMOAInstalled = true;
        // getPackageInfo reports a missing package by throwing NameNotFoundException, which is the
        // usual path to false. The null check also maps a null result to false.
        try {
            PackageInfo pkInfo =
                    context.getPackageManager().getPackageInfo(SSOAuthConfig.getMoaPackageName(), 0);
            if (pkInfo == null) {
                hasMOAInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            hasMOAInstalled = false;
        }
        //返回
        return hasMOAInstalled;
    }

    /**
     * <Pre>
     * 保存授权信息
     * </Pre>
     *
     * @param userID          用户ID
     * @param responseModelVO SSO回来的信息
     */
    protected void saveSSOAuthResultData(String userID,
                                         SSOLoginHttpResponse responseModelVO) {
        //授权信息
        SSOAuthResultData objSSOAuthResultData;
        // TS is read as a lifetime in seconds counted from now, not as an absolute time. For
        // example, TS "3600" gives 3,600,000 ms, and the stored timestamp is the current time plus
        // one hour, formatted with the configured auth-data pattern. A null or non-numeric TS
        // raises NumberFormatException, and any other failure, such as a null response, goes to
        // the generic catch. In both cases nothing is saved and the caller is not told.
        try {
            //生成目标对象
            objSSOAuthResultData = new SSOAuthResultData();
            //获取生命周期标志
            String serverTimeExp = responseModelVO.getTS();
            //秒转毫秒
            long serverTimeExpLongMillis = Long.valueOf(serverTimeExp) * 1000L;
            //获取当前日期
            long currentTime = System.currentTimeMillis();
            //生命周期结束时间
            Date dateExp = new Date(currentTime + serverTimeExpLongMillis);
            //转字符串
            SimpleDateFormat df1 = new SimpleDateFormat(SSOAuthConfig.getAuthDataDateFormart());//设置日期格式
            //转化后字符串
            String strDataExp = df1.format(dateExp);
            //生命周期结束时间
            objSSOAuthResultData.setTimestamp(strDataExp);
            //CryptoPassword
            objSSOAuthResultData.setCryptoPassword(responseModelVO.getCryPass());
            //Token值
            objSSOAuthResultData.setToken(responseModelVO.getToken());
            //UserId
            objSSOAuthResultData.setUserId(userID);
            //用户信息
            objSSOAuthResultData.setUserInfo(responseModelVO.getUIF());
            //存储数据
            saveAuthData(objSSOAuthResultData);
            //日志
            Log.i(TAG, "saveSSOAuthResultData sucess");
        } catch (NumberFormatException e) {
            //日志
            Log.e(TAG, "saveSSOAuthResultData NumberFormatException", e);
        } catch (Exception e) {
            //日志
            Log.e(TAG, "saveSSOAuthResultData Exception", e);
        }
    }

    /**
     * <Pre>
     * 配置是否是内网，true-内网，false-外网
     * </Pre>
     */
    public void configConnectionType(boolean isInnerNet) {
        // SSOAuthConfig is set statically, so this choice applies to every SSOAuthManager in the
        // process, not only this instance.
        SSOAuthConfig.setInnerNet(isInnerNet);
    }

    /**
     * <Pre>
     * 配置SSO为内网
     * </Pre>
     */
    public void configToInnerNet() {
        // Same effect as configConnectionType(true).
        SSOAuthConfig.setInnerNet(true);
    }

    /**
     * <Pre>
     * 配置SSO为外网
     * </Pre>
     */
    public void configToOuterNet() {
        // Same effect as configConnectionType(false).
        SSOAuthConfig.setInnerNet(false);
    }

    /**
     * <Pre>
     * 使用App中的资源文件xml配置SSO参数
     * </Pre>
     *
     * @param configXmlResId 配置xml的资源id
     */
    public void config(int configXmlResId) {
        try {
            // Depends on appId and resourceUtil from the appId constructors. Any exception is
            // logged at warn level and not rethrown, so callers cannot tell whether configuration
            // was applied.
            SSOAuthConfig.config(context, appId, configXmlResId, resourceUtil);
        } catch (Exception e) {
            Log.w(TAG, "config error", e);
        }
    }

    /**
     * 重启推送服务
     */
    public void restartPushService() {
        // Stops before starting so that a running service is restarted. Both calls build the same
        // intent, including the push_env category.
        Log.d(TAG, "restartPushService");
        //子类停止服务
        stopPushService();
        //子类开启服务
        startPushService();
    }

    /**
     * 启动推送服务
     */
    public void startPushService() {
        Log.d(TAG, "startPushService");
        // PUSH_ACTION is public and not final, so this uses whatever value it holds at call time.
        // stopPushService must see the same value for its intent to match.
        Intent pushServiceIntent = new Intent(PUSH_ACTION);
        //获取 push环境
        String strEnv = getPushEnv();
        // No category is added when getPushEnv returns null. That happens when the xml map is
        // missing or empty, when push_env is empty, or when the lookup throws.
        if (StringUtil.isNotEmpty(strEnv)) {
            pushServiceIntent.addCategory(strEnv);
        }
        // Limits the intent to this app's own package, so only a service declared in this package
        // can receive it.
        pushServiceIntent.setPackage(context.getPackageName());
        context.startService(pushServiceIntent);
    }

    /**
     * 停止推送服务
     */
    public void stopPushService() {
        Log.d(TAG, "stopPushService");
        // Built exactly like the start intent (same action, same category rule, same package), so
        // the stop request is addressed to the service that startPushService started.
        Intent pushServiceIntent = new Intent(PUSH_ACTION);
        //获取 push环境
        String strEnv = getPushEnv();
        if (StringUtil.isNotEmpty(strEnv)) {
            pushServiceIntent.addCategory(strEnv);
        }
        pushServiceIntent.setPackage(context.getPackageName());
        context.stopService(pushServiceIntent);
    }

    /**
     * 获取push环境
     *
     * @return push环境，未配置或出错时为null
     */
    private String getPushEnv() {
        //push环境
        String pushEnv = null;
        try {
            Log.d(TAG, "getPushEnv start...");
            // Looks up the xml resource by name and type and parses it into a string map on every
            // call. Nothing is kept between calls, so a start and a later stop each read the
            // configuration again.
            int pushServerConfXmlId =
                    resourceUtil
                            .getResourceIdResNameAndResType("map_push_server_config",
                                    "xml");
            //获取推送服务器的配置HashMap
            Map<String, String> configMap = resourceUtil.getResourceHashMap(pushServerConfXmlId);
            Log.d(TAG, "getPushEnv configMap:" + JsonUtil.toJson(configMap));
            //检查HashMap
            if (StringUtil.isEmptyObj(configMap)) {
                pushEnv = null;
                Log.w(TAG, "getPushEnv Map is  null");
            } else {
                pushEnv = configMap.get("push_env");
                // An empty push_env is turned into null, so callers get one value meaning "no
                // environment".
                if (StringUtil.isEmpty(pushEnv)) {
                    pushEnv = null;
                    Log.w(TAG, "getPushEnv push_env is  null , please config it");
                } else {
                    Log.d(TAG, "getPushEnv pushEnv:" + pushEnv);
                }
            }
        } catch (Exception e) {
            pushEnv = null;
            Log.w(TAG, "getPushEnv error", e);
        }
        return pushEnv;
    }

    /**
     * <Pre>
     * 配置MOA包名
     * </Pre>
     *
     * @param moaPackageName MOA包名
     */
    public static void setMoaPackageName(String moaPackageName) {
        // Stored statically in SSOAuthConfig, so it changes the package that hasMOAInstalled
        // checks, for all instances.
        SSOAuthConfig.setMoaPackageName(moaPackageName);
    }

    /**
     * <Pre>
     * 从map_sso_config配置中获取MOA包名
     * </Pre>
     *
     * @param ctx 应用上下文
     * @return MOA包名，获取失败时为null
     */
    public static String getMoaPackageNameFromSSOConfigXml(Context ctx) {
        // Returns null when the resource is missing, the map is empty or the key is absent.
        // Throwable is caught, so even errors raised during resource lookup yield null. An empty
        // value is logged as an error but still returned as is. Nothing is applied here: callers
        // pass the result to setMoaPackageName themselves.
        String strMoaPackageName = null;
        try {
            //资源管理
            ResourceUtil objresourceUtil = new ResourceUtil(ctx);
            //map_sso_config资源id
            int ssoXmlId = objresourceUtil.getResourceIdResNameAndResType("map_sso_config",
                    "xml");
            //map_sso_config
            Map<String, String> configMap = objresourceUtil.getResourceHashMap(ssoXmlId);
            if (StringUtil.isNotEmptyObj(configMap)) {
                strMoaPackageName = configMap.get("sso_moa_package_name");
                if (StringUtil.isNotEmpty(strMoaPackageName)) {
                    Log.i(TAG, "getMoaPackageNamefrom map_sso_config.xml success");
                } else {
                    Log.i(TAG, "getMoaPackageNamefrom map_sso_config.xml error : strMoaPackageName is null");
                }
            } else {
                Log.i(TAG, "getMoaPackageNamefrom map_sso_config.xml error : configMap is null");
            }
        } catch (Throwable e) {
            Log.w(TAG, "getMoaPackageNameFromSSOConfigXml error", e);
        }
        return strMoaPackageName;
    }

    /**
     * @return the isShowDialogFlag
     */
    public boolean isShowDialogFlag() {
        return isShowDialogFlag;
    }

    /**
     * @param isShowDialogFlag the isShowDialogFlag to set
     */
    public void setShowDialogFlag(boolean isShowDialogFlag) {
        this.isShowDialogFlag = isShowDialogFlag;
    }


    private void returnAccessParameters() {
        // Reads url, port and region fresh from the other package's preferences, each getter
        // falling back to its own default. A NullPointerException is thrown if no callback has
        // been set.
        ssoGetAccessCallBack.getAccessParameters(getCurrentUrl(), getCurrentPort(), getCurrentRegion());
    }


    /**
     * ---检测URL地址是否有效，查看内外网
     *
     * @param context 上下文
     */
    public void checkOuterInnerNet(final Context context) {
        // The outer handler is built with true and the inner with false. checkNet posts the same
        // request, built from getCurrentUrl and getCurrentPort, in both cases, so the two checks
        // differ only in the flag given to the handler. If the outer check succeeds, the stored
        // parameters are reported. If it fails, the inner check starts, and if that also fails,
        // fixed defaults are reported.
        CheckNetAsyncHttpResponseHandler<SSOTokenHttpResponse> outHandler = new CheckNetAsyncHttpResponseHandler<SSOTokenHttpResponse>(
                context, true) {
            @Override
            public void onNetEnable(Context objContext, boolean isCheckOuter) {
                // 执行回调,返回ip、端口号
                Log.i(TAG, "check access url outnet isEnable = " + isCheckOuter);
                returnAccessParameters();
            }

            @Override
            public void onNetUnValible(Context objContext, boolean isCheckOuter) {
                // 尝试内网检查
                Log.i(TAG, "checkNetOuter  fail , try to check innerNet");
                // Built only after the outer check has failed, so the two requests never run at
                // the same time.
                CheckNetAsyncHttpResponseHandler<SSOTokenHttpResponse> innerHandler = new CheckNetAsyncHttpResponseHandler<SSOTokenHttpResponse>(
                        context, false) {
                    @Override
                    public void onNetEnable(Context objContext, boolean isCheckOuter) {
                        // 执行回调,返回ip、端口号
                        Log.i(TAG, "check access url InNet isEnable = " + isCheckOuter);
                        returnAccessParameters();
                    }

                    @Override
                    public void onNetUnValible(Context objContext, boolean isCheckOuter) {
                        // 执行回调,返回默认ip、端口号
                        Log.i(TAG, "checkNetInner  fail");
                        Log.i(TAG, "check access url checkNetInner  fail");
                        // This fixed fallback matches the defaults of getCurrentUrl,
                        // getCurrentPort and getCurrentRegion, so the callback gets the same
                        // values it would get if the preferences could not be read.
                        ssoGetAccessCallBack.getAccessParameters("mdm.example", "80", "深圳");
                    }
                };
                // 执行内网检查
                checkNetInner(context, innerHandler);

            }
        };
        // -- 执行外网
        checkNetOuter(context, outHandler);

    }

    /**
     * ---执行外网检查地址
     */
    private void checkNetOuter(Context context, CheckNetAsyncHttpResponseHandler checkNetAsyncHttpResponseHandler) {
        checkNet(context, checkNetAsyncHttpResponseHandler);
    }

    /**
     * ---执行内网访问
     */
    private void checkNetInner(Context context, CheckNetAsyncHttpResponseHandler checkNetAsyncHttpResponseHandler) {
        checkNet(context, checkNetAsyncHttpResponseHandler);
    }

    /**
     * ---执行具体呼叫方式
     */
    private void checkNet(Context context, CheckNetAsyncHttpResponseHandler checkNetAsyncHttpResponseHandler) {
        // 是否是Https类型
        boolean serverHttpsFlag = false;
        // The request is always plain HTTP, since serverHttpsFlag is never set to true here. If
        // building or posting the request throws, the exception is only logged and no handler
        // method is called from this code, so the access callback is not reached through this
        // check.
        try {
            // 地址
            String authServerIp = getCurrentUrl();
            // 端口
            String authServerPort = getCurrentPort();
            // 生成请求对象
            SSOTokenHttpRequest objRequst = new SSOTokenHttpRequest(serverHttpsFlag, authServerIp, authServerPort);
            Log.i(TAG, "check net is enable url = " + authServerIp);
            Log.i(TAG, "check net is enable ip = " + authServerPort);
            Log.i(TAG, "check net is enable serverHttpsFlag = " + serverHttpsFlag);
            HttpManager.post(context, objRequst, checkNetAsyncHttpResponseHandler);
        } catch (Exception e) {
            Log.d(TAG, "checkNet error", e);
        }

    }


    /**
     * 获取MOA应用共享的SharedPreferences，失败时为null
     */
    private SharedPreferences getOtherSharePreferences() {
        // A new package context is created on every call. Any failure, including the package being
        // absent, gives null, and the getters below turn the resulting NullPointerException into
        // their defaults.
        SharedPreferences currUrlSP = null;
        try {
            currUrlSP = context.createPackageContext("com.zte.softda",
                    Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences("currentDomainSPSI",
                    Context.MODE_WORLD_READABLE);
        } catch (Exception e) {
            Log.i(TAG, "get remot MOA sharePreferences error...");
            e.printStackTrace();
        }
        return currUrlSP;
    }

    /**
     * 获取应用商城地址
     *
     * @return 应用商城地址
     */
    public String getAppCenterCurrentDomainUrl() {
        // Reads this app's own SharedPreferencesUtil file, not the other package's preferences
        // used by getCurrentUrl. The default host is returned both when the key is unset and when
        // reading throws.
        String _tempCurrentDomainUrl = "mdm.example";
        try {
            _tempCurrentDomainUrl = SharedPreferencesUtil.getInstance(context).
                    getString("MOAAppCenterCurrentDomainSPSI", "appCenterDomainSI",
                            "mdm.example");
        } catch (Exception e) {
            Log.i(TAG, "moa get appcenter domaincurrent url error...");
            e.printStackTrace();
        }
        return _tempCurrentDomainUrl;
    }

    /**
     * 获取应用商城端口
     *
     * @return 应用商城端口
     */
    public String getAppCenterCurrentDomainPort() {
        // The port is kept as a string. It defaults to "80" when the key is missing or reading
        // fails.
        String _tempCurrentDomainPort = "80";
        try {
            _tempCurrentDomainPort = SharedPreferencesUtil.getInstance(context).
                    getString("MOAAppCenterCurrentDomainSPSI", "appCenterDomainPort",
                            "80");
        } catch (Exception e) {
            Log.i(TAG, "moa get appcenter domaincurrent port error...");
            e.printStackTrace();
        }
        return _tempCurrentDomainPort;
    }

    /**
     * 获取当前URL
     *
     * @return 当前URL
     */
    public String getCurrentUrl() {
        // For example, if the other package's context cannot be created, getOtherSharePreferences
        // returns null, getString throws a NullPointerException, and the catch leaves the default
        // host in place.
        String _tempCurrentUrl = "mdm.example";
        try {
            _tempCurrentUrl = getOtherSharePreferences().getString("currentDomainSI", "mdm.example");
        } catch (Exception e) {
            Log.i(TAG, "getCurrentUrl error...");
            e.printStackTrace();
        }
        return _tempCurrentUrl;
    }

    /**
     * 获取当前端口
     *
     * @return 当前端口
     */
    public String getCurrentPort() {
        String _tempCurrentPort = "80";
        try {
            // The port comes from the same preferences as the url, with the same fallback path to
            // "80".
            _tempCurrentPort = getOtherSharePreferences().getString("currentDomainPort", "80");
        } catch (Exception e) {
            Log.i(TAG, "getCurrentPort error...");
            e.printStackTrace();
        }
        return _tempCurrentPort;
    }

    /**
     * 获取当前region
     *
     * @return 当前region
     */
    public String getCurrentRegion() {
        String _tempCurrentRegion = "深圳";
        try {
            // The key read here is spelled currentDomainRegin, and the region default is the same
            // string that checkOuterInnerNet reports when both checks fail.
            _tempCurrentRegion = getOtherSharePreferences().getString("currentDomainRegin", "深圳");
        } catch (Exception e) {
            Log.i(TAG, "getCurrentRegion error...");
            e.printStackTrace();
        }
        return _tempCurrentRegion;
    }
}
