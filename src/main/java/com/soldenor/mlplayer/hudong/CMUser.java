/*
 * Keeps a contact record in three forms: an ORMLite row in the "users" table keyed by jid, a
 * Parcelable, and a Smack packet extension written and read as a "userinfo" element. The three
 * getOrCreateFromDB overloads check the CMUserList cache first, then the database, and create a
 * record only when none exists. They cache whatever they return, so later lookups skip the
 * database. Each relies on the XmppConnection singleton for the DAO, the MUC service list, the
 * admin jid and the local jid. A database failure is printed and yields null.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.business.TContactsItem;

import java.sql.SQLException;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

@DatabaseTable(tableName = "users")
public class CMUser implements Parcelable, PacketExtension {

	/**
	 * Primary key for the table and also the CMUserList cache key, so every upsert and lookup is
	 * keyed by this value.
	 */
	@DatabaseField(id = true)
	public String jid;

	@DatabaseField(defaultValue = "")
	public String id;

	@DatabaseField(defaultValue = "")
	public String name;

	@DatabaseField(defaultValue = "")
	public String nick;// 群聊nick

	@DatabaseField(defaultValue = "")
	public String portrait;

	@DatabaseField(canBeNull = false, defaultValue = "0")
	public int type; // 0 普通用户/组织, 1 : 群组 2、admin

	/**
	 * Returns the cached user for item's jid and writes it back to the database. Otherwise it
	 * finds a row by the id column, creates one if none matches, and overwrites type, name, nick
	 * and portrait from item. It then upserts and caches the result. Returns null if the database
	 * call fails.
	 */
	public static CMUser getOrCreateFromDB(TContactsItem item) {
		CMUser user = null;
		// 先从内存中查找，如果存在则直接返回，否则从数据库中查找

		user = CMUserList.getInstance().getItem(item.GetJid());

		if (user != null) {
			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				userDao.createOrUpdate(user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// 从数据库中查找，如果存在则更新信息，否则重新创建一个

			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				QueryBuilder<CMUser, String> queryBuilder = userDao
						.queryBuilder();
				// Matches on the id column, not the jid primary key, so a row found here keeps its
				// stored jid, and that jid drives the type check below.
				queryBuilder.where().eq("id", item.GetID());
				PreparedQuery<CMUser> preparedQuery = queryBuilder.prepare();
				CMUser contact = userDao.queryForFirst(preparedQuery);

				if (contact == null) {
					// 如果为空，则创建新的通讯录记录
					contact = new CMUser(item);
					contact.jid = item.GetJid();
				}

				int type = 0;
				if (UserIsGroup(contact.jid)) {
					type = 1;
				} else if (UserIsAdmin(contact.jid)) {
					type = 2;
				}
				contact.type = type;

				contact.name = item.GetName();
				// nick is reset to empty on every refresh from a contacts item.
				contact.nick = new String();
				contact.portrait = item.GetIcon();
				userDao.createOrUpdate(contact);
				// 加入到内存中
				user = contact;
				CMUserList.getInstance().add(contact);
			} catch (SQLException e) {
				e.printStackTrace();
				user = null;
			}
		}
		return user;
	}

	/**
	 * The cache is probed with the raw jid, but the database is probed with the normalized jid.
	 * Type is computed only for a newly created row, and an existing row is returned as stored.
	 * The result is cached under its normalized jid.
	 */
	public static CMUser getOrCreateFromDB(String jid) {
		CMUser user = null;
		// 先从内存中查找，如果存在则直接返回，否则从数据库中查找

		user = CMUserList.getInstance().getItem(jid);

		if (user != null) {
			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				userDao.createOrUpdate(user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// 从数据库中查找，不存在则创建一个

			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				String userJid = JIDNormalize(jid);
				CMUser contact = (CMUser) userDao.queryForId(userJid);

				if (contact == null) {
					// 如果为空，则创建新的通讯录记录
					contact = new CMUser();
					contact.jid = userJid;

					int type = 0;
					if (UserIsGroup(contact.jid)) {
						type = 1;
					} else if (UserIsAdmin(contact.jid)) {
						type = 2;
					}
					contact.type = type;

					// create rather than createOrUpdate, since queryForId just found no row with
					// this key.
					userDao.create(contact);
				}

				user = contact;
				CMUserList.getInstance().add(contact);
			} catch (SQLException e) {
				e.printStackTrace();
				user = null;
			}
		}
		return user;
	}

	/**
	 * The given user is always upserted. If a cached copy exists, that cached object is returned
	 * with only its portrait refreshed. Otherwise the caller's own object is cached and returned.
	 */
	public static CMUser getOrCreateFromDB(CMUser user) {
		CMUser mess = null;
		
		mess = CMUserList.getInstance().getItem(user.jid);

		if (mess != null) {
			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				userDao.createOrUpdate(user);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The local account's cached portrait is never overwritten by incoming data.
			if (!mess.jid.equalsIgnoreCase(XmppConnection.getInstance().getMe())) {
				mess.portrait = user.portrait;
			}
		} else {
			try {
				Dao<CMUser, String> userDao = XmppConnection.getInstance()
						.getHelper().getUserDao();
				userDao.createOrUpdate(user);
				mess = user;
				CMUserList.getInstance().add(mess);
			} catch (SQLException e) {
				e.printStackTrace();
				mess = null;
			}
		}
		return mess;
	}

	private CMUser(TContactsItem item) {
		id = item.GetID();
		type = 0;// 默认一般用户
		jid = item.GetJid();
		name = item.GetName();
		nick = new String();
		portrait = item.GetIcon();
	}

	/**
	 * No-argument constructor; ORMLite builds rows through it. jid stays null until a caller sets
	 * it.
	 */
	CMUser() {
		id = new String();
		name = new String();
		nick = new String();
		portrait = new String();
		type = 0;// 默认一般用户
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them: id, type, jid, name, nick,
	 * portrait.
	 */
	public CMUser(Parcel in) {
		id = in.readString();
		type = in.readInt();
		jid = in.readString();
		name = in.readString();
		nick = in.readString();
		portrait = in.readString();
	}

	/**
	 * Two users are equal when their jid strings match exactly; case matters and no other field is
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CMUser) {
			CMUser user = (CMUser) obj;
			if (user.jid.equals(this.jid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A jid counts as a group when it ends with any non-empty MUC service name.
	 */
	public static boolean UserIsGroup(String jid){
		List<String> services = XmppConnection.getInstance().getMUCService();
		for(String temp : services){
			if (!temp.isEmpty() && jid.endsWith(temp)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive match against the admin jid; an empty admin setting never matches.
	 */
	public static boolean UserIsAdmin(String jid){
		String mAdmin = XmppConnection.getInstance().getAdmin();
		if(!mAdmin.isEmpty() && jid.equals(mAdmin)){
			return true;
		}
		return false;
	}
	
	public static String JIDNormalize(String jid){
		String mJid = null;
		List<String> mMULTIS = XmppConnection.getInstance().getMUCService();
		for(String str : mMULTIS){
			// Unlike UserIsGroup, this uses contains, and the first service found wins.
			if(jid.contains(str)){
				mJid = str;
				break;
			}
		}
		if(mJid == null){
			mJid = StringUtils.parseBareAddress(jid);
		}else {
			int pos = jid.indexOf(mJid);
			if(pos >= 0){
				if(!jid.endsWith(mJid)){
					mJid = jid.substring(pos+mJid.length()+1);
					mJid = StringUtils.parseBareAddress(mJid);
				}else{
					mJid = jid;
				}
			}else{
				mJid = StringUtils.parseBareAddress(jid);
			}
		}
		return mJid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here defines the wire layout read back by CMUser(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(type);
		dest.writeString(jid);
		dest.writeString(name);
		dest.writeString(nick);
		dest.writeString(portrait);
	}

	public final static String ELEMENT_NAME = "userinfo";
	public final static String NAME_SPACE = "xmpp:soldenor";

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;

	}

	/**
	 * Emits a self-closing element carrying only id, name and portrait (as "icon"); jid, nick and
	 * type are not sent.
	 */
	@Override
	public CharSequence toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\"");
		buf.append(" id=\"" + StringUtils.escapeForXML(id) + "\" name=\""
				+ StringUtils.escapeForXML(name) + "\" icon=\""
				+ StringUtils.escapeForXML(portrait) + "\"/>");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads only the three attributes that toXML writes; an absent attribute leaves its field
		 * null, and jid stays null.
		 */
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			CMUser contact = null;
			String id = parser.getAttributeValue(null, "id");
			String name = parser.getAttributeValue(null, "name");
			String portrait = parser.getAttributeValue(null, "icon");

			contact = new CMUser();
			contact.id = id;
			contact.name = name;
			contact.portrait = portrait;

			return contact;
		}
	}
}
