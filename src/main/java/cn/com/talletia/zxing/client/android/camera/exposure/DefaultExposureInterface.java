/*
 * Fallback exposure handler that leaves camera parameters unchanged whether or not the light is
 * on.
 */
package cn.com.talletia.zxing.client.android.camera.exposure;

import android.hardware.Camera;

public final class DefaultExposureInterface implements ExposureInterface {

	@Override
	public void setExposure(Camera.Parameters parameters, boolean lightOn) {
		// Do nothing
	}

}
