/*
 * Parcelable notification part of a push message, with alert text, a badge and a sound, all kept
 * as strings. Its presence inside MessageData is what marks a push message as a notification.
 */
package cn.com.talletia.android.pushclient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message notification object.
 *
 */
public class MessageNotify implements Parcelable {

	/**
	 * Alert: General notice text information.
	 */
	private String Alert;
	
	/**
	 * Badge: Badge value.
	 */
	private String Badge;
	
	/**
	 * Sound: Sound type.
	 */
	private String Sound;
	
	/**
	 * Reads Alert, Badge and Sound in the order writeToParcel wrote them; a mismatch would shift
	 * values between fields.
	 */
	public void readFromParcel(Parcel source) {
		this.Alert = source.readString();
		this.Badge = source.readString();
		this.Sound = source.readString();
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Alert);
        dest.writeString(this.Badge);
        dest.writeString(this.Sound);
    }
    
    /**
     * Android needs this static field to recreate the object from a Parcel, including when
     * MessageData reads NCT.
     */
    public static final Parcelable.Creator<MessageNotify> CREATOR = new Parcelable.Creator<MessageNotify> () {
        public MessageNotify[] newArray(int size) {
            return new MessageNotify[size];
        }

        public MessageNotify createFromParcel(Parcel source) {
            return new MessageNotify(source);
        }
    };
	
	public MessageNotify() {}
	
	public MessageNotify (Parcel source) {
		readFromParcel(source);
	}
	
	public String getAlert() {
		return Alert;
	}

	public void setAlert(String alert) {
		Alert = alert;
	}

	public String getBadge() {
		return Badge;
	}

	public void setBadge(String badge) {
		Badge = badge;
	}

	public String getSound() {
		return Sound;
	}

	public void setSound(String sound) {
		Sound = sound;
	}
	
}
