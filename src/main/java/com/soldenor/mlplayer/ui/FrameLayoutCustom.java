/*
 * A FrameLayout that takes horizontal drags away from its children and reports horizontal swipes
 * to an OnFlingListener. On a down event, onInterceptTouchEvent records the start point and
 * pointer id. A move then either starts a drag, when horizontal travel passes the paging touch
 * slop and exceeds vertical travel, or marks the gesture as not draggable, when vertical travel
 * passes the slop. Once intercepted, onTouchEvent receives the rest of the gesture. On release it
 * fires the listener if the x distance from the recorded start exceeds the fling distance.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class FrameLayoutCustom extends FrameLayout
{		
	private static final String TAG = "FrameLayoutCustom";
	private static final boolean DEBUG = false;
	
	private static final int INVALID_POINTER = -1;
	/**
	 * Given in density-independent pixels and scaled in init; for example, a density of 2.0 gives
	 * 140 px.
	 */
	private static final int MIN_DISTANCE_FOR_FLING = 70;
	
	private int mActivePointerId = INVALID_POINTER;
	private OnFlingListener mListener = null;
	
	private int mTouchSlop;
	private int mFlingDistance;
	private float mLastMotionX;
	private float mInitialMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;

	public FrameLayoutCustom(Context context)
	{
		super(context);
		init(context);
	}
	
	public FrameLayoutCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public void setOnFlingListener(OnFlingListener listener)
	{
		mListener = listener;
	}
	
	void init(Context context)
	{
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		
		float density = this.getResources().getDisplayMetrics().density;
		mFlingDistance = (int)(MIN_DISTANCE_FOR_FLING * density);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			// Masking strips the pointer-index bits, so secondary-pointer events compare against
			// the plain action codes.
			final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
			
			if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
			{
				mIsBeingDragged = false;
				mIsUnableToDrag = false;
				mActivePointerId = INVALID_POINTER;
				
				return false;
			}
			
			// Later events of a gesture reuse a decision that is already made instead of
			// re-examining movement.
			if(action != MotionEvent.ACTION_DOWN)
			{
				if(mIsBeingDragged )
				{
					return true;
				}
				
				if(mIsUnableToDrag )
				{
					return false;
				}
			}
			
			switch(action)
			{
				case MotionEvent.ACTION_MOVE:
				{
					final int activePointerId = mActivePointerId;
					
					if(activePointerId == INVALID_POINTER)
					{
						break;
					}
					
					final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float dx = x - mLastMotionX;
					final float xDiff = Math.abs(dx);
					
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float yDiff = Math.abs(y - mLastMotionY);
					
					if(xDiff > mTouchSlop  && xDiff > yDiff)
					{
						mIsBeingDragged = true;
						
						// The reference x is moved to the slop boundary on the side of the drag.
						mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop : 
							mInitialMotionX - mTouchSlop;
					}
					else if(yDiff > mTouchSlop )
					{
						mIsUnableToDrag = true;
					}
					
					break;
				}
				
				case MotionEvent.ACTION_DOWN:
				{
					mLastMotionX = mInitialMotionX = ev.getX();
					mLastMotionY = ev.getY();
					
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
					
					mIsUnableToDrag = false;
					
					mIsBeingDragged = false;
					
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Any exception is printed, and the current drag flag is still returned.
		return mIsBeingDragged;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{		
		// The action is not masked here, so only the plain down and up codes match these cases,
		// and other actions fall through.
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				super.onTouchEvent(ev);
				break;
			}
			
			case MotionEvent.ACTION_UP:
			{
				float x = ev.getX();
				float delta = Math.abs(x - mInitialMotionX);
				
				if(mListener != null && delta > mFlingDistance)
				{
					// Starts at 1, which equals FLING_LEFT, and switches to FLING_RIGHT when the
					// release lies right of the start. Example: down at x 300 and up at x 100 with
					// a 140 px threshold gives a delta of 200, which reports FLING_LEFT.
					int orientation = 1;
					
					if(x > mInitialMotionX)
					{
						orientation = OnFlingListener.FLING_RIGHT;
					}
					
					mListener.OnFling(orientation);
				}
				
				break;
			}
		}
		
		// Returning true for every event keeps this view receiving the gesture, so the ACTION_UP
		// arrives here.
		return true;
	}
}
