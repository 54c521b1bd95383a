/*
 * Stands in for XListViewHeader of XListView (me.maxwin.view), which Maven Central does not serve.
 * Written from the app's callers: the pull-down header of XListView (layout xlistview_header) with
 * its arrow, spinner, hint and last update time.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

public class XListViewHeader extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private final LinearLayout mContainer;
	private final ImageView mArrowImageView;
	private final ProgressBar mProgressBar;
	private final TextView mHintTextView;
	private final TextView mTimeTextView;
	private final View mTextLayout;
	private int mState = STATE_NORMAL;
	private boolean mShowTime = true;

	private final Animation mRotateUpAnim;
	private final Animation mRotateDownAnim;
	private static final int ROTATE_ANIM_DURATION = 180;

	public XListViewHeader(Context context) {
		super(context);
		// the header starts closed: its container has height 0
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, lp);
		setGravity(android.view.Gravity.BOTTOM);

		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		mTextLayout = findViewById(R.id.xlistview_header_text);

		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
		setState(STATE_NORMAL);
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		// Unlike the library header, which returns at once when the state is unchanged, this stub
		// still applies a repeated state while the hint text is empty. That lets the constructor's
		// setState(STATE_NORMAL) fill in the normal hint even though mState already starts at
		// STATE_NORMAL.
		if (state == mState && mHintTextView.getText().length() > 0) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		switch (state) {
		case STATE_NORMAL:
			if (mState == STATE_READY) {
				mArrowImageView.startAnimation(mRotateDownAnim);
			}
			if (mState == STATE_REFRESHING) {
				mArrowImageView.clearAnimation();
			}
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			if (mState != STATE_READY) {
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mRotateUpAnim);
				mHintTextView.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
		}
		mState = state;
	}

	/** Shows when the list was last refreshed ("last update: ..."). */
	public void setRefreshTime(String time) {
		if (time == null || !mShowTime) {
			mTimeTextView.setVisibility(View.GONE);
			return;
		}
		mTimeTextView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
		mTimeTextView.setVisibility(View.VISIBLE);
	}

	/** Hides the update time (lists where pulling down pages back rather than refreshes). */
	public void hideRefreshTime() {
		mShowTime = false;
		mTimeTextView.setVisibility(View.GONE);
		if (mTextLayout != null) {
			mTextLayout.requestLayout();
		}
	}

	public void setContentVisible(boolean visible) {
		mContainer.findViewById(R.id.xlistview_header_content).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setVisiableHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return mContainer.getLayoutParams().height;
	}

	/** Height of the content (arrow, hints) when fully pulled down. */
	public int getContentHeight() {
		View content = mContainer.findViewById(R.id.xlistview_header_content);
		int h = content.getHeight();
		if (h == 0) {
			content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = content.getMeasuredHeight();
		}
		return h;
	}
}
