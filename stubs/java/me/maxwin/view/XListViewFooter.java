/*
 * Stands in for XListViewFooter of XListView (me.maxwin.view), which Maven Central does not serve.
 * Written from the app's callers: the load-more footer of XListView (layout xlistview_footer), which
 * switches to the "no more" footer (layout xlistview_footer_nomore) when the list has everything.
 */
package me.maxwin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

public class XListViewFooter extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;

	private final View mMoreView;
	private final View mContentView;
	private final View mProgressBar;
	private final TextView mHintView;
	private final View mNoMoreView;
	private int mState = STATE_NORMAL;
	private boolean mNoMore = false;

	public XListViewFooter(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		mMoreView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mNoMoreView = inflater.inflate(R.layout.xlistview_footer_nomore, this, false);
		addView(mMoreView);
		addView(mNoMoreView);
		mContentView = mMoreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = mMoreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) mMoreView.findViewById(R.id.xlistview_footer_hint_textview);
		mNoMoreView.setVisibility(View.GONE);
		setState(STATE_NORMAL);
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/** Shows the "no more" line instead of the load-more content, or back. */
	public void setNoMore(boolean noMore) {
		mNoMore = noMore;
		mMoreView.setVisibility(noMore ? View.GONE : View.VISIBLE);
		mNoMoreView.setVisibility(noMore ? View.VISIBLE : View.GONE);
	}

	public boolean isNoMore() {
		return mNoMore;
	}

	public void setBottomMargin(int height) {
		if (height < 0) {
			return;
		}
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	/** Hides the footer entirely (load more switched off). */
	public void hide() {
		mMoreView.setVisibility(View.GONE);
		mNoMoreView.setVisibility(View.GONE);
	}

	public void show() {
		setNoMore(mNoMore);
	}
}
