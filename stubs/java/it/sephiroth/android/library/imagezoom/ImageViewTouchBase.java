/*
 * Stands in for ImageViewTouchBase of the ImageViewTouch library (it.sephiroth.android.library.imagezoom),
 * which Maven Central does not serve. Written from the app's callers: an ImageView drawn through a
 * matrix, fitted to the view by its DisplayType, that can be zoomed and panned.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ImageViewTouchBase extends ImageView {

	/** How the picture is fitted when it is set: not at all, always, or only when too big. */
	public enum DisplayType {
		NONE, FIT_TO_SCREEN, FIT_IF_BIGGER
	}

	protected static final float MAX_ZOOM = 3f;

	protected final Matrix mBaseMatrix = new Matrix();
	protected final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	protected DisplayType mScaleType = DisplayType.FIT_IF_BIGGER;
	private int mThisWidth = -1;
	private int mThisHeight = -1;

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setScaleType(ScaleType.MATRIX);
	}

	/** The view always draws through its matrix; other scale types are not applied. */
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		if (type != mScaleType) {
			mScaleType = type;
			resetMatrix();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageDrawable(bm == null ? null : new BitmapDrawable(getResources(), bm));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		if (w != mThisWidth || h != mThisHeight) {
			mThisWidth = w;
			mThisHeight = h;
			resetMatrix();
		}
	}

	/** Back to the fitted picture without zoom. */
	protected void resetMatrix() {
		mSuppMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			computeBaseMatrix(d, getWidth(), getHeight(), mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * The fitted placement of drawable d in a view of viewWidth x viewHeight: scaled as the
	 * display type says and centred.
	 */
	protected void computeBaseMatrix(Drawable d, int viewWidth, int viewHeight, Matrix matrix) {
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		matrix.reset();
		if (w <= 0 || h <= 0) {
			return;
		}
		float scale = 1f;
		if (mScaleType == DisplayType.FIT_TO_SCREEN) {
			scale = Math.min(viewWidth / w, viewHeight / h);
		} else if (mScaleType == DisplayType.FIT_IF_BIGGER) {
			scale = Math.min(1f, Math.min(viewWidth / w, viewHeight / h));
		}
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	public Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** The zoom on top of the fitted picture (1 = fitted). */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public float getMaxScale() {
		// Fixed at three here, whereas the library derives its maximum zoom from the picture's
		// size against the view's.
		return MAX_ZOOM;
	}

	public float getMinScale() {
		return 1f;
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void scrollBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/** The picture's rectangle on screen, or null without a picture. */
	public RectF getBitmapRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the picture on screen: centred on an axis where it is smaller than the view,
	 * otherwise with no gap at its edges.
	 */
	protected void center() {
		RectF rect = getBitmapRect();
		if (rect == null) {
			return;
		}
		float dx = 0, dy = 0;
		int vw = getWidth();
		int vh = getHeight();
		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		if (rect.width() <= vw) {
			dx = (vw - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}
		mSuppMatrix.postTranslate(dx, dy);
	}
}
