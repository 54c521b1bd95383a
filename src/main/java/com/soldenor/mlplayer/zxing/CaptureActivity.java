/*
 * Scans a QR code with the back camera and signs in with the code's text. onResume starts a decode
 * HandlerThread and opens the camera once the preview surface exists. Frames are requested one at
 * a time through a one-shot preview callback and posted to the decode thread. There a QR-only
 * MultiFormatReader decodes each frame, and the outcome goes back to mHandler on the main thread.
 * A miss requests the next frame; a hit starts a TTrainSignInItem request, and while mSignItem is
 * set no frames are requested. OnRequestFinish either finishes with RESULT_OK and "signId", or
 * clears mSignItem and restarts scanning after a second.
 */
package com.soldenor.mlplayer.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫码签到：相机预览，逐帧用ZXing解码二维码；二维码内容为签到id，扫到后即以该id签到，
 * 成功时返回RESULT_OK及"signId"。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, IMCommon.IMSimpleResultListener {

	private Camera mCamera = null;
	private SurfaceView mPreview = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. onResume uses it to open the camera
	 * at once or wait for the callback, and onPause removes the callback only while no surface has
	 * come.
	 */
	private boolean mHasSurface = false;
	/**
	 * True only between a successful startPreview and stopCamera; requestFrame and autoFocus check
	 * it so no call reaches a camera that is not previewing.
	 */
	private boolean mPreviewing = false;
	private TextView mStatusView = null;
	private ImageView mScanLine = null;

	private HandlerThread mDecodeThread = null;
	private Handler mDecodeHandler = null;
	/**
	 * Touched only on the decode thread after onCreate sets its hints; decode resets it after
	 * every frame.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	/**
	 * Non-null while a sign-in request is running. requestFrame checks it so scanning pauses
	 * during the request, and onDestroy cancels it.
	 */
	private TTrainSignInItem mSignItem = null;
	private String mSignId = null;

	/** Results of the decode thread and requests to the preview, handled on the main thread. */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// decode_succeeded carries the decoded text in obj.
			if (msg.what == R.id.decode_succeeded) {
				onDecoded((String) msg.obj);
			} else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
				// Both ask for one more frame; requestFrame drops the request itself when the
				// camera is gone or a sign-in is running.
				requestFrame();
			} else if (msg.what == R.id.auto_focus) {
				// auto_focus arrives 1.5 s after each focus pass ends, so focusing repeats for as
				// long as the preview runs.
				autoFocus();
			}
		}
	};

	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null || mDecodeHandler == null || camera == null) {
				return;
			}
			// The preview size is read for each frame so that arg1 and arg2 always describe the
			// layout of data. The callback comes on the main thread, which opened the camera, so
			// the frame is posted to keep decoding off it.
			Camera.Size size = camera.getParameters().getPreviewSize();
			mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_camera);

		// Restricting the formats to QR_CODE stops the reader from trying other barcode kinds on
		// every frame; UTF-8 is the character set the code's bytes are read in.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mReader.setHints(hints);

		((TextView) findViewById(R.id.titletext)).setText(R.string.common_camera_scan_title);
		Button back = (Button) findViewById(R.id.leftbutton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by the back button returns RESULT_CANCELED with no "signId".
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mStatusView = (TextView) findViewById(R.id.text_msg);
		mStatusView.setText(R.string.common_camera_scan_default_status);
		mScanLine = (ImageView) findViewById(R.id.capture_scan_line);
		mPreview = (SurfaceView) findViewById(R.id.capture_preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new decode thread comes with every resume, and onPause always sends it quit, so the
		// two stay paired.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					// Quitting from inside its own message ends the thread after this message;
					// decode messages still queued are discarded.
					Looper.myLooper().quit();
				}
			}
		};

		SurfaceHolder holder = mPreview.getHolder();
		// A surface that outlived the pause gets no new surfaceCreated, so the camera is opened
		// here directly.
		if (mHasSurface) {
			startCamera(holder);
		} else {
			holder.addCallback(this);
		}

		// The scan line slides from the top to 90% of its parent's height over 2 s, then jumps
		// back to the top and repeats.
		TranslateAnimation scan = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		scan.setDuration(2000);
		scan.setRepeatCount(Animation.INFINITE);
		scan.setRepeatMode(Animation.RESTART);
		mScanLine.startAnimation(scan);
	}

	@Override
	protected void onPause() {
		// Pending focus and restart messages are dropped first so none reaches a camera that is
		// about to be released.
		mHandler.removeCallbacksAndMessages(null);
		mScanLine.clearAnimation();
		stopCamera();
		if (mDecodeHandler != null) {
			// The decode thread is asked to quit rather than stopped. Clearing mDecodeHandler
			// makes onPreviewFrame post nothing more.
			mDecodeHandler.obtainMessage(R.id.quit).sendToTarget();
			mDecodeHandler = null;
		}
		mDecodeThread = null;
		// With no surface yet, the callback added in onResume is removed so that a later
		// surfaceCreated cannot open the camera while paused; onResume adds it again.
		if (!mHasSurface) {
			mPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mSignItem != null) {
			// A sign-in still running when the screen goes is cancelled, so OnRequestFinish does
			// not act on a finished activity.
			mSignItem.Cancel();
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated callback from opening the camera twice.
		if (!mHasSurface) {
			mHasSurface = true;
			startCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released in onPause, not here.
		mHasSurface = false;
	}

	private void startCamera(SurfaceHolder holder) {
		// Calling this with a camera already open does nothing.
		if (mCamera != null) {
			return;
		}
		try {
			// open() gives null on a device without a back-facing camera
			mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open() : null;
			if (mCamera == null) {
				throw new IOException("no camera");
			}
			// Turns the preview 90 degrees for the portrait screen; the frames handed to decode
			// keep the camera's own orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mPreviewing = true;
		} catch (Exception e) {
			// No camera, or another app holds it.
			e.printStackTrace();
			// Whatever was opened before the failure is released, then the screen closes with a
			// prompt.
			stopCamera();
			Toast.makeText(this, R.string.scan_prompt, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The first frame request and the first focus pass start the two loops that mHandler keeps
		// going.
		requestFrame();
		autoFocus();
	}

	private void stopCamera() {
		if (mCamera != null) {
			// The pending one-shot callback is cleared before release so no frame is delivered for
			// a released camera.
			mCamera.setOneShotPreviewCallback(null);
			if (mPreviewing) {
				mCamera.stopPreview();
				mPreviewing = false;
			}
			mCamera.release();
			mCamera = null;
		}
	}

	/** Asks the camera for the next frame to decode. */
	private void requestFrame() {
		// Each call asks for exactly one frame, and the next request comes only after decode
		// reports back, so at most one frame is in flight.
		if (mCamera != null && mPreviewing && mSignItem == null) {
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	private void autoFocus() {
		if (mCamera == null || !mPreviewing) {
			return;
		}
		try {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Focus again a little later, the code may be moved.
					mHandler.sendEmptyMessageDelayed(R.id.auto_focus, 1500);
				}
			});
		} catch (RuntimeException e) {
			// Fixed-focus cameras refuse auto focus; decoding still works.
		}
	}

	/** Runs on the decode thread. */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			// The whole frame is used, from (0,0) and not mirrored; PlanarYUVLuminanceSource reads
			// its leading luminance plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			// HybridBinarizer turns luminance into black and white. decodeWithState keeps the
			// hints set in onCreate instead of taking new ones.
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			// No code in this frame.
		} catch (IllegalArgumentException e) {
			// Frame smaller than announced.
		} finally {
			// The reader is reset after every frame, hit or miss, so no state carries into the
			// next decode.
			mReader.reset();
		}
		// Exactly one message goes back per frame, and it is what brings the next frame request.
		if (text != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/**
	 * The code holds the sign-in id; signing in with it is what the scan is for.
	 */
	private void onDecoded(String text) {
		// Surrounding whitespace is dropped: " 123 " signs in with "123", while a blank code shows
		// a toast and scanning goes on.
		String id = text == null ? "" : text.trim();
		if (id.length() == 0) {
			Toast.makeText(this, R.string.error_zxing_scan_result_too_short, Toast.LENGTH_SHORT).show();
			requestFrame();
			return;
		}
		mSignId = id;
		// Set before SignInTrain so requestFrame stops asking for frames while the request runs.
		mSignItem = new TTrainSignInItem();
		mSignItem.SetID(id);
		mSignItem.SetListener(null, this);
		mStatusView.setText(id);
		// False means the request could not be sent; mSignItem is cleared and scanning resumes
		// after 1 s.
		if (!mSignItem.SignInTrain()) {
			mSignItem = null;
			Toast.makeText(this, R.string.networkerr, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		// 0 is success: the scanned id goes back to the caller with RESULT_OK.
		if (Result == 0) {
			Toast.makeText(this, R.string.train_signin_success, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("signId", mSignId);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		int msg;
		// Each known failure code picks its own message; any other non-zero code shows the network
		// error.
		if (Result == -30) {
			msg = R.string.train_signin_nostart;
		} else if (Result == -31) {
			msg = R.string.train_signin_end;
		} else if (Result == -32) {
			msg = R.string.train_signin_cancel;
		} else if (Result == -33) {
			msg = R.string.train_not_belong;
		} else if (Result == -26) {
			msg = R.string.train_not_exist;
		} else if (Result == -14) {
			msg = R.string.train_signin_repet;
		} else {
			msg = R.string.networkerr;
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		if (Result == -14) {
			// Already signed in: the caller shows the sign-in as it now stands.
			Intent intent = new Intent();
			intent.putExtra("signId", mSignId);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// Scan again after a failed sign-in.
		mSignItem = null;
		// The status text goes back from the scanned id to the default prompt.
		mStatusView.setText(R.string.common_camera_scan_default_status);
		mHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
	}
}
