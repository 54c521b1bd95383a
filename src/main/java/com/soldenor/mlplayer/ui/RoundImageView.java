/*
 * Overrides onDraw to paint the bitmap through a BitmapShader onto a circle, leaving room for up
 * to two stroked rings around it; on that path the drawable's bounds and the scale type are not
 * used. The ring attributes are read once, in the three-argument constructor. The one-argument
 * constructor leaves every ring value at 0, so no ring is drawn.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.talletia.app.zel.R;

/**
 * Round image view (head images): the picture is cut to a circle, centre-cropped, with an
 * optional outer and inner ring (attrs roundedimageview: border_thickness,
 * border_outside_color, border_inside_color). A drawable that is not a bitmap is drawn as is.
 */
public class RoundImageView extends ImageView {

	private int mBorderThickness = 0;
	private int mBorderOutsideColor = 0;
	private int mBorderInsideColor = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		// Drawables that are not bitmaps, and recycled bitmaps, fall back to the ordinary
		// ImageView drawing without the circle.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
				|| ((BitmapDrawable) drawable).getBitmap().isRecycled()) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();

		int rings = 0;
		if (mBorderOutsideColor != 0) rings++;
		if (mBorderInsideColor != 0) rings++;
		float cx = w / 2f;
		float cy = h / 2f;
		// Each coloured ring takes one thickness off the radius. Example: a 100x80 view with
		// thickness 4 and both colours gives 40 - 8 = 32.
		float radius = Math.min(w, h) / 2f - rings * mBorderThickness;
		if (radius <= 0) {
			return;
		}

		// centre crop of the bitmap onto the circle's square
		float side = radius * 2;
		// The larger of the two scales covers the circle's whole square: a 200x100 bitmap on a 64
		// px side takes max(0.32, 0.64) = 0.64, becomes 128x64 and is centred on the circle.
		float scale = Math.max(side / bmp.getWidth(), side / bmp.getHeight());
		mMatrix.reset();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - bmp.getWidth() * scale / 2f, cy - bmp.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mPaint);

		if (mBorderThickness > 0) {
			mBorderPaint.setStrokeWidth(mBorderThickness);
			// Strokes are centred on their radius, so starting half a thickness out puts the inner
			// ring right against the picture. With radius 32 and thickness 4 it spans 32..36, and
			// the outer ring at 38 spans 36..40, the view's edge.
			float r = radius + mBorderThickness / 2f;
			if (mBorderInsideColor != 0) {
				mBorderPaint.setColor(mBorderInsideColor);
				canvas.drawCircle(cx, cy, r, mBorderPaint);
				r += mBorderThickness;
			}
			if (mBorderOutsideColor != 0) {
				mBorderPaint.setColor(mBorderOutsideColor);
				canvas.drawCircle(cx, cy, r, mBorderPaint);
			}
		}
	}
}
