/*
 * Holds the wheel settings so they can be set before the wheel exists. Each setter stores its
 * value and, once setProgressWheel has supplied a wheel, pushes every setting to it again. The
 * dialog creates the helper early and hands it the wheel when its layout is built.
 */
package com.soldenor.mlplayer.ui.alertdialog;

import android.content.Context;
import android.util.TypedValue;

/**
 * Keeps the look of a ProgressWheel (colours, widths, radius, speed) and applies it to the
 * wheel it is given, now and whenever a setting changes. The wheel spins until
 * stopSpinning().
 */
public class ProgressHelper {

	private ProgressWheel mProgressWheel;
	private boolean mToSpin = true;
	/**
	 * Turns per second; the wheel turns the default into 270 degrees per second.
	 */
	private float mSpinSpeed = 0.75f;
	private int mBarWidth;
	private int mBarColor = 0xFFA5DC86;
	private int mRimWidth = 0;
	private int mRimColor = 0x00000000;
	private int mCircleRadius;

	public ProgressHelper(Context ctx) {
		android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		mBarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		mCircleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, dm);
	}

	public void setProgressWheel(ProgressWheel progressWheel) {
		mProgressWheel = progressWheel;
		updatePropsIfNeed();
	}

	private void updatePropsIfNeed() {
		if (mProgressWheel == null) {
			return;
		}
		// The state changes only when it differs, so repeated calls do not restart the wheel's
		// animation clock through spin().
		if (!mToSpin && mProgressWheel.isSpinning()) {
			mProgressWheel.stopSpinning();
		} else if (mToSpin && !mProgressWheel.isSpinning()) {
			mProgressWheel.spin();
		}
		mProgressWheel.setSpinSpeed(mSpinSpeed);
		mProgressWheel.setBarWidth(mBarWidth);
		mProgressWheel.setBarColor(mBarColor);
		mProgressWheel.setRimWidth(mRimWidth);
		mProgressWheel.setRimColor(mRimColor);
		mProgressWheel.setCircleRadius(mCircleRadius);
	}

	public void spin() {
		mToSpin = true;
		updatePropsIfNeed();
	}

	public void stopSpinning() {
		mToSpin = false;
		updatePropsIfNeed();
	}

	public void setBarColor(int barColor) {
		mBarColor = barColor;
		updatePropsIfNeed();
	}
}
