/*
 * Maps one stored chat message, table "messages", through ORMLite, and is built from a Smack XMPP
 * Message. The constructor resolves the sender as a CMUser, picks the chat the message belongs to,
 * and copies the body and a timestamp. When the body is empty it also attaches at most one
 * payload: admin, shared course, photo or shared question. createToDBWith persists the result and
 * updates the existing row for the same packet ID instead of inserting a second one. equals
 * compares by packet ID.
 */
package com.soldenor.mlplayer.hudong;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInfo;

@DatabaseTable(tableName = "messages")
public class CMMessage {

    /**
     * Primary key generated by the database on create; createToDBWith copies it from an existing
     * row to update that row in place.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * Stored as given; the value 2 changes how a group-chat message picks its chat in the
     * constructor.
     */
    @DatabaseField(canBeNull = false)
    public int isSend;
    @DatabaseField(canBeNull = true)
    public String msgId;
    @DatabaseField(canBeNull = true, foreign = true)
    public CMChat chat;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public CMUser who;
    @DatabaseField(canBeNull = true, defaultValue = "")
    public String body;
    /**
     * Persisted in string form through DATE_STRING.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date timestamp;
    /**
     * The constructor sets at most one of admin, share, send and shareQA, and only when the body
     * is null or empty.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public AdminMessage admin;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ShareCourse share;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public SendPhoto send;
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public ShareQuestion shareQA;


    /**
     * Since this class is used in database context, a default constructor is
     * needed by ormlite to construct an object.
     */
    CMMessage() {
    }

    /**
     * Builds the message and saves it. If a row with the same msgId exists, the first match's id
     * and original timestamp are copied over and that row is updated, so a repeated packet keeps
     * its first time. A null msgId always creates a new row. A SQLException is printed and the
     * built object is returned unsaved; if the DAO lookup itself fails, null is returned.
     */
    public static CMMessage createToDBWith(Message item, int isSend) {
        CMMessage one = null;
        Dao<CMMessage, Integer> dao;
        try {
            dao = XmppConnection.getInstance().getHelper().getMsgDao();
            one = new CMMessage(item, isSend);
            boolean exist = false;
            if (one.msgId != null) {
                List<CMMessage> lists = dao.queryForEq("msgId", one.msgId);// 根据msgid判断是否存在，防止重复插入多条同样的消息。
                if (lists.size() > 0) {
                    one.id = lists.get(0).id;
                    one.timestamp = lists.get(0).timestamp;
                    dao.update(one);
                    exist = true;
                }

            }
            if (!exist)
                dao.create(one);



        } catch (SQLException e) {
            e.printStackTrace();
        }
        return one;
    }

    /**
     * Builds a message from an XMPP packet, resolving the sender, the chat it belongs to
     * and any attached admin, share, photo or question extension.
     *
     * @param item a message to be proxied
     */
    public CMMessage(Message item, int isSend) {


        CMUser cuser = null;
        // Sender details may arrive in a "userinfo" extension; its jid is replaced with the
        // normalized sender address before lookup.
        CMUser user = (CMUser) item.getExtension("userinfo",
                "xmpp:soldenor");
        if (user != null) {
            user.jid = CMUser.JIDNormalize(item.getFrom());
            // A non-empty id means the extension carries user data and is used to get or create
            // the user; otherwise the user is looked up by the sender address alone.
            if (user.id != null && user.id.length() > 0) {// 不为null，表示有用户信息。
                cuser = CMUser.getOrCreateFromDB(user);
            } else {
                cuser = CMUser.getOrCreateFromDB(item.getFrom());
            }

        } else {
            cuser = CMUser.getOrCreateFromDB(item.getFrom());
        }

        this.isSend = isSend;
        this.msgId = item.getPacketID();
        if (item.getType() == Message.Type.groupchat)
        {

            // For group chat, the chat is keyed by the recipient, unless isSend is 2. In that case
            // it is keyed by the sender's bare address with the resource removed, e.g.
            // "room@conf/nick" becomes "room@conf".
            if (isSend != 2)
                chat = CMChatList.getInstance().getOrCreateChat(item.getTo());
            else
                chat = CMChatList.getInstance().getOrCreateChat(StringUtils.parseBareAddress(item.getFrom()));

        } else {
            // For one-to-one messages sent by the current user, the chat is keyed by the
            // recipient; otherwise it is the sender's own chat.
            if (cuser.jid.contains(XmppConnection.getInstance().getMe())) { // 表示自己发出，表示chat是别人的jid
                chat = CMChatList.getInstance().getOrCreateChat(item.getTo());

            } else {
                chat = CMChatList.getInstance().getOrCreateChat(cuser);
            }
        }
        this.who = cuser;
        this.body = item.getBody();

        DelayInfo timestamp = (DelayInfo) item.getExtension("delay", "urn:xmpp:delay");
        // Uses the delay extension's stamp when present, and falls back to the current time when
        // the extension or its stamp is null.
        this.timestamp = timestamp == null ? new Timestamp((new Date()).getTime()) :
                timestamp.getStamp() == null ? new Timestamp((new Date()).getTime()) :
                        timestamp.getStamp();
        // Payload extensions are checked in a fixed order (admin, shared course, photo, shared
        // question), and the first one found is saved and linked.
        if (item.getBody() == null || item.getBody().equals("")) {
            AdminMessage admin = (AdminMessage) item.getExtension("custom_content", "xmpp:soldenor");
            if (admin != null) {
                this.admin = AdminMessage.createToDBWith(admin);

            } else {
                ShareCourse share = (ShareCourse) item.getExtension("browseitem", "xmpp:soldenor:share");
                if (share != null) {
                    this.share = ShareCourse.createToDBWith(share);
                } else {
                    SendPhoto send = (SendPhoto) item.getExtension("imageitem", "xmpp:soldenor:image");
                    if (send != null) {
                        this.send = SendPhoto.createToDBWith(send);
                    } else {
                        ShareQuestion shareItem = (ShareQuestion) item.getExtension("qaitem", "xmpp:soldenor:qa");
                        if (shareItem != null) this.shareQA = ShareQuestion.createToDBWith(shareItem);
                    }
                }
            }

        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(" ").append(chat).append(" ").append(who).append(" ").append(body)
                .append(" ").append(timestamp);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by packet ID only. A message whose msgId is null equals no message,
        // and hashCode is not overridden to match.
        return o instanceof CMMessage && ((CMMessage) o).msgId != null &&
                ((CMMessage) o).msgId.equals(this.msgId);
    }
}
