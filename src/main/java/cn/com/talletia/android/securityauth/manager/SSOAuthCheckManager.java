/*
 * Decides at startup whether the host app may go on under the SSO login held by the MOA app, and
 * reports to the caller through an SSOAuthCheckCallBack. If MOA is present, an AsyncTask reads
 * stored auth data off the main thread. An app version kept in shared preferences then chooses
 * between server token validation, a stored-password re-login through an SSOAuthLoginManager, or
 * immediate success. Missing auth data or a rejected re-login ends in a hand-off to MOA, which
 * starts MOA's login and closes this app. Success and the hand-off both record the current
 * version, so server validation runs again only after the version rises.
 */
package cn.com.talletia.android.securityauth.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.securityauth.appservice.SSOAppService;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.http.SSOTokenHttpResponse;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthCheckCallBack;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthLoginCallBack;
import cn.com.talletia.android.securityauth.model.SSOAppToAppData;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;

/**
 * SSO应用验证首页类
 * 
 */
public class SSOAuthCheckManager extends SSOAuthManager
{
    /**
     * LOG TAG
     */
    private static final String TAG = SSOAuthCheckManager.class.getSimpleName();
    
    
    /**
     * APP  To MOA 的意图的Action
     */
    private static final String APP_TO_MOA_INTENT_ACTION_SUFFIX = ".sso";
    
    /**
     * APP  To MOA 的广播Action
     */
    private static final String APP_TO_MOA_BROADCAST_ACTION = "cn.com.talletia.emm.sso.receivers.applogin";
    /**
     * 判断应用程序第一次安装的标志
     */
    private static final String IS_APP_FIRST_RUN_KEY = "sso_app_first_run_flag";
    
    /**
     * SSO应用验证时的回调函数
     */
    private SSOAuthCheckCallBack authCheckCallBack;
    
    /**
     * SSO应用密码登录控制类
     */
    private SSOAuthLoginManager authAutoLoginManager;
    
    /**
     * SSO应用密码登录时的回调函数
     */
    private SSOAuthLoginCallBack authAutoLoginCallBack;
    
    /**
     * 构造函数
     * 
     * @param context 上下文
     * @param appId APP的编号
     * @param authCheckCallBack SSO应用验证时的回调函数
     */
    public SSOAuthCheckManager(final Context context,
                               final String appId,
                               final SSOAuthCheckCallBack authCheckCallBack)
    {
        // Delegates with the wait prompt turned on.
        this(context, appId, authCheckCallBack, true);
    }
    
    /**
     * 构造函数
     * 
     * @param context 上下文
     * @param appId APP的编号
     * @param authCheckCallBack SSO应用验证时的回调函数
     * @param isShowDialogFlag 是否显示服务等待提示
     */
    public SSOAuthCheckManager(final Context context,
                               final String appId,
                               final SSOAuthCheckCallBack authCheckCallBack,
                               boolean isShowDialogFlag)
    {
        // The superclass sets context, appId and isShowDialogFlag; initAuthAutoLoginManager below
        // reads the isShowDialogFlag set here.
        super(context, appId, isShowDialogFlag);
        this.authCheckCallBack = authCheckCallBack;
        
        initAuthAutoLoginManager(context, appId);
    }
    
    /**
     * 初始化密码登录管理类
     * @param context 上下文
     * @param appId APP的编号
     */
    private void initAuthAutoLoginManager(final Context context, final String appId)
    {
        // Adapts the password-login outcomes to the check flow. A missing MOA and HTTP errors go
        // straight to the caller, and success takes the normal success path. A rejected login
        // falls back to the MOA hand-off instead of reporting the failure.
        this.authAutoLoginCallBack = new SSOAuthLoginCallBack()
        {
            @Override
            public void onMOANotInstalled()
            {
                Log.w(TAG, "authAutoLoginCallBack onMOANotInstalled to call authCheckCallBack");
                authCheckCallBack.onMOANotInstalled();
            }
            
            @Override
            public void onHttpError(final String strCode, final String strMsg)
            {
                Log.w(TAG, "authAutoLoginCallBack onHttpError to call authCheckCallBack");
                authCheckCallBack.onHttpError(strCode, strMsg);
            }
            
            @Override
            public void onLoginSuccess()
            {
                Log.i(TAG, "authAutoLoginCallBack onLoginSuccess to call authCheckCallBack onAuthSuccess");
                // Runs the outer onAuthSuccess, so push start, the run flag and the version are
                // recorded just as on any other success.
                onAuthSuccess();
            }
            
            @Override
            public void onLoginFail(final String strCode, final String strMsg)
            {
                Log.w(TAG, "authAutoLoginCallBack onLoginFail to call needLoginByMOA");
                // strCode and strMsg are dropped; the user is sent to MOA to log in again.
                needLoginByMOA();
            }
        };
        
        // The login manager uses the same dialog setting as this check, and its results come back
        // through authAutoLoginCallBack.
        this.authAutoLoginManager = new SSOAuthLoginManager(context, null, appId, this.authAutoLoginCallBack, isShowDialogFlag);
    }
    
    /**
     * 开始验证
     */
    public void check()
    {
        // Without MOA nothing can be verified, so the caller is told and the app is closed.
        if (hasMOAInstalled())
        {
            checkAuthData();
        }
        else
        {
            onMOANotInstalled();
        }
    }
    
    /**
     * MOA未安装时通知回调并关闭应用
     */
    protected void onMOANotInstalled()
    {
        this.authCheckCallBack.onMOANotInstalled();
        finishApp();
    }
    
    /**
     * 检查是否有密文数据存在
     */
    protected void checkAuthData()
    {
        // A new task is built for each call because an AsyncTask instance can run only once;
        // doInBackground ignores the empty string argument.
        AuthDataCheckTask asynTask = new AuthDataCheckTask();
        asynTask.execute("");
    }
    
    /**
     * 检验Auth票据合法性的AsyncTask异步处理类
     */
    private class AuthDataCheckTask extends AsyncTask<String, Integer, SSOAuthResultData>
    {
        public AuthDataCheckTask()
        {
        }
        
        @Override
        protected SSOAuthResultData doInBackground(String... params)
        {
            // Reads the stored data here, off the main thread; null means there is no usable auth
            // data.
            return readAuthData();
        }
        
        @Override
        protected void onPostExecute(SSOAuthResultData result)
        {
            // For example, with cached version "1.2.3" and current version "1.3.0", the current
            // version is higher, so the token is checked with the server. With equal versions,
            // only the local expiry flag is consulted.
            if (result != null)
            {
                isAppFirstRun();
                //本地保存的APP版本号
                String cacheVersion = getAppVersionFromCache();
                Log.i(TAG, "aa...getCacheAppVerdion = " + cacheVersion);
                boolean currentVerIsLargeCacheVer = false;
                // An empty cache means no success or MOA hand-off has recorded a version yet,
                // which counts as a new install.
                if (!cacheVersion.equals(""))
                {
                    //获得当前APP的版本号
                    SSOAppService ssoAppService = new SSOAppService(context);
                    String currAppVersion = ssoAppService.getAppVersion();
                    Log.i(TAG, "bb...getcurrAppVersion = " + currAppVersion);
                    // This is true only when the current version is strictly higher; equal, lower
                    // or unparsable versions give false and lead to the expiry check.
                    currentVerIsLargeCacheVer = compareAppVersion(cacheVersion, currAppVersion);
                }
                else
                {
                    currentVerIsLargeCacheVer = true;
                }
                
                if(currentVerIsLargeCacheVer)
                {
                    Log.d(TAG, "App is FirstRun, authToken...");
                    authToken(result);
                }
                else
                {
                    Log.d(TAG, "App is not FirstRun, check token if Expiring ...");
                    // isExpiring is judged from the stored data alone, with no network call.
                    boolean isExpiring = result.isExpiring();
                    if (isExpiring)
                    {
                        Log.d(TAG, "token is Expiring, auto loginByCryptoPassword ...");
                        // Re-logs in with the stored password; the outcome returns through
                        // authAutoLoginCallBack.
                        authAutoLoginManager.loginByCryptoPassword();
                    }
                    else
                    {
                        Log.d(TAG, "token is not Expiring, onAuthSuccess ...");
                        onAuthSuccess();
                    }
                }
            }
            else
            {
                Log.d(TAG, "needLoginByMOA...");
                // With no stored auth data, the user must log in through MOA, and that hand-off
                // also closes this app.
                needLoginByMOA();
            }
        }
        
    }
    
    /**
     * 校验Auth1和Auth2
     * 
     * @param result 密码
     */
    private void authToken(SSOAuthResultData result)
    {
        SSOAppService ssoAppService = new SSOAppService(context);
        
        // Any failure answer from the server leads to a stored-password re-login rather than
        // straight to MOA. Errors reported through onPopUpHttpErrorDialogPre go to the caller
        // instead.
        BaseAsyncHttpResponseHandler<SSOTokenHttpResponse> responseHandler = new BaseAsyncHttpResponseHandler<SSOTokenHttpResponse>(isShowDialogFlag)
        {
            @Override
            public void onSuccessTrans(SSOTokenHttpResponse responseModelVO)
            {
                super.onSuccessTrans(responseModelVO);
                Log.i(TAG, "authToken onAuthSuccess...");
                onAuthSuccess();
            }
            
            @Override
            public void onFailureTrans(SSOTokenHttpResponse responseModelVO)
            {
                super.onFailureTrans(responseModelVO);
                // A null failure body is logged and then falls back to the stored password login.
                if (responseModelVO == null)
                {
                    Log.w(TAG, "SSOTokenHttpResponse is null");
                    authAutoLoginManager.loginByCryptoPassword();
                }
                else
                {
                    Log.i(TAG, "authToken error, auto login By CryptoPassword ...");
                    authAutoLoginManager.loginByCryptoPassword();
                }
            }
            
            @Override
            public void onFailure(Throwable th, String content)
            {
                // Only logs; this method makes no callback to the caller.
                super.onFailure(th, content);
                Log.d(TAG, "authToken has http error...");
            }
            
            @Override
            public void onPopUpHttpErrorDialogPre(String strTitle, String strCode, String strMsg)
            {
                Log.d(TAG, "authToken onHttpError ...");
                // strTitle is dropped; only the code and message reach the caller.
                authCheckCallBack.onHttpError(strCode, strMsg);
            }
        };
        
        // Sends the stored user ID and token, together with this app's appId, for server
        // validation.
        ssoAppService.token(result.getUserId(), result.getToken(), appId, responseHandler);
    }
    
    /**
     *验证成功时操作
     */
    protected void onAuthSuccess()
    {
        // setAppHasRun stores the current version, so later checks skip server validation until
        // the version rises.
        startPushService();
        setAppHasRun();
        if (ifUseGestureLock())
        {
            this.authCheckCallBack.onAuthSuccess();
        }
        else
        {
            this.authCheckCallBack.onAuthSuccess();
        }
    }
    
    /**
     * 调用MOA登录
     */
    public void needLoginByMOA()
    {
        appToMOALogin();
    }
    
    /**
     * 关闭应用界面
     */
    private void finishApp()
    {
        // The caller is warned before the Activity finishes; a non-Activity context stays open
        // after the warning.
        this.authCheckCallBack.onAppClosePre();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
    
    /**
     * 判断应用程序是否是第一次安装或者升级
     */
    private boolean isAppFirstRun(){
        //获取APP是否第一次运行的标识符
        int iAppFirstRun = SharedPreferencesUtil.getInstance(context).getInt(SSOAuthConfig.getSsoShareFileName(), IS_APP_FIRST_RUN_KEY, 0);
        // 0, the default, means the flag was never written; setAppHasRun writes 1.
        return iAppFirstRun == 0;
    }
    
    /**
     * 设置应用程序已经运行过
     */
    private void setAppHasRun()
    {
    	// Both the flag and the version go to the shared file named by SSOAuthConfig.
    	SharedPreferencesUtil.getInstance(context).addOrModifyInt(SSOAuthConfig.getSsoShareFileName(), IS_APP_FIRST_RUN_KEY, 1);
    	//首次安装、升级后应用程序把最近使用版本信息存入SharedPreferences。
        saveAppVersionToCache();
    
    }
    
    /**
     * 保存 当前应用程序的版本号 到 SharedPreferences缓存
     */
    public void saveAppVersionToCache(){
        SSOAppService ssoAppService = new SSOAppService(context);
        // Reads the version through SSOAppService, the same source that feeds compareAppVersion in
        // the check task.
        String currentAppVersion = ssoAppService.getAppVersion();
        // Saved under the key "oldAppVersion", which getAppVersionFromCache reads.
        SharedPreferencesUtil.getInstance(context).addOrModify(SSOAuthConfig.getSsoShareFileName(), "oldAppVersion", currentAppVersion);
    }
    
    /**
     * 从SharedPreferences缓存读取应用程序最近使用的版本号
     */
    public String getAppVersionFromCache(){
        // The empty string stands for no cached version; callers test for "" rather than null.
        String _tempCacheVer = ""; 
        try{
        	//读取缓存版本（本地文件是否存在）
        	String cacheVersion = SharedPreferencesUtil.getInstance(context).getString(SSOAuthConfig.getSsoShareFileName(), "oldAppVersion");
            if(!cacheVersion.equals("")){
                _tempCacheVer = cacheVersion;
            }
        }catch (Exception e) {
            // Any read error, including a failing equals on the value read, yields the empty
            // string and so leads to a fresh server validation.
            Log.i(TAG, "getVersionFromCache error...");
            e.printStackTrace();
        }
        return _tempCacheVer;
    }
    
    /**
     * 比较两个版本号的大小
     */
    public boolean compareAppVersion(String cacheVer, String currentVer){
        Log.d(TAG, "cacheVer: " + cacheVer + ", currentVer: " + currentVer);
        // Defaults to false, so a parse error makes the current version count as not newer.
        boolean _tempCurrentVerIsLargeCacheVer = false;
        try {
            // split takes a regex, so the dot is escaped.
            String[] arrayLocalVer = cacheVer.split("\\.");
            String[] arrayCurrVer = currentVer.split("\\.");
            // For example, "2.1" gives 2*100^3 + 1*100^2 = 2010000 and "2.0.5" gives 2000500, so
            // 2.1 counts as higher.
            int iCacheVerNum = computeVersionNum(arrayLocalVer);
            int iCurrentVerNum = computeVersionNum(arrayCurrVer);
            Log.d(TAG, "iLocalVerNum: " + iCacheVerNum + ", iCurrentVerNum: " + iCurrentVerNum);
            // The comparison is strict; equal numbers return false.
            if (iCurrentVerNum > iCacheVerNum){
                _tempCurrentVerIsLargeCacheVer = true;
            }else{
                _tempCurrentVerIsLargeCacheVer = false;
            }
        }catch (NumberFormatException e) {
            Log.w(TAG, "check new version NumberFormatException", e);
            e.printStackTrace();
        }catch (Exception e) {
            Log.w(TAG, "check new version error", e);
            e.printStackTrace();
        }
        return _tempCurrentVerIsLargeCacheVer;
    }
    
    /**
     * 把String转为int
     */
    protected int computeVersionNum(String[] strVersionArray){
        Integer computeNumber = 0;
        for (int i=0; i<strVersionArray.length; i++){
            if (i < 3){
                String strTemp = strVersionArray[i];
                // A non-numeric part throws NumberFormatException, which compareAppVersion
                // catches.
                Integer iTemp = Integer.valueOf(strTemp);
                // Math.pow returns a double, which is cast back to int after the multiply.
                double dTemp = iTemp * Math.pow(100, 3-i);
                int iPowTemp = (int)dTemp;
                computeNumber = computeNumber + iPowTemp;
            }
        }
        return computeNumber;
    }

    
    /**
     * 跳转到MOA
     */
    public void appToMOALogin()
    {
        // Builds a new task per call, for the same single-run reason as checkAuthData.
        AppToMOALoginTask asynTask = new AppToMOALoginTask();
        asynTask.execute("");
    }
    
    /**
     * APP跳转MOA异步处理类
     */
    private class AppToMOALoginTask extends AsyncTask<String, Integer, SSOAppToAppData>
    {
        public AppToMOALoginTask()
        {
        }
        
        @Override
        protected SSOAppToAppData doInBackground(String... params)
        {
            Intent intent = new Intent();
            // The payload names MOA as target and this app as source, with action "login" and the
            // appId. It travels as the "appToAppData" extra on both the activity and broadcast
            // paths.
            SSOAppToAppData appData = new SSOAppToAppData();
            appData.setTargetPackageName(SSOAuthConfig.getMoaPackageName());
            appData.setSrcPackageName(context.getPackageName());
            appData.setAction("login");
            appData.setAppId(appId);
            intent.putExtra("appToAppData", appData);
            try
            {
            	// Tries MOA's activity first; the broadcast is the fallback when no activity
            	// matches.
            	startActByIntent(intent, appData);
                Log.i(TAG, "AppToMOALoginTask startActByIntent success");
            }
            catch (ActivityNotFoundException e)
            {
                Log.w(TAG, "AppToMOALoginTask startActByIntent error", e);
                Log.w(TAG, "AppToMOALoginTask try to startActByBroadcast");
                startActByBroadcast(intent, appData);
            }
            return appData;
        }
        
        @Override
        protected void onPostExecute(SSOAppToAppData result)
        {
        	// Runs on the main thread after the hand-off: it records the current version, then
        	// closes this app, so the next start compares against this version.
        	setAppHasRun();
            finishApp();
        }
    }
    
    /**
     * 使用Intent调用MOA，失败时改用广播
     * @param intent 顺带信息的Intent
     */
    protected void startActByIntent(Intent intent, SSOAppToAppData appData) 
    {
        try
        {
        	// The action is MOA's package name followed by ".sso".
        	String strAction = SSOAuthConfig.getMoaPackageName() + APP_TO_MOA_INTENT_ACTION_SUFFIX;
        	intent.setAction(strAction);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.w(TAG, "AppToMOALoginTask startActByIntent error", e);
            Log.w(TAG, "AppToMOALoginTask try to startActByBroadcast");
            startActByBroadcast(intent, appData);
        }
    }
    
    /**
     * 使用广播调用MOA
     * @param intent 顺带信息的Intent
     */
    protected void startActByBroadcast(Intent intent, SSOAppToAppData appData)
    {
        // Reuses the same Intent, so the appToAppData extra set earlier is carried over.
        intent.setAction(APP_TO_MOA_BROADCAST_ACTION);
        
        if (Build.VERSION.SDK_INT >= 12)
        {
            // setFlags replaces all earlier flags, so the new-task flag from the activity attempt
            // is dropped. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach MOA even while it
            // is stopped.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        else
        {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        
        Log.i(TAG, "send SSO Broadcast:" + JsonUtil.toJson(appData));
        
        // No delivery result is checked, and the task closes this app either way.
        context.sendBroadcast(intent);
    }
    
    
    
    
    
 
}
