/*
 * Wraps the shared Universal-Image-Loader in a singleton. Every loadBitmap variant goes through
 * display(), which normalises the URL and picks DisplayImageOptions cached per default-image
 * resource. It then turns the library's loading callbacks into one of the app's three listener
 * styles. When the loader has not been initialised, display() shows the default image and reports
 * a failure instead of loading. Beside loading, the class holds helpers that write a bitmap as
 * PNG, decode a local file with a sample size, and look up row children through view tags.
 */
package com.soldenor.mlplayer.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads web (and local) images into image views through Universal-Image-Loader, which
 * CMMPlayer configures with the memory cache and the disc cache in FileUtils.getImageCacheDir().
 * The default image is shown while loading, for an empty URL and when loading fails.
 */
public class WebImageCache {

	/** Told when a load has ended, with the bitmap (null for an empty URL). */
	public interface ImageLoadingFinishListener {
		void loadingFinish(View view, Bitmap loadedImage);

		void onLoadingFailed(String imageUri, View view, FailReason failReason);

		void cancalLoading(String imageUri, View view);
	}

	/**
	 * For screens that show a wait indicator: cancelLoading() when the load has ended in any way
	 * (the indicator goes), LoadingCachefinish() first when the image came from the cache.
	 */
	public interface ImageLoadingCancellListener {
		void cancelLoading();

		void LoadingCachefinish();
	}

	/** Lets the caller change (e.g. grey out) the bitmap once it is shown. */
	public interface ImageGreyListener {
		void setGrey(View view, Bitmap bitmap);
	}

	private static WebImageCache sInstance;

	/**
	 * Built options keyed by default-image resource id, where 0 stands for no default image; reads
	 * and writes happen only inside the synchronized options().
	 */
	private final SparseArray<DisplayImageOptions> mOptions = new SparseArray<DisplayImageOptions>();

	private WebImageCache() {
	}

	/**
	 * Lazy singleton; synchronized so two threads cannot create separate instances.
	 */
	public static synchronized WebImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new WebImageCache();
		}
		return sInstance;
	}

	private synchronized DisplayImageOptions options(int defaultResId) {
		DisplayImageOptions opts = mOptions.get(defaultResId);
		if (opts == null) {
			// Memory and disk caching on, EXIF orientation honoured, and power-of-two
			// down-sampling with RGB_565, which uses 2 bytes per pixel instead of 4, to keep
			// bitmaps small.
			DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565);
			if (defaultResId != 0) {
				b.showImageOnLoading(defaultResId).showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId);
			} else {
				// Without a default image, the view keeps its previous picture while the new one
				// loads.
				b.resetViewBeforeLoading(false);
			}
			opts = b.build();
			mOptions.put(defaultResId, opts);
		}
		return opts;
	}

	/**
	 * A plain path is turned into a file:// URI; http, https, file, content, assets and drawable
	 * URIs are kept.
	 */
	private static String normalize(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.startsWith("/")) {
			return "file://" + url;
		}
		return url;
	}

	private void display(ImageView view, String url, int defaultResId, ImageLoadingListener listener) {
		if (view == null) {
			return;
		}
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// no loader configured (CMMPlayer not started): show the default image only
			if (defaultResId != 0) {
				view.setImageResource(defaultResId);
			}
			// The listener still hears a failure, so wait indicators and finish callbacks get an
			// end event even though nothing was loaded.
			if (listener != null) {
				listener.onLoadingFailed(url, view, new FailReason(FailReason.FailType.UNKNOWN,
						new IllegalStateException("ImageLoader not initialised")));
			}
			return;
		}
		loader.displayImage(normalize(url), view, options(defaultResId), listener);
	}

	public void loadBitmap(ImageView view, String url, int defaultResId) {
		display(view, url, defaultResId, null);
	}

	/**
	 * Forwards failure, completion and cancellation one to one; the start of a load is not
	 * reported.
	 */
	public void loadBitmap(ImageView view, String url, int defaultResId, final ImageLoadingFinishListener listener) {
		display(view, url, defaultResId, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View v) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				if (listener != null)
					listener.onLoadingFailed(imageUri, v, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				if (listener != null)
					listener.loadingFinish(v, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				if (listener != null)
					listener.cancalLoading(imageUri, v);
			}
		});
	}

	public void loadBitmap(ImageView view, String url, int defaultResId, final ImageLoadingCancellListener listener) {
		// Checked before the load starts, so it tells whether the image was already in memory or
		// on disk, not whether this load filled the cache.
		final boolean cached = isCached(normalize(url));
		display(view, url, defaultResId, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View v) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				if (listener != null)
					listener.cancelLoading();
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				if (listener != null) {
					// LoadingCachefinish is called only on success and only for an image cached
					// beforehand, and always before cancelLoading.
					if (cached)
						listener.LoadingCachefinish();
					listener.cancelLoading();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				if (listener != null)
					listener.cancelLoading();
			}
		});
	}

	/**
	 * Only a successful load reaches the listener; failure and cancellation make no call.
	 */
	public void loadBitmap(ImageView view, String url, int defaultResId, final ImageGreyListener listener) {
		display(view, url, defaultResId, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View v) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				if (listener != null)
					listener.setGrey(v, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
			}
		});
	}

	private static boolean isCached(String uri) {
		// False for a null or empty URI and when no loader is configured, so the cache lookups
		// below never run on an uninitialised loader.
		if (uri == null || uri.length() == 0 || !ImageLoader.getInstance().isInited()) {
			return false;
		}
		ImageLoader loader = ImageLoader.getInstance();
		// Finds an entry for the URI whatever size it was decoded at, since the memory cache may
		// hold several sizes of one image.
		if (!MemoryCacheUtils.findCachedBitmapsForImageUri(uri, loader.getMemoryCache()).isEmpty()) {
			return true;
		}
		// Falls back to the disk cache; a file the cache names but that no longer exists counts as
		// not cached.
		File f = loader.getDiskCache() != null ? loader.getDiskCache().get(uri) : null;
		return f != null && f.exists();
	}

	/**
	 * Writes the bitmap to file (PNG, so nothing is lost); the folder is created when missing.
	 */
	public void saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return;
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open or write removes the file so no truncated PNG is left behind.
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Decodes a local picture, sampled down so that neither side exceeds twice the screen's
	 * longer side. Null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getBitmapFromFile(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		if (!new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		android.util.DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
		// Example: a 1080 x 1920 screen gives limit 3840; an 8000 x 6000 picture tests 8000, then
		// 4000, then 2000, so sample ends at 4. The floor of 1024 keeps small screens from
		// over-sampling, and unreadable bounds leave the sizes non-positive so sample stays 1.
		int limit = Math.max(1024, 2 * Math.max(dm.widthPixels, dm.heightPixels));
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > limit) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * View-holder lookup for list rows: finds the child with id once and remembers it for the
	 * row view (kept in a keyed tag of the row, so the row's own tag stays free).
	 */
	public static View get(View view, int id) {
		// View.setTag(int, Object) rejects keys whose top byte is below 2 (framework ids or ids
		// with no package), so such ids fall back to a plain lookup on every call.
		if ((id >>> 24) < 2) {
			return view.findViewById(id);
		}
		Object tagged = view.getTag(id);
		View child = tagged instanceof View ? (View) tagged : null;
		if (child == null) {
			child = view.findViewById(id);
			// A child that is not found is stored as null, and so it is searched for again on the
			// next call.
			view.setTag(id, child);
		}
		return child;
	}
}
