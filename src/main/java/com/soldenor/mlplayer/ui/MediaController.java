/*
 * Shows player controls in a PopupWindow sized and placed over the anchor view, and keeps them in
 * step with the MediaPlayerControl given to setMediaPlayer. A main-thread Handler carries two
 * messages. FADE_OUT hides the window when the show() timeout runs out. SHOW_PROGRESS refreshes
 * the position bar and times, then re-posts itself about once a second while the controls are
 * shown, the player plays and no drag is under way. Every user action goes through show(), which
 * restarts both messages, so the hide timer counts from the last touch. setAnchorView must come
 * before show(), and the anchor must be attached to a window.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Controls of the video player (layout ui_media_controller), shown over the anchor view (the
 * video surface) when it is touched and hidden again after a few seconds: a top bar with back,
 * title and an optional right button, and a bottom bar with play/pause, the position bar with
 * the current and total time, and a volume bar. Positions are in milliseconds. The volume bar
 * follows the system volume while registerContentObserver() is in force.
 */
public class MediaController {

	/** What the controller drives (CMVideoUI). */
	public interface MediaPlayerControl {
		int getBufferPercentage();

		int getCurrentPosition();

		int getDuration();

		boolean isPlaying();

		void pause();

		void seekTo(int pos);

		void start();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		/** The back button: leave the player. */
		void back();

		int videoType();

		void setVideoType(int type);
	}

	/**
	 * Milliseconds the controls stay up after the last action.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	private final Context mContext;
	private final View mRoot;
	private final PopupWindow mWindow;
	private MediaPlayerControl mPlayer;
	private View mAnchor;
	private View.OnTouchListener mAnchorTouch;
	private boolean mShowing = false;
	private boolean mDragging = false;
	private boolean mEnabled = true;

	private final Button mBackButton;
	private final Button mRightButton;
	private final TextView mTitle;
	private final ImageButton mPauseButton;
	private final SeekBar mProgress;
	private final TextView mCurrentTime;
	private final TextView mEndTime;
	private final ImageButton mVolumeButton;
	private final SeekBar mVolume;
	private final AudioManager mAudioManager;

	private final StringBuilder mFormatBuilder = new StringBuilder();
	private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				int pos = setProgress();
				if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
					// Re-posts so the next refresh lands on the next whole second of playback: at
					// pos 12345 the delay is 1000 - 345 = 655 ms. The loop stops when paused,
					// hidden or dragging, and show() starts it again.
					sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/**
	 * Fires on any change under Settings.System once registerContentObserver() has run, and reads
	 * the music stream volume back into the volume bar.
	 */
	private final ContentObserver mVolumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			updateVolume();
		}
	};

	public MediaController(Context context) {
		mContext = context;
		mRoot = LayoutInflater.from(context).inflate(R.layout.ui_media_controller, null);
		mWindow = new PopupWindow(mRoot);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setFocusable(false);
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(false);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		mBackButton = (Button) mRoot.findViewById(R.id.leftbutton);
		mRightButton = (Button) mRoot.findViewById(R.id.rightbutton);
		mTitle = (TextView) mRoot.findViewById(R.id.title);
		mPauseButton = (ImageButton) mRoot.findViewById(R.id.pause);
		mProgress = (SeekBar) mRoot.findViewById(R.id.mediacontroller_progress);
		mCurrentTime = (TextView) mRoot.findViewById(R.id.time_current);
		mEndTime = (TextView) mRoot.findViewById(R.id.time);
		mVolumeButton = (ImageButton) mRoot.findViewById(R.id.mediacontroller_but_volume);
		mVolume = (SeekBar) mRoot.findViewById(R.id.mediacontroller_volume);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					mPlayer.back();
				}
			}
		});
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
				show(DEFAULT_TIMEOUT);
			}
		});
		// The position bar works in thousandths of the duration, not milliseconds; setProgress and
		// mSeekListener convert both ways.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(mSeekListener);
		mVolumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVolume.setVisibility(mVolume.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				show(DEFAULT_TIMEOUT);
			}
		});
		mVolume.setVisibility(View.GONE);
		if (mAudioManager != null) {
			// The volume bar uses the music stream's own steps, so its progress can be passed
			// straight to setStreamVolume.
			mVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
		mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags change the system volume; setProgress from updateVolume reports
				// fromUser false, so there is no loop with the observer.
				if (fromUser && mAudioManager != null) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Keeps the controls up while the volume is dragged; the timeout restarts on
				// release.
				mHandler.removeMessages(FADE_OUT);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				show(DEFAULT_TIMEOUT);
			}
		});
		// a tap on the bars' empty middle hides the controls
		mRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hide();
				}
				return false;
			}
		});
		updateVolume();
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	/**
	 * The controls cover this view; touching it shows them. Touches still reach the view's
	 * own touch handling when the view is an OnTouchListener itself.
	 */
	public void setAnchorView(View view) {
		mAnchor = view;
		// Keeps the anchor's own listener only when the view itself implements OnTouchListener,
		// because the listener set below replaces any other one on the view.
		mAnchorTouch = (view instanceof View.OnTouchListener) ? (View.OnTouchListener) view : null;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each press toggles the controls; moves and ups only reach mAnchorTouch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mShowing) {
						hide();
					} else {
						show(DEFAULT_TIMEOUT);
					}
				}
				if (mAnchorTouch != null) {
					mAnchorTouch.onTouch(v, event);
				}
				// Always consumes the event, so the anchor's own onTouchEvent is never called.
				return true;
			}
		});
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setRightOnClick(View.OnClickListener listener) {
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(listener);
	}

	public void setRightNavNone() {
		mRightButton.setVisibility(View.INVISIBLE);
		mRightButton.setOnClickListener(null);
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * Shows the controls over the anchor for timeout ms (0 = until hide()).
	 */
	public void show(int timeout) {
		// The window is opened only when not already showing and only when the anchor has a window
		// token; size and position are taken from the anchor at that moment, so later anchor
		// resizes are not followed until hide() and show().
		if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {
			int[] location = new int[2];
			mAnchor.getLocationInWindow(location);
			mWindow.setWidth(mAnchor.getWidth());
			mWindow.setHeight(mAnchor.getHeight());
			mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, location[0], location[1]);
			mShowing = true;
		}
		// With no anchor or a detached anchor nothing below runs, so no timers are set.
		if (!mShowing) {
			return;
		}
		setProgress();
		updatePausePlay();
		updateVolume();
		// Removing before sending keeps exactly one refresh loop and one pending hide.
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		mHandler.removeMessages(FADE_OUT);
		// Zero leaves no FADE_OUT pending, so the controls stay until hide() or a later show()
		// with a timeout.
		if (timeout != 0) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
		}
	}

	public void hide() {
		// Messages are cleared even when not showing, so a late FADE_OUT or refresh cannot act
		// after hide().
		mHandler.removeMessages(FADE_OUT);
		mHandler.removeMessages(SHOW_PROGRESS);
		if (mShowing) {
			try {
				mWindow.dismiss();
			} catch (IllegalArgumentException e) {
				// the window was already gone with its activity
			}
			mShowing = false;
		}
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		mPauseButton.setEnabled(enabled);
		// The position bar is enabled only with a player that can seek at least one way; with no
		// player set it stays disabled.
		mProgress.setEnabled(enabled && mPlayer != null
				&& (mPlayer.canSeekBackward() || mPlayer.canSeekForward()));
		mVolumeButton.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void registerContentObserver() {
		// Observes all of Settings.System with descendants; pair with unregisterContentObserver,
		// as the resolver holds mVolumeObserver until then.
		mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
		updateVolume();
	}

	public void unregisterContentObserver() {
		mContext.getContentResolver().unregisterContentObserver(mVolumeObserver);
	}

	private void updateVolume() {
		if (mAudioManager != null) {
			mVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	private String stringForTime(int timeMs) {
		// Negative times show as 00:00. Example: 3725000 ms is 3725 s, giving 1:02:05, while 65000
		// ms gives 01:05 as hours are 0. mFormatBuilder is cleared first because mFormatter
		// appends to it.
		int totalSeconds = Math.max(0, timeMs) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		}
		return mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	private int setProgress() {
		// Returns 0 while dragging so the thumb under the finger is left alone.
		if (mPlayer == null || mDragging) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			// Long math keeps 1000 * position from overflowing past about 35 minutes; position
			// 30000 of 120000 ms gives 250.
			mProgress.setProgress((int) (1000L * position / duration));
		} else {
			mProgress.setProgress(0);
		}
		// A buffer percentage of 0 to 100, times 10, matches the 0 to 1000 scale.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mEndTime.setText(stringForTime(duration));
		mCurrentTime.setText(stringForTime(position));
		return position;
	}

	private void updatePausePlay() {
		if (mPlayer == null) {
			return;
		}
		mPauseButton.setImageResource(mPlayer.isPlaying() ? R.drawable.bot_but_playerpause_fg
				: R.drawable.bot_but_playerplay_fg);
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			// A player that cannot pause keeps playing; the icon is still refreshed from
			// isPlaying().
			if (mPlayer.canPause()) {
				mPlayer.pause();
			}
		} else {
			mPlayer.start();
		}
		updatePausePlay();
	}

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// show(0) cancels the pending hide for the whole drag, and removing SHOW_PROGRESS
			// stops the refresh loop from moving the thumb.
			show(0);
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (!fromUser || mPlayer == null) {
				return;
			}
			// Only the time text follows the drag; the seek waits for release. Progress 500 of a
			// 90000 ms video shows 45000 ms, 00:45.
			long newPosition = (long) mPlayer.getDuration() * progress / 1000L;
			mCurrentTime.setText(stringForTime((int) newPosition));
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			if (mPlayer != null) {
				// Seeks to the released bar position; the long cast keeps a two-hour video,
				// 7200000 ms times 1000, in range.
				mPlayer.seekTo((int) ((long) mPlayer.getDuration() * bar.getProgress() / 1000L));
			}
			setProgress();
			updatePausePlay();
			// Restarts the hide timeout and the refresh loop, which stopped at drag start.
			show(DEFAULT_TIMEOUT);
		}
	};
}
