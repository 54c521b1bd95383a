/*
 * A DrawerLayout that remembers the last requestDisallowInterceptTouchEvent value. For multi-touch
 * events while interception is disallowed, it re-allows interception for that one dispatch and
 * then disallows it again. An exception from the superclass dispatch is printed, and the event is
 * reported as not handled.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DrawerLayoutCustom extends DrawerLayout
{
	private boolean mIsDisallowIntercept = false;
	
	public DrawerLayoutCustom(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public DrawerLayoutCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DrawerLayoutCustom(Context context)
	{
		super(context);
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) 
	{
		mIsDisallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean result = false;

		if (ev.getPointerCount() > 1 && mIsDisallowIntercept)
		{
			// Calling this override rather than the superclass also updates mIsDisallowIntercept,
			// which is why it reads true again after the matching call below.
			requestDisallowInterceptTouchEvent(false);
			try
			{
				result = super.dispatchTouchEvent(ev);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			requestDisallowInterceptTouchEvent(true);
		}
		else
		{
			try
			{
				result = super.dispatchTouchEvent(ev);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}
}
