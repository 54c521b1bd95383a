/*
 * Registers a package under the Flash player's name, so the app finds it installed, and records
 * every URL it is started with. Tests compare the size of played before and after, because the
 * list is never cleared.
 */
package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Flash player app: its package is registered in Robolectric's package manager
 * (install), and AppHarness starts this activity for the intents the app sends to that package.
 * It takes the view intent's URL (the Flash courseware) and returns.
 */
public class FlashPlayer extends Activity {
	/** The Flash player app's package, as CMGlobal.IsFlashEnabled looks it up. */
	static final String PACKAGE = "com.adobe.flashplayer";
	/** The URLs the player was handed, oldest first. */
	static final List<Uri> played = new ArrayList<Uri>();

	static void install() {
		PackageInfo flash = new PackageInfo();
		flash.packageName = PACKAGE;
		// Only the package name is set; that is all the lookup needs here.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the URL, then finishes with RESULT_OK, so control goes back to the caller at
		// once.
		played.add(getIntent().getData());
		setResult(RESULT_OK);
		finish();
	}
}
