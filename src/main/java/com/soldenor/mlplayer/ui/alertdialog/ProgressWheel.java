/*
 * Draws the rim as a full circle and, while spinning, a bar arc whose start moves with time and
 * whose length swings between 16 and 270 degrees. Each onDraw measures the time since the previous
 * frame, moves the angle and length by it and asks for the next frame. The animation therefore
 * runs only while isSpinning is set. The circle bounds come from padding, radius and bar width in
 * onSizeChanged, and the setters update the paints or bounds and redraw.
 */
package com.soldenor.mlplayer.ui.alertdialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.com.talletia.app.zel.R;

/**
 * Circular progress wheel: a bar arc running round a rim, spinning while indeterminate
 * (the default). Look and speed come from the
 * R.styleable.ProgressWheel attributes (barColor, rimColor, barWidth, rimWidth, circleRadius,
 * fillRadius, spinSpeed in turns per second, barSpinCycleTime in ms, progressIndeterminate)
 * or from the setters (see ProgressHelper). A wheel that is not spinning shows its rim only.
 */
public class ProgressWheel extends View {

	private static final int BAR_LENGTH = 16;
	private static final int BAR_MAX_LENGTH = 270;

	private int circleRadius;
	private int barWidth;
	private int rimWidth;
	private boolean fillRadius = false;
	private int barColor = 0xAA000000;
	private int rimColor = 0x00FFFFFF;
	private float spinSpeed = 230.0f; // degrees per second
	private double barSpinCycleTime = 460;
	private boolean isSpinning = false;

	private final Paint barPaint = new Paint();
	private final Paint rimPaint = new Paint();
	private RectF circleBounds = new RectF();

	/**
	 * Uptime of the last frame; 0 means no frame yet, so the first delta is 0.
	 */
	private long lastTimeAnimated = 0;
	/**
	 * Start angle of the bar in degrees, measured from the top and kept below 360 after each step.
	 */
	private float mProgress = 0.0f;
	/**
	 * Milliseconds into the current half-cycle of growing or shrinking.
	 */
	private double timeStartGrowing = 0;
	private float barExtraLength = 0;
	private boolean barGrowingFromFront = true;

	public ProgressWheel(Context context) {
		super(context);
		defaults();
		setupPaints();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaults();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
		circleRadius = (int) a.getDimension(R.styleable.ProgressWheel_circleRadius, circleRadius);
		fillRadius = a.getBoolean(R.styleable.ProgressWheel_fillRadius, false);
		// The attribute is in turns per second and is stored as degrees per second; the default
		// 230/360 turns comes back as 230.
		spinSpeed = a.getFloat(R.styleable.ProgressWheel_spinSpeed, spinSpeed / 360.0f) * 360;
		barSpinCycleTime = a.getInt(R.styleable.ProgressWheel_barSpinCycleTime, (int) barSpinCycleTime);
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, barColor);
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		// Indeterminate by default; spin() also stamps the clock, so the first delta is near zero.
		if (a.getBoolean(R.styleable.ProgressWheel_progressIndeterminate, true)) {
			spin();
		} else {
			isSpinning = false;
		}
		a.recycle();
		setupPaints();
	}

	private void defaults() {
		android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
		barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
		rimWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
		circleRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm);
		// Code-built wheels spin from the start; only the progressIndeterminate attribute can turn
		// this off.
		isSpinning = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: radius 56 px and bar 8 px give 128 px plus padding, which resolveSize caps at
		// an AT_MOST limit or replaces with an EXACTLY size.
		int size = circleRadius * 2 + barWidth * 2;
		int w = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupBounds(w, h);
	}

	private void setupBounds(int w, int h) {
		int pl = getPaddingLeft(), pt = getPaddingTop(), pr = getPaddingRight(), pb = getPaddingBottom();
		if (!fillRadius) {
			// Example: a 128 x 128 view without padding, radius 56 and bar 8 gives minValue =
			// min(128, 128, 96) = 96 and offsets of 16, so the oval runs from 24 to 104 on both
			// axes.
			int minValue = Math.min(Math.min(w - pl - pr, h - pb - pt), circleRadius * 2 - barWidth * 2);
			int xOffset = (w - pl - pr - minValue) / 2 + pl;
			int yOffset = (h - pt - pb - minValue) / 2 + pt;
			circleBounds = new RectF(xOffset + barWidth, yOffset + barWidth,
					xOffset + minValue - barWidth, yOffset + minValue - barWidth);
		} else {
			// The oval fills the padded area, inset by the bar width so the stroke stays inside
			// the view.
			circleBounds = new RectF(pl + barWidth, pt + barWidth, w - pr - barWidth, h - pb - barWidth);
		}
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A start angle of 360 equals 0, and a sweep of 360 draws the full rim.
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
		// Read before the stamp below, so delta is the time between two frames.
		long delta = lastTimeAnimated == 0 ? 0 : SystemClock.uptimeMillis() - lastTimeAnimated;
		lastTimeAnimated = SystemClock.uptimeMillis();
		if (isSpinning) {
			updateBarLength(delta);
			// Example: a 16 ms frame at 230 degrees per second adds 3.68 degrees.
			mProgress += delta * spinSpeed / 1000.0f;
			if (mProgress > 360) {
				mProgress -= 360f;
			}
			// drawArc measures 0 at three o'clock, so subtracting 90 puts progress 0 at the top.
			float from = mProgress - 90;
			float length = BAR_LENGTH + barExtraLength;
			canvas.drawArc(circleBounds, from, length, false, barPaint);
			// Schedules the next frame; once spinning stops, no more frames are requested and only
			// the rim stays.
			postInvalidateOnAnimation();
		}
	}

	/** The bar grows and shrinks over barSpinCycleTime while it spins. */
	private void updateBarLength(long delta) {
		timeStartGrowing += delta;
		if (timeStartGrowing > barSpinCycleTime) {
			timeStartGrowing -= barSpinCycleTime;
			barGrowingFromFront = !barGrowingFromFront;
		}
		// Eases from 0 to 1 over one cycle: t = 0 gives cos(pi), so 0; t = T/2 gives 0.5; t = T
		// gives 1.
		float distance = (float) Math.cos((timeStartGrowing / barSpinCycleTime + 1) * Math.PI) / 2 + 0.5f;
		float destLength = BAR_MAX_LENGTH - BAR_LENGTH;
		if (barGrowingFromFront) {
			// Growing: the start stays put while the extra length goes from 0 to 254, so the arc
			// grows from 16 to 270 degrees.
			barExtraLength = distance * destLength;
		} else {
			float newLength = destLength * (1 - distance);
			// Shrinking: the start moves forward by exactly the length removed, so the head of the
			// arc stays put while the tail catches up.
			mProgress += (barExtraLength - newLength);
			barExtraLength = newLength;
		}
	}

	public boolean isSpinning() {
		return isSpinning;
	}

	public void spin() {
		lastTimeAnimated = SystemClock.uptimeMillis();
		isSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		// Resetting the angle makes the next spin start again from the top.
		mProgress = 0.0f;
		invalidate();
	}

	public void setBarColor(int color) {
		barColor = color;
		setupPaints();
		invalidate();
	}

	public void setRimColor(int color) {
		rimColor = color;
		setupPaints();
		invalidate();
	}

	public void setBarWidth(int width) {
		barWidth = width;
		setupPaints();
		// The bounds depend on the bar width, so they are rebuilt for the current size.
		setupBounds(getWidth(), getHeight());
		invalidate();
	}

	public void setRimWidth(int width) {
		rimWidth = width;
		setupPaints();
		invalidate();
	}

	public void setCircleRadius(int radius) {
		circleRadius = radius;
		// The radius only affects measuring and bounds, so a new layout pass is requested instead
		// of a plain redraw.
		requestLayout();
	}

	/** Turns per second. */
	public void setSpinSpeed(float speed) {
		// Takes effect on the next frame; no redraw is forced.
		spinSpeed = speed * 360.0f;
	}
}
