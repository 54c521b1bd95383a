/*
 * An ImageView whose three constructors each pass the new view to
 * CMGlobal.DisableHardwareAccelerate right after the superclass constructor; it adds no other
 * behavior.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldenor.mlplayer.CMGlobal;

public class ImageViewRoundRect extends ImageView
{
	public ImageViewRoundRect(Context context)
	{
		super(context);
		CMGlobal.DisableHardwareAccelerate(this);
	}

	public ImageViewRoundRect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		CMGlobal.DisableHardwareAccelerate(this);
	}
	
	public ImageViewRoundRect(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		CMGlobal.DisableHardwareAccelerate(this);
	}
}
