/*
 * Parcelable body of a push message, holding an application payload string, an optional
 * notification and an extension string. The extension is JSON text. The ITPWeb checks parse it
 * into ITPWEBMessageECT through JsonUtil on every call, with no caching, and hand the question on
 * to that object.
 */
package cn.com.talletia.android.pushclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;

/**
 * The message body object.
 *
 */
public class MessageData implements Parcelable {

	/**
	 * MCT: Application specific message data.
	 */
	private String MCT;
	
	/**
	 * NCT: Message notification, present only if the message is a notify message.
	 */
	private MessageNotify NCT;
	
	/**
	 * ECT: Extension content, can be empty.
	 */
	private String ECT;
	
	public void readFromParcel(Parcel source) {
		this.MCT = source.readString();
		// The MessageNotify class loader lets the Parcel find that class's CREATOR; an NCT written
		// as null reads back as null.
		this.NCT = source.readParcelable(MessageNotify.class.getClassLoader());
		this.ECT = source.readString();
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.MCT);
        // NCT may be null here, which is how a message without a notification travels;
        // PushMessage.isNotifyMsg relies on that null.
        dest.writeParcelable(this.NCT, flags);
        dest.writeString(this.ECT);
    }
    
    public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData> () {
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }

        public MessageData createFromParcel(Parcel source) {
            return new MessageData(source);
        }
    };
	
	public MessageData () {}
	
	public MessageData (Parcel source) {
		readFromParcel(source);
	}
	
	/**
	 * Returns false for an empty ECT, for a null parse result, and when parsing throws; in that
	 * last case only a log line records it.
	 */
	public boolean isITPWebAppMsg() {
		
        
        boolean isITPWebMsg = false;
		
		try {
			if (!StringUtil.isEmpty(ECT)) {
		        
		        ITPWEBMessageECT objITPWEBMessageECT = JsonUtil.fromJson(ECT, ITPWEBMessageECT.class);
		        if (objITPWEBMessageECT != null) {
		        	
		        	isITPWebMsg = objITPWEBMessageECT.isITPWebAppMsg();
		        }
			}
		} catch (Exception e) {
			Log.e(MessageData.class.getSimpleName(), "isITPWebMsg error");
		}
		
		return isITPWebMsg;
	}
	
	/**
	 * Follows the same parsing path as isITPWebAppMsg and returns null for an empty, unparseable
	 * or non-web ECT.
	 */
	public String getITPWebAppId() {
		
		String itpWebAppId = null;
		
		try {
			if (!StringUtil.isEmpty(ECT)) {
		        
		        ITPWEBMessageECT objITPWEBMessageECT = JsonUtil.fromJson(ECT, ITPWEBMessageECT.class);
		        if (objITPWEBMessageECT != null) {
		        	
		        	itpWebAppId = objITPWEBMessageECT.getITPWebAppId();
		        }
			}
		} catch (Exception e) {
			Log.e(MessageData.class.getSimpleName(), "getITPWebAppId error");
		}
		
		return itpWebAppId;
	}

	public String getMCT() {
		return MCT;
	}

	public void setMCT(String mCT) {
		MCT = mCT;
	}

	public MessageNotify getNCT() {
		return NCT;
	}

	public void setNCT(MessageNotify nCT) {
		NCT = nCT;
	}

	public String getECT() {
		return ECT;
	}

	public void setECT(String eCT) {
		ECT = eCT;
	}
	
}
