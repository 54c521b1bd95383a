// Stands in for SDL2's Java glue org.libsdl.app.SDLActivity (libsdl.org), in the form this app had
// changed it to: it extends the app's own BaseActivity (fragment push/pop for the player's menu)
// instead of Activity. Only what CMVideoUI uses is here: the current activity as getContext() and
// the video surface field mSurface, which CMVideoUI takes from its own layout (R.id.videoctrl).
package org.libsdl.app;

import android.content.Context;
import android.os.Bundle;

import com.soldenor.mlplayer.BaseActivity;

public class SDLActivity extends BaseActivity {

	// The activity that currently shows SDL output
	protected static SDLActivity mSingleton;

	// The surface the player draws on
	protected static SDLSurface mSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingleton = this;
	}

	@Override
	protected void onDestroy() {
		// A newer SDL activity may already have taken over; only the current one clears the state.
		if (mSingleton == this) {
			mSingleton = null;
			mSurface = null;
		}
		super.onDestroy();
	}

	/**
	 * The context of the running SDL activity (null when none is created).
	 */
	public static Context getContext() {
		return mSingleton;
	}
}
