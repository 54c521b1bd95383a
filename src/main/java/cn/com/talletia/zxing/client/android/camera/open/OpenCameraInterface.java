/*
 * Single-method abstraction that returns an opened Camera to its callers.
 */
package cn.com.talletia.zxing.client.android.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {

	/**
	 * Opens the camera to use.
	 */
	Camera open();
	
}
