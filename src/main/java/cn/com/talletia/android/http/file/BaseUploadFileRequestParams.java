/*
 * Request parameters that switch to a multipart body as soon as a file part is added. Text values
 * stay in the parent's storage and file bodies go into a separate concurrent map. getEntity merges
 * both into one MultipartEntity, or returns the parent's entity when the map is empty. remove
 * clears a key from both stores, so a text value and a file that share a key are dropped together.
 */
package cn.com.talletia.android.http.file;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.http.handler.BaseRequestParams;

import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 支持文件上传的RequestParams
 * 
 * 
 */
public class BaseUploadFileRequestParams extends BaseRequestParams {
	private static final String TAG = BaseUploadFileRequestParams.class
			.getSimpleName();
	/**
	 * 上传文件参数Map
	 */
	protected ConcurrentHashMap<String, UploadFileBody> uploadFileBodyParams;

	/**
	 * Constructs a new empty <code>RequestParams</code> instance.
	 */
	public BaseUploadFileRequestParams() {
		super();
		initUploadFileBodyParams();
	}

	/**
	 * 构造函数
	 * @param source 参数集合
	 */
	public BaseUploadFileRequestParams(final Map<String, String> source) {
		super(source);
		initUploadFileBodyParams();
	}

	
	/**
	 * 获取请求参数
	 * @return 参数列表
	 */
	@Override
	public List<BasicNameValuePair> getParamsList() {
		return super.getParamsList();
	}

	/**
	 * 初始化uploadFileBodyParams
	 */
	private void initUploadFileBodyParams() {
		// Both constructors call this, because put, remove and getEntity dereference the map
		// without a null check.
		uploadFileBodyParams = new ConcurrentHashMap<String, UploadFileBody>();
	}

	/**
	 * Adds a string param
	 * 
	 * @param key
	 *            the key name for the new param.
	 * @param value
	 *            the value string for the new param.
	 */
	@Override
	public void put(String key, String value) {
		super.put(key, value);
	}

	/**
	 * Adds a binary memory stream param
	 * 
	 * @param key
	 *            the key name for the new param.
	 * @param uploadFileBody
	 *            the UploadFileBody object
	 * @throws FileNotFoundException
	 */
	public void put(String key, UploadFileBody uploadFileBody)
			throws FileNotFoundException {

		// A null key or body is ignored rather than passed on, since ConcurrentHashMap rejects
		// nulls with an exception. A second body under the same key replaces the first.
		if (key != null && uploadFileBody != null) {
			uploadFileBodyParams.put(key, uploadFileBody);
		}
	}


	/**
	 * Removes a parameter from the request.
	 * 
	 * @param key
	 *            the key name for the parameter to remove.
	 */
	@Override
	public void remove(String key) {
		super.remove(key);
		uploadFileBodyParams.remove(key);
	}

	/**
	 * The choice rests on StringUtil.isEmptyObj, so a map with no entries falls through to the
	 * parent's encoding.
	 */
	@Override
	public HttpEntity getEntity() {
		// 如果上传文件参数不存在的话，直接调用父类的方法
		if (!StringUtil.isEmptyObj(uploadFileBodyParams)) {
			Log.d(TAG, "getEntity with uploadFileBodyParams ...");
			MultipartEntity entity = new MultipartEntity();
			List<BasicNameValuePair> lstNV = getParamsList();
			for (BasicNameValuePair item : lstNV) {
				// A text part that fails to build is logged and skipped, and the remaining fields
				// are still added.
				try {
					entity.addPart(item.getName(), new StringBody(item
							.getValue(), Charset.forName("UTF-8")));
				} catch (Exception e) {
					Log.d(TAG, "getEntity addPart error", e);
				}
			}
			// File parts always follow all text parts, in the map's iteration order, which
			// ConcurrentHashMap does not define. For example, text "a" plus files "f1" and "f2"
			// gives a first, then f1 and f2 in either order.
			for (Map.Entry<String, UploadFileBody> entry : uploadFileBodyParams
					.entrySet()) {
				UploadFileBody file = entry.getValue();
				entity.addPart(entry.getKey(), file);
			}
			return entity;
		} else {
			Log.d(TAG, "getEntity without uploadFileBodyParams ...");
			return super.getEntity();
		}
	}
}
