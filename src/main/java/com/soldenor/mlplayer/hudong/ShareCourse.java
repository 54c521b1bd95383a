/*
 * Represents a shared course both as an XMPP extension element in the share namespace and as a row
 * of the sharecourse table. toXML writes model, flag, title, desc, icon and id attributes, and the
 * Provider rebuilds an object from those same attribute names, so the image field travels as
 * "icon" and sid travels as "id". createToDBWith persists an instance through the database helper
 * held by the XMPP connection singleton.
 */
package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

@DatabaseTable(tableName = "sharecourse")
public class ShareCourse implements PacketExtension {
	public static final String NAME_SPACE = "xmpp:soldenor:share";
	public static final String ELEMENT_NAME = "browseitem";

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull = false)
	public String flag;
	@DatabaseField(canBeNull = false)
	public String title;
	@DatabaseField(canBeNull = false)
	public String desc;
	@DatabaseField(canBeNull = false)
	public String image;
	@DatabaseField(canBeNull = false)
	public int model;
	/**
	 * Sent as the "id" attribute of the element; it is separate from the generated database key in
	 * the id field.
	 */
	@DatabaseField(canBeNull = false)
	public String sid; // 课程id

	/**
	 * Returns the inserted object, with its generated id set by ORMLite, or null if the insert
	 * throws SQLException.
	 */
	public static ShareCourse createToDBWith(ShareCourse course) {
		try {
			Dao<ShareCourse, Integer> shopDao = null;
			shopDao = XmppConnection.getInstance().getHelper().getShareCourseDao();
			shopDao.create(course);
		} catch (SQLException e) {
			course = null;
			e.printStackTrace();
		}
		return course;
	}
	
	/**
	 * ORMLite needs this no-argument constructor to instantiate objects for rows read from the
	 * table.
	 */
	ShareCourse(){
	}
	public ShareCourse(String flag, String title, String desc, String image, int model, String sid) {
		this.flag = flag;
		this.title = title;
		this.desc = desc;
		this.image = image;
		this.model = model;
		this.sid = sid;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder buf = new XmlStringBuilder(this);
		// The int is turned into attribute text by string concatenation, so model 3 is sent as
		// "3".
		buf.attribute("model", "" + model); 
		buf.attribute("flag", flag);
		buf.attribute("title", title);
		buf.attribute("desc", desc);
		buf.attribute("icon", image);
		buf.attribute("id", sid);
		buf.closeEmptyElement();
		return buf;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			String flag = parser.getAttributeValue(null, "flag");
			String title = parser.getAttributeValue(null, "title");
			String desc = parser.getAttributeValue(null, "desc");
			String image = parser.getAttributeValue(null, "icon");
			String model = parser.getAttributeValue(null, "model");
			
			// A missing or empty model attribute leaves the model at 0 instead of failing, while
			// any other non-numeric text still makes parseInt throw NumberFormatException.
			int iModel = 0;
			if(model!=null && !model.equals(""))
				iModel = Integer.parseInt(parser.getAttributeValue(null, "model"));
			String id = parser.getAttributeValue(null, "id");
			ShareCourse info = new ShareCourse(flag, title, desc, image, iModel, id);
			return info;
		}

	}
}
