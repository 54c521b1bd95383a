/*
 * Keeps one chat between the local account and one person or group as an ORMLite row, and runs its
 * live XMPP messaging. Load starts LoadTask, which joins the multi-user room or opens a one-to-one
 * Chat in the background, then fills the in-memory list mList from the database and notifies
 * listeners. Outgoing messages are added to mList at once and sent by TotalMessageTask; a picture
 * first goes through ChatPicMsgUpload and is sent only when the upload reports back. Incoming
 * messages from either packet listener are posted to a main-looper Handler, which saves them,
 * merges them into mList by msgId and tells each registered IMChatListener. Close and
 * CloseWithReconnect tear the session down and clear mLoaded so Load can run again.
 */
package com.soldenor.mlplayer.hudong;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.smack.Chat;
import com.soldenor.mlplayer.hudong.smack.ChatManager;
import com.soldenor.mlplayer.hudong.smack.MessageListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Rows live in the "chats" table; ORMLite builds instances through the package-private no-argument
 * constructor.
 */
@DatabaseTable(tableName = "chats")
public class CMChat {
    /**
     * Number of rows getLastMessages fetches per query, used both by the initial load and by each
     * pageUp.
     */
    public final static int PAGE_SIZE = 20;

    /**
     * Callbacks fired from the Handler and from the AsyncTask onPostExecute methods run on the
     * main thread; Close calls them on whatever thread calls Close.
     */
    public interface IMChatListener {
        public void onChatLoaded();
        /**
         * The list may be null: Close passes null together with its msgType.
         */
        public void onMessageChanged(MsgType msgType, List<CMMessage> messages); // 消息改动
    };

    /**
     * Only Add is raised inside this class; any other value reaches listeners only as the msgType
     * argument handed to Close.
     */
    public static enum MsgType {
        Add, Del,NotExist,BeLeave,Leave
    };

    /**
     * Generated key, referenced by message rows through the chat_id column and looked up by
     * getFromDB.
     */
    @DatabaseField(generatedId = true)
    public int id;

    // 自己的账号
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh=true)
    public CMUser me;

    // 接收消息的群组或者个人
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh=true)
    public CMUser to;

    // 消息总数
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int count;

    // 获得参与聊天的成员的所有有效会话
    @ForeignCollectionField(eager = false)
    public ForeignCollection<CMMessage> messages;

    // 消息修改时间
    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date lstMsgDate;

    // 预编辑的消息
    @DatabaseField(canBeNull = true, defaultValue = "")
    public String preparedMsg;

    /**
     * A non-empty value makes Close leave the room even when its msgType argument is null.
     */
    @DatabaseField(canBeNull = true, defaultValue = "")
    public String trainId;//群聊id

    /**
     * Taken once per instance and used by LoadTask, while the static helpers call getInstance
     * again each time.
     */
    private XmppConnection mConnection = XmppConnection.getInstance();
    /**
     * One-to-one session, set by createFromDB or LoadTask and used by TotalMessageTask when the
     * chat is not a group; Close and CloseWithReconnect null it.
     */
    Chat mChat = null;
    /**
     * Joined room for group chats, set by LoadTask; TotalMessageTask sends group messages through
     * it.
     */
    MultiUserChat mMUC = null;

    /**
     * A copy-on-write set lets listener loops run while callers add or remove listeners, and
     * ignores a listener added twice.
     */
    private final Set<IMChatListener> listeners = new CopyOnWriteArraySet<IMChatListener>();
    /**
     * Holds whichever LoadTask or TotalMessageTask started last; sendTotalMessage overwrites it,
     * so Cancel only reaches the most recent task.
     */
    private AsyncTask<?, ?, ?> mTask = null;
    /**
     * Messages shown to the UI, oldest first: LoadTask replaces it, pageUp prepends older pages,
     * and sends and receipts append or replace entries matched by msgId.
     */
    List<CMMessage> mList = new ArrayList<CMMessage>();
    /**
     * Reported by IsRunning; Close and CloseWithReconnect reset it to false.
     */
    private boolean mRunning = false;
    /**
     * Set to true only by a successful LoadTask; Load and sendTotalMessage check it.
     */
    private boolean mLoaded = false;

    /**
     * Not persisted; while true the Handler neither increments count nor saves the row for
     * incoming messages.
     */
    private boolean flag = false;

    /**
     * Room password handed to joinMultiUserChat; the room-based factories store null as "".
     */
    @DatabaseField(canBeNull = true, defaultValue = "")
    public String pwd;//密码

    /**
     * One-to-one receipts are not handled on the calling thread but posted to mHandler as what 3.
     */
    MessageListener mMessageListener = new MessageListener(){

        @Override
        public void processMessage(Chat chat, Message message) {
            android.os.Message msg = mHandler.obtainMessage(3, message);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Every room packet, whatever its sender's resource, is posted to mHandler as what 3, where it
     * is cast to Message.
     */
    PacketListener mPackageListener = new  PacketListener(){

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            if (!StringUtils.parseResource(packet.getFrom()).equalsIgnoreCase(XmppConnection.getInstance().getMe())) {
                //继续运行，传递到listview做处理
            }
            android.os.Message msgs = mHandler.obtainMessage(3, packet);
            mHandler.sendMessage(msgs);
        }
    };

    /**
     * Bound to the main looper, so changes to mList, count and lstMsgDate from receipts happen on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                // Example: a group message this client sent is stored in mList under its msgId;
                // when the room echoes it back, getItemPosition finds that index and the entry is
                // replaced, with count unchanged. Admin chats skip this lookup and always append.
                case 3: {
                    // 收到消息，通知所有的监听者，并存数据库
                    CMMessage cmmsg = CMMessage.createToDBWith((Message)msg.obj, 2);
                    if (cmmsg != null) {
                        // Kept in memory here and persisted only when Save runs; LoadTask also
                        // passes it as the join date for the room.
                        lstMsgDate = cmmsg.timestamp;
                        if(isAdminChat()){
                            mList.add(cmmsg);
                            CMAdminMessageList.callbackAdminMsg(cmmsg.admin);//管理员消息
                            if(!flag){
                                count ++;
                                Save(false);
                            }
                        }else{
                            int position = getItemPosition(cmmsg);
                            if(position == -1){
                                mList.add(cmmsg);//新的消息
                                if(!flag){
                                    count ++;
                                    Save(false);
                                }
                            }else{
                                mList.set(position, cmmsg); //替代消息列表中重复的消息
                            }
                        }
                        if(isGroupChat()){
                            // A group chat hands itself to CMChatList on every received message.
                            CMChatList.getInstance().add(CMChat.this);
                        }

                        // 消息处理完毕后，通知消息监听者
                        for (IMChatListener listener: listeners) {
                            // Each receipt is delivered as a one-element list.
                            listener.onMessageChanged(MsgType.Add, Arrays.asList(cmmsg));
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Required by ORMLite to build rows read from the database.
     */
    CMChat(){
    }

    public CMChat(CMUser userme, CMUser userto) {
        this.me = userme;
        this.to = userto;
    }

    /**
     * A null listener is ignored.
     */
    public void addChatListener(IMChatListener l) {
        if (l != null)  {
            listeners.add(l);
        }
    }
    public void removeChatListener(IMChatListener l) {
        listeners.remove(l);
    }

    /**
     * Finds the row for the (to, me) pair, creating both users and the chat when missing; returns
     * null if any SQL call fails.
     */
    static CMChat getOrCreateFromDB(String to) {
        CMChat chat;

        try {
            CMUser userto = CMUser.getOrCreateFromDB(to);
            CMUser userme = CMUser.getOrCreateFromDB(XmppConnection.getInstance().getMe());

            Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();

            QueryBuilder<CMChat, Integer> queryBuilder = dao.queryBuilder();

            queryBuilder.where()
                    .eq("to_id", userto).and().eq("me_id", userme);

            PreparedQuery<CMChat> pq = queryBuilder.prepare();

            chat = dao.queryForFirst(pq);

            // The row is created first so its id is generated, then an empty collection is
            // assigned so messages is non-null on the new object.
            if (chat == null) {
                chat = new CMChat(userme, userto);
                dao.create(chat);
                dao.assignEmptyForeignCollection(chat, "messages");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            chat = null;
        }

        return chat;
    }

    /**
     * Same lookup as the String overload, but uses the given CMUser for the peer.
     */
    static CMChat getOrCreateFromDB(CMUser to) {
        CMChat chat;

        try {
            CMUser userme = CMUser.getOrCreateFromDB(XmppConnection.getInstance().getMe());

            Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();

            QueryBuilder<CMChat, Integer> queryBuilder = dao.queryBuilder();

            queryBuilder.where()
                    .eq("to_id", to).and().eq("me_id", userme);

            PreparedQuery<CMChat> pq = queryBuilder.prepare();

            chat = dao.queryForFirst(pq);

            if (chat == null) {
                chat = new CMChat(userme, to);
                dao.create(chat);
                dao.assignEmptyForeignCollection(chat, "messages");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            chat = null;
        }

        return chat;
    }

    /**
     * Resolves the chat by room JID, then overwrites the peer's id and name and the password from
     * roominfo and writes both rows. If that update fails, the chat is still returned with the
     * in-memory values.
     */
    static CMChat getOrCreateFromDB(RoomInfoWrap roominfo) {
        CMChat chat = getOrCreateFromDB(roominfo.getRoom());

        if(chat != null) {
            chat.to.id = roominfo.getRoomID();
            chat.to.name = roominfo.getRoomName();
            chat.pwd = roominfo.getPassword() == null ? "" : roominfo.getPassword();

            try {
                Dao<CMUser, String> daoUser = XmppConnection.getInstance().getHelper().getUserDao();
                daoUser.update(chat.to);

                Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();
                dao.update(chat);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return chat;
    }

    /**
     * Same as the room overload, with the JID, id, name and password given directly.
     */
    static CMChat getOrCreateFromDB(String jid, String id, String name, String pwd) {
        CMChat chat = getOrCreateFromDB(jid);

        if(chat != null) {
            chat.to.id = id;
            chat.to.name = name;
            chat.pwd = pwd == null ? "" : pwd;

            try {
                Dao<CMUser, String> daoUser = XmppConnection.getInstance().getHelper().getUserDao();
                daoUser.update(chat.to);

                Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();
                dao.update(chat);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return chat;
    }

    /**
     * Two chats match when both me and to are equal; otherwise equality falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CMChat) {
            CMChat chat = (CMChat) o;
            if (me.equals(chat.me) && to.equals(chat.to)) {
                return true;
            }
        }

        return super.equals(o);
    }

    /**
     * Turning the flag on zeroes count; either way only the chat row is written, not its messages.
     */
    public void setFlag(boolean flag){
        this.flag = flag;
        if(this.flag){
            this.count =0;
        }
        Save(false);
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    static CMChat getFromDB(int id) {
        CMChat chat;

        try {
            Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();
            chat = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            chat = null;
        }

        return chat;
    }

    /**
     * Attaches an incoming one-to-one Chat to its stored row and registers mMessageListener on it;
     * if the lookup returns null the next line throws NullPointerException.
     */
    static CMChat createFromDB(Chat chat) {
        CMChat newchat = CMChat.getOrCreateFromDB(chat.getParticipant());
        newchat.mChat = chat;
        newchat.mChat.addMessageListener(newchat.mMessageListener);

        return newchat;
    }

    /**
     * Closes the one-to-one session, leaves the room under the condition below, then clears every
     * listener and the loaded state.
     */
    public void Close(MsgType msgType) {
        if (mChat != null) {
            mChat.close();
            mChat = null;
        }

        // Example: with msgType null and trainId empty, the room is not left and mMUC stays set;
        // with msgType Leave, the room is left and only listeners that are CMChatFragment
        // instances receive Leave with a null list.
        if (mMUC != null && (msgType != null || (trainId != null && trainId.length() > 0))) {
            try {
                mMUC.leave();
                mMUC.removeMessageListener(mPackageListener);

                for (IMChatListener listener: listeners) {
                    if(listener instanceof CMChatFragment) {
                        listener.onMessageChanged(msgType, null);
                    }
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            mMUC = null;
        }
        // Callers must register listeners again after Close to get onChatLoaded from the next
        // Load.
        listeners.clear();

        mLoaded = false;
        mRunning = false;
    }

    /**
     * Unlike Close, this keeps listeners registered and notifies nobody, so a later Load reports
     * to the same UI; the room is left only when needLeave is true.
     */
    public void CloseWithReconnect(boolean needLeave) {
        if (mChat != null) {
            mChat.close();
            mChat = null;
        }

        if (mMUC != null && needLeave) {
            try {
                mMUC.leave();
                mMUC.removeMessageListener(mPackageListener);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            mMUC = null;
        }

        mLoaded = false;
        mRunning = false;
    }

    /**
     * Returns false without doing anything when already loaded or when mTask is a LoadTask still
     * running; a running TotalMessageTask does not block a new load.
     */
    public boolean Load() {
        if(mLoaded) {
            return false;
        }

        if (mTask != null && mTask instanceof LoadTask) {
            if (mTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                return false;
            }
        }
        mTask = (LoadTask) new LoadTask().execute((Void)null);

        return true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * With needSave false only the chat row is updated; true also writes every message in the
     * foreign collection via updateAll.
     */
    public void Save(boolean needSave) {
        try {

            Dao<CMChat, Integer> dao = XmppConnection.getInstance().getHelper().getChatDao();
            dao.update(this);

            if(needSave) {
                messages.updateAll();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 1: 群聊
    public boolean isGroupChat() {
        return to.type == 1;
    }
    // 2: 管理员消息
    public boolean isAdminChat(){
        return to.type == 2;
    }

    /**
     * The message goes into mList under status 1 before sending; TotalMessageTask later replaces
     * that entry by msgId. Listeners are not told here.
     */
    public boolean SendTextMessage(String msg) {
        // 发文字消息
        Message message= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
        message.setBody(msg);
        message.addExtension(me);
        message.setFrom(me.jid);

        List<Message> list = new ArrayList<Message>();
        list.add(message);

        CMMessage cmMsg = CMMessage.createToDBWith(message, 1);
        mList.add(cmMsg);

        sendTotalMessage(list);

        return true;
    }

    //bundle包含：title,image,desc,model,sid
    public boolean SendShareMessage(Bundle bundle){
        List<Message> list = new ArrayList<Message>();

        Message message= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);

        ShareCourse share = null;
        ShareQuestion shareQuestion = null;

        Collection<PacketExtension> collection = new ArrayList<PacketExtension>();
        // && binds tighter than ||, so a missing questionid alone also selects the course branch.
        if( bundle.getString("sid") != null && !bundle.getString("sid").equals("")
                || bundle.getString("questionid") == null ){
            share = new ShareCourse(bundle.getString("flag"),bundle.getString("title"),bundle.getString("desc"),bundle.getString("image"),bundle.getInt("model"),bundle.getString("sid"));

        } else {

            shareQuestion = new ShareQuestion(bundle.getString("name"),bundle.getString("question"),bundle.getString("questionid"),bundle.getString("qaimage"));
            //分享课程与分享问答二选一，根据其中课程id确定。
        }

        collection.add(me);
        collection.add(share == null ? shareQuestion : share);

        message.addExtensions(collection);

        message.setFrom(me.jid);

        list.add(message);

        CMMessage cmMsg = CMMessage.createToDBWith(message, 1);
        mList.add(cmMsg);

        // The extra text message carries only a body, without the me extension the share message
        // has.
        if( bundle.getString("content") != null && !bundle.getString("content").equalsIgnoreCase("") ){
            Message message1= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
            message1.setBody(bundle.getString("content"));
            message1.setFrom(me.jid);

            cmMsg = CMMessage.createToDBWith(message1, 1);
            mList.add(cmMsg);

            list.add(message1);
        }

        sendTotalMessage(list);

        return true;
    }

    public boolean SendPicMessage(int nHint, String imgUrl) {
        // 发图片消息
        if(null == imgUrl) return false;

        String Url = "file://" + imgUrl;

        Message message= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);

        Collection<PacketExtension> collection = new ArrayList<PacketExtension>();
        SendPhoto photo = new SendPhoto(Url, Url, 1);

        collection.add(me);
        collection.add(photo);

        message.addExtensions(collection);

        message.setFrom(me.jid);

        CMMessage cmMsg = CMMessage.createToDBWith(message, 1);
        mList.add(cmMsg);

        // Only the most recent uploader is kept in mUploads.
        mUploads = new ChatPicMsgUpload(message, photo);
        mUploads.start(imgUrl);

        return true;
    }

    /**
     * Replaces me with the cached CMUserList entry for the same JID, keeping the current object
     * when none is cached.
     */
    public void updateMe(){
        CMUser user = CMUserList.getInstance().getItem(me.jid);
        if(user != null){
            me = user;
        }

    }

    /**
     * Rebuilds a stored message as a new packet with the same packet id, so the result replaces
     * the existing mList entry instead of adding a copy. Course shares, question shares, photos
     * and plain text each get their own branch.
     */
    public boolean resendMessage(CMMessage cmMsg){
        List<Message> list = new ArrayList<Message>();

        CMMessage message = null;
        if(cmMsg.share != null){
            Message msg= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
            Collection<PacketExtension> collection = new ArrayList<PacketExtension>();

            ShareCourse share  = new ShareCourse(cmMsg.share.flag,cmMsg.share.title,cmMsg.share.desc,cmMsg.share.image,cmMsg.share.model,cmMsg.share.sid);

            collection.add(me);
            collection.add(share);

            msg.addExtensions(collection);
            msg.setFrom(me.jid);
            msg.setPacketID(cmMsg.msgId);
            list.add(msg);

            message = CMMessage.createToDBWith(msg, 1);

        } else if (cmMsg.shareQA != null) {
            Message msg= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
            Collection<PacketExtension> collection = new ArrayList<PacketExtension>();

            ShareQuestion share  = new ShareQuestion(cmMsg.shareQA.questioner,cmMsg.shareQA.question,cmMsg.shareQA.qaid,cmMsg.shareQA.qaimage);

            collection.add(me);
            collection.add(share);

            msg.addExtensions(collection);
            msg.setFrom(me.jid);
            msg.setPacketID(cmMsg.msgId);
            list.add(msg);

            message = CMMessage.createToDBWith(msg, 1);

        } else if(cmMsg.send != null){
            Message msg= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
            Collection<PacketExtension> collection = new ArrayList<PacketExtension>();

            SendPhoto photo = new SendPhoto(cmMsg.send.url, cmMsg.send.thumbUrl, cmMsg.send.vertical);
            collection.add(me);
            collection.add(photo);
            msg.addExtensions(collection);
            msg.setFrom(me.jid);
            msg.setPacketID(cmMsg.msgId);
            list.add(msg);

            message = CMMessage.createToDBWith(msg, 1);

            if(message.send.url.contains("file://")){
                String imgUrl = message.send.url.replaceFirst("file://","");
                File file = new File(imgUrl);
                if(!file.exists()){
                    mList.remove(message);
                    messages.remove(message);
                    return false;
                }

                ChatPicMsgUpload uploader = new ChatPicMsgUpload(msg,photo);
                uploader.start(imgUrl);

                int position = getItemPosition(message);
                if(position == -1){
                    mList.add(message);//新的消息
                }else{
                    mList.set(position, message); //替代消息列表中重复的消息
                }
                return true;
            }
        } else {
            Message msg= new Message(to.jid, isGroupChat() ? Message.Type.groupchat : Message.Type.chat);
            msg.setBody(cmMsg.body);
            msg.addExtension(me);
            msg.setFrom(me.jid);
            msg.setPacketID(cmMsg.msgId);
            list.add(msg);

            message = CMMessage.createToDBWith(msg, 1);
        }

        int position = getItemPosition(message);
        if(position == -1){
            mList.add(message);//新的消息

        }else{
            mList.set(position, message); //替代消息列表中重复的消息
        }

        sendTotalMessage(list);

        return true;
    }

    /**
     * Starts Load when the chat is not loaded but does not wait for it before starting the send
     * task.
     */
    public void sendTotalMessage(List<Message> list){
        if(!mLoaded) {
            Load();
        }

        mTask = (TotalMessageTask) new TotalMessageTask().execute(list);
    }

    public int GetItemCount() {
        return mList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..GetItemCount()-1.
     */
    public CMMessage GetItem(int nIndex) {
        return mList.get(nIndex);
    }

    /**
     * Empties the foreign collection and the in-memory list; count and lstMsgDate are left as they
     * are.
     */
    public void Clear() {
        messages.clear();
        mList.clear();
    }

    /**
     * Deletes the message row by id first; if that throws, neither the collection nor mList is
     * changed.
     */
    public void remove(CMMessage item) {
        try {
            Dao<CMMessage, Integer> dao = XmppConnection.getInstance().getHelper().getMsgDao();
            dao.deleteById(item.id);
            messages.remove(item);
            mList.remove(item);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean IsEnd() {
        return true;
    }

    public boolean RequestMore() {

        return false;
    }

    public boolean IsRunning() {
        return mRunning;
    }

    /**
     * Cancels only the task held in mTask; a running page-up task is not affected.
     */
    public void Cancel() {
        if (mTask != null) {
            if (!mTask.isCancelled()) {
                mTask.cancel(true);
            }
        }
    }
    /**
     * Linear scan returning the first index whose msgId equals the argument's, or -1; entries in
     * mList must have a non-null msgId.
     */
    public int getItemPosition(CMMessage msg){
        int position = -1;
        int count = mList.size();
        for(int i = 0;i < count; i++) {
            CMMessage m = mList.get(i);
            if(m.msgId.equals(msg.msgId)){
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns up to PAGE_SIZE of this chat's messages with id below beforeID (any id when beforeID
     * is 0 or less), oldest first, or null on SQL error. Example: ids 1..50 with beforeID 31 query
     * 30 down to 11, then reverse to 11..30.
     */
    private List<CMMessage> getLastMessages(int beforeID) {
        try {
            Dao<CMMessage, Integer> dao = XmppConnection.getInstance().getHelper().getMsgDao();

            QueryBuilder<CMMessage, Integer> queryBuilder = dao.queryBuilder();
            // 按id倒序取最近的PAGE_SIZE条
            queryBuilder.limit((long)PAGE_SIZE).orderBy("id", false);

            // 查询所有关系到自己和对方的聊天记录
            if (beforeID > 0) {
                queryBuilder.where().eq("chat_id", this).and().lt("id", beforeID);
            }
            else {
                queryBuilder.where().eq("chat_id", this);
            }

            PreparedQuery<CMMessage> pq = queryBuilder.prepare();

            List<CMMessage> msgList = dao.query(pq);

            Collections.reverse(msgList);

            return msgList;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private PageUpAsyT mPageUpAsy = null;
    private IMPageUpListener mPageUpListener = null;
    private boolean isPageuping = false;
    /**
     * Returns false while the previous page-up task is still running; otherwise starts a new one
     * and returns true.
     */
    public boolean pageUp(){

        if(mPageUpAsy == null || !mPageUpAsy.getStatus().equals(AsyncTask.Status.RUNNING)){
            mPageUpAsy = new PageUpAsyT();
            mPageUpAsy.execute();
            return true;
        }
        return false;
    }

    /**
     * Uploads a local picture through the business-layer CMMessage, then either resends the
     * message with the uploaded URLs or records it as failed.
     */
    class ChatPicMsgUpload{
        public Message msg = null;
        public SendPhoto pvPhoto = null;

        public com.soldenor.mlplayer.business.CMMessage msgUpload = null;
        public IMCommon.IMSimpleResultListener listener = null;

        public ChatPicMsgUpload(Message msg, SendPhoto pvPhoto)
        {
            this.msg = msg;
            this.pvPhoto = pvPhoto;
            msgUpload = new com.soldenor.mlplayer.business.CMMessage();

            listener = new IMCommon.IMSimpleResultListener(){

                @Override
                public void OnRequestFinish(int Result) {
                    updateMsg(Result);
                }

            };

            msgUpload.SetListener(listener);
        }

        public boolean start(String filename){
            return msgUpload.UploadPic(filename);
        }

        private void updateMsg(int Result){
            // A Result of 0 is the success case; any other value takes the failure branch.
            if(Result == 0) {
                // 发图片消息

                String imgUrl = pvPhoto.url.substring(7);

                // The local-path photo extension is swapped for one holding the uploaded URL and
                // thumbnail; me is added again along with it.
                msg.removeExtension(pvPhoto);

                Collection<PacketExtension> collection = new ArrayList<PacketExtension>();

                SendPhoto photo = new SendPhoto(msgUpload.GetUrl(), msgUpload.GetThumbUrl(), 1);

                collection.add(me);
                collection.add(photo);

                msg.addExtensions(collection);

                // The packet id is unchanged, so this replaces the placeholder entry in mList
                // rather than adding a second one.
                CMMessage cmMsg = CMMessage.createToDBWith(msg, 1);

                List<Message> list = new ArrayList<Message>();
                list.add(msg);

                int position = getItemPosition(cmMsg);
                if(position == -1){
                    mList.add(cmMsg);//新的消息
                }else{
                    mList.set(position, cmMsg); //替代消息列表中重复的消息
                }

                sendTotalMessage(list);

                // The local file is deleted right after the send task is started.
                File file = new File(imgUrl);
                if(file.exists()) {
                    file.delete();
                }

            } else {
                // Failure: the message is stored under status 0 and listeners are told directly,
                // since no send task will run.
                CMMessage cmMsg = CMMessage.createToDBWith(msg, 0);
                int position = getItemPosition(cmMsg);
                if(position == -1){
                    mList.add(cmMsg);//新的消息
                }else{
                    mList.set(position, cmMsg); //替代消息列表中重复的消息
                }

                for (IMChatListener listener: listeners) {
                    listener.onMessageChanged(MsgType.Add, Arrays.asList(cmMsg));
                }
            }
        }
    }

    private ChatPicMsgUpload mUploads = null;

    /**
     * Sends each message of the batch in order on a background thread; the first exception stops
     * the loop and the whole batch is treated as failed, including messages already sent.
     */
    class TotalMessageTask extends AsyncTask<List<Message>, Void, List<Message>> {
        int error = 0;

        protected List<Message> doInBackground(List<Message>... params) {
            List<Message> list = params[0];

            try {

                for(Message msg : list){
                    if (isGroupChat()) {
                        mMUC.sendMessage(msg);
                    } else {
                        mChat.sendMessage(msg);
                    }
                }
                error = 0;
            } catch (Exception e) {
                e.printStackTrace();
                error = -1;
            }

            return list;
        }

        protected void onPostExecute(List<Message> result) {

            if (error == 0) {
                // Group chats do nothing here: the room echoes the message back through
                // mPackageListener, and the Handler replaces the placeholder.
                if (!isGroupChat()) {
                    List<CMMessage> addlst = new ArrayList<CMMessage>();
                    for(Message message:result){
                        CMMessage cmmsg = CMMessage.createToDBWith(message, 2);
                        addlst.add(cmmsg);
                        int position = getItemPosition(cmmsg);
                        if(position == -1){
                            mList.add(cmmsg);//新的消息
                        }else{
                            mList.set(position, cmmsg); //替代消息列表中重复的消息
                        }
                    }
                    if(addlst.size() > 0) {
                        // 单聊模式直接通知监听者，因为没有收到自己的消息的回调
                        for (IMChatListener listener: listeners) {
                            listener.onMessageChanged(MsgType.Add, addlst);
                        }
                    }

                }
            }else{
                // Failure: every message in the batch is stored under status 0, merged into mList
                // by msgId, and passed to listeners.
                List<CMMessage> addlst = new ArrayList<CMMessage>();
                for(Message message:result){
                    CMMessage cmmsg = CMMessage.createToDBWith(message, 0);
                    addlst.add(cmmsg);
                    int position = getItemPosition(cmmsg);
                    if(position == -1){
                        mList.add(cmmsg);//新的消息
                    }else{
                        mList.set(position, cmmsg); //替代消息列表中重复的消息
                    }
                }
                if(addlst.size() > 0){
                    for (IMChatListener listener: listeners) {
                        listener.onMessageChanged(MsgType.Add, addlst);
                    }
                }
            }

            super.onPostExecute(result);
        }

    };

    /**
     * Opens the live session in the background, then loads history on the main thread; mLoaded
     * becomes true only on success.
     */
    class LoadTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... params) {
            Boolean result = true;

            if (isGroupChat()) {
                // A chat with no stored message date joins the room with the current time.
                if(lstMsgDate == null)
                    lstMsgDate = new Date();

                mMUC = mConnection.joinMultiUserChat(me.jid, to.jid, pwd, lstMsgDate);
                if (mMUC == null) {
                    result = false;
                } else {
                    mMUC.addMessageListener(mPackageListener);
                }
            } else {
                XMPPConnection connection = mConnection.getConnection();
                if (connection == null) {
                    result = false;
                } else {
                    mChat = ChatManager.getInstanceFor(connection).createChat(to.jid, mMessageListener);
                    if (mChat == null) {
                        result = false;
                    }
                }
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {
            if (result == true) {
                mLoaded = true;

                // On success mList is replaced by the newest PAGE_SIZE messages from the database;
                // listeners get the full list and then onChatLoaded.
                if(messages != null && mList != null) {
                    mList.clear();
                    mList.addAll(0, getLastMessages(0));

                    for(CMMessage msg: mList){
                        // Entries still at isSend 1 are set to 0 in memory only; the rows are not
                        // saved here.
                        if(msg.isSend == 1){
                            msg.isSend = 0;
                        }
                    }

                    for (IMChatListener listener: listeners) {
                        listener.onMessageChanged(MsgType.Add, mList);
                    }

                }

                for (IMChatListener listener: listeners) {
                    listener.onChatLoaded();
                }
            } else {
                // On failure mList is filled from the whole messages collection, not a page, and
                // listeners get only onChatLoaded; mLoaded stays false, so Load can be tried
                // again.
                if(messages != null && mList != null) {
                    mList.clear();
                    mList.addAll(messages);//从数据库加载聊天记录
                    for(CMMessage msg: mList){
                        if(msg.isSend == 1){
                            msg.isSend = 0;
                        }
                    }

                }

                for (IMChatListener listener: listeners) {
                    listener.onChatLoaded();
                }
            }
        }

    };

    /**
     * Fetches the page just older than the first entry in mList and prepends it.
     */
    private class PageUpAsyT extends AsyncTask<Void, Void, List<CMMessage>> {

        @Override
        protected List<CMMessage> doInBackground(Void... params) {

            int beforeID = 0;

            // An empty list gives beforeID 0, so the newest page is fetched instead.
            if(mList.size() > 0)
                beforeID = mList.get(0).id;

            List<CMMessage> lastMessages = getLastMessages(beforeID);

            return lastMessages;
        }

        @Override
        protected void onPostExecute(List<CMMessage> result) {
            super.onPostExecute(result);

            int eResult;

            // -1 reports a query failure; 0 means no older messages were found.
            if(result == null)
                eResult = -1;
            else
                eResult = result.size();

            // Prepending keeps mList in ascending order, because getLastMessages already returns
            // oldest first.
            if(result != null)
                mList.addAll(0, result);

            if(mPageUpListener!=null)
                mPageUpListener.pageUpFinish(eResult);
        }

    }

    public void setmPageUpListener(IMPageUpListener mPageUpListener) {
        this.mPageUpListener = mPageUpListener;
    }

    /**
     * pageUpFinish receives the number of messages added, or -1 when the query failed.
     */
    public interface IMPageUpListener{
        public void pageUpFinish(int resultCount);
    }
}
