/*
 * Callback receiving a horizontal swipe direction, FLING_LEFT or FLING_RIGHT.
 */
package com.soldenor.mlplayer.ui;

public interface OnFlingListener
{
	public final static int FLING_LEFT = 1;
	public final static int FLING_RIGHT = 2;
	
	public void OnFling(int orientation);
}
