/*
 * Abstract description of one SOAP call: namespace, endpoint URL, method name, timeout, SOAP
 * action, HTTP headers and encryption settings. Subclasses supply the call's parameters through
 * genPropertyInfo. Every field carries @Expose with serialization off, so Gson configured to honor
 * @Expose leaves these fields out of any JSON it builds. The SOAP action is derived from the
 * namespace and method name unless a custom action has been set, and headers are kept unique by
 * name.
 */
package cn.com.talletia.android.http.model;

import android.os.Build;

import cn.com.talletia.android.common.util.StringUtil;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.PropertyInfo;

/**
 * 基础的WebService请求VO
 * 
 * 
 */
public abstract class BaseWebServiceRequest implements Serializable,IBaseCryptoHttpRequest {

	/**
	 * default serial version ID
	 */
	@Expose(deserialize = false, serialize = false)
	private static final long serialVersionUID = -7750164814565498363L;
	/**
	 * 是否启用请求加密
	 */
	@Expose(deserialize = false,serialize=false)
	protected boolean cryptoFlag;
	/**
	 * 加密配置文件ID
	 */
	@Expose(deserialize = false,serialize=false)
	protected int cryptoConfigFileId;
	/**
	 * 命名空间
	 */
	@Expose(deserialize = false, serialize = false)
	protected String mNameSpace;
	/**
	 * WebService URL
	 */
	@Expose(deserialize = false, serialize = false)
	protected String mWebserviceURL;

	/**
	 * 超时时间
	 */
	@Expose(deserialize = false, serialize = false)
	protected int mTimeout = 30000;

	/**
	 * 方法名
	 */
	@Expose(deserialize = false, serialize = false)
	protected String mMethodName;

	/**
	 * .net接口标识
	 */
	@Expose(deserialize = false, serialize = false)
	protected boolean dotNetFlag = true;

	/**
	 * 自定义WSACTION
	 */
	@Expose(deserialize = false, serialize = false)
	protected String mAction;

	/**
	 * 是否使用自定义WSAction
	 */
	@Expose(deserialize = false, serialize = false)
	protected boolean useCustomAction = false;

	/**
	 * PropertyInfo
	 */
	@Expose(deserialize = false, serialize = false)
	protected PropertyInfo[] mPropertyInfo;
	/**
	 * 请求头
	 */
	@Expose(deserialize = false, serialize = false)
	protected List<BasicHeader> headers = new ArrayList<BasicHeader>();
	/**
	 * 命名空间
	 */
	@Expose(deserialize = false, serialize = false)
	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * 构造函数
	 * 
	 * @param nameSpace
	 * @param webserviceURL
	 * @param methodName
	 */
	public BaseWebServiceRequest(String nameSpace, String webserviceURL,
			String methodName) {
		this.mNameSpace = nameSpace;
		this.mWebserviceURL = webserviceURL;
		this.mMethodName = methodName;
	}

	/**
	 * 构造函数
	 */
	public BaseWebServiceRequest() {
		// Leaves the URL and method name null, so getDefaultWSAction throws NullPointerException
		// until setmMethodName has been called.
		this(NAMESPACE, null, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param webserviceURL
	 * @param methodName
	 */
	public BaseWebServiceRequest(String webserviceURL, String methodName) {
		// Uses the class's default namespace constant instead of a caller-supplied one.
		this(NAMESPACE, webserviceURL, methodName);
	}

	/**
	 * 初始化公用Header
	 */
	protected void initCommonHeaders() {
		// 禁止android Http重用
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
			// Added only when initCommonHeaders is invoked, and no constructor here calls it.
			// Because addHeader keeps the first header of a given name, a Connection header added
			// earlier wins over this one.
			BasicHeader objBasicHeader = new BasicHeader("Connection", "close");
			addHeader(objBasicHeader);
		}
	}

	/**
	 * 获取wsdl action
	 * 
	 * @return wsdl action
	 */
	public String getWSAction() {
		// Once setmAction has run, this returns mAction even if that value is null.
		// setUseCustomAction(false) goes back to the derived action without clearing mAction.
		return this.useCustomAction ? this.mAction : getDefaultWSAction();
	}

	/**
	 * 获取默认wsdl action action
	 * 
	 * @return wsdl action
	 */
	public String getDefaultWSAction() {
		String strSoapAction = null;
		// Example: a namespace ending in a slash plus "GetUser" is concatenated directly, while
		// "urn:svc" plus "GetUser" gives "urn:svc/GetUser". One separator is inserted only when
		// neither side already has one.
		if (getmNameSpace().endsWith("/") || getmMethodName().startsWith("/"))
			strSoapAction = getmNameSpace() + getmMethodName();
		else {
			strSoapAction = getmNameSpace() + "/" + getmMethodName();
		}
		return strSoapAction;
	}

	/**
	 * 添加请求头
	 * 
	 * @param header
	 *            BasicHeader
	 */
	@Override
	public void addHeader(BasicHeader header) {
		if (header != null) {
			// A null header is ignored. Names are compared ignoring case, so "connection" arriving
			// after "Connection" is dropped; the first header of a name always stays, and later
			// ones are discarded, not merged.
			boolean ifExist = false;
			String hName = null;
			for (BasicHeader item : headers) {
				hName = item.getName();
				if (hName != null
						&& hName.equalsIgnoreCase(header.getName())) {
					ifExist = true;
					break;
				}
			}
			if (!ifExist)
				headers.add(header);
		}
	}

	/**
	 * 获取请求头参数列表
	 * 
	 * @return 请求头参数列表
	 */
	public List<HeaderProperty> getHeaderProperties() {
		List<HeaderProperty> headerProperties = null;
		// Yields null rather than an empty list when there are no headers, so callers must handle
		// null. Otherwise each header is copied into a ksoap2 HeaderProperty in insertion order.
		if (StringUtil.isEmptyObj(this.headers)) {
			headerProperties = null;
		} else {
			headerProperties = new ArrayList<HeaderProperty>();
			HeaderProperty objHeaderProperty = null;
			for (BasicHeader item : this.headers) {
				objHeaderProperty = new HeaderProperty(item.getName(), item
						.getValue());
				headerProperties.add(objHeaderProperty);
			}
		}
		return headerProperties;
	}
	

	@Override
	public boolean isCryptoFlag() {
		return cryptoFlag;
	}

	public void setCryptoFlag(boolean cryptoFlag) {
		this.cryptoFlag = cryptoFlag;
	}

	@Override
	public int getCryptoConfigFileId() {
		return cryptoConfigFileId;
	}

	public void setCryptoConfigFileId(int cryptoConfigFileId) {
		this.cryptoConfigFileId = cryptoConfigFileId;
	}

	public String getmNameSpace() {
		return mNameSpace;
	}

	public void setmNameSpace(String mNameSpace) {
		this.mNameSpace = mNameSpace;
	}

	public String getmWebserviceURL() {
		return mWebserviceURL;
	}

	public void setmWebserviceURL(String mWebserviceURL) {
		this.mWebserviceURL = mWebserviceURL;
	}

	public int getmTimeout() {
		return mTimeout;
	}

	public void setmTimeout(int mTimeout) {
		this.mTimeout = mTimeout;
	}

	public String getmMethodName() {
		return mMethodName;
	}

	public void setmMethodName(String mMethodName) {
		this.mMethodName = mMethodName;
	}

	public boolean isDotNetFlag() {
		return dotNetFlag;
	}

	public void setDotNetFlag(boolean dotNetFlag) {
		this.dotNetFlag = dotNetFlag;
	}

	public String getmAction() {
		return mAction;
	}

	public void setmAction(String mAction) {
		this.mAction = mAction;
		// Setting an action also switches getWSAction over to it.
		useCustomAction = true;
	}

	public PropertyInfo[] getmPropertyInfo() {
		return mPropertyInfo;
	}

	public void setmPropertyInfo(PropertyInfo[] mPropertyInfo) {
		// Stored independently of genPropertyInfo; nothing in this class connects the two.
		this.mPropertyInfo = mPropertyInfo;
	}

	/**
	 * 构建PropertyInfo
	 * 
	 * @return PropertyInfo
	 */
	public abstract PropertyInfo[] genPropertyInfo();

	/**
	 * 获取NAMESPACE
	 * 
	 * @return java.lang.String
	 */
	public String getNAMESPACE() {
		// Always the class default, regardless of mNameSpace or any setmNameSpace call.
		return NAMESPACE;
	}

	public boolean isUseCustomAction() {
		return useCustomAction;
	}

	public void setUseCustomAction(boolean useCustomAction) {
		this.useCustomAction = useCustomAction;
	}

	public List<BasicHeader> getHeaders() {
		// Returns the live list, so entries added through it skip addHeader's duplicate check.
		// setHeaders replaces the list wholesale, and passing null there makes addHeader throw
		// when it iterates.
		return headers;
	}

	public void setHeaders(List<BasicHeader> headers) {
		this.headers = headers;
	}

}
