package com.soldenor.mlplayer.hudong;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.business.TMyTrainItem;

import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * Wraps a group chat room for passing between Android components, built from a group item, a
 * training item, a chat or a Smack RoomInfo. Each constructor fills only the fields its source
 * supplies and leaves the rest at their defaults.
 */
public class RoomInfoWrap implements Parcelable
{
	private String room;
	private String roomID;
	private String description = "";
	private String roomName;
	private String password;
	private String iconUrl;
	private int flag;
	private String subject = "";
	/**
	 * -1 means the count is not known, matching the meaning documented on getOccupantsCount.
	 */
	private int occupantsCount = -1;
	private boolean membersOnly;
	private boolean moderated;
	private boolean nonanonymous;
	private boolean passwordProtected;
	private boolean persistent;
	
	public RoomInfoWrap() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
	 * other shifts every later value. roomID, roomName, password, iconUrl, flag and persistent are
	 * not in the parcel, so a copy rebuilt here has them null, 0 or false.
	 */
	public RoomInfoWrap(Parcel source)
	{
		room = source.readString();
		// Booleans travel as ints: any non-zero value reads back as true.
		membersOnly = source.readInt() != 0;
		moderated = source.readInt() != 0;
		nonanonymous = source.readInt() != 0;
		passwordProtected = source.readInt() != 0;
		description = source.readString();
		subject =  source.readString();
		occupantsCount =  source.readInt();
	}
	
	/**
	 * Takes the room address from the group's JID and the occupant count from its user count. The
	 * membership flags stay false and the subject stays empty.
	 */
	public RoomInfoWrap(TGroupInfoItem gi)
	{
		room = gi.GetJID();
		roomID = gi.GetID();
		roomName = gi.GetName();
		password = gi.GetPwd();
		iconUrl = gi.GetIconUrl();
		flag = gi.GetFlag();
		description = gi.GetDescription();
		occupantsCount = gi.GetUserCount();
	}
	
	/**
	 * Carries only the room address, id, title and password. The description and subject stay
	 * empty and the count stays at -1.
	 */
	public RoomInfoWrap(TMyTrainItem ti)
	{
		room = ti.GetRoomJID();
		roomID = ti.GetRoomID();
		roomName = ti.GetTitle();
		password = ti.GetRoomPwd();
	}
	
	/**
	 * Copies the addressee of the chat as the room, plus the chat's own password.
	 */
	public RoomInfoWrap(CMChat ci)
	{
		room = ci.to.jid;
		roomID = ci.to.id;
		roomName = ci.to.name;
		password = ci.pwd;
	}
	
	/**
	 * Copies the service's disco answer about the room. Description and subject take whatever the
	 * service returned, so they may be null here even though the field defaults are empty.
	 */
	public RoomInfoWrap(RoomInfo info)
	{
		room = info.getRoom();
		membersOnly = info.isMembersOnly();
		moderated = info.isModerated();
		nonanonymous = info.isNonanonymous();
		passwordProtected = info.isPasswordProtected();
		persistent = info.isPersistent();
		description = info.getDescription();
		subject = info.getSubject();
		occupantsCount = info.getOccupantsCount();
	}
	
	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public String getRoom() {
		return room;
	}

	public String getDescription() {
		return description;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getPassword() {
		return password;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getFlag() {
		return flag;
	}

	/**
	 * Returns the room's subject.
	 * 
	 * @return the room's subject.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Returns the number of occupants in the room or <tt>-1</tt> if number of occupants is
	 * not included in the service response. Service implementations may return the number of
	 * occupants.
	 * 
	 * @return the number of occupants in the room.
	 */
	public int getOccupantsCount() {
		return occupantsCount;
	}

	/**
	 * Returns true if the room is only accessible by invitation.
	 * 
	 * @return true if the room is only accessible by invitation.
	 */
	public boolean isMembersOnly() {
		return membersOnly;
	}

	/**
	 * Returns true if only occupants are allowed to send messages to the room.
	 * 
	 * @return true if only occupants are allowed to send messages to the room.
	 */
	public boolean isModerated() {
		return moderated;
	}

	/**
	 * Returns true if the room is non-anonymous.
	 * 
	 * @return true if the room is non-anonymous.
	 */
	public boolean isNonanonymous() {
		return nonanonymous;
	}

	/**
	 * Returns true if the room requires a password to enter.
	 * 
	 * @return true if the room requires a password to enter.
	 */
	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	/**
	 * Returns true if the room is persistent.
	 * 
	 * @return true if the room is persistent.
	 */
	public boolean isPersistent() {
		return persistent;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with the Parcel constructor above. Keep both in step
	 * when adding a field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(room);
		dest.writeInt(membersOnly?1:0);
		dest.writeInt(moderated?1:0);
		dest.writeInt(nonanonymous?1:0);
		dest.writeInt(passwordProtected?1:0);
		dest.writeString(description);
		dest.writeString(subject);
		dest.writeInt(occupantsCount);
	}

	public static final Parcelable.Creator<RoomInfoWrap> CREATOR = new Parcelable.Creator<RoomInfoWrap>()
	{
		@Override
		public RoomInfoWrap createFromParcel(Parcel source) {
			return new RoomInfoWrap(source);
		}

		@Override
		public RoomInfoWrap[] newArray(int size) {
			return new RoomInfoWrap[size];
		}
	};

}
