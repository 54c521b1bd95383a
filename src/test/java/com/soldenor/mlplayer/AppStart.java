package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README, start.sh): runs the app from CMMPlayer and CMLaunchUI, types the given user
 * name and password into the login screen and prints what the screen it reaches shows, with a
 * screenshot in target/start-screen.png. Not part of the test run; start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		CMLoginUI login = AppHarness.launchToLogin();
		Activity screen = AppHarness.login(login, System.getProperty("start.user", ""),
				System.getProperty("start.password", ""));
		if (screen == null) {
			screen = login;
			System.out.println("Still on the login screen: " + ShadowToast.getTextOfLatestToast());
		} else {
			screen = AppHarness.toMain(screen);
			for (int i = 0; i < 30; i++) {   // the pages load from the server and settle
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : AppHarness.textsOnScreen(root)) {
			System.out.println("  " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
