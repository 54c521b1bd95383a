package com.soldenor.mlplayer.business;

public class TContactsItem {
	protected int mNativeObj = 0;

	public TContactsItem() {
		nativeConstructor();
	}

	protected TContactsItem(int nativeObj) {
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();

	private native void nativeDestructor();

	public native String GetDep();

	public native String GetEmail();

	public native String GetFax();

	public native String GetID();

	public native String GetIcon();

	/**
	 * The manager indicator is an int rather than a boolean, matching SetIsManager, and no Java
	 * code here gives particular values a meaning.
	 */
	public native int GetIsManager();

	public native String GetJid();

	public native String GetMobilenumber();

	public native String GetName();

	public native String GetOrg();

	public native String GetPhonenumber();

	public native String GetPosition();

	public native String GetSex();

	public native String GetShortnumber();

	public native boolean SetDep(String dep);

	public native boolean SetEmail(String email);

	public native boolean SetFax(String fax);

	public native boolean SetID(String id);

	public native boolean SetIcon(String icon);

	public native boolean SetIsManager(int isManager);

	public native boolean SetJid(String jid);

	public native boolean SetMobilenumber(String mobileNumber);

	public native boolean SetName(String name);

	public native boolean SetOrg(String org);

	public native boolean SetPhonenumber(String phoneNumber);

	public native boolean SetPosition(String position);

	public native boolean SetSex(String sex);

	public native boolean SetShortnumber(String shortNumber);
}
