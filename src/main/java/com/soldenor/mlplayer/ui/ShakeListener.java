/*
 * start() registers for the default accelerometer at game rate, and the listener keeps the last
 * accepted reading. Each reading at least UPDATE_INTERVAL ms later is compared with it and then
 * replaces it. The first reading after start() or stop() only primes mLastX, mLastY and mLastZ.
 * mPausedUntil carries over across stop() and start().
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects a shake of the phone from the accelerometer: between start() and stop() it
 * compares readings taken at least UPDATE_INTERVAL ms apart and calls
 * OnShakeListener.onShake() when the speed of the change passes SPEED_THRESHOLD. When onShake
 * returns true the shake was handled and further shakes are ignored for SHAKE_PAUSE ms.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		boolean onShake();
	}

	private static final int SPEED_THRESHOLD = 3000;
	private static final int UPDATE_INTERVAL = 70;
	private static final int SHAKE_PAUSE = 1000;

	private final Context mContext;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private OnShakeListener mListener;
	private float mLastX, mLastY, mLastZ;
	private long mLastUpdate = 0;
	private long mPausedUntil = 0;
	private boolean mHasLast = false;

	public ShakeListener(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mSensorManager != null) {
			if (mSensor == null) {
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			if (mSensor != null) {
				// Unregistering first keeps a repeated start() from registering twice.
				mSensorManager.unregisterListener(this);
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		mHasLast = false;
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		mHasLast = false;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null || event.values == null || event.values.length < 3) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (!mHasLast) {
			mLastX = x; mLastY = y; mLastZ = z;
			mLastUpdate = now;
			mHasLast = true;
			return;
		}
		long interval = now - mLastUpdate;
		// Closer readings are dropped without replacing the last one, so the change is always
		// measured over at least 70 ms.
		if (interval < UPDATE_INTERVAL) {
			return;
		}
		float dx = x - mLastX;
		float dy = y - mLastY;
		float dz = z - mLastZ;
		mLastX = x; mLastY = y; mLastZ = z;
		mLastUpdate = now;
		// The length of the change vector per ms, times 10000. Example: a change of 21 m/s² across
		// 70 ms gives 21 / 70 * 10000 = 3000, just at the threshold.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		if (speed >= SPEED_THRESHOLD && now >= mPausedUntil && mListener != null) {
			if (mListener.onShake()) {
				// When onShake returns false no pause is set, so the next fast reading can call it
				// again.
				mPausedUntil = now + SHAKE_PAUSE;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
