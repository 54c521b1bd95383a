/*
 * Launch screen that decides where the app starts. It first routes incoming push data, then on a
 * normal start runs an update check whose completion callbacks start a single sign-on check. A
 * successful sign-on fills the shared CMGlobal login data and starts CMLoadingUI for a result with
 * request code 1. onActivityResult then opens CMMainUI, returns RESULT_OK to the caller, or falls
 * back to CMLoginUI. The acm field is created in checkSSOLogin and read back inside its own
 * success callback. isWeAuth, taken from the launch extras, steers both the fallback login intent
 * and the final result.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.talletia.android.appupdate.AppUpdateManager;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpRequest;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpResponse;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpResponseHandler;
import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthCheckCallBack;
import cn.com.talletia.android.securityauth.manager.SSOAuthCheckManager;
import cn.com.talletia.android.securityauth.manager.SSOAuthManager;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;
import cn.com.talletia.android.widget.dialog.DialogManager;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.phone.TransitionActivity;
import com.soldenor.mlplayer.utils.ScreenManager;

import java.util.Iterator;
import java.util.Set;

public class CMLaunchUI extends Activity  {
	
	/**
	 * Passed both to the sign-on check manager and to the latest-version request as the
	 * application identifier.
	 */
	public static final String appId = "A00202";
	/**
	 * Preferences file name and key under which the last signed-in user id is kept; CMLoadingUI
	 * writes the same key after a password or sign-on login.
	 */
	public static final String KEY_UID = "UID";
	public static final String RECORD_USERINFO = "LTAQ";
    public final static boolean isDebugMode = false;
    /**
     * Set from the "we_login" launch extra. When true, a successful login ends this activity with
     * RESULT_OK instead of opening the main screen.
     */
    private boolean isWeAuth = false;
	/**
	 * Created in checkSSOLogin; onAuthSuccess reads it again to register the signed-in UID for
	 * push delivery.
	 */
	private SSOAuthCheckManager acm;

	private static final String TAG = CMLaunchUI.class.getSimpleName();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// Registered with ScreenManager here and removed in onDestroy, so popAllActivityExceptOne
		// can close other screens while keeping this one.
		ScreenManager.getScreenManager().pushActivity(this);
        super.setContentView(R.layout.ui_launch);
        //获取推送消息相关数据
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if(bundle != null){
            String cmdType = bundle.getString("cmdtype");//推送消息类型
            String cmdID = bundle.getString("cmdkeys");//keys
            // Only a bundle carrying both a message type and keys is treated as a push launch;
            // otherwise startup goes on as usual.
            if(cmdType != null && cmdID != null){
                // A logged-in user is sent straight to TransitionActivity with the push bundle,
                // and this screen closes without any update or sign-on check.
                if(CMGlobal.getInstance().mLoginUIData.mblogin) {//已经登录
                    //跳转到
                    TransitionActivity.actionStart(this, bundle);
                    finish();
                    return;
                }
                // Not logged in, but isAppRun reports the app running: every other tracked screen
                // is closed and the login screen opens. In any other case the push bundle is saved
                // and normal startup continues below.
                if (PushMessageUtils.isAppRun(this)) {//应用界面正在前台，直接到登录界面
                    ScreenManager.getScreenManager().popAllActivityExceptOne(this.getClass());
                    Intent intent = new Intent();
                    intent.setClass(this,CMLoginUI.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                //Bundle保存到配置文件里
                PushMessageUtils.saveIsPush(true,bundle);
            }
        }
		// Reached by normal launches and by push launches whose bundle was saved. A non-null
		// mMoaData.type while isAppRun holds also diverts to the login screen instead of starting
		// the checks.
		if(CMGlobal.getInstance().mMoaData.type != null && PushMessageUtils.isAppRun(this) ){
			ScreenManager.getScreenManager().popAllActivityExceptOne(this.getClass());
			Intent intent = new Intent();
			intent.setClass(this,CMLoginUI.class);
			startActivity(intent);
			finish();
		}else{
			CMGlobal gl = CMGlobal.getInstance();
			// Shared resources and settings are prepared before any extra is read, and only on the
			// non-diverted path.
			gl.CopyRawFile();
			CMSettings.GetInstance();
			Bundle bd = getIntent().getExtras();
			if (null != bd) {
				// An "exitflag" extra closes the launcher at once, before any version or sign-on
				// check.
				boolean isFinish = bd.getBoolean("exitflag", false);
				if (isFinish) {
					finish();
					return;
				}
				isWeAuth = bd.getBoolean("we_login",false);
			}

			/* 此处检查版本 */
			checkNewVersion();

			// checkNewVersion only sends the request and sign-on starts later from its callbacks,
			// so this push logging runs right away.
			onNewPushMessage(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 处理在Activiity已经存在的情况下，来自Push的推送消息
	 * 
	 */
	@Override
	public void onNewIntent(Intent intent){

		super.onNewIntent(intent);
		// setIntent must come first: onNewPushMessage reads the PushMessage extra through
		// getIntent(), so without it the original launch intent would be inspected again.
		setIntent(intent);
		
		/*调用onNewPushMessage来处理来自Push的推送消息*/
		onNewPushMessage(intent);
		
	}
	
	//验证登录
	private void checkSSOLogin(){
		// Every outcome here except onAppClosePre and the not-installed case leads on to either
		// CMLoadingUI or CMLoginUI; the not-installed case only shows a toast.
		SSOAuthCheckCallBack authCheckCallBack = new SSOAuthCheckCallBack() {
			
			@Override
			public void onHttpError(String errCode, String errMsg) {
				// Shows the error code and message joined without a separator, then falls back to
				// the login screen.
				Toast.makeText(getApplicationContext(), errCode+errMsg, Toast.LENGTH_LONG).show();
				gotoLoginUI();
			}
			
			@Override
			public void onAuthSuccess() { 
				Log.d(TAG, "Single Login Success..");
				SSOAuthManager ssoManager = CMGlobal.getSSOAuthManagerInstant(CMLaunchUI.this);
								
				//判断是否切换人员   true 切换	false：不切换
				boolean isSwitchUser = true;				
				SharedPreferences mySharedPreferences = getSharedPreferences(
						RECORD_USERINFO, Activity.MODE_PRIVATE);
				// The user id stored by the previous sign-in; the empty default means no earlier
				// user.
				String myUID = mySharedPreferences
						.getString(CMLaunchUI.KEY_UID, "");
				
				final SSOAuthResultData ssoAuthResultData = ssoManager.readAuthData();
				String userId	= ssoAuthResultData.getUserId();
				String token	= ssoAuthResultData.getToken();
				String cryptoPassword = ssoAuthResultData.getCryptoPassword();
				String timestamp	= ssoAuthResultData.getTimestamp();
				String UID =  ssoManager.getUserInfo().getUID();
				// isSwitchUser stays true unless a stored id exists and equals the current UID.
				// For example, stored "u1" and current "u1" give false, which lets StartLogin skip
				// a fresh login when a session id exists.
				if (!TextUtils.isEmpty(myUID)&&myUID.equals(ssoManager.getUserInfo().getUID())) {
					isSwitchUser = false;
				}
				/*登录后，记录本次登录人员*/
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				// The current UID is saved before StartLogin, so the next launch compares against
				// this user.
				editor.putString(CMLaunchUI.KEY_UID, ssoManager.getUserInfo().getUID()); 
				editor.commit();
				
				// 启动登录流程
				StartLogin(isSwitchUser,userId,token,cryptoPassword,timestamp,UID);
				
				Log.d(TAG,"注册消息推送用户ID----》"+acm.getUserInfo().getUID());
				// Push registration uses the UID from acm, the manager whose check produced this
				// callback.
				PushManager.getInstance(CMLaunchUI.this).register(acm.getUserInfo().getUID());
			}
			
			@Override
			public void onAppClosePre() {
				
			}

			@Override
			public void onMOANotInstalled(){
				Toast.makeText(CMLaunchUI.this, "请先安装MOA", Toast.LENGTH_LONG).show();
			}
		}; 
		
		// The manager is built with this screen's app id and configured from XML and for the outer
		// network before check() starts verification.
		acm = new SSOAuthCheckManager(this, CMLaunchUI.appId,authCheckCallBack);
		acm.config(R.xml.map_sso_config);
		acm.configToOuterNet();
		acm.check();
	}
	
	private void gotoLoginUI() {
		Intent intent = new Intent(this,CMLoginUI.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes screens above an existing CMLoginUI in the task. isWeAuth
		// is forwarded as the same "we_login" extra this screen received.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("we_login",isWeAuth);
		startActivity(intent);
	}
	
	/**
	 * Copies sign-on results into the shared login data and opens CMLoadingUI for request code 1.
	 * The userId from the auth data becomes mUID, and the UID from the user info becomes
	 * mUserName.
	 */
	private void StartLogin(boolean isSwitchUser,String UID,String token,String cryptoPassword,String timestamp,String loginname){
			
			String eid = CMSettings.GetInstance().GetCustomer();
			String enterpriseId =CMGlobal.getInstance().readPropertiesURL("enterpriseId");  
			// A non-empty enterpriseId property overrides the customer value from settings.
			if(!TextUtils.isEmpty(enterpriseId)){
				eid = enterpriseId;
			}
			final CMGlobal gl = CMGlobal.getInstance();
			gl.mLoginUIData.mEid = eid;
			gl.mLoginUIData.mUserName = loginname;
			gl.mLoginUIData.mUID = UID;
			gl.mLoginUIData.mToken = token;
			gl.mLoginUIData.mCryptoPassword = cryptoPassword;
			gl.mLoginUIData.mtimestamp = timestamp;
		
			boolean isLogin = true;
			CMGeneral general = new CMGeneral();
			// isLogin is false only when a session id already exists and the user has not changed;
			// CMLoadingUI then skips login and goes directly to loading categories.
			if (general.IsSidExist() && !isSwitchUser) {
				isLogin = false;
			}
		
			Intent result = new Intent();
			//显示进度页面				
			result.putExtra("isLogin", isLogin);
			result.setClass(this, CMLoadingUI.class);
			startActivityForResult(result, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one used by StartLogin.
		if (requestCode == 1) {
			// Any result other than RESULT_OK sends the user to the login screen. This includes
			// CMLoadingUI finishing after an error toast without setting a result.
			if (Activity.RESULT_OK==resultCode) {
				Intent result = new Intent();
				final CMGlobal gl = CMGlobal.getInstance();
				gl.mLoginUIData.mblogin = true;
				gl.mLoginUIData.mLogout = false;
				// In we_login mode the result is handed back to whatever started this screen;
				// otherwise the main screen opens.
				if (isWeAuth) {
					setResult(RESULT_OK);
					finish();
				} else {
					result.setClass(CMLaunchUI.this, CMMainUI.class);
			 		startActivity(result);
			 		finish();
				}
			}else {
				gotoLoginUI();
			}
		}
	} 
	
	/**
	 * Logs a PushMessage extra if present. The extra is read via getIntent(), which equals the
	 * argument for both callers: onCreate passes getIntent(), and onNewIntent calls setIntent
	 * first.
	 */
	protected void onNewPushMessage(Intent intent){
	
		/*获取接收到推送消息的implicit intent的参数*/
		PushMessage objPushMessage = getIntent().getParcelableExtra(
				"PushMessage");
		
		if (null != objPushMessage) {
			
			Log.i(TAG, "objPushMessage is not null:" + JsonUtil.toJson(objPushMessage));
			
			/*通过intent携带的Extra dumpIntent data*/
			Log.i(TAG, "onNewPushMessage of Web APP");
	
			String appId = objPushMessage.getITPWebAppId();
			String msgId = objPushMessage.getMsgId();
			Log.i(TAG, "msgId :" + msgId);	
			Log.i(TAG, "appId :" + appId);		
			dumpIntent(intent);
		} else {
			Log.i(TAG, "objPushMessage is null");
		}
	
	}
	
	/*Dump intent data*/
	public void dumpIntent(Intent i){
		// Each extra is logged as [key=value] between start and end markers at error level; an
		// intent without extras logs nothing.
		final StringBuffer sbf = new StringBuffer();
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			Log.e(TAG,"Dumping Intent start");
			while (it.hasNext()) {
				String key = it.next();
				String strLog = "[" + key + "=" + bundle.get(key) + "]";
				Log.e(TAG,strLog);
				sbf.append(strLog+"\n");
			}
			Log.e(TAG,"Dumping Intent end");
		}
	}
	
	
	/**
	 * Starts the update request. checkSSOLogin is called from exactly three handler callbacks: no
	 * new version, an optional version the user declined, and an error.
	 */
	private void checkNewVersion(){


		//创建更新管理器
		AppUpdateManager appUpdateManager = new AppUpdateManager(this);
		
		//配置外网
		appUpdateManager.configToOuterNet();
		appUpdateManager.config(R.xml.map_update_server_config);
		
		//创建请求数据
		LatestVersionHttpRequest objRequest = new LatestVersionHttpRequest(CMLaunchUI.appId);
		//创建回掉接口
		LatestVersionHttpResponseHandler<LatestVersionHttpResponse> objHander = new LatestVersionHttpResponseHandler<LatestVersionHttpResponse>(true){

			@Override
			protected void onNotHasNewVersion(LatestVersionHttpResponse responseModelVO) {
				super.onNotHasNewVersion(responseModelVO);
				
				Log.d(TAG, "没有新版本不需要升级");
                // 开始checkSSO
                checkSSOLogin();
			}
			
			@Override
			protected void onCancelNewOptionVersion(LatestVersionHttpResponse responseModelVO) {
				super.onCancelNewOptionVersion(responseModelVO);
				
				Log.d(TAG, "有可选的新版本,但是用户选择取消升级");

				checkSSOLogin();
			}
			
			/**
			 * 异常时，子类决定是否弹出对话框或者继续其他逻辑
			 * @param strCode
			 * @param strMsg
			 */
			@Override
			public void onPopUpErrorDialog(String title,String strCode, String strMsg){

				super.onPopUpErrorDialog(title,strCode,strMsg);
				
				Log.d(TAG, "出现异常时，子类决定是否弹出对话框或者继续其他逻辑");
				// The error toast is added to the base handler's behaviour, and sign-on proceeds
				// anyway, so an update failure does not block login.
				DialogManager.showToast(CMLaunchUI.this, "版本更新出现异常:"+strMsg);
				
				checkSSOLogin();
			}
		};
		
		//发起请求
		appUpdateManager.checkNewVersion(objRequest, objHander);

	}

	@Override
	protected void onDestroy() {
		// Matches the pushActivity in onCreate, keeping ScreenManager's list in step with live
		// screens.
		ScreenManager.getScreenManager().popActivity(this);
		super.onDestroy();
	}
}
