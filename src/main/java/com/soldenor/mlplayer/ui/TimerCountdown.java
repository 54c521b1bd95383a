/*
 * While stopped, the time left is kept in mRemaining. While running, it is mRemaining minus the
 * elapsedRealtime since mStartedAt, so late ticks never skew the count. The mTick Runnable, on a
 * main-thread Handler, repaints the text about once a second and ends the run at zero. start()
 * only begins from a positive base, and resume() refuses an ended timer. Detaching the view drops
 * the pending tick, and attaching again restarts it if still running.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Exam countdown shown as HH:MM:SS. setBase(ms) sets the time allowed (0 = not started yet),
 * start() counts down, stop() pauses and resume() goes on from the time left. getCurrent()
 * is the time left in ms. When it reaches zero the timer stops, its base becomes -1 (ended)
 * and the OnTickDownListener is told once.
 */
public class TimerCountdown extends TextView {

	public interface OnTickDownListener {
		void onTickDown(TimerCountdown timer);
	}

	private long mBase = 0;
	private long mRemaining = 0;
	private long mStartedAt = 0;
	private boolean mRunning = false;
	private OnTickDownListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			long left = getCurrent();
			updateText(left);
			if (left <= 0) {
				mRunning = false;
				mRemaining = 0;
				mBase = -1;
				if (mListener != null) {
					mListener.onTickDown(TimerCountdown.this);
				}
				return;
			}
			// next tick on the next whole second of the time left
			long delay = left % 1000;
			mHandler.postDelayed(this, delay == 0 ? 1000 : delay);
		}
	};

	public TimerCountdown(Context context) {
		super(context);
	}

	public TimerCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerCountdown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBase(long base) {
		mHandler.removeCallbacks(mTick);
		mRunning = false;
		mBase = base;
		// A base of 0 or -1 shows 00:00:00 with nothing to count.
		mRemaining = base > 0 ? base : 0;
		updateText(mRemaining);
	}

	public long getBase() {
		return mBase;
	}

	/** Time left in ms. */
	public long getCurrent() {
		if (mRunning) {
			// Clamped at 0, so a late tick still sees exactly zero left.
			return Math.max(0, mRemaining - (SystemClock.elapsedRealtime() - mStartedAt));
		}
		return mRemaining;
	}

	public void setOnTickDownListener(OnTickDownListener listener) {
		mListener = listener;
	}

	public void start() {
		if (mRunning || mBase <= 0) {
			return;
		}
		mRunning = true;
		mStartedAt = SystemClock.elapsedRealtime();
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	public void stop() {
		if (mRunning) {
			// The time left is frozen before mRunning is cleared, because getCurrent() subtracts
			// elapsed time only while running.
			mRemaining = getCurrent();
			mRunning = false;
		}
		mHandler.removeCallbacks(mTick);
	}

	public void resume() {
		if (mRunning || mBase == -1 || mRemaining <= 0) {
			return;
		}
		mRunning = true;
		mStartedAt = SystemClock.elapsedRealtime();
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	private void updateText(long ms) {
		// Rounds up to whole seconds, so 1 ms left still shows 00:00:01 and zero appears only at
		// the end; 3661000 ms gives 01:01:01.
		long seconds = (ms + 999) / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		setText(String.format(java.util.Locale.US, "%02d:%02d:%02d", h, m, s));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mTick);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRunning) {
			mHandler.removeCallbacks(mTick);
			mHandler.post(mTick);
		}
	}
}
