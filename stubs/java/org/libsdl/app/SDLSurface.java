// Stands in for SDL2's Java glue org.libsdl.app.SDLSurface (libsdl.org): the SurfaceView the
// player draws on. CMVideoUI gets it from its layout (R.id.videoctrl), adds its own
// SurfaceHolder.Callback and reads its size; the rendering itself is the player's native side.
package org.libsdl.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {

	public SDLSurface(Context context) {
		this(context, null);
	}

	// Used when the surface is inflated from a layout
	public SDLSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Like SDL's surface it takes focus, so key and touch input reach the player screen.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
}
