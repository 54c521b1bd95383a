package cn.com.talletia.android.pushclient.constants;

/**
 * 
 * <Pre>
 * Push 常用常量
 * </pre>
 * 
 */
public class PushConstants {
    
    // push 消息数据的 key
    public static final String PUSH_MESSAGE_DATA_KEY = "PushMessage";
    
    // 响应成功
    public static final String RC_CODE_SUCCESS = "0000";
    
    /**
     * Push 会话的请求命令： 
     * <li> 注册 PushApp 
     * <li> 注销 PushApp 
     * <li> 推送消息
     */
    public static final String MESSAGE_COMMAND_REG_APP = "RegisterMsgService";
    
    /**
     * These command names are compared by exact string, so spelling and case must match the
     * server, including the lowercase "feedback" suffix.
     */
    public static final String MESSAGE_COMMAND_UNREG_APP = "UnRegisterMsgService";
    
    public static final String MESSAGE_COMMAND_PUSH_MSG = "PushMsg";
    
    public static final String MESSAGE_COMMAND_REG_APP_FEEDBACK = "RegMsgSerFeedback";
    
    public static final String MESSAGE_COMMAND_UNREG_APP_FEEDBACK = "UnRegisterMsgServicefeedback";
    
    public static final String MESSAGE_COMMAND_PUSH_MSG_FEEDBACK = "MsgFeedback";
    
}
