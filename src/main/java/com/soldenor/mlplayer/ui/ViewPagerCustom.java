/*
 * A ScrollHandler holds the pager through a WeakReference and delivers MSG_SCROLL. scrollOnce
 * turns one page and schedules the next, so the loop runs for as long as mAutoScrolling is set.
 * Drags pause the loop through setAutoScrollStateChanged. Detaching drops the pending message, and
 * attaching reschedules it. With swiping off the pager neither intercepts nor handles touches,
 * while setCurrentItem still turns pages.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * ViewPager that can be kept from swiping (setSwipable(false)) and that can turn its pages by
 * itself (banners): with canAutoScroll(true), startAutoScroll() moves to the next page every
 * AUTO_SCROLL_INTERVAL ms until stopAutoScroll(). For an endless banner the adapter reports
 * many pages and setPagerNum tells how many real pages there are; auto scrolling needs more
 * than one. The owner forwards its onPageScrollStateChanged to setAutoScrollStateChanged so
 * the timer pauses while the user drags.
 */
public class ViewPagerCustom extends ViewPager {

	public static final int AUTO_SCROLL_INTERVAL = 4000;
	private static final int MSG_SCROLL = 1;

	private boolean mSwipable = true;
	private boolean mCanAutoScroll = false;
	/**
	 * Set by startAutoScroll and cleared only by stopAutoScroll; removeMessage and detaching leave
	 * it set, so the loop can resume.
	 */
	private boolean mAutoScrolling = false;
	private int mPagerNum = 0;
	private final ScrollHandler mHandler = new ScrollHandler(this);

	public ViewPagerCustom(Context context) {
		super(context);
	}

	public ViewPagerCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipable(boolean swipable) {
		mSwipable = swipable;
	}

	public void canAutoScroll(boolean can) {
		mCanAutoScroll = can;
		if (!can) {
			stopAutoScroll();
		}
	}

	public void setPagerNum(int num) {
		mPagerNum = num;
	}

	public void startAutoScroll() {
		if (!mCanAutoScroll) {
			return;
		}
		mAutoScrolling = true;
		schedule();
	}

	public void stopAutoScroll() {
		mAutoScrolling = false;
		mHandler.removeMessages(MSG_SCROLL);
	}

	/** Drops the pending page turn (e.g. while the banner is reloaded); a later start resumes. */
	public void removeMessage() {
		mHandler.removeMessages(MSG_SCROLL);
	}

	public void setAutoScrollStateChanged(int state) {
		if (state == SCROLL_STATE_DRAGGING) {
			mHandler.removeMessages(MSG_SCROLL);
		} else if (state == SCROLL_STATE_IDLE && mAutoScrolling) {
			schedule();
		}
	}

	private void schedule() {
		// Removing first keeps at most one page turn pending and restarts the full interval.
		mHandler.removeMessages(MSG_SCROLL);
		mHandler.sendEmptyMessageDelayed(MSG_SCROLL, AUTO_SCROLL_INTERVAL);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		// Besides the flag, a turn needs more than one real page and more than one adapter page;
		// otherwise nothing is rescheduled and the loop ends until started again.
		if (!mAutoScrolling || adapter == null || mPagerNum <= 1) {
			return;
		}
		int count = adapter.getCount();
		if (count <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			// end of the endless range: jump back to the same page near the middle
			setCurrentItem(next % mPagerNum + mPagerNum * Math.min(100, count / mPagerNum / 2), false);
		} else {
			setCurrentItem(next, true);
		}
		schedule();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSwipable) {
			// Returning false leaves every touch to the child views.
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// multi-touch pointer confusion inside ViewPager
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwipable) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoScrolling) {
			schedule();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(MSG_SCROLL);
		super.onDetachedFromWindow();
	}

	private static class ScrollHandler extends Handler {
		private final WeakReference<ViewPagerCustom> mPager;

		ScrollHandler(ViewPagerCustom pager) {
			super(Looper.getMainLooper());
			mPager = new WeakReference<ViewPagerCustom>(pager);
		}

		@Override
		public void handleMessage(Message msg) {
			ViewPagerCustom pager = mPager.get();
			if (pager != null && msg.what == MSG_SCROLL) {
				// A pager that has already been collected is skipped; the weak reference does not
				// keep it alive.
				pager.scrollOnce();
			}
		}
	}
}
