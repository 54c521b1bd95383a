/*
 * Starts an album pick or a camera capture, keeps between the start and the result whether to crop
 * and where the camera should write, and then turns the returned picture into a JPEG file. With a
 * BaseActivity the result comes back to onFragmentResult through startFragmentForResult. For any
 * other activity it reaches that activity's onActivityResult and not this object. save first reads
 * only the image bounds to choose a power-of-two sample size and then decodes at that size. write
 * crops or scales the bitmap before compressing it. One instance serves one request at a time,
 * because each start overwrites mCrop and mCameraFile.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.CMGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a picture from the album or the camera for a screen. The result comes back through
 * BaseActivity's fragment result listener and is handled here: the picture is scaled down
 * (and, with crop, cut to a centred square) into a file of the app's temp folder, whose path
 * goes to OnSelectPicFinishListener.selectPicFinish. The caller owns that file and may delete it.
 */
public class GetPictureUtils implements BaseActivity.OnFragmentResultListener {

	/**
	 * Request codes passed to start; they come back as the code argument of selectPicFinish.
	 */
	public static final int REQUEST_ALBUM = 1;
	public static final int REQUEST_CAMERA = 2;

	/** Longest side of a picture handed back, in pixels. */
	private static final int MAX_SIDE = 1280;
	/** Side of a cropped (square) picture. */
	private static final int CROP_SIDE = 300;

	public interface OnSelectPicFinishListener {
		void selectPicFinish(int code, String filePath);
	}

	private final Activity mActivity;
	private final OnSelectPicFinishListener mListener;
	/**
	 * Set by each getPic call and read by write when the result arrives.
	 */
	private boolean mCrop = false;
	/**
	 * Not null only between getPicWithPhotograph and its result. It is deleted once its picture
	 * has been copied.
	 */
	private File mCameraFile = null;

	public GetPictureUtils(Activity activity, OnSelectPicFinishListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void getPicWithAlbum(boolean crop) {
		mCrop = crop;
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		start(intent, REQUEST_ALBUM);
	}

	public void getPicWithPhotograph(boolean crop) {
		mCrop = crop;
		// The capture intent gets a file URI in the temp folder through EXTRA_OUTPUT, so the
		// camera can store its full-size output there.
		mCameraFile = newTempFile("camera");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
		start(intent, REQUEST_CAMERA);
	}

	private void start(Intent intent, int requestCode) {
		try {
			if (mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).startFragmentForResult(intent, requestCode, this);
			} else {
				mActivity.startActivityForResult(intent, requestCode);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.error_cannot_camera, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed request removes the camera file, so nothing is left in the temp
		// folder.
		if (resultCode != Activity.RESULT_OK) {
			if (mCameraFile != null) {
				mCameraFile.delete();
				mCameraFile = null;
			}
			return;
		}
		String out = null;
		if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
			out = save(data.getData(), null);
		} else if (requestCode == REQUEST_CAMERA) {
			// A length of 0 means the camera wrote nothing to EXTRA_OUTPUT (length is also 0 for a
			// missing file), so the thumbnail extra is tried next.
			if (mCameraFile != null && mCameraFile.length() > 0) {
				out = save(null, mCameraFile);
				// The scaled copy is a separate file, so the full-size original is removed.
				mCameraFile.delete();
			} else if (data != null && data.getExtras() != null
					&& data.getExtras().get("data") instanceof Bitmap) {
				// a camera that ignores EXTRA_OUTPUT returns a thumbnail
				out = write((Bitmap) data.getExtras().get("data"));
			}
			mCameraFile = null;
		} else {
			// Unknown request codes, and album results without data, return here without a toast.
			return;
		}
		if (out == null) {
			Toast.makeText(mActivity, R.string.getpic_error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mListener != null) {
			mListener.selectPicFinish(requestCode, out);
		}
	}

	private File newTempFile(String prefix) {
		// Falls back to the activity's cache dir when CMGlobal has no instance or gives no temp
		// dir. The millisecond timestamp makes the names of separate calls differ.
		String dir = CMGlobal.getInstance() != null ? CMGlobal.getInstance().GetTempDir() : "";
		if (dir == null || dir.length() == 0) {
			dir = mActivity.getCacheDir().getAbsolutePath();
		}
		return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Decodes the picture from uri or file at no more than MAX_SIDE and writes it as JPEG.
	 */
	private String save(Uri uri, File file) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(uri, file, opts);
			int longest = Math.max(opts.outWidth, opts.outHeight);
			int sample = 1;
			// The sample doubles while halving once more would still leave at least MAX_SIDE. For
			// a 4000-pixel side: 4000/2 = 2000 ≥ 1280, so the sample becomes 2; then 4000/4 = 1000
			// < 1280, so it stops at 2. That decodes about 2000 pixels, which write then scales
			// down to 1280.
			while (longest / (sample * 2) >= MAX_SIDE) {
				sample *= 2;
			}
			// A fresh Options object drops inJustDecodeBounds, so this second decode returns a
			// bitmap.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bmp = decode(uri, file, opts);
			if (bmp == null) {
				return null;
			}
			return write(bmp);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(Uri uri, File file, BitmapFactory.Options opts) throws IOException {
		// A file is decoded directly. A uri is tried first as a real path and then as a content
		// stream.
		if (file != null) {
			return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		}
		String path = pathOf(uri);
		if (path != null && new File(path).exists()) {
			return BitmapFactory.decodeFile(path, opts);
		}
		// Content without a readable path is read through the content resolver, and the stream is
		// closed after decoding.
		InputStream in = mActivity.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private String pathOf(Uri uri) {
		// A file: URI carries its own path; any other URI is looked up in the media store DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = mActivity.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			// the provider has no file path column; the stream is read instead
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	private String write(Bitmap bmp) {
		Bitmap out = bmp;
		if (mCrop) {
			// Cuts the largest centred square. A 1000x600 picture gives side 600 at x offset
			// (1000-600)/2 = 200 and y offset 0, then scales to 300x300. A square smaller than
			// CROP_SIDE keeps its size.
			int side = Math.min(bmp.getWidth(), bmp.getHeight());
			Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2,
					(bmp.getHeight() - side) / 2, side, side);
			out = Bitmap.createScaledBitmap(square, Math.min(CROP_SIDE, side), Math.min(CROP_SIDE, side), true);
		} else if (Math.max(bmp.getWidth(), bmp.getHeight()) > MAX_SIDE) {
			// A picture that is not cropped and is longer than MAX_SIDE is scaled with its aspect
			// kept: 2000x1500 gives a scale of 0.64 and a result of 1280x960.
			float scale = (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight());
			out = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale),
					Math.round(bmp.getHeight() * scale), true);
		}
		File file = newTempFile(mCrop ? "crop" : "pic");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// The output is always JPEG at quality 85, whatever format the source was.
			out.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
