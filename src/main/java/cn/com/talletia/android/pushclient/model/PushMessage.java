/*
 * Top-level push message: a command name plus a status code, header and body, each its own
 * Parcelable, so the whole message can cross process boundaries, as when PushSDK.sendMessage hands
 * it to the service. The helper methods reach into the nested parts and return null or false when
 * a part is missing, so callers need no null checks of their own. getTargetAppId decides which app
 * a message belongs to. It takes the ITPWeb id from the body's extension text for web messages and
 * the header's FMAID otherwise.
 */
package cn.com.talletia.android.pushclient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PushMsg message object.
 *
 */
public class PushMessage implements Parcelable {

    /**
     * CNM: Application layer command.
     */
    private String CNM;

    /**
     * Code: Status code.
     */
    private MessageCode Code;

    /**
     * MsgHeader: Message header.
     */
    private MessageHeader MsgHeader;

    /**
     * Data: Message body.
     */
    private MessageData Data;

    /**
     * Nested parts are read back in write order, each with its own class loader so the Parcel can
     * find its CREATOR. A part written as null comes back as null.
     */
    public void readFromParcel(Parcel source) {
        this.CNM = source.readString();
        this.Code = source.readParcelable(MessageCode.class.getClassLoader());
        this.MsgHeader = source.readParcelable(MessageHeader.class.getClassLoader());
        this.Data = source.readParcelable(MessageData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.CNM);
        dest.writeParcelable(this.Code, flags);
        dest.writeParcelable(this.MsgHeader, flags);
        dest.writeParcelable(this.Data, flags);
    }

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }

        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source);
        }
    };

    public PushMessage() {
    }

    public PushMessage(Parcel source) {
        readFromParcel(source);
    }

    /**
     * 是否是正确的消息
     * 
     * @return
     */

    public boolean isSuccess() {

        // A message without a Code counts as failed; otherwise success means CC equals the shared
        // success code.
        if (Code == null) {

            return false;
        }

        return Code.isSuccess();
    }

    /**
     * 获取消息id
     * 
     * @return
     */
    public String getMsgId() {

        if (this.MsgHeader == null) {

            return null;
        }

        return this.MsgHeader.getMID();
    }

    /**
     * 获取消息用户id
     * 
     * @return
     */
    public String getMsgUserId() {

        if (this.MsgHeader != null) {

            return this.MsgHeader.getUID();
        }

        return null;
    }

    /**
     * 是否是需要反馈的消息
     * 
     * @return
     */
    public boolean needFeedBack() {

        // Without a header, no feedback is asked for.
        if (this.MsgHeader == null) {

            return false;
        }

        return this.MsgHeader.needFeedBack();
    }

    /**
     * 是否是通知消息，MessageNotify 对象中一定不为空
     * 
     * @return
     */
    public boolean isNotifyMsg() {

        // True whenever the body carries an NCT object, even if its alert, badge and sound are all
        // null.
        boolean isNotifyMsg = false;

        if (Data != null) {

            MessageNotify objMessageNotify = Data.getNCT();

            if (objMessageNotify != null) {

                isNotifyMsg = true;
            }
        }

        return isNotifyMsg;
    }

    /**
     * 获取 messageNotify对象
     * 
     * @return
     */
    public MessageNotify getMsgNotify() {

        if (Data == null) {

            return null;
        }

        return Data.getNCT();
    }

    /**
     * 获取消息的 Alert描述
     * 
     * @return
     */
    public String getMsgNotifyAlert() {

        String msgNotifyAlert = null;

        if (Data != null) {

            MessageNotify objMessageNotify = Data.getNCT();

            if (objMessageNotify != null) {

                msgNotifyAlert = objMessageNotify.getAlert();
            }
        }

        return msgNotifyAlert;
    }

    /**
     * 获取消息的 消息体内容
     * 
     * @return
     */
    public String getMsgContent() {

        if (Data == null) {

            return null;
        }

        return Data.getMCT();
    }

    /**
     * 消息所属的应用ID
     * <li> WEB 消息：ITPWeb 的应用 ID
     * <li> 其他：MsgHeader.getFMAID
     * 
     * @return
     */
    public String getTargetAppId() {

        // Example: an ECT with isWebAppMsg "0" and webAppId "w1" gives "w1", and FMAID is ignored.
        // If the flag is "0" but there is no webAppId entry, the result is null, with no fallback
        // to FMAID. ECT is parsed once for the check and again for the id.
        String targetAppId = null;

        if (isITPWebAppMsg()) {

            targetAppId = getITPWebAppId();
        }
        else {

            if (this.MsgHeader != null) {
                targetAppId = this.MsgHeader.getFMAID();
            }
        }

        return targetAppId;
    }

    /**
     * 是否是 ITPWeb 消息
     * 
     * @return
     */
    public boolean isITPWebAppMsg() {

        // A missing body means the message is not a web message.
        return this.Data == null ? false : this.Data.isITPWebAppMsg();
    }

    /**
     * 获取 ITPWeb 消息的 应用 ID
     * 
     * @return
     */
    public String getITPWebAppId() {

        // Null when the body is missing or when MessageData finds no id.
        return this.Data == null ? null : this.Data.getITPWebAppId();
    }

    public MessageData getData() {
        return Data;
    }

    public void setData(MessageData data) {
        Data = data;
    }

    public String getCNM() {
        return CNM;
    }

    public void setCNM(String cNM) {
        CNM = cNM;
    }

    public MessageCode getCode() {
        return Code;
    }

    public void setCode(MessageCode code) {
        Code = code;
    }

    public MessageHeader getMsgHeader() {
        return MsgHeader;
    }

    public void setMsgHeader(MessageHeader msgHeader) {
        MsgHeader = msgHeader;
    }

}
