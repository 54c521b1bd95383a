/*
 * Parcelable header of a push message, carrying message, user, app and device ids, a feedback flag
 * and a device type. All six strings go through the parcel in one fixed order, and needFeedBack
 * reads the flag.
 */
package cn.com.talletia.android.pushclient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PushMsg message header object.
 *
 */
public class MessageHeader implements Parcelable {

	/**
	 * MID: Push Msg ID
	 */
	private String MID;
	
	/**
	 * UID: Push User ID
	 */
	private String UID;
	
	/**
	 * ISFB: Need to feedback
	 * <li> 1 need feedback
	 * <li> otherwise no need to feedback
	 */
	private String ISFB;
	
	/**
	 * FMAID: Push Application ID
	 */
	private String FMAID;
	
	/**
	 * DID: Device ID
	 */
	private String DID;
	/**
	 * DT: 设备类型（APP反馈时统一传“2”）
	 */
	private String DT = "2";
	
	/**
	 * The order MID, UID, ISFB, FMAID, DID, DT must match writeToParcel exactly, because parcel
	 * strings carry no field names.
	 */
	public void readFromParcel(Parcel source) {
		this.MID = source.readString();
		this.UID = source.readString();
		this.ISFB = source.readString();
		this.FMAID = source.readString();
		this.DID = source.readString();
		// This replaces the "2" default with whatever was written, including null.
		this.DT = source.readString();
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.MID);
        dest.writeString(this.UID);
        dest.writeString(this.ISFB);
        dest.writeString(this.FMAID);
        dest.writeString(this.DID);
        dest.writeString(this.DT);
    }
    
    public static final Parcelable.Creator<MessageHeader> CREATOR = new Parcelable.Creator<MessageHeader> () {
        public MessageHeader[] newArray(int size) {
            return new MessageHeader[size];
        }

        public MessageHeader createFromParcel(Parcel source) {
            return new MessageHeader(source);
        }
    };
	
	/**
	 * Only this constructor keeps DT at its default; the Parcel constructor takes DT from the
	 * data.
	 */
	public MessageHeader() {}
	
	public MessageHeader (Parcel source) {
		readFromParcel(source);
	}

	public boolean needFeedBack() {
		// Only the exact string "1" gives true; null, "0" or "01" all give false.
		return "1".equals(ISFB);
	}
	
	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}

	public String getUID() {
		return UID;
	}

	public void setUID(String uID) {
		UID = uID;
	}

	public String getISFB() {
		return ISFB;
	}

	public void setISFB(String iSFB) {
		ISFB = iSFB;
	}

	public String getFMAID() {
		return FMAID;
	}

	public void setFMAID(String fMAID) {
		FMAID = fMAID;
	}

	public String getDID() {
		return DID;
	}

	public void setDID(String dID) {
		DID = dID;
	}

	public String getDT() {
		return DT;
	}

	public void setDT(String dT) {
		DT = dT;
	}
}
