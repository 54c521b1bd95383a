/*
 * Runs an in-app update check. It fills any blank fields of a latest-version request from the
 * running app and the SSO session, then downloads EMM config using that request's token and server
 * address. Only when that download finishes, whether it succeeded or not, does it post the version
 * request through the caller's handler. Server address, scheme and the inner/outer network choice
 * live in static UpdateServerConfig state, which config() sets from a resource map.
 * getFullApkDownloadUrl joins that state, or the stored EMM config, with a relative download path;
 * the other helpers handle app version, storage folder and APK install through the held Activity.
 */
package cn.com.talletia.android.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import cn.com.talletia.android.appupdate.config.UpdateServerConfig;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpRequest;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpResponseHandler;
import cn.com.talletia.android.common.http.IPPort;
import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.emm.config.EMMConfigManager;
import cn.com.talletia.android.emm.config.http.EMMConfigHttpResponse;
import cn.com.talletia.android.emm.config.http.EMMConfigHttpResponseHandler;
import cn.com.talletia.android.emm.config.vo.EMMConfigData;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.android.securityauth.manager.SSOAuthManager;
import cn.com.talletia.android.securityauth.model.UserInfo;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Map;

/**
 * App Update Manager
 */
public class AppUpdateManager
{
	/** TAG **/
	private static final String TAG = AppUpdateManager.class.getSimpleName();
	
	/** Activity **/
	private Activity context;

	/**
	 * Built from the Activity in the constructor; serves resource strings and reads the key/value
	 * map that config() loads.
	 */
	private ResourceUtil resourceUtil;
    /**
     * Downloads EMM config for checkNewVersion and later reads it back from file, keyed by the
     * current server ip and port.
     */
    private EMMConfigManager emmConfigManager;
    /**
     * Optional override; when empty, getMoaPackageName falls back to the SSO config XML and then
     * to a fixed default.
     */
    private String moaPackageName;

	/**
	 * Constructor
	 * 
	 * @param context context
	 */
	public AppUpdateManager(Activity context)
	{
		this.context = context;
		
		this.resourceUtil = new ResourceUtil(context);
		this.emmConfigManager = new EMMConfigManager(context);
	}
	
	/**
	 * Check New Version
	 * 
	 * @param latestVersionHttpRequest
	 * @param latestVersionHttpResponseHandler
	 */
	public void checkNewVersion(final LatestVersionHttpRequest latestVersionHttpRequest, final LatestVersionHttpResponseHandler latestVersionHttpResponseHandler)
	{
		// Both arguments are required; if either is null the call does nothing and no request is
		// sent.
		if (latestVersionHttpRequest != null && latestVersionHttpResponseHandler != null)
		{
			// The handler is given the same request object that the defaults below fill in.
			latestVersionHttpResponseHandler.setLatestVersionHttpRequest(latestVersionHttpRequest);

			// Only blank fields are filled; values the caller set are kept, e.g. a preset curVer
			// is sent unchanged.
			if (StringUtil.isEmpty(latestVersionHttpRequest.getPackageName()))
			{
				latestVersionHttpRequest.setPackageName(getAppPackageName());
			}

			if (StringUtil.isEmpty(latestVersionHttpRequest.getCurVer()))
			{
				// getAppCurrentVersion returns null when package info can't be read, so curVer may
				// still be null here.
				latestVersionHttpRequest.setCurVer(getAppCurrentVersion());
			}

			// A handler already bound to a manager keeps that binding.
			if (latestVersionHttpResponseHandler.getAppUpdateManager() == null)
			{
				latestVersionHttpResponseHandler.setAppUpdateManager(AppUpdateManager.this);
			}

			// The token must be set here, before checkEMMConfigData reads it for the config
			// download; getSSOToken swallows errors, so this may store null.
			if (StringUtil.isEmpty(latestVersionHttpRequest.getToken())) {
                String strToken = getSSOToken(latestVersionHttpRequest.getAppId());
                latestVersionHttpRequest.setToken(strToken);
            }

			// getSSOUserID returns null when no user info exists or a lookup throws.
			if (StringUtil.isEmpty(latestVersionHttpRequest.getUId())) {
                String strUId = getSSOUserID(latestVersionHttpRequest.getAppId());
                latestVersionHttpRequest.setUId(strUId);
            }
			
			// The version check is posted once the EMM config download finishes, whatever its result
			EMMConfigHttpResponseHandler<EMMConfigHttpResponse> emmConfigHttpResponseHandler = new EMMConfigHttpResponseHandler<EMMConfigHttpResponse>(false)
			{

				@Override
				public void onSuccessTrans(EMMConfigHttpResponse workResultVO)
				{
					super.onSuccessTrans(workResultVO);
					Log.i(AppUpdateManager.TAG, "downloadConfig Success");
				}

				@Override
				public void onFailureTrans(EMMConfigHttpResponse workResultVO)
				{
					super.onFailureTrans(workResultVO);
					Log.w(AppUpdateManager.TAG, "downloadConfig Failure");
				}

				
				
				// onFinish runs after either success or failure, so the version check is always
				// sent, even when EMM config could not be fetched.
				@Override
				public void onFinish()
				{
					super.onFinish();
					Log.w(AppUpdateManager.TAG, "downloadConfig onFinish");
					
					// Posts the request with its now-filled fields; results go to the caller's
					// handler.
					HttpManager.post(AppUpdateManager.this.context, latestVersionHttpRequest,latestVersionHttpResponseHandler);
				}
				
				
			};

			
			// Starts the chain; the version request itself is only posted from onFinish above.
			checkEMMConfigData(latestVersionHttpRequest,emmConfigHttpResponseHandler);
			
		}
	}


	/**
	 * Check EMMConfigData
	 * 
	 * @param latestVersionHttpRequest
	 * @param emmConfigHttpResponseHandler
	 */
	private void checkEMMConfigData(LatestVersionHttpRequest latestVersionHttpRequest, EMMConfigHttpResponseHandler emmConfigHttpResponseHandler)
	{
		String tk = latestVersionHttpRequest.getToken();
		boolean bHttpsFlag = latestVersionHttpRequest.isServerHttpsFlag();
		String strServerIp = latestVersionHttpRequest.getServerIp();
		String strServerPort = latestVersionHttpRequest.getServerPort();

		// EMM config comes from the same server, scheme and token as the version request.
		emmConfigManager.downloadConfig(tk, bHttpsFlag, strServerIp, strServerPort, emmConfigHttpResponseHandler);

	}
	
	
	/**
	 * Get Application Storage (for write and read application data)
	 * 
	 * @return File object
	 */
	public File getAppStorage()
	{
		// Prefers a hidden folder named after the package under external storage, e.g.
		// ".com.example.app"; if it can't be created, the external root itself is used.
		File extStorage = Environment.getExternalStorageDirectory();
		if (extStorage != null)
		{
			File extAppStorage = new File(extStorage, "." + context.getPackageName());
			if (extAppStorage.isDirectory() || extAppStorage.mkdir())
			{
				extStorage = extAppStorage;
			}
		}
		else
		{ // no external storage, use the application storage
			extStorage = context.getFilesDir();
		}
		// Makes sure the returned folder exists, including the internal files dir; the result of
		// mkdirs is not checked.
		extStorage.mkdirs();
		return extStorage.getAbsoluteFile();
	}

	/**
	 * install Apk
	 * 
	 * @param apkFile APK File
	 */
	public void installApk(File apkFile)
	{
		installApk(apkFile,context);
	}
	
	/**
	 * install Apk
	 * 
	 * @param apkFile apk file
	 * @param act activity
	 */
	public void installApk(File apkFile,Activity act)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start from whichever Activity is passed in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		act.startActivity(intent);
	}

	
	/**
	 * Get App CurrentVersion
	 * 
	 * @return CurrentVersion
	 */
	public String  getAppCurrentVersion()
	{
		// Stays null if the package lookup throws; the error is only logged.
		String appVersionName = null;
		try
		{  
			PackageManager pm = context.getPackageManager();  
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
			appVersionName = pi.versionName;
		}  
		catch (Exception e)
		{  
			Log.e(TAG, "getAppCurrentVersion error");
		}
		
		return appVersionName;
	}
	

    
    /**
     * Get App PackageName
     * 
     * @return PackageName
     */
    public String  getAppPackageName()
    {
    	String strPackageName = context.getPackageName();
    	
    	return strPackageName;
    	
    }


	/**
	 * Get Resource String
	 * 
	 * @param resID
	 * @return  Resource String
	 */
	public String getResourceString(int resID)
	{
		return resourceUtil.getResourceString(resID);
	}
	
	  /**
     * config Connection Type
     * 
     * @param isInnerNet    If True ,then Config to Inner Net; Else config to Outer Net
     */
	public void configConnectionType(boolean isInnerNet)
	{
		// The network choice is static, so it changes getIp and getPort for every caller, not only
		// this manager.
		UpdateServerConfig.configConnectionType(isInnerNet);
	}
	
    /**
     * config To Inner Net
     */
    public void configToInnerNet()
    {
    	UpdateServerConfig.setInnerNet(true);
    }
    
    /**
     * config To Outer Net
     */
    public void configToOuterNet()
    {
    	UpdateServerConfig.setInnerNet(false);
    }
    
    
    /**
     *  Get FullApkDownloadUrl
     * 
     * @param strAppDL
     * @return  FullApkDownloadUrl
     */
    public String getFullApkDownloadUrl(String strAppDL) 
    {
    	// Lookup uses the currently selected ip and port, so config() and the network choice must
    	// be set before this.
    	EMMConfigData objEMMConfigData = this.emmConfigManager.readEMMConfigDataFromFile(UpdateServerConfig.getIp(),UpdateServerConfig.getPort());
    	StringBuffer  sbf = new StringBuffer();
    	if(objEMMConfigData != null)
    	{
    		try 
    		{
    			// If fastjson serialization throws, the fallback to toString keeps logging from
    			// stopping the URL build.
    			Log.i(TAG, "EMMConfigData:" + JSON.toJSONString(objEMMConfigData));
			} catch (Throwable e) 
    		{
    			Log.i(TAG, "EMMConfigData:" + objEMMConfigData);
			}
    		
    		String strPackagePath = objEMMConfigData.getPackagePath(UpdateServerConfig.isInnerNet());
    		sbf.append(strPackagePath);
    		if(!strAppDL.startsWith("/") && !strPackagePath.endsWith("/"))
    		{
    			sbf.append("/");
    		}
    		
    		sbf.append(strAppDL);
    	}
    	else
    	{
    		Log.i(TAG, "EMMConfigData is null");
    		if(UpdateServerConfig.getServerHttpsFlag())
    		{
    			sbf.append("https://");
    		}
    		else
    		{
    			sbf.append("http://");
    		}
    		
    		sbf.append(UpdateServerConfig.getIp());
    		sbf.append(":");
    		sbf.append(UpdateServerConfig.getPort());
    		if(!strAppDL.startsWith("/"))
    		{
    			sbf.append("/");
    		}
    		
    		sbf.append(strAppDL);
    	}
    	
    	return sbf.toString();
    	
    }
    
    /**
     * config
     * 
     * @param configXmlResId
     */
    public void config(int configXmlResId)
	{
		try
		{
			Map<String,String> configMap = resourceUtil.getResourceHashMap(configXmlResId);
			
			if(StringUtil.isEmptyObj(configMap))
			{
				Log.w(TAG, "config Map is  null");
			}
			else
			{
				// The whole map is stored before the checks below, so UpdateServerConfig.getConfig
				// works even when server keys are missing.
				UpdateServerConfig.setConfigMap(configMap);
				
				
				String apiServerHttpsFlag = configMap.get("update_server_server_https_flag");
				
				String apiServerIpOuter = configMap.get("update_server_server_ip_outer");
				String apiServerIpInner = configMap.get("update_server_server_ip_inner");
				
				String apiServerPortOuter = configMap.get("update_server_server_port_outer");
				String apiServerPortInner = configMap.get("update_server_server_port_inner");
				
				
				// Keys are checked in order and only the first missing one is logged; server
				// settings change only when all five are present, otherwise earlier values stay.
				if(StringUtil.isEmpty(apiServerHttpsFlag))
				{
					Log.w(TAG, "update_server_server_https_flag is  null  , please config it");
				}
				else if(StringUtil.isEmpty(apiServerIpOuter))
				{
					Log.w(TAG, "update_server_server_ip_outer is  null  , please config it");
				}
				else if(StringUtil.isEmpty(apiServerIpInner))
				{
					Log.w(TAG, "update_server_server_ip_inner is  null  , please config it");
				}
				else if(StringUtil.isEmpty(apiServerPortOuter))
				{
					Log.w(TAG, "update_server_server_port_outer is  null  , please config it");
				}
				else if(StringUtil.isEmpty(apiServerPortInner))
				{
					Log.w(TAG, "update_server_server_port_inner is  null  , please config it");
				}
				else
				{
					IPPort apiServerIpPort = new IPPort(apiServerIpOuter,apiServerIpInner,apiServerPortOuter,apiServerPortInner);
					
					// Boolean.valueOf gives true only for "true" in any case; any other text
					// selects http.
					boolean apiServerHttpsFlagBoolean = Boolean.valueOf(apiServerHttpsFlag);
					UpdateServerConfig.configIpPort(apiServerHttpsFlagBoolean,apiServerIpPort);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed; anything stored before the failure, such as the
			// config map, stays set.
			Log.w(TAG, "config error",e);
		}
		
	}

    /**
     * Get Context
     * 
     * @return  Context
     */
    public Activity getContext()
    {
        return context;
    }

    /**
     * Set Context
     * 
     * @param context
     */
    public void setContext(Activity context)
    {
        // Replaces only the Activity; resourceUtil and emmConfigManager keep the one given to the
        // constructor.
        this.context = context;
    }

    public ResourceUtil getResourceUtil()
    {
        return resourceUtil;
    }

    public void setResourceUtil(ResourceUtil resourceUtil)
    {
        this.resourceUtil = resourceUtil;
    }
    
    
    /**
     * Checks the explicit override, then the SSO config XML, then a fixed default, so the result
     * is never empty.
     */
    public String getMoaPackageName() {
        String strMoaPackageName;
        if(StringUtil.isNotEmpty(this.moaPackageName)) {
            strMoaPackageName = this.moaPackageName;
        } else {
            strMoaPackageName = SSOAuthManager.getMoaPackageNameFromSSOConfigXml(this.context);
            if(!StringUtil.isNotEmpty(strMoaPackageName)) {
                strMoaPackageName = "com.zte.softda";
            }
        }
        return strMoaPackageName;
    }

    public void setMoaPackageName(String moaPackageName) {
        this.moaPackageName = moaPackageName;
    }

    /**
     * Builds a new SSOAuthManager on every call; any exception yields null instead of breaking the
     * update check.
     */
    public String getSSOToken(String appID) {
        String strToken = null;
        try {
            SSOAuthManager objSSOAuthManager = getSSOAuthManager(appID);
            strToken = objSSOAuthManager.getToken();
        } catch (Exception e) {
            Log.w(TAG, "getSSOToken error", e);
        }
        return strToken;
    }

    public UserInfo getSSOUserInfo(String appID) {
        UserInfo objUserInfo = null;
        try {
            SSOAuthManager objSSOAuthManager = getSSOAuthManager(appID);
            objUserInfo = objSSOAuthManager.getUserInfo();
        } catch (Exception e) {
            Log.w(TAG, "getSSOUserInfo error", e);
        }
        return objUserInfo;
    }

    /**
     * Null when no user info is available or any step throws.
     */
    public String getSSOUserID(String appID) {
        String strUserID = null;
        try {
            UserInfo objUserInfo = getSSOUserInfo(appID);
            if (objUserInfo != null) {
                strUserID = objUserInfo.getUID();
            }
        } catch (Exception e) {
            Log.w(TAG, "getSSOUserID error", e);
        }
        return strUserID;
    }

    /**
     * The package name is stored statically on SSOAuthManager, so it reaches beyond this instance;
     * since getMoaPackageName never returns empty, it is always set.
     */
    public SSOAuthManager getSSOAuthManager(String appID) {
        SSOAuthManager objSSOAuthManager = new SSOAuthManager(getContext(), appID, false);
        String strMoaPackageName = getMoaPackageName();
        if(StringUtil.isNotEmpty(strMoaPackageName)) {
            SSOAuthManager.setMoaPackageName(strMoaPackageName);
        }
        return objSSOAuthManager;
    }
}
