/*
 * Lets the scan screen run under Robolectric. install registers a back-facing camera with
 * ShadowCamera. previewUp fires surfaceCreated on the preview's fake holder so the screen opens
 * its camera. sees then builds an NV21 frame that holds a QR code of the text and passes it to
 * that camera's preview callback. sees reads the screen's private mCamera field, which must be set
 * by the time previewUp returns, or it throws IllegalStateException.
 */
package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import cn.com.talletia.app.zel.R;

/**
 * Stand-in for the device's camera (the start's step scan=TEXT and the tests): Robolectric's
 * camera registered as the device's back-facing one, whose preview delivers a frame that holds a
 * QR code of a text, drawn with zxing's encoder, to the scan screen (zxing.CaptureActivity).
 */
final class CameraStandIn {
	private CameraStandIn() {
	}

	/** The device has a back-facing camera. */
	static void install() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The scan screen's preview surface comes up, as the window creates it; the screen then opens the camera. */
	static void previewUp(Activity capture) {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
		// The callbacks are iterated over a copy, so a callback that adds or removes holder
		// callbacks cannot disturb the loop.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
	}

	/** The camera of the scan screen sees a QR code of text: the next preview frame holds it. */
	static void sees(Activity capture, String text) throws Exception {
		previewUp(capture);
		Field f = capture.getClass().getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		if (camera == null) {
			throw new IllegalStateException("the scan screen has no camera open");
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code square is three quarters of the shorter side: a 640x480 preview gives 360,
		// centred at left 140 and top 60.
		int side = Math.min(size.width, size.height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21: the luminance plane (white paper, black modules), then neutral chroma
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int cx = x - left, cy = y - top;
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				// Pixels outside the code stay 255 (white), which leaves a quiet border around it.
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
