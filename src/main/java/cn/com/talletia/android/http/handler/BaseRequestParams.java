/*
 * Subclass of the async HTTP library's RequestParams for form or query-string parameters: both
 * constructors and getParamsList only delegate to the parent.
 */
package cn.com.talletia.android.http.handler;

import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数（表单 / GET 查询串）
 */
public class BaseRequestParams extends RequestParams {

    public BaseRequestParams() {
        super();
    }

    public BaseRequestParams(Map<String, String> source) {
        super(source);
    }

    @Override
    public List<BasicNameValuePair> getParamsList() {
        return super.getParamsList();
    }
}
