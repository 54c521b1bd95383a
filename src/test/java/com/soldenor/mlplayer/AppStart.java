/*
 * Runs the app through a scripted session for start.sh. It starts the servers, points the app at
 * them and signs in. It then replays each line of target/start-steps.txt through AppHarness.step
 * and prints the screen description after every step. A step with nothing to act on prints the
 * screen, saves a screenshot and fails. Otherwise the last screen is saved by screenshot, which
 * draws the activity, any open popup and any open dialog into one bitmap.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README, start.sh): runs the app from CMMPlayer and CMLaunchUI, types the given user
 * name and password into the login screen, then walks the screens with the given steps
 * (target/start-steps.txt, one a line) and prints what each screen shows, with a screenshot of
 * the last one in target/start-screen.png. Not part of the test run; start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		// If the start.user or start.password property is missing, an empty string is typed into
		// that login field.
		AppHarness.signIn(System.getProperty("start.user", ""), System.getProperty("start.password", ""));
		System.out.print(AppHarness.describe(true));
		File stepFile = new File("target/start-steps.txt");
		// Without a step file the list is empty, so the run only signs in, prints the first screen
		// and saves its screenshot.
		List<String> steps = stepFile.exists() ? Files.readAllLines(stepFile.toPath(), StandardCharsets.UTF_8)
				: new ArrayList<String>();
		for (String step : steps) {
			System.out.println("> " + step);
			if (!AppHarness.step(step)) {
				System.out.println("Nothing to act on for: " + step);
				System.out.print(AppHarness.describe(true));
				// The screenshot is taken before fail because fail throws, and the screenshot at
				// the end of the method would then never run.
				screenshot();
				fail("nothing to act on for " + step);
			}
			System.out.print(AppHarness.describe(true));
		}
		screenshot();
	}

	/** The top screen drawn, with an open popup at its place and an open dialog over its middle. */
	private static void screenshot() throws Exception {
		Activity top = AppHarness.top();
		if (top == null) {
			return;
		}
		View root = top.getWindow().getDecorView();
		// Math.max(1, …) keeps both sides at least one pixel, since a decor view that has not been
		// laid out reports 0 and a bitmap needs a positive size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		android.widget.PopupWindow popup = AppHarness.popup();
		if (popup != null) {
			View p = popup.getContentView().getRootView();
			int[] at = new int[2];
			p.getLocationOnScreen(at);
			// save and restore undo the popup's translate, so the dialog below is centred from the
			// canvas origin.
			canvas.save();
			canvas.translate(at[0], at[1]);
			p.draw(canvas);
			canvas.restore();
		}
		Dialog dialog = AppHarness.dialog();
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			// Half-transparent black dims everything drawn so far, and then the dialog is centred:
			// a 1080-wide root and an 800-wide dialog give an x offset of (1080 - 800) / 2 = 140.
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
