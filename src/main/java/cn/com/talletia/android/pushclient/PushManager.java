/*
 * Keeps the push client's settings and each user's push app registrations for this Android app. A
 * single instance, made by getInstance, reads key/value settings from an XML resource through
 * ResourceUtil into the static PushConfig, then loads the stored registration list into a static
 * cache. Each register and unregister call reads the list from a file, edits it, writes the whole
 * list back through FileStorageManager and then refreshes the cache. checkPushMessage checks
 * incoming messages against that cache, and the start and stop methods send an intent to the push
 * service inside this app's own package. The registration file name is built from the configured
 * master app id and environment, so config must succeed before registration reads and writes point
 * at a real file.
 */
package cn.com.talletia.android.pushclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.talletia.android.common.asynctask.AsyncTaskManager;
import cn.com.talletia.android.common.asynctask.BaseAsyncTask;
import cn.com.talletia.android.common.asynctask.BaseAsyncTaskResult;
import cn.com.talletia.android.common.util.DateUtil;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.filestorage.FileStorageManager;
import cn.com.talletia.android.pushclient.biz.appreg.resp.RegAppFeedbackContent;
import cn.com.talletia.android.pushclient.biz.appreg.resp.RegAppFeedbackContent.RegAppItem;
import cn.com.talletia.android.pushclient.config.PushConfig;
import cn.com.talletia.android.pushclient.model.CheckPushMessageResult;
import cn.com.talletia.android.pushclient.model.PushAppReg;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.resource.util.ResourceUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title : 提供推送功能服务
 * </p>
 * <p>
 * Description : 提供注册、及初始化等功能
 * </p>
 */
public class PushManager {

	private static final String TAG = PushManager.class.getSimpleName();
	
	/**
	 * Holds the one instance, created on first use by either getInstance overload. Whichever
	 * overload runs first decides which XML resource is loaded, and later calls ignore their
	 * arguments.
	 */
	private static PushManager instance = null;
    
    /**
     * Starts as the application context and is used for file storage, package lookups and starting
     * or stopping the service. setContext can replace it.
     */
    private Context mContext = null;
    
    /** xml 资源文件ID */
    private int pushServerConfXmlId;
    
    /** 工具类 */
    private ResourceUtil resourceUtil;
    
    /** 心跳时间间隔,单位：毫秒 */
    private static long heartbeatInterval = 3 * 60 * 1000;

    /** 应用注册数据 */
    private static List<PushAppReg> pushAppRegList = null;
    
    /** 客户端配置信息存储目录  */
    private static final String CONFIG_DATA_FILE_DIR = ".cn.com.talletia.emm.push.config";
    
    /**
     * getRegConfigFileName joins this to the master app id and the env. For example, master id
     * "A1" and env "prod" give "A1_prod_push.cfg".
     */
    private static final String CONFIG_DATA_FILE_NAME_SUFFIX = "push.cfg";
    
    /**
	 * <p>
	 * Title : 获得PushManager实例
	 * </p>
	 * <p>
	 * Description : 获得PushManager实例,注意，使用这个方法，请确保已在map_push_server_config.xml中以XML格式
	 * 维护了推送相关配置信息 
	 * </p>
	 */
    public static PushManager getInstance(Context context) {
        // Only the first call builds the instance. It stores the application context rather than
        // the caller's context, so an Activity passed in here is not kept.
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * <p>
     * Title : 获得PushManager实例
     * </p>
     * <p>
     * Description : 获得PushManager实例，XML格式配置 
     * </p>
     */
    public static PushManager getInstance(Context context, int pushServerConfXmlId) {
        // Once an instance exists, from either overload, the given pushServerConfXmlId is ignored
        // and the existing configuration stays.
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext(), pushServerConfXmlId);
        }
        return instance;
    }
    
    /**
     *  构造方法，从 map_push_server_config.xml 读取推送配置
     */
    private PushManager(Context context) {
        this.mContext = context;
        this.resourceUtil = new ResourceUtil(context);
        // Looks up the resource id by name and type, so the app must ship an xml resource named
        // map_push_server_config for this constructor to find a configuration.
        this.pushServerConfXmlId = resourceUtil.getResourceIdResNameAndResType("map_push_server_config", "xml");
        //开始配置初始化工作
        this.config(this.pushServerConfXmlId);
    }
    
    /**
     * <p>
     * Title : 构造方法
     * </p>
     * <p>
     * Description : 使用指定的XML资源ID读取推送配置
     * </p>
     */
    private PushManager(Context context, int pushServerConfXmlId) {
        this.mContext = context;
        this.resourceUtil = new ResourceUtil(context);
        // Uses the id the caller gives instead of a lookup by name. The config call that follows
        // reads settings from it.
        this.pushServerConfXmlId = pushServerConfXmlId;
        //开始配置初始化工作
        this.config(this.pushServerConfXmlId);
    }
    
    /**
     *  重启推送服务
     */
    public void restartPushService(){
       Log.d(TAG, "restartPushService");
       // Stop comes before start so that the service is started again after a register call
       // changes the stored registrations. A timestamped line is then written through
       // FileStorageManager.writeFileToDisk.
       stopPushService();
       startPushService();
		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate + " restartPushService");
    }
    
    /**
     * 启动推送服务
     */
    public void startPushService() {
        Log.d(TAG, "startPushService");
        // The action string and the category below must match the intent filter of the push
        // service.
        Intent intent = new Intent("cn.com.talletia.emm.push.service.action.PUSH_SERVICE");

        // The env from PushConfig is added as a category only when it is non-empty. If config
        // returned early, no category is added and the intent may match a different filter.
        String strEnv = this.getPushEnv();

        if (StringUtil.isNotEmpty(strEnv)) {
            intent.addCategory(strEnv);
        }
        String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate + " startPushService");
        // setPackage limits the intent to this app's own package, which Android requires for
        // service intents from Lollipop on.
        intent.setPackage(this.mContext.getPackageName());
        this.mContext.startService(intent);
    }
    
    /**
     * 停止推送服务
     */
    public void stopPushService() {
        Log.d(TAG, "stopPushService");
        // Builds the same intent as startPushService, with the same action, category and package,
        // so stopService targets the same service.
        Intent intent = new Intent("cn.com.talletia.emm.push.service.action.PUSH_SERVICE");
        String strEnv = this.getPushEnv();

        if (StringUtil.isNotEmpty(strEnv)) {
            intent.addCategory(strEnv);
        }
        String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        FileStorageManager.writeFileToDisk(currentDate + " stopPushService");
        intent.setPackage(this.mContext.getPackageName());
        this.mContext.stopService(intent);
    }
    
    /**
     * 当前连接的, 推送服务器网络地址,内网服务地址、外网服务地址 <p>
     * 如果连接到内网，返回内网地址pushServerInnerNetUrl, 
     * 如果连接到外网，返回外网地址 pushServerOuterNetUrl
     * @return
     */
    public String getPushServerUrl(){
        // Delegates to PushConfig, which picks the inner or outer address based on the flag set by
        // configConnectionType, configToInnerNet or configToOuterNet.
        return PushConfig.getPushServerUrl();
    }
    
    /**
     * <p>获得内网地址 </p>
     * @return
     */
    public String getPushServerInnerNetUrl(){
        return PushConfig.getPushServerInnerNetUrl();
    }
    
    /**
     * <p> 获得外网地址 </p>
     * @return
     */
    public String getPushServerOuterNetUrl(){
        return PushConfig.getPushServerOuterNetUrl();
    }
    
    /**
     *  <p> 获得推送环境标识 </p>
     * @return
     */
    public String getPushEnv(){
        return PushConfig.getPushEnv();
    }
    
    /**
     * <p> 获得主控应用ID </p>
     * @return
     */
    public String getPushMasterAppId(){
        return PushConfig.getPushMasterAppId();
    }
    
    /**
     * <p> 获得推送接收APPID </p>
     * @return
     */
    public String getPushReceiveAppId(){
        return PushConfig.getPushReceiveAppId();
    }
    
    /**
     * <p>配置连接网络类型<p>
     * @param isInnerNet
     */
    public void configConnectionType(boolean isInnerNet){
        // Only stores the flag in PushConfig. A running service is not restarted here.
        PushConfig.configConnectionType(isInnerNet);
    }
    
    /**
     *  <p>配置为连接内网地址<p>
     */
    public void configToInnerNet(){
        PushConfig.setInnerNet(true);
    }
    
    /**
     * <p>配置为连接外网地址 </p>
     */
    public void configToOuterNet(){
        PushConfig.setInnerNet(false);
    }
    
    /**
     * <p> 配置方法,程序启动时最先执行这个方法进行推送相关的配置</p>
     */
    public void config(int configXmlResId) {
        try {
            Log.d(TAG, "config start...");

            // Reads the XML resource as a map of key to value. The keys used below are push_env,
            // push_server_url_outer, push_server_url_inner, push_receive_app_id and
            // push_master_app_id.
            Map<String, String> configMap = resourceUtil.getResourceHashMap(configXmlResId);

            Log.d(TAG,"config configMap:" + JsonUtil.toJson(configMap));

            // A null or empty map returns early, so PushConfig is not touched and the registration
            // cache is not loaded.
            if (StringUtil.isEmptyObj(configMap)) {
            	
                Log.w(TAG, "config Map is  null");
                
                return;
            }

            // The whole map is stored before the checks below. If a required key is missing,
            // PushConfig still holds the map but none of the typed fields are set.
            PushConfig.setConfigMap(configMap);

            String pushServerUrlOuter = configMap.get("push_server_url_outer");
            
            String pushServerUrlInner = configMap.get("push_server_url_inner");
            
            String pushEnv = configMap.get("push_env");
            
            String pushReceiveAppId = configMap.get("push_receive_app_id");
            
            String pushMasterAppId = configMap.get("push_master_app_id");
            
            // The keys are checked in order, and the first missing one logs a warning and returns.
            // For example, if push_env is set but push_server_url_outer is empty, only the outer
            // URL is reported, and none of the five setters run.
            if (StringUtil.isEmpty(pushEnv)) {
            	
                Log.w(TAG, "push_env is  null , please config it");
                
                return;
            } else if (StringUtil.isEmpty(pushServerUrlOuter)) {
            	
                Log.w(TAG, "push_server_url_outer is null , please config it");
                
                return;
                
            } else if (StringUtil.isEmpty(pushServerUrlInner)) {
            	
                Log.w(TAG, "push_server_url_inner is null , please config it");
                
                return;
                
            } else if (StringUtil.isEmpty(pushReceiveAppId)) {
            	
                Log.w(TAG, "push_receive_app_id is  null , please config it");
                
                return;
                
            } else if (StringUtil.isEmpty(pushMasterAppId)) {
            	
                Log.w(TAG, "push_master_app_id is  null , please config it");
                
                return;
            }

            // The five values are stored together, and only when every one of them is present.
            PushConfig.setPushEnv(pushEnv);
            PushConfig.setPushServerOuterNetUrl(pushServerUrlOuter);
            PushConfig.setPushServerInnerNetUrl(pushServerUrlInner);
            PushConfig.setPushReceiveAppId(pushReceiveAppId);
            PushConfig.setPushMasterAppId(pushMasterAppId);
            
            // The cache refresh comes last because the file name it reads is built from the env
            // and master app id that were just stored.
            Log.d(TAG, "config finish...");
            
            //将应用注册数据读取到缓存
            this.refreshCacheRegList();
            
        } catch (Exception e) {
        	
            // Any exception during setup is logged and swallowed, so the constructor still
            // finishes and getInstance still returns an instance.
            Log.w(TAG, "config error", e);
        }
    }
    
    /**
     * 用户登录SDK某应用场景,调用此函数，会将用户在SDK应用管理平台注册的应用信息保存，以便后续接收其应用下发的推送消息
     * @param con
     * @param userId
     * @return
     */
    public synchronized boolean register(Context con,String userId) {
        // The app id comes from the configured push_receive_app_id, and the package name comes
        // from the given context.
        String appId = this.getPushReceiveAppId();
        String packageName = con.getPackageName();
        return register(userId, appId, packageName);
    }
    
    /**
     * 用户注销登录SDK某应用场景,调用此函数,会删除推送相关注册信息
     * @param userId
     * @return
     */
    public synchronized boolean unregister(Context con, String userId) {
        String appId = this.getPushReceiveAppId();
        String packageName = con.getPackageName();
        return unregister(userId, appId, packageName);
    }
    
    /**
     * 用户登录SDK某应用场景,调用此函数，会将用户在SDK应用管理平台注册的应用信息保存，以便后续接收其应用下发的推送消息
     * @param userId
     * @return
     */
    public synchronized boolean register(String userId) {
        Context con = mContext;
        // Restarts the push service whenever the result is true. That includes the case where the
        // same entry was already registered, because the three-argument register also returns true
        // then.
        boolean isRegisterSucc = register(con, userId);

        if(isRegisterSucc){
            Log.i(TAG,"new app isRegisterSucc...");
    		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + "register userId = " + userId);
            this.restartPushService();
        }
        return isRegisterSucc;
    }
    
    /**
     * 用户登出SDK某应用场景,调用此函数、会删除推送相关注册信息
     * @param userId
     * @return
     */
    public synchronized boolean unregister(String userId) {
        Context con = mContext;
        return unregister(con, userId);
    }

    /**
     * 用户登录SDK某应用场景,调用此函数，会将用户在SDK应用管理平台注册的应用信息保存，以便后续接收其应用下发的推送消息
     * @param appId
     * @param packageName
     * @return
     */
    public synchronized boolean register(String userId,String appId,String packageName) {
        // Stays true when the entry already exists. Otherwise only the result of saveAppRegData
        // can make it false.
        boolean result = true;
        // All three values must be non-empty. Otherwise nothing is read or written.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(appId)
                || StringUtil.isEmpty(packageName)) {
        	
            Log.d(TAG, "register app null error : userId = " + userId + " appId = " + appId + " packageName = " + packageName);
            
            return false;
        }
        // readAppRegData returns null when nothing is stored or the read fails, so in that case a
        // new empty list is used.
        List<PushAppReg> lstReg = readAppRegData();
        
        if (StringUtil.isEmptyObj(lstReg)) {
        	
            lstReg = new ArrayList<PushAppReg>();
            
        }
        // An exact match on user id, app id and package name means there is nothing to write.
        boolean hasRegister = hasRegister(userId, appId, packageName, lstReg);
        
        Log.d(TAG, "appId = " + appId + "userId = " + userId +  "packageName = " + packageName + "hasRegister = " + hasRegister);

        if (hasRegister) {
        	
            Log.d(TAG, "register hasRegister app appId = " + appId + " packageName = " + packageName + " result = true");
        
        } else {
        	
        	/** 
        	 * 这里处理的是：已经注册过一个appId，现在回来再注册另一个appId覆盖之前这个contextPackage对应的记录。
       	     * 删除同一包名的appid，确保每个应用包名只能注册一个推送APPID 
       	     */
            if (!hasRegister && lstReg != null && !lstReg.isEmpty()) {
            	
                // Removes every entry with this package name, whatever its user or app id, so each
                // package has at most one entry after the add. For example, [(u1,A,p),(u2,B,q)]
                // followed by register(u3,C,p) gives [(u2,B,q),(u3,C,p)].
                Iterator<PushAppReg> iterator = lstReg.iterator();
                
                while (iterator.hasNext()) {
                	
                    PushAppReg item = iterator.next();
                    
                    if (packageName.equals(item.getPackageName())) {
                       iterator.remove();
                    }
                } //end while
            }
            
            // Only the three ids are set here. Whether the new entry counts as synced is left to
            // PushAppReg until updateRegAppsStatus marks it.
            PushAppReg addObj = new PushAppReg();
            
            addObj.setAppId(appId);
            addObj.setPackageName(packageName);
            addObj.setUserId(userId);
            lstReg.add(addObj);
            
            // The whole list overwrites the file. The cache is refreshed afterwards, even if the
            // save failed, so it always reflects what is on disk.
            result = saveAppRegData(lstReg);
            
            Log.d(TAG, "register app appId = " + appId + " packageName = " + packageName + " result = " + result);
            
            this.refreshCacheRegList();
        }

        return result;
    }
    
    /**
     * 用户注销登录SDK某应用场景,调用此函数,会删除推送相关注册信息
     * @param userId
     * @param appId
     * @param packageName
     * @return
     */
    public synchronized boolean unregister(String userId,String appId, String packageName) {
        
        // Returns true when there is nothing stored or no matching entry. It returns false only
        // for an empty argument or a failed save.
        boolean result = true;

        if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(packageName) || StringUtil.isEmpty(userId)) {
            
        	Log.d(TAG, "unregister app null error : userId = " + userId + " appId = " + appId + " packageName = " + packageName);
        	
            return false;
        }

        ArrayList<PushAppReg> lstReg = readAppRegData();

        if (StringUtil.isEmptyObj(lstReg)) {
        	
            Log.d(TAG, "unregister app lstReg null,  appId = " + appId + " packageName = " + packageName + " result = true");
            
        } else {
        
            // The presence check needs the user id to match as well. The removal loop below
            // matches on app id and package name only, so it removes every entry with that pair.
            boolean hasRegister = hasRegister(userId, appId, packageName, lstReg);
            
            if (hasRegister) {
            	
                Iterator<PushAppReg> iteration = lstReg.iterator();
                
                while (iteration.hasNext()) {
                	
                    PushAppReg item = iteration.next();
                    
                    if (appId.equals(item.getAppId()) && packageName.equals(item.getPackageName())) {
                    	
                        iteration.remove();
                        
                    } // end if
                    
                } // end while
                
                // The file is rewritten and the cache refreshed only when a matching entry was
                // found.
                result = saveAppRegData(lstReg);
                
                Log.d(TAG, "unregister app appId = " + appId + " packageName = " + packageName + " result = " + result);
                
                this.refreshCacheRegList();
                
            } else {
            	
                Log.d(TAG, "hasRegister = false, skip unregister .  app appId = " + appId + " packageName = " + packageName);
            }
        }

        return result;
    }
    
    /**
     * 用户注销SDK某应用场景,调用此函数，会取消推送相关注册操作，不再接收推送消息
     * @param userId
     * @param packageName
     * @return
     */
    public synchronized boolean unregister(String userId, String packageName) {
        
        // The user id must be non-empty for the call to go ahead, but removal matches on package
        // name alone.
        boolean result = true;
        if (StringUtil.isEmpty(packageName) || StringUtil.isEmpty(userId)) {
        	
            Log.d(TAG, "unregister app null error : packageName = " + packageName + " userId = " + userId);
            
            return false;
        }

        ArrayList<PushAppReg> lstReg = readAppRegData();

        if (StringUtil.isEmptyObj(lstReg)) {
            
        	Log.d(TAG, "unregister app lstReg null,  packageName = " + packageName + " result = true");
        	
        } else {
        	
            Iterator<PushAppReg> iterator = lstReg.iterator();
            
            while (iterator.hasNext()) {
            	
                PushAppReg item = iterator.next();
            	
                if (packageName.equals(item.getPackageName())) {
                    iterator.remove();
                } // end if
            } // end while

            // Saves even if no entry matched. The list is written back unchanged in that case.
            result = this.saveAppRegData(lstReg);

            Log.d(TAG, "unregister app appId = " + packageName + " result = " + result);
            
            this.refreshCacheRegList();
        }

        return result;
    }
    
    /**
     * <p>判断应用注册信息是否已经存在此次注册信息</p>
     * @param userId
     * @param appId
     * @param packageName
     * @return
     */
    public synchronized boolean hasRegister(String userId,String appId, String packageName) {
        // Reads the file directly rather than the static cache, so it sees the latest saved state.
        return this.hasRegister(userId, appId, packageName, this.readAppRegData());
    }
    
    /**
     * <p>判断应用注册信息是否已经存在此次注册信息</p>
     * @param userId
     * @param appId
     * @param packageName
     * @return
     */
    public synchronized boolean hasRegister(String userId,String appId, String packageName, List<PushAppReg> regApps) {
    	
        boolean result = false;
        
        // A null or empty list returns false before the arguments are even checked.
        if(StringUtil.isEmptyObj(regApps)){
        	
            return result;
        }
        
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(appId) || StringUtil.isEmpty(packageName)) {
            
            Log.d(TAG, "hasRegister app null error : userId = " + userId + " appId" + appId + " packageName = " + packageName);
            
            return result;
        }

        for (PushAppReg item : regApps) {
        	
            // All three fields must match exactly, and the first match returns true.
            if (userId.equals(item.getUserId()) && appId.equals(item.getAppId()) && packageName.equals(item.getPackageName())) {
                return true;
            } // end if
        } //end for
        
        return result;
    }

    /**
     * 用户注销某应用久未使用等场景，删除相关注册信息
     * 
     * @param packageName
     * @return
     */
    public synchronized boolean unregisterByPackageName(String packageName) {
        
    	// Same removal by package name as the two-argument unregister, with no user id needed.
    	// clearUninstalledRegApps uses it for packages that are no longer installed.
    	boolean result = true;

        if (StringUtil.isEmpty(packageName)) {
            
        	Log.d(TAG, "unregisterByPackageName app null error : packageName = " + packageName);
        	
            return false;
            
        }

        ArrayList<PushAppReg> lstReg = this.readAppRegData();

        if (StringUtil.isEmptyObj(lstReg)) {
            
        	Log.d(TAG, "unregisterByPackageName app lstReg null  packageName = " + packageName + " result = true");
        	
        } else {
        	
            Iterator<PushAppReg> iterator = lstReg.iterator();
            
            while (iterator.hasNext()) {
            	
                PushAppReg item = iterator.next();
            	
                if (packageName.equals(item.getPackageName())) {
                	
                    iterator.remove();
                    
                } //end if
                
            } //end while

            result = saveAppRegData(lstReg);

            Log.d(TAG, "unregisterByPackageName app  packageName = " + packageName + " result = " + result);
            
            this.refreshCacheRegList();
        }

        return result;
    }
    
    /**
     * <p>刷新推送APPID注册信息，用于下发推送消息时进行判断消息的有效性</p>
     */
    public void refreshCacheRegList() {
        Log.d(TAG, "refreshCacheRegList start...");
        // Replaces the static cache that checkPushMessage reads. It becomes null when the file is
        // missing, empty or unreadable.
        pushAppRegList = this.readAppRegData();
        Log.d(TAG, "refreshCacheRegList: " + JsonUtil.toJson(pushAppRegList));
    }
    
    /**
     * 获取应用注册数据文件名称
     * @return
     */
    public String getRegConfigFileName(){
        
        // Depends on values set in config. The same instance always builds the same name as long
        // as PushConfig's env and master id do not change.
        String strFileName = this.getPushMasterAppId() + "_"  + this.getPushEnv() + "_" + CONFIG_DATA_FILE_NAME_SUFFIX;
        
        return strFileName;
    }
    
    /**
     * <p>保存应用应用注册信息</p>
     * @param data
     * @return
     */
    public synchronized boolean saveAppRegData(List<PushAppReg> data) {
        
    	// Starts as false and stays false if serializing or writing throws. Otherwise it takes the
    	// value returned by encryptStringToFile.
    	boolean result = false;
    	
        try {
            Log.d(TAG, "saveAppRegData start");
            
            String strDir = CONFIG_DATA_FILE_DIR;
            
            String strFileName = getRegConfigFileName();
            
            // The whole list is serialized to JSON and written under CONFIG_DATA_FILE_DIR with the
            // name from getRegConfigFileName.
            String strJson = JsonUtil.toJson(data);
            
            FileStorageManager fm = new FileStorageManager(mContext);
            
            result = fm.encryptStringToFile(strDir, strFileName, strJson);
            
            Log.d(TAG, "saveAppRegData finish");
            
        } catch (Exception e) {
        	
            Log.e(TAG, "saveAppRegData error", e);
        }

        return result;
    }
    
    /**
     * <p>读取应用应用注册信息</p>
     * @return
     */
    public ArrayList<PushAppReg> readAppRegData() {
    	
    	String strJson = null;
    	
        try{
            String strDir = CONFIG_DATA_FILE_DIR;
            
            String strFileName = getRegConfigFileName();
                      
            FileStorageManager fm = new FileStorageManager(mContext);
            
            // Any exception while reading is logged and leaves strJson null, which leads to the
            // null return below.
            strJson = fm.decryptStringFromFile(strDir, strFileName);

        } catch (Exception e){
        	
            Log.e(TAG,"readAppRegData  error", e);
            
        }
        
        // Returns null, not an empty list, when nothing was read. Callers test the result with
        // StringUtil.isEmptyObj before using it.
        if(StringUtil.isEmpty(strJson)){
        	
        	return null;
        	
        }
        
        // The anonymous TypeToken subclass keeps the generic element type, so the JSON is parsed
        // into PushAppReg objects.
        TypeToken<ArrayList<PushAppReg>> typeToken = new TypeToken<ArrayList<PushAppReg>>() {};
        
        ArrayList<PushAppReg> regApps = JsonUtil.fromJson(strJson, typeToken);
        
        return regApps;
    }
    
    /**
     * <p> 读取未同步的 应用注册信息　</p>
     */
    public ArrayList<PushAppReg> readUnSyncAppRegData() {
        
        // Returns null when nothing is stored. When every entry is synced, it returns an empty
        // list instead.
        ArrayList<PushAppReg> lstResult = readAppRegData();
        
        if(StringUtil.isEmptyObj(lstResult)){
        	
            return null;
        }
        
        ArrayList<PushAppReg> lstUnSync = new ArrayList<PushAppReg>();
        
        for(PushAppReg item : lstResult){
        	
            // Keeps the entries whose hasSyncWithServer is false, in their stored order.
            if(!item.hasSyncWithServer()){
            	
                lstUnSync.add(item);
            }
        }

        return lstUnSync;
    }
    
    /**
     * <p>删除未安装APP 的注册信息　</p>
     * @param con
     */
    public void clearUninstalledRegApps(Context con) {
    	
        // The check runs in a background task through AsyncTaskManager, so this method returns
        // before any entries are removed.
        BaseAsyncTask<Object,Object,Object> ast = new BaseAsyncTask<Object,Object,Object>(mContext, false) {

            @Override
            protected BaseAsyncTaskResult<Object> doInBackgroundInner(Object... params) throws Throwable {

                Log.d(TAG, "clearUninstalledRegApps start");
                BaseAsyncTaskResult<Object> result = new BaseAsyncTaskResult<Object>();
                
                try {
                	
                    // Only non-system packages are compared. If that list comes back empty, no
                    // entries are removed.
                    List<PackageInfo> lstLocalApps = loadAllLocalInstalledApps();
                    
                    if(StringUtil.isNotEmptyObj(lstLocalApps)){
                        ArrayList<PushAppReg> lstRegApps = readAppRegData();
                        
                        if(StringUtil.isNotEmptyObj(lstRegApps)){
                        	
                            for(PushAppReg item : lstRegApps){
                            	
                                boolean ifExist = false;
                                
                                for(PackageInfo localItem : lstLocalApps){
                                	
                                    // Compares each registered package name with the installed
                                    // package names. A match logs a timestamped line and ends the
                                    // inner search.
                                    if(item.getPackageName().equals(localItem.packageName)){
                                    	
                                		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                                        FileStorageManager.writeFileToDisk(currentDate + " clearUninstalledRegApps start pakcagename = " + item.getPackageName());
                                		
                                        ifExist = true;
                                        
                                        break;
                                    }
                                }
                                
                                if(!ifExist){
                                	
                                    // unregisterByPackageName reads, edits and saves the file
                                    // separately. The outer loop keeps going over the list read
                                    // earlier, which is a different object, so removals do not
                                    // disturb this loop.
                                    unregisterByPackageName(item.getPackageName());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                	
                    Log.e(TAG, "clearUninstalledRegApps error", e);
                }
                
                return result;
            }

            @Override
            protected void onPostExecuteSuccess(final BaseAsyncTaskResult<Object> result) {
            	
                Log.d(TAG, "clearUninstalledRegApps finish");
                
            }
            
        };
        
        AsyncTaskManager.execute(ast);

    }
    
    /**
     * <p> 获取本地已安装的非系统应用　</p>
     * @return
     */
    protected List<PackageInfo> loadAllLocalInstalledApps() {
    	
        // Flag 0 asks for basic PackageInfo for every installed package.
        List<PackageInfo> lstPackageInfo = mContext
                .getApplicationContext()
                .getPackageManager()
                .getInstalledPackages(0);

        List<PackageInfo> lstLocalApps = new ArrayList<PackageInfo>();

        if (lstPackageInfo != null) {
        	
            for (PackageInfo packageInfo : lstPackageInfo) {
            	
                // Keeps a package only when its FLAG_SYSTEM bit is clear, which excludes system
                // apps, including updated ones, since they keep that flag.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                	
                	lstLocalApps.add(packageInfo);
                }
            }
            
            return lstLocalApps;
        }

        return lstLocalApps;
    }

    /**
     * <p> 服务器消息检查　</p>
     * @param msg
     * @return
     */
    public CheckPushMessageResult checkPushMessage(PushMessage msg) {
    	
        String userId = null;
        
        String targetAppId = null;

        // Without a header, both values stay null, and the check below returns the invalid-user
        // result.
        if (msg.getMsgHeader() != null) {
        	
            userId = msg.getMsgHeader().getUID();
            targetAppId = msg.getMsgHeader().getFMAID();
        }

        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(targetAppId)) {
        	
            Log.d(TAG, "onWSMessage userId is null  or targetAppId is null");
            
    		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " onWSMessage userId is null  or targetAppId is null");
            
            // Code "0002" with the push_error_invalid_user_app string is also returned when the
            // cache is null and when no entry matches.
            CheckPushMessageResult result = new CheckPushMessageResult("0002", resourceUtil.getResourceString("push_error_invalid_user_app"));
            
            return result;
        }

        // The cache is null if config never finished or nothing is registered, so every message is
        // rejected until a refresh loads entries.
        if (pushAppRegList == null) {
        	
            Log.d(TAG, "pushAppRegList is null ");
            
    		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " pushAppRegList is null");
            
            CheckPushMessageResult result = new CheckPushMessageResult("0002", resourceUtil.getResourceString("push_error_invalid_user_app"));
            
            return result;
        }

        Log.d(TAG, "userId is " + JsonUtil.toJson(userId));
        Log.d(TAG, "targetAppId is " + JsonUtil.toJson(targetAppId));
        Log.d(TAG, "pushAppRegList is " + JsonUtil.toJson(pushAppRegList));
        

        boolean check = false;

        PushAppReg targetItem = null;

        // Takes the first cached entry whose app id and user id match the header's FMAID and UID.
        // The package name is not compared here.
        for (PushAppReg item : pushAppRegList) {
        	
            if (targetAppId.equals(item.getAppId()) && userId.equals(item.getUserId())) {
            	
                check = true;

                targetItem = item;
                
                break;
            }
        }

        if (!check) {
            Log.d(TAG, "check targetAppId and userId is false ");
            CheckPushMessageResult result = new CheckPushMessageResult("0002", resourceUtil.getResourceString("push_error_invalid_user_app"));
            return result;
        }

        // The matched entry's package must still be installed. If it is, the result is "0000" with
        // the entry attached; if not, the result is "0001" with the push_error_need_install_app
        // string.
        if (checkApkExist(mContext, targetItem.getPackageName())) {

        	CheckPushMessageResult result = new CheckPushMessageResult("0000", resourceUtil.getResourceString("push_success_msg"), targetItem);

            return result;

        } else {
        	
            Log.d(TAG, "checkApkExist is false ");
            
    		String currentDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            FileStorageManager.writeFileToDisk(currentDate + " checkApkExist is false");
            
            CheckPushMessageResult result = new CheckPushMessageResult(
                    "0001", resourceUtil.getResourceString("push_error_need_install_app"));
            
            return result;
        }
    }
    
    /**
     * 注册应用,服务器反馈
     */
    public void onRegAppFromServerFeedback(final PushMessage objMessage) {
    	
        BaseAsyncTask<Object,Object,Object> ast = new BaseAsyncTask<Object,Object,Object>(mContext, false) {

            @Override
            protected BaseAsyncTaskResult<Object> doInBackgroundInner(Object... params) throws Throwable {

                Log.d(TAG, "clearUninstalledRegApps start");
                
                BaseAsyncTaskResult<Object> result = new BaseAsyncTaskResult<Object>();
                
                try {
                	
                   // The feedback is used only when the message reports success and carries data.
                   // Otherwise the task ends with an empty result.
                   if(!objMessage.isSuccess()){
                	   
                        return result;
                   }
                   
                   if(objMessage.getData() == null){
                	   
                       Log.d(TAG, "onRegAppFromServerFeedback objMessage.getData() is null, skip");
                       
                       return result;
                   }

                   // The MCT field holds JSON that is parsed into RegAppFeedbackContent. Its CLIST
                   // items are the app and user pairs to mark as synced.
                   String mct = objMessage.getData().getMCT();
                   
                   RegAppFeedbackContent objFeedback  = JsonUtil.fromJson(mct, RegAppFeedbackContent.class);
                   
                   if(objFeedback == null){
                	   
                       Log.d(TAG, "onRegAppFromServerFeedback objFeedback is null, skip");
                       
                       return result;
                   }
                   
                   List<RegAppItem> lstItem = objFeedback.getCLIST();
  
                   updateRegAppsStatus(lstItem);
                   
                } catch (Exception e) {
                	
                    Log.e(TAG, "onRegAppFromServerFeedback error", e);
                    
                }
                
                return result;
            }

            @Override
            protected void onPostExecuteSuccess(final BaseAsyncTaskResult<Object> result) {
            	
                Log.d(TAG, "clearUninstalledRegApps finish");
                
            }
        };
        AsyncTaskManager.execute(ast);
    }
    
    /**
     *  更新注册应用的状态（已同步）
     */
    public synchronized void updateRegAppsStatus(List<RegAppItem> lstItem){
        
        // A null or empty feedback list leaves the stored file and the cache untouched.
        if(StringUtil.isEmptyObj(lstItem)){
        	
            Log.d(TAG, "updateRegAppsStatus lstItem is null, skip");
            
            return;
        }
        
        List<PushAppReg> lstCache = readAppRegData();

        if(StringUtil.isEmptyObj(lstCache)){
        	
            return;
        }
        
        for(PushAppReg item : lstCache){
        	
            for(RegAppItem upItem : lstItem){
            	
                // Matches an entry on app id and user id. The package name is not compared, and
                // the first matching feedback item ends the inner loop.
                if(item.getAppId().equals(upItem.getAPPID()) 
                        && item.getUserId().equals(upItem.getUID())){
                	
                    item.setHasSyncWithServer();
                    break;
                }
                
            } //next item
        } // end for
        Log.d(TAG, "updateRegAppsStatus new lst Reg Items : " + lstCache);
        
        // The full list is saved with the updated flags, and then the cache is reloaded from the
        // file.
        saveAppRegData(lstCache);
        
        this.refreshCacheRegList();
    }
    
    /**
     * <p> 验证内存是否已安装了apk </p>
     * @param context
     * @param packageName
     * @return
     */
    public boolean checkApkExist(Context context, String packageName) {
    	
        boolean result = false;
        
        if (!StringUtil.isEmpty(packageName)) {
        	
            try {
            	
                // GET_UNINSTALLED_PACKAGES also finds apps that were uninstalled but kept their
                // data. The method returns true unless NameNotFoundException is thrown.
                context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);
                result = true;
                
            } catch (PackageManager.NameNotFoundException e) {
            }
        } // end if
        return result;
    } // end fun
    
    /**
     *获取上下文
     * @return
     */
	public Context getContext() {
		return mContext;
	}

	/**
	 * 设置上下文
	 * @param context
	 */
	public void setContext(Activity context) {
		// Replaces the context used for later file reads, package checks and service intents.
		this.mContext = context;
	}

	/**
	 * 获取工具
	 * @return
	 */
	public ResourceUtil getResourceUtil() {
		return resourceUtil;
	}

	/**
	 * 设置工具
	 * @param resourceUtil
	 */
	public void setResourceUtil(ResourceUtil resourceUtil) {
		this.resourceUtil = resourceUtil;
	}

	/**
	 * 获取配置文件ID
	 * @return
	 */
	public int getPushServerConfXmlId() {
		return pushServerConfXmlId;
	}

	/**
	 * 设置配置文件ID
	 * @param pushServerConfXmlId
	 */
	public void setPushServerConfXmlId(int pushServerConfXmlId) {
		this.pushServerConfXmlId = pushServerConfXmlId;
	}
    
	/**
	 * 获取心跳时间间隔
	 * @return
	 */
    public static long getHeartbeatInterval() {
		// Static, so it is shared by all callers. It defaults to 3 * 60 * 1000 = 180000 ms, and
		// this class does not read it itself.
		return heartbeatInterval;
	}

	/**
	 * 设置心跳时间间隔
	 * @param heartbeatInterval
	 */
	public static void setHeartbeatInterval(long heartbeatInterval) {
		// Changes the static value for every caller of getHeartbeatInterval. No range check is
		// applied.
		PushManager.heartbeatInterval = heartbeatInterval;
	}
    
}
