package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TGroupInfoItem {
	private static final String TAG = "TGroupInfoItem-Java";
	protected int mNativeObj = 0;
	private int mJniData = 0;
	/**
	 * Receives codes 1 and 2 from the handler and is read on the main thread; m_pListener2
	 * receives code 3.
	 */
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;
	/**
	 * Bound to the main looper, so listener methods run on the main thread whichever thread posts
	 * the message. Code 1 maps to OnUpdateDataProgress, 2 to OnUpdateDataFinish and 3 to
	 * OnRequestFinish, each called with arg1; arg2 is ignored and other codes are only logged.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			switch (message.what) {
			default:
				Log.e("TGroupInfoItem-Java", "[ TGroupInfoItem handleMessage ] Unknown type: " + message.what);
				break;
			case 1:
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(message.arg1);
				break;
			case 2:
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(message.arg1);
				break;
			case 3:
				if (m_pListener2 != null)
					m_pListener2.OnRequestFinish(message.arg1);
				break;
			}
		}
	};

	public TGroupInfoItem() {
		// A weak reference does not keep this object reachable for whoever stores it, so finalize,
		// and with it nativeDestructor, can still run.
		nativeConstructor(new WeakReference<TGroupInfoItem>(this));
	}

	protected TGroupInfoItem(int nativeObj) {
	}

	/**
	 * Private, with no Java caller. It expects the weak reference form given to nativeConstructor,
	 * and if the object has already been collected it logs and drops the event. Example:
	 * callback(ref, 3, 0, 7) posts a message with what 3, arg1 0 and arg2 7, and on the main
	 * thread m_pListener2.OnRequestFinish(0) then runs.
	 */
	private static void callback(Object objWeak, int msg, int ext1, int ext2) {
		TGroupInfoItem obj = ((WeakReference<TGroupInfoItem>) objWeak).get();
		if (obj == null) {
			Log.e("TGroupInfoItem-Java", "TGroupInfoItem obj from callback is null");
			return;
		}
		Message m = obj.mHandler.obtainMessage(msg, ext1, ext2, null);
		obj.mHandler.sendMessage(m);
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object weakThis);

	private native void nativeDestructor();

	public native boolean AcceptUserApply(String userId);

	public native boolean ApplyEnterGroup(String reason);

	public native void Cancel();

	public native TGroupInfoItem CopyFromTGroupInfoItem(TGroupInfoItem source);

	public native boolean DisbandGroup();

	public native boolean ExitGroup();

	public native String GetDescription();

	public native int GetFlag();

	public native String GetID();

	public native String GetIconUrl();

	public native int GetIsOccupant();

	public native String GetJID();

	public native String GetName();

	public native String GetNickName();

	public native String GetOwner();

	public native String GetOwnerId();

	public native String GetPwd();

	public native String GetRoomNumber();

	public native int GetUserCount();

	public native boolean InviteToGroup(String users);

	public native boolean KickGroupOccupant(String userId);

	public native boolean RefuseUserApply(String userId, String reason);

	public native boolean RemoveGroupAdmin(String userId);

	public native boolean RequestDetailInfo();

	public native boolean RequestEnterGroup(String password);

	public native boolean SetDescription(String description);

	public native boolean SetFlag(int flag);

	public native boolean SetGroupAdmin(String userId);

	public native boolean SetID(String id);

	public native boolean SetIconUrl(String iconUrl);

	public native boolean SetIsOccupant(int isOccupant);

	public native boolean SetJID(String jid);

	public native boolean SetName(String name);

	public native boolean SetNickName(String nickName);

	public native boolean SetOwner(String owner);

	public native boolean SetOwnerId(String ownerId);

	public native boolean SetPwd(String pwd);

	public native boolean SetRoomNumber(String roomNumber);

	/**
	 * Stores the listeners in the fields the handler reads, then passes the same objects to native
	 * code; null is allowed and makes the handler skip those events.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pDataListener, IMCommon.IMSimpleResultListener pResultListener) {
		m_pListener1 = pDataListener;
		m_pListener2 = pResultListener;
		this.nativeSetListener(pDataListener, pResultListener);
	}

	public native boolean SetUserCount(int userCount);

	public native boolean UploadHead(String filePath);

	public native void nativeSetListener(Object pDataListener, Object pResultListener);

	public native boolean updateGruopInfoWithDesc(String desc);

	public native boolean updateGruopInfoWithName(String name);

	public native boolean updateGruopInfoWithPermis(String permission);
}
