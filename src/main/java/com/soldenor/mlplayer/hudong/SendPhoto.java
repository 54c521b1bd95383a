/*
 * Carries an image message both as an XMPP extension element and as a row in the sendphoto table.
 * toXML writes the url, thumbnail url and vertical value as attributes, and the nested Provider
 * reads the same three attributes back into a new object. createToDBWith saves an instance through
 * the database helper held by the XMPP connection singleton.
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

/**
 * 发送图片
 */
@DatabaseTable(tableName = "sendphoto")
public class SendPhoto implements PacketExtension {
	public static final String NAME_SPACE = "xmpp:soldenor:image";
	public static final String ELEMENT_NAME = "imageitem";

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull = false)
	public String url;
	@DatabaseField(canBeNull = false)
	public String thumbUrl;
	/**
	 * Holds 1 unless the three-argument constructor sets another value or ORMLite loads one from a
	 * row.
	 */
	@DatabaseField(canBeNull = false)
	public int vertical = 1;
	
	/**
	 * ORMLite needs this no-argument constructor to build objects when it reads rows back from the
	 * table.
	 */
	SendPhoto(){
	}
	public SendPhoto(String url, String thumbUrl, int vertical) {
		this.url = url;
		this.thumbUrl = thumbUrl;
		this.vertical = vertical;
	}
	/**
	 * Inserts the row and returns the same object, whose id ORMLite fills from the generated key;
	 * on SQLException it prints the trace and returns null, so callers must check for null.
	 */
	public static SendPhoto createToDBWith(SendPhoto course) {
		try {
			Dao<SendPhoto, Integer> shopDao = null;
			shopDao = XmppConnection.getInstance().getHelper().getSendPhotoDao();
			shopDao.create(course);
		} catch (SQLException e) {
			course = null;
			e.printStackTrace();
		}
		return course;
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
		buf.attribute("vertical", "" + vertical);
		buf.attribute("url", url);
		buf.attribute("thumb_url", thumbUrl);
		buf.closeEmptyElement();
		return buf;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			String url = parser.getAttributeValue(null, "url");
			String thumbUrl = parser.getAttributeValue(null, "thumb_url");
			// A missing vertical attribute gives null here, and Integer.parseInt then throws
			// NumberFormatException out of the provider.
			int vertical = Integer.parseInt(parser.getAttributeValue(null, "vertical"));
			SendPhoto info = new SendPhoto(url, thumbUrl, vertical);
			return info;
		}

	}
}
