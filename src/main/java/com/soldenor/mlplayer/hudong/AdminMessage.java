/*
 * Serves as both a database row in the adminmessage table and a Smack packet extension carried as
 * custom_content in the xmpp:soldenor namespace. The numeric no field chooses the body: 100 is an
 * invite, 101 an application to join a room, and 200 to 206 a notify. toXML writes the fields into
 * that shape, and the nested Provider reads the same shape back into a new instance.
 * createToDBWith inserts a parsed message, Save writes changes such as status, and Refresh reloads
 * the fields. All three go through the helper's admin message DAO.
 */
package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

@DatabaseTable(tableName = "adminmessage")
public class AdminMessage implements PacketExtension {
    /**
     * toXML uses this name for both the opening and closing tag, and parseExtension stops at the
     * end tag with exactly this name.
     */
    public static final String ELEMENT_NAME = "custom_content";
    public static final String NAME_SPACE = "xmpp:soldenor";

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String fromname;
    @DatabaseField
    public String fromid;
    @DatabaseField
    public String roomid;
    @DatabaseField
    public String roomjid;
    @DatabaseField
    public String roomname;
    @DatabaseField
    public String pwd;
    @DatabaseField
    public String reason;
    @DatabaseField
    public String key;
    /**
     * Chooses the branch in toXML; for any other value only the no element is written. The parser
     * fills it with Integer.parseInt, so non-numeric text makes parseExtension throw
     * NumberFormatException.
     */
    @DatabaseField(canBeNull = false)
    public int no;
    /**
     * Starts at 0 in the database. The detail fragment also stores 1 when the room turns out not
     * to exist.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int status; // 2：同意 3：拒绝

    /**
     * On success the same object comes back with its generated id filled in by ORMLite. On
     * SQLException the method returns null, so a caller can tell whether the insert worked.
     */
    public static AdminMessage createToDBWith(AdminMessage msg) {
        try {
            Dao<AdminMessage, Integer> dao = XmppConnection.getInstance().getHelper().getAdminMsgDao();
            dao.create(msg);
        } catch (SQLException e) {
            e.printStackTrace();
            msg = null;
        }
        return msg;
    }

    /**
     * The Provider builds instances through this no-argument constructor, and ORMLite also needs
     * one to build rows.
     */
    AdminMessage() {
    }

    /**
     * 保存数据
     */
    public void Save() {
        try {
            Dao<AdminMessage, Integer> dao = XmppConnection.getInstance().getHelper().getAdminMsgDao();
            dao.update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新item数据
     */
    public void Refresh() {
        try {
            Dao<AdminMessage, Integer> dao = XmppConnection.getInstance().getHelper().getAdminMsgDao();
            dao.refresh(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    // Escapes XML special characters; null stays null so it is written as "null"
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        buf.append("<no>").append(no).append("</no>");
        // Example: no 200, roomid "r1" and every other field null produce <custom_content
        // xmlns="xmpp:soldenor"><no>200</no><notify><room id="r1" /></notify></custom_content>.
        switch (no) {
            case 100:
                // An invite always writes the from, id, name and pwd attributes, whether or not
                // they are null. roomjid is not written here, although parseInvite reads a jid
                // attribute.
                buf.append("<invite from=\"" + escapeXml(fromname) + "\">");
                buf.append("<room id=\"" + escapeXml(roomid) + "\" name=\"" + escapeXml(roomname) + "\" pwd=\"" + escapeXml(pwd) + "\"/>");
                if (reason != null) {
                    // Invite and apply put reason in a reason element; their parsers read it as well
                    // as a content element.
                    buf.append("<reason>" + escapeXml(reason) + "</reason>");
                }
                buf.append("</invite>");
                break;
            case 101:
                // An application carries the sender's id so that the receiver can accept or refuse
                // that user, and it carries no password.
                buf.append("<apply from=\"" + escapeXml(fromname) + "\" fromid=\"" + escapeXml(fromid) + "\">");
                buf.append("<room id=\"" + escapeXml(roomid) + "\" name=\"" + escapeXml(roomname) + "\"/>");
                if (reason != null) {
                    buf.append("<reason>" + escapeXml(reason) + "</reason>");
                }
                buf.append("</apply>");
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
                // In a notify, each room attribute is written only when it is non-null, with a
                // trailing space before "/>". No from attribute is written, although parseNotify
                // reads one.
                buf.append("<notify>");
                buf.append("<room ");
                if (roomid != null) {
                    buf.append("id=\"" + escapeXml(roomid) + "\" ");
                }
                if (roomjid != null) {
                    buf.append("jid=\"" + escapeXml(roomjid) + "\" ");
                }
                if (roomname != null) {
                    buf.append("name=\"" + escapeXml(roomname) + "\" ");
                }

                if (pwd != null) {
                    buf.append("pwd=\"" + escapeXml(pwd) + "\" ");
                }
                if (key != null) {
                    buf.append("key=\"" + escapeXml(key) + "\" ");
                }
                buf.append("/>");
                if (reason != null) {
                    // In a notify the reason goes in a content element, which is the only child
                    // that parseNotify reads into reason.
                    buf.append("<content>" + escapeXml(reason) + "</content>");
                }
                buf.append("</notify>");
                break;
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * Reads the children of custom_content in any order, because each child fills separate fields.
     * Child names are matched ignoring case.
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            boolean done = false;

            AdminMessage info = new AdminMessage();

            while (!done) {
                // nextTag skips whitespace between elements. The end check compares with
                // ELEMENT_NAME case-sensitively, unlike the child names.
                int eventType = parser.nextTag();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("no")) {
                        // nextText leaves the parser on the closing no tag, and the next nextTag
                        // moves past it.
                        info.no = Integer.parseInt(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("invite")) {
                        parseInvite(info, parser);
                    } else if (parser.getName().equalsIgnoreCase("apply")) {
                        parseApply(info, parser);
                    } else if (parser.getName().equalsIgnoreCase("notify")) {
                        parseNotify(info, parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }

            }
            return info;
        }

        /**
         * Entered with the parser on the invite start tag. It reads each event with next() until
         * the closing invite tag. getAttributeValue returns null for a missing attribute, so
         * fields that are not present stay null.
         */
        private void parseInvite(AdminMessage info, XmlPullParser parser) throws Exception {
            boolean done = false;
            info.fromname = parser.getAttributeValue("", "from");
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("room")) {
                        info.roomid = parser.getAttributeValue("", "id");
                        info.roomjid = parser.getAttributeValue("", "jid");
                        info.roomname = parser.getAttributeValue("", "name");
                        info.pwd = parser.getAttributeValue("", "pwd");
                    } else if (parser.getName().equalsIgnoreCase("content") || parser.getName().equalsIgnoreCase("reason")) {
                        // nextText also consumes the closing tag, so the loop never sees it; only
                        // the closing invite tag ends the loop.
                        info.reason = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("invite")) {
                        done = true;
                    }
                }
            }
        }

        /**
         * Follows the same loop as parseInvite, but also reads fromid and ignores any pwd
         * attribute on the room.
         */
        private void parseApply(AdminMessage info, XmlPullParser parser) throws Exception {
            boolean done = false;
            info.fromname = parser.getAttributeValue("", "from");
            info.fromid = parser.getAttributeValue("", "fromid");
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("room")) {
                        info.roomid = parser.getAttributeValue("", "id");
                        info.roomjid = parser.getAttributeValue("", "jid");
                        info.roomname = parser.getAttributeValue("", "name");
                    } else if (parser.getName().equalsIgnoreCase("content") || parser.getName().equalsIgnoreCase("reason")) {
                        info.reason = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("apply")) {
                        done = true;
                    }
                }
            }
        }

        /**
         * Also reads pwd and key from the room element. Only a content child, not a reason child,
         * sets reason, which matches what toXML writes for a notify.
         */
        private void parseNotify(AdminMessage info, XmlPullParser parser) throws Exception {
            boolean done = false;

            info.fromname = parser.getAttributeValue("", "from");
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("room")) {
                        info.roomid = parser.getAttributeValue("", "id");
                        info.roomjid = parser.getAttributeValue("", "jid");
                        info.roomname = parser.getAttributeValue("", "name");
                        info.pwd = parser.getAttributeValue("", "pwd");
                        info.key = parser.getAttributeValue("", "key");
                    } else if (parser.getName().equalsIgnoreCase("content")) {
                        info.reason = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("notify")) {
                        done = true;
                    }
                }
            }
        }

    }
}
