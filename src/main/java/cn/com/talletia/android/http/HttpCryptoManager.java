/*
 * Encrypts outgoing JSON strings and decrypts incoming ones, deciding for each URL from a crypto
 * settings map stored in an XML resource. checkAndEncJson and checkAndDecJson pick a resource id,
 * and encJson or decJson then load that map through getCryptConfigMap. Maps are cached in
 * cryptoConfigIDMap by resource id. getURLCryptoConfig turns the URL into a host:port+path key,
 * finds the first map key contained in it, tries to decrypt the stored value, parses it into a
 * CryptoClientConfig, and caches that in cryptoConfigUrlMap. Both caches are static and shared by
 * all callers. Every skip or error path returns the input string unchanged.
 */
package cn.com.talletia.android.http;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.model.CryptoClientConfig;
import cn.com.talletia.android.http.model.IBaseCryptoHttpRequest;
import cn.com.talletia.android.http.util.URL;
import cn.com.talletia.android.resource.util.ResourceUtil;
import cn.com.talletia.crypto.encdec.CryptoOperator;
import cn.com.talletia.crypto.encdec.Encrypt;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * All members are static, so flags and caches apply to the whole process.
 */
public class HttpCryptoManager {
	private static final String TAG = HttpCryptoManager.class.getSimpleName();

	public static boolean IS_PRODUCTION = true;
	/**
	 * Computed once from IS_PRODUCTION when the class loads, so it starts as false; after that,
	 * only setDebug keeps it in step with the other two flags.
	 */
	public static boolean LOGCAT_PLAIN_JSON_FLAG = !IS_PRODUCTION;
	/**
	 * Gates every log helper below, including logE; it defaults to true, so the debug output
	 * written during encryption and decryption is on until setDebug(false) is called.
	 */
	public static boolean DEBUG_FLAG = true;
	
	/**
	 * Name of the XML resource used whenever a caller passes a config id of zero or less.
	 */
	public static final String DEFAULT_CRYPTO_CONFIG_FILE_ID = "map_http_crypto_config";
	public static final String HTTP_HEADER_X_CRYPTO_FLAG = "X-Crypto-Flag";
	public static final String HTTP_HEADER_X_CRYPTO_ALGO = "X-Crypto-Algo";
	public static final String HTTP_HEADER_X_CHANNEL_HASH = "X-Crypto-Channel-Hash";
	public static final String HTTP_HEADER_X_CRYPTO_FLAG_N = "N";
	public static final String HTTP_HEADER_X_CRYPTO_FLAG_Y = "Y";
	public static final String HTTP_HEADER_X_CRYPTO_RABIN = "rabin";
	
	/**
	 * Sets all three flags together: setDebug(true) gives IS_PRODUCTION false, and plain-JSON
	 * logging and debug logging on.
	 */
	public static void setDebug(boolean debugFlag) {
		IS_PRODUCTION = !debugFlag;
		LOGCAT_PLAIN_JSON_FLAG = debugFlag;
		DEBUG_FLAG = debugFlag;
	}
	
	/**
	 * Maps the decimal string of a resource id to the map read from that resource; only non-empty
	 * maps are stored.
	 */
	public static HashMap<String,Map<String, String>>cryptoConfigIDMap = new HashMap<String, Map<String,String>>();
	/**
	 * Keyed only by the host:port+path string, so the first config resolved for a URL is reused
	 * even when a later call passes a different config map.
	 */
	public static HashMap<String,CryptoClientConfig>cryptoConfigUrlMap = new HashMap<String, CryptoClientConfig>();
	
	
	public static String checkAndEncJson(Context context,IBaseCryptoHttpRequest req,String url,String strJson)
	{
		String strEncJson = strJson;
		logD("checkAndEncJson url: "+url); 
		// With the request's crypto flag set, its own config file is used and encryption is
		// forced. Otherwise -1 selects the default file, and encryption depends on the URL
		// config's flag.
		if(req.isCryptoFlag())
		{
			logD("isCryptoFlag = true");
			strEncJson = encJson(context,req,url,strEncJson,req.getCryptoConfigFileId(),true);
		}
		else
		{
			strEncJson = encJson(context,req,url,strEncJson,-1,false);
		}
		
		return strEncJson;
	}
	
	/**
	 * Returns strJson unchanged when no map or URL config is found, when the flag is off, or when
	 * any exception occurs.
	 */
	public static String encJson(Context context,IBaseCryptoHttpRequest req,String url,String strJson,int configId,boolean forceCrypto)
	{
		String strEncJson = strJson;
		long t1 = 0L,t2 = 0L;
		try
		{
			Map<String,String> cryptConfigMap = getCryptConfigMap(context,configId);
			if(StringUtil.isEmptyObj(cryptConfigMap))
			{
				logD("Crypto config Map is null, skip encJson");
				return strEncJson;
			}
			
			CryptoClientConfig objCryptConfig = getURLCryptoConfig(url,cryptConfigMap);
			if(null == objCryptConfig)
			{
				logD("objCryptConfig is null, skip encJson");
				return strEncJson;
			}
			
			String strCryptAlgo = objCryptConfig.getHttp_crypto_algo();
			String strCryptFlag = objCryptConfig.getHttp_crypto_flag();
			String strCryptPubKey = objCryptConfig.getHttp_crypto_server_pub_key();
			String strCryptChannelHash = objCryptConfig.getHttp_crypto_channel_hash();
			boolean bCryptFlag = false;
			// Without forceCrypto, only the exact lower-case string "true" turns encryption on.
			if(forceCrypto || ("true".equals(strCryptFlag)))
			{
				logD("bCryptFlag is true");
				bCryptFlag = true;
			}
			
			if(!bCryptFlag)
			{
				logD("bCryptFlag is false, skip encJson");
				return strEncJson;
			}
			
			logD("try to encrypt...");
			
			// 使用服务端公钥加密明文
			t1 = System.currentTimeMillis();
			CryptoOperator opr = new CryptoOperator();
			opr.setAlgo(strCryptAlgo);
			// Encrypts with the server public key from the URL's config, using the algorithm named
			// there.
			strEncJson = opr.encrypt(strJson, strCryptPubKey);
			t2 = System.currentTimeMillis();
			
			// Milliseconds are divided by 1000d, so an elapsed time of 250 ms logs as 0.25 s.
			logD("encrypt time: " + (t2 - t1)/1000d + " s");
			
			// bCryptFlag is always true by this point, so the flag header is always "Y".
			BasicHeader headerFlag = new BasicHeader(HTTP_HEADER_X_CRYPTO_FLAG, bCryptFlag ? HTTP_HEADER_X_CRYPTO_FLAG_Y : HTTP_HEADER_X_CRYPTO_FLAG_N);
			BasicHeader headerAlgo = new BasicHeader(HTTP_HEADER_X_CRYPTO_ALGO, strCryptAlgo);
			BasicHeader headerChannelHash = new BasicHeader(HTTP_HEADER_X_CHANNEL_HASH, strCryptChannelHash);
			// Headers are added only after encryption has returned, so a throwing encrypt adds
			// none.
			req.addHeader(headerFlag);
			req.addHeader(headerAlgo);
			req.addHeader(headerChannelHash);
			
			logD("encrypt success");
			logD("client encrypted strJson: " + strEncJson);
		}
		catch(Exception e)
		{
			logW("encrypt error" , e);
		}
		
		return strEncJson;
	}

	/**
	 * Example: host h, port 8080 and path /ws give the key "h:8080/ws", and a map key "/ws" or
	 * "h:8080" matches it. Returns null when nothing matches, when the value is empty, or when
	 * parsing fails.
	 */
	private static CryptoClientConfig getURLCryptoConfig(String url,Map<String, String> cryptConfigMap) 
	{
		try
		{
			URL strUrl = new URL(url);
			String strUrlCryptKey = strUrl.getHost() + ":" + strUrl.getPort() + strUrl.getPath();
			logD("getURLCryptoConfig strUrl: "+url); 
			logD("getURLCryptoConfig strUrlCryptKey: "+strUrlCryptKey); 
			
			// A cache hit skips the map search and the decryption of the stored value.
			CryptoClientConfig objCryptConfig = cryptoConfigUrlMap.get(strUrlCryptKey); 
			if(objCryptConfig != null)
			{
				return objCryptConfig;
			}
			
			String strMapCryptKey = null,strMapCryptValue = null;
			// Uses substring containment and stops at the first match in the map's iteration
			// order, so when several keys match, that order decides which one wins.
			for(Map.Entry<String, String> entry : cryptConfigMap.entrySet())
			{
				String strKey = entry.getKey();
				String strValue = entry.getValue();
				if(strUrlCryptKey.contains(strKey))
				{
					logD("find crypto Key and value, strKey: "+strKey);
					strMapCryptKey = strKey; 
					strMapCryptValue = strValue;
					break;
				}
			}
			
			if(StringUtil.isEmpty(strMapCryptKey))
			{
				logD("strMapCryptKey is null, skip getURLCryptoConfig");
				return null;
			}
			
			if(StringUtil.isEmpty(strMapCryptValue))
			{
				logD("strMapCryptValue is null, skip getURLCryptoConfig");
				return null;
			}
			
			// 配置值可能已加密，解密失败时按明文使用
			String strMapCryptTryDecValue = strMapCryptValue;
			try
			{
				// Stored values may or may not be encrypted; an empty result or an exception falls
				// back to the raw value.
				strMapCryptTryDecValue = Encrypt.Decrypt(strMapCryptValue);
				if(StringUtil.isEmpty(strMapCryptTryDecValue))
				{
					logW("Decrypt strMapCryptValue error"); 
					strMapCryptTryDecValue = strMapCryptValue;
				}
				else
				{
					logI("Decrypt strMapCryptValue success"); 
				}
			}
			catch(Exception e)
			{
				logW("Decrypt strMapCryptValue error"); 
			}
			
			// A null parse result is not cached, so the same lookup runs again on the next call.
			objCryptConfig = JsonUtil.fromJson(strMapCryptTryDecValue, CryptoClientConfig.class);
			if(objCryptConfig != null)
			{
				// Records the matched URL key on the config before caching it.
				objCryptConfig.setHttp_url(strUrlCryptKey);
				cryptoConfigUrlMap.put(strUrlCryptKey, objCryptConfig);
				return objCryptConfig;
			}
		}
		catch(Exception e)
		{
			logW("read CryptoConfig error" , e);
		}

		return null;
	}

	private static Map<String, String> getCryptConfigMap(Context context,int configId) 
	{
		Map<String,String>cryptConfigMap = null;
		try
		{
			ResourceUtil resourceUtil = new ResourceUtil(context);
			int resID = configId;			
			// A config id of zero or less means use the default resource, which is looked up by
			// name as an XML resource.
			if(resID <= 0)
			{
				logD("Crypto configId is null, try to get default Config File ");
				resID = resourceUtil.getResourceIdResNameAndResType(DEFAULT_CRYPTO_CONFIG_FILE_ID, "xml");
			}
			
			// If the default resource is also missing, the method returns null and callers skip
			// crypto.
			if(resID <= 0)
			{
				logD("Crypto configId is null, skip Crypto");
				return cryptConfigMap;
			}
			
			String strConfigId = String.valueOf(resID);
			cryptConfigMap = cryptoConfigIDMap.get(strConfigId);
			// Only a non-empty cached map counts as a hit, so an empty resource is read again on
			// every call.
			if(StringUtil.isNotEmptyObj(cryptConfigMap))
			{
				return cryptConfigMap;
			}
			
			cryptConfigMap = resourceUtil.getResourceHashMap(resID);
			if(StringUtil.isNotEmptyObj(cryptConfigMap))
			{
				logD("new cache cryptConfigMap :"+JsonUtil.toJson(cryptConfigMap.keySet()));
				cryptoConfigIDMap.put(strConfigId,cryptConfigMap);
			}
		} 
		catch(Exception e)
		{
			logW("getCryptConfigMap error" , e);
			cryptConfigMap = null;
		}
		return cryptConfigMap;
	}
	
	public static String checkAndDecJson(Context context,IBaseCryptoHttpRequest req,Header[] headers,String url,String strJson)
	{
		String strDecJson = strJson;
		logD("checkAndDecJson url: "+url);
		
		// A null request falls back to the default config file; there is no forced mode here,
		// unlike encryption.
		if(req != null)
		{
			int iCryptoConfigFileId = req.getCryptoConfigFileId();
			logD("dec by ConfigFileId: " + iCryptoConfigFileId);
			strDecJson = decJson(context,headers,url,strDecJson,iCryptoConfigFileId);
		}
		else
		{
			logD("dec by default config file");
			strDecJson = decJson(context,headers,url,strDecJson,-1);
		}
		
		return strDecJson;
	}
	/**
	 * Decrypts only when the response carries both the algorithm and flag headers, the header
	 * algorithm equals the client config algorithm exactly, and the config flag is "true".
	 * Otherwise it returns strJson unchanged.
	 */
	public static String decJson(Context context,Header[] headers,String url,String strJson,int configId)
	{
		String strDecJson = strJson;
		long t1 = 0L,t2 = 0L;
		try
		{
			if (StringUtil.isEmptyObj(null == headers))
			{
				logD("headers is null, skip decJson");
				return strDecJson;
			}
			

			Map<String,String> cryptConfigMap = getCryptConfigMap(context,configId);
			if(StringUtil.isEmptyObj(cryptConfigMap))
			{
				logD("Crypto config Map is null, skip decJson");
				return strDecJson;
			}
			
			CryptoClientConfig objCryptConfig = getURLCryptoConfig(url,cryptConfigMap);
			if(null == objCryptConfig)
			{
				logD("objCryptConfig is null, skip decJson");
				return strDecJson;
			}
			
			String strHttpCryptAlgo = getCryptAlgoFromHeaders(headers);
			String strHttpCryptFlag = getCryptFlagFromHeaders(headers);
			getCryptChannelHashFromHeaders(headers);
			// A response without either header is treated as plaintext.
			if(StringUtil.isEmpty(strHttpCryptAlgo) || StringUtil.isEmpty(strHttpCryptFlag))
			{
				logD("httpCryptAlgo or httpCryptFlag is null, skip decJson");
				return strDecJson;
			}
			
			String strClientCryptAlgo = objCryptConfig.getHttp_crypto_algo();
			String strClientCryptFlag = objCryptConfig.getHttp_crypto_flag();
			objCryptConfig.getHttp_crypto_server_pub_key();
			objCryptConfig.getHttp_crypto_channel_hash();
			// The app private key from the URL's config is the key used for decryption.
			String strClientCryptPriKey = objCryptConfig.getHttp_crypto_app_pri_key();
			
			if(!strHttpCryptAlgo.equals(strClientCryptAlgo) || !strClientCryptFlag.equals(strClientCryptFlag))
			{
				logD("http head CryptAlgo or CryptFlag not equals,  skip decJson");
				return strDecJson;
			}
			
			boolean bCryptFlag = false;
			// Only the exact string "true" in the client config turns decryption on.
			if(("true".equals(strClientCryptFlag)))
			{
				logD("bCryptFlag is true");
				bCryptFlag = true;
			}
			
			if(!bCryptFlag)
			{
				logD("bCryptFlag is false, skip decJson");
				return strDecJson;
			}
			
			logD("server encrypted strJson: "+strJson);
			logD("try to decrypt...");
			
			// 使用客户端私钥解密密文
			t1 = System.currentTimeMillis();
			CryptoOperator opr = new CryptoOperator();
			opr.setAlgo(strClientCryptAlgo);
			// Any exception from decrypt is caught below, and the original string is returned.
			strDecJson = opr.decrypt(strJson, strClientCryptPriKey);
			t2 = System.currentTimeMillis();
			
			logD("decrypt time: " + (t2 - t1)/1000d + " s");
			logD("decrypt success");

		}
		catch(Exception e)
		{
			logW("decrypt error" , e);
		}

		return strDecJson;
	}
	public static String getCryptFlagFromHeaders(Header[] headers) {
		return getCryptoHeaderFromHeaders(headers,HttpCryptoManager.HTTP_HEADER_X_CRYPTO_FLAG);
	}
	public static String getCryptAlgoFromHeaders(Header[] headers) {
		return getCryptoHeaderFromHeaders(headers,HttpCryptoManager.HTTP_HEADER_X_CRYPTO_ALGO);
	}
	public static String getCryptChannelHashFromHeaders(Header[] headers) {
		return getCryptoHeaderFromHeaders(headers,HttpCryptoManager.HTTP_HEADER_X_CHANNEL_HASH);
	}
	
	/**
	 * Matches header names case-insensitively and returns the first match; it returns null for a
	 * null array or when no header matches.
	 */
	public static String getCryptoHeaderFromHeaders(Header[] headers,String headerKey) {
		if (null != headers) {
			for (Header item : headers) {
				if (null != headerKey && headerKey.equalsIgnoreCase(item.getName())) {
					return item.getValue();
				}
			}
			return null;
		} else {
			return null;
		}
	}
	

	/**
	 * These helpers only log while DEBUG_FLAG is true, so even logE is silent when debugging is
	 * off.
	 */
	public static void logD(String msg) {
		if (DEBUG_FLAG) {
			Log.d(TAG, msg);
		}
	}
	public static void logI(String msg) {
		if (DEBUG_FLAG) {
			Log.i(TAG, msg);
		}
	}
	public static void logW(String msg) {
		if (DEBUG_FLAG) {
			Log.w(TAG, msg);
		}
	}
	public static void logW(String msg, Exception e) {
		if (DEBUG_FLAG) {
			Log.w(TAG, msg, e);
		}
	}
	public static void logE(String msg, Exception e) {
		if (DEBUG_FLAG) {
			Log.e(TAG, msg, e);
		}
	}
}
