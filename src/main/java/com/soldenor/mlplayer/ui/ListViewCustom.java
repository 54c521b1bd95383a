/*
 * Lets a list grow with its rows up to a height read in dp from resources. The height spec is
 * rewritten as AT_MOST with that cap, and past the cap the list scrolls. Without the resource,
 * measuring is left unchanged.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import cn.com.talletia.app.zel.R;

/**
 * ListView that grows with its rows but never beyond R.integer.listview_max_heigh_dp (dp);
 * past that it scrolls. Used for the short result list of the shake screen.
 */
public class ListViewCustom extends ListView {

	private int mMaxHeight = -1;

	public ListViewCustom(Context context) {
		super(context);
		init(context);
	}

	public ListViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		try {
			// Converts dp to pixels at the screen density: 200 dp at density 2 gives 400 px.
			int dp = context.getResources().getInteger(R.integer.listview_max_heigh_dp);
			mMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					context.getResources().getDisplayMetrics());
		} catch (android.content.res.Resources.NotFoundException e) {
			// A missing resource disables the cap rather than failing construction.
			mMaxHeight = -1;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMaxHeight > 0) {
			int size = MeasureSpec.getSize(heightMeasureSpec);
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			// The smaller of cap and given size is used, with no size treated as the cap. With a
			// 300 px cap, EXACTLY 500 becomes AT_MOST 300 and AT_MOST 200 stays 200. EXACTLY is
			// always turned into AT_MOST, so a short list shrinks to its rows.
			int limit = (mode == MeasureSpec.UNSPECIFIED || size > mMaxHeight) ? mMaxHeight : size;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
