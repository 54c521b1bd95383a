/*
 * Runs single sign-on login: it encrypts a user ID and password into a token, sends it through
 * SSOAppService, and routes the server reply either into device registration via
 * SSOAuthDeviceManager or into the success path. An internal device callback turns registration
 * outcomes into calls on the caller's SSOAuthLoginCallBack. The access-code overload first picks a
 * server domain from SharedPreferences, seeding defaults on first use, and publishes it to several
 * preference groups. It then starts the login and requests a fresh domain list, which is saved
 * back in the same comma-separated format. On success the result is cached, control returns to the
 * caller or the launching app, and EMM configuration is downloaded.
 */
package cn.com.talletia.android.securityauth.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.emm.config.EMMConfigManager;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.securityauth.appservice.SSOAppService;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.http.DomainHttpResponse;
import cn.com.talletia.android.securityauth.http.SSOLoginHttpResponse;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthDeviceCallBack;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthLoginCallBack;
import cn.com.talletia.android.securityauth.model.GlobalConfigEntity;
import cn.com.talletia.android.securityauth.model.SSOAppToAppData;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;
import cn.com.talletia.android.widget.dialog.DialogManager;
import cn.com.talletia.crypto.encdec.Encrypt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * SSO登录类
 */
public class SSOAuthLoginManager extends SSOAuthManager
{
    
    /**
     * 登录标识：按账号密码登录
     */
    public static final String LOGIN_TYPE_USERNAME_PSW = "0";
    
    /**
     * 登录标识：按密文密码登录
     */
    public static final String LOGIN_TYPE_CRYPTO_PASSWORD = "1";
    
    /**
     * 设备注册的返回码
     */
    public static final String DEVICE_REG_RESULT_CODE = "2";
    
    private static final String TAG = SSOAuthLoginManager.class.getSimpleName();
    
    private SSOAuthDeviceCallBack authDeviceCallBack;
    
    /**
     * Built once in initAuthDeviceManager with authDeviceCallBack. authLogin, globalArrayAuthLogin
     * and addRegNewDevice all use this same instance, differing only in the second argument they
     * pass to authDevice.
     */
    private SSOAuthDeviceManager authDeviceManager;
    
    /**
     * Receives every final outcome (success, login failure, HTTP error, app not installed),
     * whether it comes from the login handlers or from the device callback.
     */
    private SSOAuthLoginCallBack authLoginCallBack;
    
    private SSOAppToAppData appToAppData;//跳转用
    
    /**
     * Assigned only in the access-code overload of loginByUserAndPsw. requestDomainList's handler
     * and saveDomainToLocal read it, so that overload must run before them.
     */
    private SharedPreferencesUtil sharedUtil;
    /**
     * Package-private and reused for every call. Formats dates as year-month-day
     * hour:minute:second, and the result is stored as the domain list's last-update time.
     */
    @SuppressLint("SimpleDateFormat")
	SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Captured when the manager is constructed, so every formatted timestamp reflects construction
	 * time, not the time of the call.
	 */
	Date currentTime = new Date();
	/**
	 * Set only by the access-code overload. currentDomion compares it against each entry's MC to
	 * pick the current server.
	 */
	private  String accessCode;
    
    
    

    /**
     * Delegates to the full constructor with isShowDialogFlag set to true, so HTTP handlers are
     * created with dialogs enabled.
     */
    public SSOAuthLoginManager(Context context, SSOAppToAppData appToAppData,
        String appId, SSOAuthLoginCallBack authLoginCallBack){
        this(context, appToAppData, appId, authLoginCallBack, true);
    }
    
    public SSOAuthLoginManager(Context context, SSOAppToAppData appToAppData,
        String appId, SSOAuthLoginCallBack authLoginCallBack, boolean isShowDialogFlag){
        super(context, appId, isShowDialogFlag);
        this.appToAppData = appToAppData;// 应用间跳转时使用
        this.authLoginCallBack = authLoginCallBack;
        
        // Must run after super(), because the device manager is built from the base class's
        // isShowDialogFlag and the callback reads the inherited resourceUtil.
        initAuthDeviceManager(context, appId);
        
    }
    
    /**
     * Wraps authLoginCallBack in a device callback, so every device-registration result ends up on
     * the same caller callback as a plain login.
     */
    private void initAuthDeviceManager(final Context context, final String appId) {
        authDeviceCallBack = new SSOAuthDeviceCallBack()
        {
            @Override
            public void onMOANotInstalled() {
                Log.w(TAG, "authDeviceCallBack onMOANotInstalled, call authLoginCallBack");
                authLoginCallBack.onMOANotInstalled();
            }
            
            @Override
            public void onHttpError(String strCode, String strMsg) {
                Log.w(TAG, "authDeviceCallBack onHttpError, call authLoginCallBack");
                // Null code or message from the device layer is replaced by the shared generic SSO
                // error resources, so the caller never receives null here.
                strCode =
                    strCode == null ? resourceUtil.getResourceString("error_sso_common_code")
                        : strCode;
                strMsg =
                    strMsg == null ? resourceUtil.getResourceString("error_sso_common_msg")
                        : strMsg;
                authLoginCallBack.onHttpError(strCode, strMsg);
                
            }
            
            @Override
            public void onDeviceRegSuccess(String userId) {
                Log.i(TAG, "authDeviceCallBack onDeviceRegSuccess, call authLoginCallBack  onLoginSuccess");
                authLoginCallBack.onLoginSuccess();
            }
            
            @Override
            public void onDeviceRegFail(final String userId, String strCode,
                String strMsg, final SSOLoginHttpResponse loginHttpResponse) {
                // 认证，登录报失败，返回码为 2 时，表示需要弹出对话框
                Log.w(TAG, "authDeviceCallBack onDeviceRegFail ...");
                // Code "2" means the device is not registered for this account. The user then
                // chooses between adding this device and opening the unregister page. Any other
                // code is reported as a login failure.
                if (DEVICE_REG_RESULT_CODE.equals(strCode)) {
                    String strMessage =
                        resourceUtil
                            .getResourceString("warn_sso_auth_hint_add_device_or_unreg_device");
                    String strTitle =
                        resourceUtil.getResourceString("common_dialog_title_info");
                    String strBtnConfirm =
                        resourceUtil.getResourceString("login_add_new_device_text");
                    String strBtnCancel =
                        resourceUtil.getResourceString("login_unreg_current_device_text");
                    
                    // The dialog needs an Activity. With any other Context, code "2" produces
                    // neither a dialog nor a callback.
                    if (context instanceof Activity) {
                        Activity act = (Activity)context;
                        DialogManager.showConfirmCancelDialog(act, strTitle,
                            null, strMessage, strBtnConfirm, strBtnCancel,
                            3, 5, new DialogManager.CommonOnClickListener() {
                                
                                @Override
                                protected void onConfirm(View view) {
                                    // Confirm retries registration with the original login
                                    // response, using mode "1" through addRegNewDevice.
                                    addRegNewDevice(userId, loginHttpResponse);
                                }
                                
                                @Override
                                protected void onCancel(View view) {
                                    // Cancel opens the unregister URL in a browser, which also
                                    // finishes the current Activity.
                                    openBrowser(SSOAuthConfig.getDeviceUnregUrl());
                                }
                            });
                    }
                    
                }
                else {
                    Log.w(TAG, "authDeviceCallBack onDeviceRegFail, call authLoginCallBack onLoginFail");
                    authLoginCallBack.onLoginFail(strCode, strMsg);
                }
                
            }
            
        };
        
        authDeviceManager =
            new SSOAuthDeviceManager(context, appId, authDeviceCallBack,
                isShowDialogFlag);
    }
    
    /**
     * 账号密码登录
     */
    public void loginByUserAndPsw(String userID, String strPsw) {
        Log.i(TAG, "loginByUserAndPsw...");
        // Both login paths send only this encrypted token; the plain password is never passed on.
        String eToken = Encrypt.EncryptEmployeeNoAndPasword(userID, strPsw);
        login(userID, eToken, LOGIN_TYPE_USERNAME_PSW);
    }

	/**
	 * Same as loginByUserAndPsw, but it goes through globalArrayLogin, and from there to the
	 * service's globalArrayLogin endpoint.
	 */
	public void globalArrayLoginByUserAndPsw(String userID, String strPsw) {
        Log.i(TAG, "loginByUserAndPsw...");
        String eToken = Encrypt.EncryptEmployeeNoAndPasword(userID, strPsw);
        globalArrayLogin(userID, eToken, LOGIN_TYPE_USERNAME_PSW);
    }

	/**
	 * Order matters here. Context, sharedUtil and accessCode are stored first, then the domain
	 * preferences are resolved and written, then the login request starts, and only after that is
	 * the domain list refreshed. Both requests are asynchronous.
	 */
	public void loginByUserAndPsw(final Context context, String userID, String strPsw, String accessCode){
		Log.i(TAG, "accessCode = " + accessCode);
		this.accessCode = accessCode;
		
		// Uses currentTime from construction, so repeated calls on one manager produce the same
		// string.
		String dateString = formatter.format(currentTime);
		String domainApLastUpdateTime = "";
		String requestDomainUrl ="";
		this.context = context;
		sharedUtil = SharedPreferencesUtil.getInstance(context);
		
		// Defaults to "0" if reading fails, which sends an unreadable preference store down the
		// first-login seeding branch.
		String isFirstLogin = "0" ;
		try{
			isFirstLogin = sharedUtil.getString("domainAP", "isFirstLogin", "0");}
		catch(Exception e){
			isFirstLogin = "0";
			Log.i(TAG, "read domainAp Error,,");
			e.printStackTrace();
		}	
		
		
		// First run: seed the domainAP group with three built-in entries, each in the form
		// server,port,region,regionCode. Then choose the server from those entries by accessCode.
		if(isFirstLogin.equals("0")){
			sharedUtil.addOrModify("domainAP", "isFirstLogin", "1");
			sharedUtil.addOrModify("domainAP", "moaportal.talletia.com.cn","sso-server.example,80,深圳,sz");
			sharedUtil.addOrModify("domainAP", "hk.moaportal.talletia.com.cn","sso-server.example,80,深圳,sz");
			sharedUtil.addOrModify("domainAP", "de.moaportal.talletia.com.cn","eu.sso-server.example,80,德国,uk");
			
			String tempUrl = "";
			String tempPort = "";
			String tempLocal = "";
			// An accessCode matching none of the built-in keys leaves the server, port and region
			// empty. They are still written to the preference groups below.
			if(accessCode.equals("moaportal.talletia.com.cn")||accessCode.equals("hk.moaportal.talletia.com.cn")){
				tempUrl = "sso-server.example";
				tempPort="80";
				tempLocal="深圳";
			}else if(accessCode.equals("de.moaportal.talletia.com.cn")){
				tempUrl = "eu.sso-server.example";
				tempPort="80";
				tempLocal="德国";
			}
			
			// This server is also sent as the current domain to requestDomainList.
			requestDomainUrl = tempUrl;
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainSI",tempUrl);
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainPort",tempPort);
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainRegin",tempLocal);
			// Seeds the last-update time with the current timestamp. It is read back a few lines
			// below as the value sent to the domain-list request.
			sharedUtil.addOrModify("domainAP", "lastUpdatTime", dateString);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainSI",tempUrl);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainPort",tempPort);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainRegin",tempLocal);
		}else{
			// Later runs look up the entry stored under accessCode, falling back to the built-in
			// default entry. Values come from the seeds above or from saveDomainToLocal.
			String temp =sharedUtil.getString("domainAP", accessCode, "sso-server.example,80,深圳,sz");
			// Splits the stored value by comma. For "A,80,R,C", index 0 is server A, index 1 is
			// port 80, and index 2 is region R; the region code at index 3 is not used here.
			String[] currentDomainArr = temp.split(",");
			requestDomainUrl = currentDomainArr[0];
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainSI",currentDomainArr[0]);
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainPort",currentDomainArr[1]);
			sharedUtil.addOrModifyAllowOtherAppRead("currentDomainSPSI", "currentDomainRegin",currentDomainArr[2]);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainSI",currentDomainArr[0]);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainPort",currentDomainArr[1]);
			sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainRegin",currentDomainArr[2]);
		}
		// On the first-login path this returns the value just written. Otherwise it returns
		// whatever the last domain-list response or save stored.
		domainApLastUpdateTime = sharedUtil.getString("domainAP", "lastUpdatTime", dateString);
		
		
		globalArrayLoginByUserAndPsw(userID, strPsw);
		
		// Sent with the timestamp so the server can report whether the list changed since then.
		requestDomainList(requestDomainUrl,domainApLastUpdateTime);
	}    
    
	/**
     * 密文密码登录
     */
    public void loginByCryptoPassword() {
        // The crypto-password login reuses the locally cached user ID and password from an earlier
        // success. If nothing is cached, it only logs and no callback fires.
        SSOAuthResultData objLocalData = readAuthData();
        if (objLocalData == null) {
            Log.w(TAG, "local SSOAuthResultData is null");
        }
        else {
            Log.i(TAG, "loginByCryptoPassword...");
            String strDesAccPsw =
                Encrypt.EncryptEmployeeNoAndPasword(objLocalData.getUserId(),
                    objLocalData.getCryptoPassword());
            login(objLocalData.getUserId(), strDesAccPsw,
                LOGIN_TYPE_CRYPTO_PASSWORD);
        }
        
    }
    
    /**
     * 登录
     *  
     * @param userID
     * @param eToken
     * @param loginFlag 0：按账号密码登录； 1：按密文密码登录
     */
    public void login(final String userID, final String eToken,
        final String loginFlag) {
        // The login request is sent only when hasMOAInstalled passes. Otherwise the caller is told
        // at once and no network call is made.
        if (hasMOAInstalled()) {
            authLogin(userID, eToken, loginFlag);
        }
        else {
            Log.w(TAG, "login onMOANotInstalled...");
            authLoginCallBack.onMOANotInstalled();
        }
    }

    /**
     * Mirrors login but dispatches to globalArrayAuthLogin.
     */
    public void globalArrayLogin(final String userID, final String eToken,
            final String loginFlag) {
            if (hasMOAInstalled()) {
                globalArrayAuthLogin(userID, eToken, loginFlag);
            }
            else {
                Log.w(TAG, "login onMOANotInstalled...");
                authLoginCallBack.onMOANotInstalled();
            }
        }
    
    /**
     * Sends the token to the service's login endpoint. The handler passes responses that need
     * registration to authDeviceManager in mode "0", and completes the others through
     * onAuthLoginSucess.
     */
    private void authLogin(final String userID, final String eToken, final String loginFlag){
        SSOAppService ssoAppService = new SSOAppService(context);
        BaseAsyncHttpResponseHandler<SSOLoginHttpResponse> loginResponseHandler =
            new BaseAsyncHttpResponseHandler<SSOLoginHttpResponse>(isShowDialogFlag) {
                
                @Override
                public void onSuccessTrans(
                    SSOLoginHttpResponse responseModelVO) {
                    super.onSuccessTrans(responseModelVO);
                    Log.i(TAG, "authLogin onSuccessTrans...");
                    
                    // When registration is needed, the final outcome comes later through
                    // authDeviceCallBack, not from this handler.
                    if (responseModelVO.needReg()) {
                        Log.i(TAG,"authLogin onSuccessTrans,  needReg");
                        authDeviceManager.authDevice(userID,
                            "0",
                            responseModelVO);
                    }
                    else {
                        onAuthLoginSucess(userID, responseModelVO);
                    }
                }

              
                
                @Override
                public void onFailureTrans(
                    SSOLoginHttpResponse responseModelVO) {
                    
                    super.onFailureTrans(responseModelVO);
                    Log.w(TAG, "authLogin onFailureTrans...");
                    // A null failure response is reported with the generic error code and message
                    // from resources. Otherwise the server's RC and RM are passed on.
                    if(responseModelVO == null){
                        Log.w(TAG, "SSOLoginHttpResponse is null");
                        String strCode =
                            resourceUtil
                                .getResourceString("error_sso_common_code");
                        String strMsg =
                            resourceUtil
                                .getResourceString("error_sso_common_msg");
                        authLoginCallBack.onLoginFail(strCode, strMsg);
                    }
                    else{
                        authLoginCallBack.onLoginFail(
                            responseModelVO.getRC(), responseModelVO.getRM());
                    }
                }
                
                // Forwards HTTP errors to the caller instead of letting the handler show its own
                // error dialog text.
                @Override
                public void onPopUpHttpErrorDialogPre(String strTitle,
                    String strCode, String strMsg) {
                    Log.w(TAG, "authLogin onHttpError...");
                    authLoginCallBack.onHttpError(strCode, strMsg);
                    
                }
            };
        ssoAppService.login(eToken, appId, loginFlag, loginResponseHandler);
    }

	/**
	 * Handles responses exactly as authLogin does. The only difference is that the request goes to
	 * ssoAppService.globalArrayLogin.
	 */
	private void globalArrayAuthLogin(final String userID, final String eToken, final String loginFlag){
        SSOAppService ssoAppService = new SSOAppService(context);
        BaseAsyncHttpResponseHandler<SSOLoginHttpResponse> loginResponseHandler =
            new BaseAsyncHttpResponseHandler<SSOLoginHttpResponse>(isShowDialogFlag) {
                
                @Override
                public void onSuccessTrans(
                    SSOLoginHttpResponse responseModelVO) {
                    super.onSuccessTrans(responseModelVO);
                    Log.i(TAG, "authLogin onSuccessTrans...");
                    
                    if (responseModelVO.needReg()) {
                        Log.i(TAG,"authLogin onSuccessTrans,  needReg");
                        authDeviceManager.authDevice(userID,
                            "0",
                            responseModelVO);
                    }
                    else {
                        onAuthLoginSucess(userID, responseModelVO);
                    }
                }

              
                
                @Override
                public void onFailureTrans(
                    SSOLoginHttpResponse responseModelVO) {
                    
                    super.onFailureTrans(responseModelVO);
                    Log.w(TAG, "authLogin onFailureTrans...");
                    if(responseModelVO == null){
                        Log.w(TAG, "SSOLoginHttpResponse is null");
                        String strCode =
                            resourceUtil
                                .getResourceString("error_sso_common_code");
                        String strMsg =
                            resourceUtil
                                .getResourceString("error_sso_common_msg");
                        authLoginCallBack.onLoginFail(strCode, strMsg);
                    }
                    else{
                        authLoginCallBack.onLoginFail(
                            responseModelVO.getRC(), responseModelVO.getRM());
                    }
                }
                
                @Override
                public void onPopUpHttpErrorDialogPre(String strTitle,
                    String strCode, String strMsg) {
                    Log.w(TAG, "authLogin onHttpError...");
                    authLoginCallBack.onHttpError(strCode, strMsg);
                    
                }
            };
        ssoAppService.globalArrayLogin(eToken, appId, loginFlag, loginResponseHandler);
    }
	
    
    //获取域名列表，更新本地配置
    protected void 	requestDomainList(String currentDomain,String lastRequestTime){
		SSOAppService ssoAppService = new SSOAppService(context);
		 
		 
		 // Created with false, so the domain refresh runs with dialogs disabled and never shows a
		 // dialog to the user.
		 BaseAsyncHttpResponseHandler<DomainHttpResponse> domainHttpResponse = new BaseAsyncHttpResponseHandler<DomainHttpResponse>(false) {
			 @Override
		 	public void onSuccessTrans(final DomainHttpResponse responseModelVO) {
				 super.onSuccessTrans(responseModelVO);
				 // Saves only when the response is successful and the AUL list is non-empty.
				 // Otherwise only the server's LUT timestamp is stored, leaving existing entries
				 // unchanged.
				 if (responseModelVO.getSuccessful() 
		                  && responseModelVO.getD().getAUL().size() != 0 && !StringUtil.isEmptyObj(responseModelVO.getD().getAUL())){
					 saveDomainToLocal(responseModelVO);
					 
					 Log.i(TAG, "save request domainList succ= " );
				 }else{
					 sharedUtil.addOrModify("domainAP", "lastUpdatTime", responseModelVO.getD().getLUT());
					 Log.i(TAG, "request domainlist over no update,, ");
				 }
			 }
		 	@Override
		 	public void onFailureTrans(final  DomainHttpResponse responseModelVO){
		 		super.onFailureTrans(responseModelVO);
		 		// On failure the cached domain entries and timestamp stay as they were, and the
		 		// next login sends the old timestamp again.
		 		Log.i(TAG, "request domainlist failure,,,");
		 	}
			@Override
			public void onPopUpHttpErrorDialogPre(String strTitle, String strCode, String strMsg) {
				Log.w(TAG, "request domain onHttpError...");
				Log.i(TAG, "onHttpError,,,"+strCode);
			}
		 };
		 ssoAppService.getDomainList(currentDomain,lastRequestTime,domainHttpResponse);
	}
    
    /**
     * Writes each server entry under its MC key, then updates the current server and the
     * last-update time in the preference groups.
     */
    protected void saveDomainToLocal(DomainHttpResponse responseModelVO)
    {	
    	List<GlobalConfigEntity> globalConfigEntitys = responseModelVO.getD().getAUL();
  	    int j = globalConfigEntitys.size();
  	 	for(int i = 0; i<j; i++){
  	 		// 格式：服务器地址,端口,地区,地区代码
  	 		StringBuilder tempString = new StringBuilder();
  	 		// Builds the same server,port,region,regionCode string that loginByUserAndPsw splits.
  	 		// For example, SI "A", Port 80, An "R" and Ac "C" give "A,80,R,C".
  	 		tempString.append(globalConfigEntitys.get(i).getSI()).append(",").append(globalConfigEntitys.get(i).getPort())
  	 		.append(",").append(globalConfigEntitys.get(i).getAn()).append(",").append(globalConfigEntitys.get(i).getAc()).toString();
  	 		
  	 		String domainUrlString = tempString.toString(); 	 			
  	 		// An MC equal to an existing key overwrites that entry, and entries absent from the
  	 		// response are kept.
  	 		sharedUtil.addOrModify("domainAP", globalConfigEntitys.get(i).getMC(), domainUrlString);
  	 	}
  	 	// Only the server is refreshed here. The port and region stored by loginByUserAndPsw stay
  	 	// as they were.
  	 	String currentAccessUrl = currentDomion(globalConfigEntitys);
  	 	sharedUtil.addOrModify("currentDomainSPSI", "currentDomainSI", currentAccessUrl);
  	 	sharedUtil.addOrModify("domainAP", "lastUpdatTime", responseModelVO.getD().getLUT());
  	 	sharedUtil.addOrModify("MOAAppCenterCurrentDomainSPSI", "appCenterDomainSI", currentAccessUrl);
    }
    
    /**
     * Scans every entry and takes the SI of each one whose MC equals accessCode, so the last match
     * wins. A match with an empty SI falls back to the default server.
     */
    private String currentDomion(List<GlobalConfigEntity> globalConfigEntitys){
    	String _tempString = "";
    	String serverIP;
    	int j = globalConfigEntitys.size();
      	for(int i = 0; i<j; i++){      		
      			if(accessCode.equals(globalConfigEntitys.get(i).getMC())){
      				serverIP =  globalConfigEntitys.get(i).getSI();
      				if(!serverIP.equals("")){
      					_tempString = serverIP;
      				}else{
      					_tempString = "sso-server.example";
      				}
      			}
      	}
      	// Returns the initial empty value when no entry's MC matches accessCode.
      	return _tempString;
    }
    
    //登录成功后的处理
    protected void onAuthLoginSucess(String userID,
        SSOLoginHttpResponse responseModelVO) {
        
        // 重启 Push 服务
        restartPushService();
        
        // 缓存登录结果
        saveSSOAuthResultData(userID, responseModelVO);
        
        // With no app-to-app data, the login started in this app, so the caller is simply
        // notified.
        if (appToAppData != null) {
            Log.i(TAG, "authLogin onSuccessTrans,  backToApp");
            // When running in the configured main package and the source package equals the
            // target, success stays in-process. Any other case hands control back to the source
            // app.
            if (context.getPackageName().equals(SSOAuthConfig.getMoaPackageName()) 
            		&& appToAppData.getSrcPackageName().equals(appToAppData.getTargetPackageName())) {
                authLoginCallBack.onLoginSuccess();
            }
            else{
                // 跳转回应用
                backToApp();
            }
        }
        else {
            Log.i(TAG, "authLogin onSuccessTrans,  call authLoginCallBack onLoginSuccess");
            authLoginCallBack.onLoginSuccess();
        }
        
        // 下载EMM配置信息
        downloadEMMConfig();
    }
    
    /**
     * 下载EMM配置信息
     */
    protected void downloadEMMConfig() {
        // Runs after the caller has already been notified. Any exception is logged and swallowed,
        // so a config download problem never changes the login result.
        try {
            boolean serverHttpsFlag = SSOAuthConfig.getAuthServerHttpsFlag();
            String authServerIp =
                SSOAuthConfig.getAuthServerIPPort().getIp(
                    SSOAuthConfig.isInnerNet());
            String authServerPort =
                SSOAuthConfig.getAuthServerIPPort().getPort(
                    SSOAuthConfig.isInnerNet());
            
            EMMConfigManager emmConfigManager =
                new EMMConfigManager(context);
            emmConfigManager.downloadConfig(getToken(), serverHttpsFlag,
                authServerIp, authServerPort);
        }
        catch (Exception e) {
            Log.w(TAG, "downloadEMMConfig error", e);
        }
        
    }
    
    /**
     * Mode "1" is used only after the user confirms adding this device from the code-"2" dialog.
     */
    private void addRegNewDevice(String strAcc,
        SSOLoginHttpResponse loginHttpResponse) {
        // 添加设备
        authDeviceManager.authDevice(strAcc,
            "1",
            loginHttpResponse);
        
    }
    
    /**
     * Relaunches the app that started the login, attaching fresh app-to-app data whose target is
     * that app's package and whose source is this one.
     */
    private void backToApp() {
        if (appToAppData != null) {
            SSOAppToAppData objSSOAppToAppData = new SSOAppToAppData();
            objSSOAppToAppData.setAction("checkVersion");
            objSSOAppToAppData.setSrcPackageName(context.getPackageName());
            objSSOAppToAppData.setTargetPackageName(appToAppData.getSrcPackageName());
            Intent launchIntent =
                context.getPackageManager().getLaunchIntentForPackage(
                    objSSOAppToAppData.getTargetPackageName());
            // If that package has no launch intent, the caller gets onLoginSuccess instead, so the
            // login never ends silently.
            if (launchIntent == null) {
                Log.w(TAG, "backToApp launchIntent is null, call authLoginCallBack onLoginSuccess");
                authLoginCallBack.onLoginSuccess();
                return;
            }
            // The extra is sent under the "appToAppData" key for the target app to read. No
            // success callback is made on this path; the current Activity is finished instead.
            launchIntent.putExtra("appToAppData", objSSOAppToAppData);
            context.startActivity(launchIntent);
            // 关闭当前认证界面
            if (context instanceof Activity) {
                ((Activity)context).finish();
            }
        }
    }
    
    /**
     * 用浏览器打开url<br>
     *  
     * @param url
     */
    private void openBrowser(String url) {
        // A null URL only logs, leaving the dialog-dismissed screen open.
        if (url == null) {
            Log.w(TAG, "url is null !");
        }
        else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // After the browser is started, an Activity context is finished, so the user does not
            // come back to the login screen.
            context.startActivity(intent);
            
            // 关闭当前认证界面
            if (context instanceof Activity) {
                ((Activity)context).finish();
            }
        }
    }
}
