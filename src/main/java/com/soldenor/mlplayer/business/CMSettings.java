/*
 * Process-wide access to settings held by a native object. GetInstance creates a single instance
 * on its first call. Every getter, setter, Load, Save and Logout call goes straight to native
 * code, so the Java class keeps no copies of the values. Unlike the callback-based wrappers, it
 * passes no reference of itself to native code and raises no events.
 */
package com.soldenor.mlplayer.business;

public class CMSettings {
	/**
	 * Assigned by GetInstance and never reset here, so the instance stays reachable through this
	 * static field.
	 */
	private static CMSettings gCMSettings = null;
	protected int mNativeObj = 0;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CMSettings GetInstance() {
		if (gCMSettings == null) {
			gCMSettings = new CMSettings();
		}
		return gCMSettings;
	}

	protected CMSettings() {
		nativeConstructor();
	}

	/**
	 * Each read queries the native object directly, so a value reflects whatever native code
	 * currently holds.
	 */
	public native int GetPlayMode();
	public native int GetFullScreenMode();
	public native String GetCryptoPassword();
	public native int GetBufTime();
	public native boolean GetAutoLogin();
	public native boolean GetNewContent();
	public native boolean GetAutoLoadMore();
	public native int GetRotation();
	public native boolean DeleteCache();
	public native String GetDefautlEnterpriseTitle();
	public native String GetDefautlEnterpriseSlogan();
	public native String GetDefautlEnterpriseID();
	public native String GetUserId();
	public native String GetXMPPHostname();
	public native String GetXMPPJid();
	public native String GetXMPPManager();
	public native String GetXMPPPwd();
	public native String GetUserName();
	public native String GetUserPass();
	public native boolean GetShake();
	public native String GetSID();
	public native String GetTimestamp();
	public native String GetUID();
	public native int GetAPId();
	public native String GetToken();
	public native boolean GetSelServer();
	public native String GetCustomer();
	public native String GetCenterServerUrl();
	public native String GetServerUrl();

	public native boolean Load();

	/**
	 * Overload that passes a tag and a password through to native code.
	 */
	public native boolean Load(String tag, String pwd);

	public native boolean LogoutWithClearSid();

	public native boolean Logout();

	public native boolean Save();

	/**
	 * Each setter writes to the native object; nothing is cached on the Java side.
	 */
	public native void SetPlayMode(int pMode);
	public native void SetFullScreenMode(int nFullScreenMode);
	public native void SetCryptoPassword(String sPwd);
	public native void SetBufTime(int nTime);
	public native void SetAutoLogin(boolean enabled);
	public native void SetNewContent(boolean enabled);
	public native void SetAutoLoadMore(boolean enabled);
	public native void SetUserId(String value);
	public native void SetXMPPHostname(String hostname);
	public native void SetXMPPJid(String jid);
	public native void SetXMPPManager(String value);
	
	public native void SetXMPPPwd(String value);
	public native void SetUserName(String value);
	public native void SetUserPass(String value);
	public native void SetShake(boolean enabled);
	public native void SetSID(String sid);
	public native void SetTimestamp(String value);
	public native void SetUID(String value);
	public native void SetAPId(int value);
	public native void SetToken(String value);
	public native void SetSelServer(boolean enabled);
	public native void SetCustomer(String value);
	public native void SetCenterServerUrl(String value);
	public native void SetServerUrl(String value);
	
	/**
	 * Skips nativeConstructor, so an object built this way has no native part created by this
	 * class.
	 */
	protected CMSettings(int nativeObj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeDestructor();

	private native void nativeConstructor();
}
