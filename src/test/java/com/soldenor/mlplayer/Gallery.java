/*
 * Answers a pending pick only when it really is an ACTION_PICK whose caller is still on the
 * harness's activity stack. It writes a generated PNG to the caller's cache directory, delivers it
 * as RESULT_OK with the file's URI through Robolectric's callOnActivityResult, then settles so the
 * app handles the picture before answer returns.
 */
package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the gallery app, for the start's step "gallery" and the tests: it answers the app's
 * pick (Intent.ACTION_PICK) with a picture it makes.
 */
final class Gallery {
	private Gallery() {
	}

	/** Answers the pick the app waits on; false when it waits on none. */
	static boolean answer() throws Exception {
		AppHarness.Shown pick = AppHarness.outsideForResult;
		if (pick == null || !Intent.ACTION_PICK.equals(pick.intent.getAction()) || !AppHarness.stack.contains(pick.caller)) {
			return false;
		}
		// Cleared before delivering, so a second call can't answer the same pick twice.
		AppHarness.outsideForResult = null;
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawColor(Color.rgb(230, 140, 40));
		File f = new File(pick.caller.activity().getCacheDir(), "gallery.png");
		FileOutputStream out = new FileOutputStream(f);
		// A 160 by 120 image in one colour. PNG is lossless, so the quality argument has no
		// effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(pick.caller.activity()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(f)));
		AppHarness.settle();
		return true;
	}
}
