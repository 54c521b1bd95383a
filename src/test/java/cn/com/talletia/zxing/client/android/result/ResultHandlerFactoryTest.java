/*
 * Feeds ResultHandlerFactory.parseResult raw ZXing Results built from text and barcode format
 * only, with no raw bytes or points. It checks the parsed type for each kind of content: link,
 * phone, mail, SMS, location, Wi-Fi, contact card, ISBN, product and plain text. The two EAN_13
 * rows show that the digits alone decide between ISBN and PRODUCT. The ScanResult must also keep
 * the very Result it was given.
 */
package cn.com.talletia.zxing.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.com.talletia.android.widget.zxing.model.ScanResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;

import org.junit.Test;

/** A scanned code's result, told apart by kind (L13). */
public class ResultHandlerFactoryTest {

	@Test
	public void eachKindOfScannedCodeIsToldApart() {
		Object[][] scans = {
			{ "http://127.0.0.1/course/c1", BarcodeFormat.QR_CODE, ParsedResultType.URI },
			{ "tel:+8613800000000", BarcodeFormat.QR_CODE, ParsedResultType.TEL },
			{ "mailto:alice@example.com", BarcodeFormat.QR_CODE, ParsedResultType.EMAIL_ADDRESS },
			{ "smsto:10086:hello", BarcodeFormat.QR_CODE, ParsedResultType.SMS },
			{ "geo:22.54,114.06", BarcodeFormat.QR_CODE, ParsedResultType.GEO },
			{ "WIFI:S:office;T:WPA;P:secret;;", BarcodeFormat.QR_CODE, ParsedResultType.WIFI },
			{ "BEGIN:VCARD\r\nN:Wang;Alice\r\nTEL:12345\r\nEND:VCARD", BarcodeFormat.QR_CODE, ParsedResultType.ADDRESSBOOK },
			{ "9787111213826", BarcodeFormat.EAN_13, ParsedResultType.ISBN },
			{ "6901234567892", BarcodeFormat.EAN_13, ParsedResultType.PRODUCT },
			{ "sign-in t1", BarcodeFormat.QR_CODE, ParsedResultType.TEXT },
		};
		for (Object[] scan : scans) {
			Result raw = new Result((String) scan[0], null, null, (BarcodeFormat) scan[1]);
			ScanResult result = ResultHandlerFactory.parseResult(raw);
			// The scanned text is the assertion message, so a failing row names itself.
			assertEquals((String) scan[0], scan[2], result.getParsedResult().getType());
			assertSame(raw, result.getRawResult());
		}
	}
}
