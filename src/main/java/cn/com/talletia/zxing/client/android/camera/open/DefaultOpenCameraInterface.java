/*
 * Package-private implementation that opens the first back-facing camera through Camera.open.
 */
package cn.com.talletia.zxing.client.android.camera.open;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {

	@Override
	public Camera open() {
		return Camera.open();
	}

}
