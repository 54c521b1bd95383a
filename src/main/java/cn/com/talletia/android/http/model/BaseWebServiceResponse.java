/*
 * Base for web service responses that count as successful only when the success flag has not been
 * cleared and the result code equals the default success code. Subclasses supply the code and the
 * description.
 */
package cn.com.talletia.android.http.model;

import cn.com.talletia.android.http.constants.ResultCodeConstants;

/**
 * 封装基础的HttpWebServiceResponse
 * 
 * 
 */
public abstract class BaseWebServiceResponse extends BaseHttpResponse {

	/**
	 * default serial version ID
	 */
	private static final long serialVersionUID = -5007636670021087386L;
	protected boolean mSuccessful = true;

	@Override
	public void setSuccessful(boolean successful){
		this.mSuccessful = successful;
	}
	@Override
	public boolean getSuccessful(){
		// setSuccessful(false) forces failure, but setSuccessful(true) does not force success: the
		// result code must still match getDefaultSucessCode.
		return !mSuccessful?mSuccessful:getDefaultSucessCode().equals(getResultCode());
	}
	
	/**
	 * 获取默认成功码
	 * 
	 * @return 默认成功码
	 */
	@Override
	public String getDefaultSucessCode() {
		return ResultCodeConstants.CODE_COMMON_SUCCESS;
	}
	
	/**
	 * 获取ResultCode
	 * 
	 * @return 返回getResultCode
	 */
	@Override
	public abstract String getResultCode();

	/**
	 * 获取ResultDesc
	 * 
	 * @return 返回getResultDesc
	 */
	@Override
	public abstract String getResultDesc();

}
