/*
 * Forwards push registration, status and send requests from an app to a push service reached
 * through Android service binding. getInstance creates one shared object holding the application
 * context and a PushManager, whose getPushEnv value becomes the category of the binding Intent.
 * Binding is asynchronous. While mPushService is null, a request only starts bindService and then
 * returns false or does nothing. A later call succeeds once onServiceConnected has stored the
 * remote interface.
 */
package cn.com.talletia.android.pushclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.pushclient.model.PushMessage;
import cn.com.talletia.android.pushclient.service.IPushService;

public class PushSDK {
	
    private static final String TAG = PushSDK.class.getSimpleName();
    
    private static PushSDK instance = null;
	
	private Context context;
	
    /**
     * Static and assigned only by the first getInstance call. bindService and unbindService read
     * it, and they can rely on it because the private constructor means any instance came through
     * getInstance.
     */
    private static PushManager pushManager;
	
	private PushSDK(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * The context argument is used only when no instance exists yet; later calls return the first
	 * instance and ignore it. The application context is stored so the shared object never holds
	 * on to an Activity.
	 */
	public static PushSDK getInstance(Context context) {
		if (instance == null) {
			instance = new PushSDK(context.getApplicationContext());
			pushManager = PushManager.getInstance(context.getApplicationContext());
		}
		
		return instance;
	}
	
	private IPushService mPushService; 

	/**
	 * This same connection object must be passed to unbindService for Android to match it with the
	 * earlier bind.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(TAG, "onServiceDisconnected");
			mPushService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "onServiceConnected");
			mPushService = IPushService.Stub.asInterface(service); 
		}
		
	};
	

	/**
	 * Returns false in two cases: when the remote call says so, and when no service is connected
	 * yet, because the bind started here only completes later. Remote exceptions are logged and
	 * also give false.
	 */
	public synchronized boolean register(String userId, String appId, String packageName) {
		boolean isSuccess = false;
    	try {
			if (mPushService == null) {
				Log.i(TAG, "mPushService is  null , try to bind mPushService");
				bindService();
			} else {
				isSuccess = mPushService.register(null, userId, appId, packageName);
			}
		} catch (Exception e) {
			Log.e(TAG, "register error", e);
		}
		
		return isSuccess;
	}

	/**
	 * setPackage limits the Intent to services in this app's own package, and BIND_AUTO_CREATE
	 * starts the service if it is not running. The connection result arrives later through conn.
	 */
	public void bindService() {
		try {
			Intent i = new Intent("cn.com.talletia.emm.push.service.action.PUSH_SERVICE");
			i.addCategory(pushManager.getPushEnv());
			i.setPackage(context.getPackageName());
			context.bindService(i, conn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.w(TAG, "bindService error");
		}
	}

	public void unbindService() {
		try {
			Intent i = new Intent("cn.com.talletia.emm.push.service.action.PUSH_SERVICE");
			i.addCategory(pushManager.getPushEnv());
			context.unbindService(conn);
		} catch (Exception e) {
			Log.w(TAG, "unbindService error");
		}
	}
	
	public synchronized boolean unregister(String userId, String appId, String packageName) {
		boolean isSuccess = false;
		if (mPushService == null) {
			Log.i(TAG, "mPushService is  null , try to bind mPushService");
			bindService();
		} else {
			try {
				isSuccess = mPushService.unregister(null, userId, appId, packageName);
			} catch (Exception e) {
				Log.e(TAG, "unregister error", e);
			}
		}
		
		return isSuccess;
	}
	
	public synchronized boolean hasRegister(String userId, String appId, String packageName) {
		boolean isSuccess = false;
    	try {
			if (mPushService == null) {
				Log.i(TAG, "mPushService is  null , try to bind mPushService");
				bindService();
			} else {
				isSuccess = mPushService.queryRegister(null, userId, appId, packageName);
			}
		} catch (Exception e) {
			Log.e(TAG, "unregister error", e);
		}
		
    	return isSuccess;
	}
	
	public synchronized boolean isChannelOpen() {
		boolean isSuccess = false;
    	try {
			if (mPushService == null) {
				Log.i(TAG, "mPushService is  null , try to bind mPushService");
				bindService();
			} else {
				isSuccess = mPushService.isChannelOpen(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "isChannelOpen error", e);
		}
		
		return isSuccess;
	}
	
	/**
	 * When no service is connected, the message is neither sent nor kept; binding starts and the
	 * caller must send it again.
	 */
	public synchronized void sendMessage(String userId, String appId, String packageName, PushMessage msg) {
    	try {
			if (mPushService == null) {
				Log.i(TAG, "mPushService is  null , try to bind mPushService");
				bindService();
			} else {
				mPushService.sendMessage(null, userId, appId, packageName, msg);
			}
		} catch (Exception e) {
			Log.e(TAG, "sendMessage error", e);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
