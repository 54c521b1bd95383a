/*
 * Holds one scan outcome as a ZXing Result and its ParsedResult. Both are fixed at construction
 * and returned unchanged, and neither is checked for null.
 */
package cn.com.talletia.android.widget.zxing.model;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * 扫码结果：解析后的内容（类型化）与原始解码结果
 */
public class ScanResult {

    private final ParsedResult parsedResult;

    private final Result rawResult;

    public ScanResult(ParsedResult parsedResult, Result rawResult) {
        this.parsedResult = parsedResult;
        this.rawResult = rawResult;
    }

    public ParsedResult getParsedResult() {
        return parsedResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
