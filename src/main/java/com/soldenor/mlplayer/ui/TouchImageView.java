/*
 * Overrides ImageViewTouch's base matrix, the fit that zooming and dragging start from.
 * setWidthAndHeight stores a size and calls resetMatrix, which has the base matrix computed again
 * with that size. Without a positive size, or for a drawable with no intrinsic width, the
 * library's own fit is kept.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable picture of a challenge question (pinch, double tap and drag come from
 * ImageViewTouch). A picture taller than the screen is given with setWidthAndHeight, the size it
 * was scaled to; it is then shown at that size from its top and the user drags it up and down,
 * instead of being shrunk to fit the screen.
 */
public class TouchImageView extends ImageViewTouch {

	private int mContentWidth = 0;
	private int mContentHeight = 0;

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWidthAndHeight(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
		resetMatrix();
	}

	@Override
	protected void computeBaseMatrix(Drawable d, int viewWidth, int viewHeight, Matrix matrix) {
		if (mContentWidth <= 0 || mContentHeight <= 0 || d.getIntrinsicWidth() <= 0) {
			super.computeBaseMatrix(d, viewWidth, viewHeight, matrix);
			return;
		}
		// the given size across the view's width, top aligned when taller than the view
		float scale = (float) viewWidth / d.getIntrinsicWidth();
		matrix.reset();
		matrix.postScale(scale, scale);
		float shown = d.getIntrinsicHeight() * scale;
		matrix.postTranslate(0, shown < viewHeight ? (viewHeight - shown) / 2f : 0);
	}
}
