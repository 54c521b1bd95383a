/*
 * String result codes used by the handlers. The negative codes are assigned on the client side;
 * for example, onFailure maps an IllegalStateException to CODE_PARSE_ERROR.
 */
package cn.com.talletia.android.http.constants;

/**
 * 服务端通用应答码
 */
public class ResultCodeConstants {

    /** 通用成功码 */
    public static final String CODE_COMMON_SUCCESS = "1";

    /** 通用失败码 */
    public static final String CODE_COMMON_FAILURE = "0";

    /** HTTP层错误（连接失败、超时、非2xx应答等）时使用的应答码 */
    public static final String CODE_HTTP_ERROR = "-1";

    /** 应答报文无法解析时使用的应答码 */
    public static final String CODE_PARSE_ERROR = "-2";

    private ResultCodeConstants() {
    }
}
