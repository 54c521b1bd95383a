package cn.com.talletia.android.widget.view.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator shows a visual indication of the current scroll position
 * of a ViewPager. The {@link ViewPager} is set with a call to
 * {@link #setViewPager(ViewPager)}.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 */
	void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager and set its initial position.
	 * 
	 * @param initialPosition
	 *            Initial page index
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>Set the current page of both the ViewPager and the indicator.</p>
	 *
	 * @param item Index to set the display page to.
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

}
