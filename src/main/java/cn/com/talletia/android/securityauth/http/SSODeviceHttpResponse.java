/*
 * Response type for the device upload that adds nothing to SSOHttpResponse.
 */
package cn.com.talletia.android.securityauth.http;

public class SSODeviceHttpResponse extends SSOHttpResponse {
	private static final long serialVersionUID = 689852894183295107L;

	public SSODeviceHttpResponse() {
	}
}
