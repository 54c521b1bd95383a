/*
 * Enumerates the ways the app can have been started, including none.
 */
package cn.com.talletia.zxing.client.android;

/**
 * The source of the Intent that started the app.
 */
public enum IntentSource {
	NATIVE_APP_INTENT, 
	PRODUCT_SEARCH_LINK, 
	ZXING_LINK,
	NONE,
}
