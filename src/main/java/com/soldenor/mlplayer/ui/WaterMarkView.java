/*
 * Draws the user id as faint, staggered rows of text over the whole view, rotated about the view's
 * centre, and draws nothing while the id is empty. setUserId and setText_size only store the
 * value, in the field or the paint, and call invalidate. onDraw rebuilds the whole grid from the
 * current size and text size on every pass.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.talletia.app.zel.R;

/**
 * Transparent layer over a course page that repeats the signed-in user's id across the
 * page, turned by 30 degrees, so screenshots show who took them.
 */
public class WaterMarkView extends View {

	/**
	 * Black at low alpha, so the marks stay faint over the page.
	 */
	private static final int TEXT_COLOR = 0x22000000;
	private static final float ANGLE = -30f;

	private String mUserId = "";
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WaterMarkView(Context context) {
		this(context, null);
	}

	public WaterMarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(TEXT_COLOR);
		// Starts with the portrait size; callers switch to the landscape size with
		// setText_size(true).
		setText_size(false);
		// A view that is neither clickable nor focusable does not take taps or focus away from the
		// page under it.
		setClickable(false);
		setFocusable(false);
	}

	/**
	 * Text size for the landscape course page (R.dimen.watermark_load_size) or the portrait
	 * one (R.dimen.watermark_vertical_size).
	 */
	public void setText_size(boolean landscape) {
		float size;
		try {
			size = getResources().getDimension(landscape ? R.dimen.watermark_load_size : R.dimen.watermark_vertical_size);
		} catch (android.content.res.Resources.NotFoundException e) {
			// Fallback of 16 sp when the dimension is missing.
			size = 16 * getResources().getDisplayMetrics().scaledDensity;
		}
		mPaint.setTextSize(size);
		invalidate();
	}

	public void setUserId(String userId) {
		mUserId = userId == null ? "" : userId;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mUserId.length() == 0) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		float origin;
		try {
			origin = getResources().getDimension(R.dimen.watermark_draw_origin);
		} catch (android.content.res.Resources.NotFoundException e) {
			origin = 0;
		}
		float textWidth = mPaint.measureText(mUserId);
		// Example: text 200 px wide at size 40 gives stepX 360 and stepY 200.
		float stepX = textWidth + mPaint.getTextSize() * 4;
		float stepY = mPaint.getTextSize() * 5;
		canvas.save();
		canvas.rotate(ANGLE, w / 2f, h / 2f);
		// the rotated grid must still cover the corners, so it spans the diagonal
		int diag = (int) Math.sqrt((double) w * w + (double) h * h);
		int row = 0;
		// Example: for a 1080 x 1920 view, diag is 2202, so before rotation the rows run from y
		// -141 to 2061 and the columns from x -561 to 1641.
		for (float y = (h - diag) / 2f + origin; y < (h + diag) / 2f; y += stepY, row++) {
			// Odd rows start half a step further left, for example 180 px when stepX is 360, so
			// the marks form a brick pattern instead of straight columns.
			float shift = (row % 2) * stepX / 2;
			for (float x = (w - diag) / 2f + origin - shift; x < (w + diag) / 2f; x += stepX) {
				canvas.drawText(mUserId, x, y, mPaint);
			}
		}
		canvas.restore();
	}
}
