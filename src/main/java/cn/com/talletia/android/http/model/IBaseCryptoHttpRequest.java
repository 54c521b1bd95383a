package cn.com.talletia.android.http.model;

import org.apache.http.message.BasicHeader;

/**
 * 请求加密KEY
 * 
 * 
 */
public interface IBaseCryptoHttpRequest {
	/**
	 * 添加请求头
	 * 
	 * @param header
	 *            BasicHeader
	 */
	void addHeader(BasicHeader header);
	/**
	 * 获取加密配置文件id
	 * 
	 * @return 加密配置文件id
	 */
	int getCryptoConfigFileId();
	
	/**
	 * 判断该请求是否启用了加密
	 * @return  true,启用加密
	 */
	boolean isCryptoFlag();
}
