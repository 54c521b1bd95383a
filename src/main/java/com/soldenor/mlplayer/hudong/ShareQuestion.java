/*
 * Represents a shared question as an XMPP extension element in the qa namespace and as a row of
 * the sharequestion table. toXML sends the questioner as "qaname", the question, an optional image
 * and qaid as "id", and the Provider maps those attributes back into the constructor's argument
 * order. createToDBWith inserts an instance through the connection's database helper.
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

@DatabaseTable(tableName = "sharequestion")
public class ShareQuestion implements PacketExtension {
	public static final String NAME_SPACE = "xmpp:soldenor:qa";
	public static final String ELEMENT_NAME = "qaitem";

	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * The only nullable column here; together with optAttribute below, a question without an image
	 * is stored and sent without one.
	 */
	@DatabaseField(canBeNull = true)
	public String qaimage;
	@DatabaseField(canBeNull = false)
	public String questioner;
	@DatabaseField(canBeNull = false)
	public String question;
	@DatabaseField(canBeNull = false)
	public String qaid;
	
	public ShareQuestion(){
	}
	/**
	 * Argument order is questioner, question, qaid, qaimage, which differs from the order the
	 * attributes are written in the XML.
	 */
	public ShareQuestion(String questioner, String question, String qaid, String qaimage) {
		this.questioner = questioner;
		this.question = question;
		this.qaid = qaid;
		this.qaimage = qaimage;
	}
	
	/**
	 * Returns the same object after the insert, with its generated id set, or null when an
	 * SQLException is caught and printed.
	 */
	public static ShareQuestion createToDBWith(ShareQuestion course) {
		try {
			Dao<ShareQuestion, Integer> shopDao = null;
			shopDao = XmppConnection.getInstance().getHelper().getShareQuestionDao();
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
		buf.attribute("qaname", questioner);
		buf.attribute("question", question);
		// optAttribute leaves the attribute out when qaimage is null, so the Provider then reads
		// null for it and the round trip keeps it null.
		buf.optAttribute("qaimage", qaimage);
		buf.attribute("id", qaid);
		buf.closeEmptyElement();
		return buf;
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			String questioner = parser.getAttributeValue(null, "qaname");
			String question = parser.getAttributeValue(null, "question");
			String qaimage = parser.getAttributeValue(null, "qaimage");
			String qaid = parser.getAttributeValue(null, "id");
			ShareQuestion info = new ShareQuestion(questioner, question, qaid, qaimage);
			return info;
		}

	}
}
