package cn.com.talletia.android.widget.zxing.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.io.Serializable;

/**
 * 扫码结果：解析后的内容（类型化）与原始解码结果
 */
public class ScanResult implements Serializable {

    private static final long serialVersionUID = -4960431915395637155L;

    private final transient ParsedResult parsedResult;

    private final transient Result rawResult;

    /** 原始文本 */
    private final String text;

    /** 便于显示的文本 */
    private final String displayResult;

    /** 内容类型（URI、TEXT、PRODUCT…） */
    private final String type;

    /** 条码格式（QR_CODE、EAN_13…） */
    private final String format;

    public ScanResult(ParsedResult parsedResult, Result rawResult) {
        this.parsedResult = parsedResult;
        this.rawResult = rawResult;
        this.text = rawResult == null ? null : rawResult.getText();
        this.displayResult = parsedResult == null ? text : parsedResult.getDisplayResult();
        ParsedResultType resultType = parsedResult == null ? null : parsedResult.getType();
        this.type = resultType == null ? null : resultType.name();
        BarcodeFormat barcodeFormat = rawResult == null ? null : rawResult.getBarcodeFormat();
        this.format = barcodeFormat == null ? null : barcodeFormat.name();
    }

    public ParsedResult getParsedResult() {
        return parsedResult;
    }

    public Result getRawResult() {
        return rawResult;
    }

    public String getText() {
        return text;
    }

    public String getDisplayResult() {
        return displayResult;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return displayResult;
    }
}
