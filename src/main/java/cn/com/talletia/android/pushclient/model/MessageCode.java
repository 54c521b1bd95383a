/*
 * Parcelable status code of a push message. CC holds the answer code and CM its description, and
 * isSuccess compares CC with the shared success constant.
 */
package cn.com.talletia.android.pushclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.talletia.android.pushclient.constants.PushConstants;

/**
 * A message code object.
 *
 */
public class MessageCode implements Parcelable {

	/**
	 * CC: 应答码，"0000" 表示成功
	 */
	private String CC;
	
	/**
	 * CM: 应答描述
	 */
	private String CM;
	
	/**
	 * Fields must be read in the order writeToParcel writes them; swapping them would put the
	 * description into CC.
	 */
	public void readFromParcel(Parcel source) {
		this.CC = source.readString();
		this.CM = source.readString();
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.CC);
        dest.writeString(this.CM);
    }
    
    /**
     * Android uses this field to rebuild the object on the receiving side, going through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<MessageCode> CREATOR = new Parcelable.Creator<MessageCode> () {
        public MessageCode[] newArray(int size) {
            return new MessageCode[size];
        }

        public MessageCode createFromParcel(Parcel source) {
            return new MessageCode(source);
        }
    };
	
	public MessageCode() {}
	
	public MessageCode (Parcel source) {
		readFromParcel(source);
	}
	
	public boolean isSuccess() {
		// A null CC gives false.
		return PushConstants.RC_CODE_SUCCESS.equals(CC);
	}

	public String getCC() {
		return CC;
	}

	public void setCC(String cC) {
		CC = cC;
	}

	public String getCM() {
		return CM;
	}

	public void setCM(String cM) {
		CM = cM;
	}
	
}
