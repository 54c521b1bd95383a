/*
 * Blurs a snapshot of a view. Composer collects the radius, sampling and async settings into one
 * BlurFactor. ImageComposer grabs the picture and records its size in that factor, then hands both
 * to Blur. Blur draws the picture scaled down by the sampling factor and runs three box-blur
 * passes each way. The result goes to the listener or the ImageView, on the main thread when
 * async.
 */
package com.soldenor.mlplayer.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Blurs what a view shows: Blurry.with(context).radius(r).sampling(s).async(listener)
 * .capture(view).into(imageView). The picture is scaled down by the sampling factor, blurred
 * with the radius (BlurFactor) and handed to the listener, or set into the ImageView when no
 * listener was given. With async the blur runs on a worker thread and the result is delivered
 * on the main thread.
 */
public class Blurry {

	public static Composer with(Context context) {
		return new Composer(context);
	}

	public static class Composer {
		private final Context context;
		/**
		 * A single BlurFactor is passed by reference to every ImageComposer this Composer makes.
		 * into() writes its width and height, so captures from one Composer share these values.
		 */
		private final BlurFactor factor = new BlurFactor();
		private boolean async = false;
		private ImageComposer.ImageComposerListener listener;

		public Composer(Context context) {
			this.context = context;
		}

		public Composer radius(int radius) {
			factor.radius = radius;
			return this;
		}

		public Composer sampling(int sampling) {
			factor.sampling = sampling;
			return this;
		}

		public Composer async(ImageComposer.ImageComposerListener listener) {
			// async(null) still blurs on a worker thread and then falls back to setting the
			// ImageView.
			this.async = true;
			this.listener = listener;
			return this;
		}

		public ImageComposer capture(View capture) {
			return new ImageComposer(context, capture, factor, async, listener);
		}
	}

	public static class ImageComposer {

		public interface ImageComposerListener {
			void onImageReady(BitmapDrawable drawable);
		}

		private final Context context;
		private final View capture;
		private final BlurFactor factor;
		private final boolean async;
		private final ImageComposerListener listener;

		public ImageComposer(Context context, View capture, BlurFactor factor, boolean async,
				ImageComposerListener listener) {
			this.context = context;
			this.capture = capture;
			this.factor = factor;
			this.async = async;
			this.listener = listener;
		}

		public void into(final ImageView target) {
			final Bitmap source = grab(capture);
			if (source == null) {
				// With nothing to grab, for example a view not yet laid out, nothing is delivered
				// and the listener is not called.
				return;
			}
			// Blur.of reads the size from the factor, so it is set from the source before the
			// blur.
			factor.width = source.getWidth();
			factor.height = source.getHeight();
			if (!async) {
				deliver(target, new BitmapDrawable(context.getResources(), Blur.of(source, factor)));
				return;
			}
			// The handler is bound to the main looper, so delivery reaches the UI thread wherever
			// into() was called.
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap blurred = Blur.of(source, factor);
					main.post(new Runnable() {
						@Override
						public void run() {
							deliver(target, new BitmapDrawable(context.getResources(), blurred));
						}
					});
				}
			}, "Blurry").start();
		}

		private void deliver(ImageView target, BitmapDrawable drawable) {
			if (listener != null) {
				// A listener takes priority; the target is then never touched.
				listener.onImageReady(drawable);
			} else if (target != null) {
				target.setImageDrawable(drawable);
			}
		}

		/**
		 * The picture of the view: the bitmap an ImageView shows, otherwise the view drawn into
		 * a bitmap of its size.
		 */
		private static Bitmap grab(View view) {
			if (view == null) {
				return null;
			}
			// An ImageView with a live bitmap gives that bitmap at its own pixel size rather than
			// the view's. A recycled or non-bitmap drawable falls back to drawing the view.
			if (view instanceof ImageView) {
				Drawable d = ((ImageView) view).getDrawable();
				if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
						&& !((BitmapDrawable) d).getBitmap().isRecycled()) {
					return ((BitmapDrawable) d).getBitmap();
				}
			}
			int w = view.getWidth();
			int h = view.getHeight();
			// A view with zero width or height has not been laid out and cannot be drawn into a
			// bitmap.
			if (w <= 0 || h <= 0) {
				return null;
			}
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bmp));
			return bmp;
		}
	}

	/**
	 * Down-sampling plus three box-blur passes in each direction (close to a Gaussian).
	 */
	static class Blur {

		static Bitmap of(Bitmap source, BlurFactor factor) {
			// A sampling of zero or less counts as 1. Example: 1080 by 1920 with sampling 4 gives
			// a 270 by 480 bitmap. The canvas scale of 1/4 fits the whole source into it, with
			// bitmap filtering.
			int sampling = Math.max(1, factor.sampling);
			int w = Math.max(1, factor.width / sampling);
			int h = Math.max(1, factor.height / sampling);
			Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(small);
			canvas.scale(1f / sampling, 1f / sampling);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// A non-zero colour is painted over the picture's drawn pixels (SRC_ATOP) while it is
			// scaled down.
			if (factor.color != 0) {
				paint.setColorFilter(new PorterDuffColorFilter(factor.color, PorterDuff.Mode.SRC_ATOP));
			}
			canvas.drawBitmap(source, 0, 0, paint);

			int[] pixels = new int[w * h];
			small.getPixels(pixels, 0, w, 0, 0, w, h);
			// The radius is split across three passes. Radius 10 gives r = 3, a window of 7
			// pixels; any radius below 6 gives r = 1.
			int r = Math.max(1, factor.radius / 3);
			int[] tmp = new int[w * h];
			for (int pass = 0; pass < 3; pass++) {
				// Each round blurs rows from pixels into tmp and columns back into pixels, so the
				// result always ends in pixels.
				boxBlur(pixels, tmp, w, h, r, true);
				boxBlur(tmp, pixels, w, h, r, false);
			}
			small.setPixels(pixels, 0, w, 0, 0, w, h);
			return small;
		}

		/** One box-blur pass of radius r along rows (horizontal) or columns, src to dst. */
		private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
			int lines = horizontal ? h : w;
			int len = horizontal ? w : h;
			for (int line = 0; line < lines; line++) {
				// The first window holds indices 0 to r; negative indices are skipped, not padded.
				// Edge pixels therefore average fewer neighbours.
				int sa = 0, sr = 0, sg = 0, sb = 0;
				int count = 0;
				for (int i = -r; i <= r; i++) {
					if (i >= 0 && i < len) {
						int p = src[index(line, i, w, horizontal)];
						// Alpha uses the unsigned shift so an opaque pixel's top byte stays 255
						// rather than going negative.
						sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
						count++;
					}
				}
				for (int i = 0; i < len; i++) {
					// count is never zero because the window for i always contains i itself.
					dst[index(line, i, w, horizontal)] = ((sa / count) << 24) | ((sr / count) << 16)
							| ((sg / count) << 8) | (sb / count);
					// After writing i, the window slides: i - r leaves and i + r + 1 enters,
					// giving the window for i + 1. Example with len 5 and r 1: i = 0 averages
					// {0,1}, then index 2 enters, so i = 1 averages {0,1,2}.
					int out = i - r;
					if (out >= 0) {
						int p = src[index(line, out, w, horizontal)];
						sa -= p >>> 24; sr -= (p >> 16) & 0xff; sg -= (p >> 8) & 0xff; sb -= p & 0xff;
						count--;
					}
					int in = i + r + 1;
					if (in < len) {
						int p = src[index(line, in, w, horizontal)];
						sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
						count++;
					}
				}
			}
		}

		private static int index(int line, int i, int w, boolean horizontal) {
			// Pixels are row-major with stride w; for columns, line is the x and i the y.
			return horizontal ? line * w + i : i * w + line;
		}
	}
}
