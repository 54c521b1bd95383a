/*
 * Contract through which callers adjust exposure settings on a given Camera.Parameters object
 * according to light state.
 */
package cn.com.talletia.zxing.client.android.camera.exposure;

import android.hardware.Camera;

public interface ExposureInterface {

	/**
	 * Sets device-specific exposure parameters depending on whether the
	 * light is on.
	 */
	void setExposure(Camera.Parameters parameters, boolean lightOn);
	
}
