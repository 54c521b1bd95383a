/*
 * Wraps a raw ZXing decode result together with its parsed form in one ScanResult, through a
 * static method on a class that cannot be instantiated.
 */
package cn.com.talletia.zxing.client.android.result;

import cn.com.talletia.android.widget.zxing.model.ScanResult;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * 返回二维条码二的解析结果
 *
 */
public final class ResultHandlerFactory {

  private ResultHandlerFactory() {}

  public static ScanResult parseResult(Result rawResult) {
    return new ScanResult(ResultParser.parseResult(rawResult),rawResult);
  }

}
