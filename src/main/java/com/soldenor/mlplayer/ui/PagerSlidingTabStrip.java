/*
 * Draws a row of TextView tabs inside a horizontally scrolling LinearLayout, built from the
 * pager's adapter by notifyDataSetChanged. The PageListener installed on the pager drives all
 * motion. onPageScrolled stores currentPosition and currentPositionOffset, scrolls the strip and
 * invalidates, so onDraw slides the indicator between tabs. onPageSelected moves selectedPosition,
 * which updateTabStyles paints bold in indicatorColor. onMeasure chooses between evenly shared and
 * natural tab widths on every measure pass. The pager needs its adapter before setViewPager, and
 * setViewPager must come before notifyDataSetChanged.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled with the adapter's getPageTitle, with an
 * indicator line under the current tab that follows the swipe. Tapping a tab shows its page.
 * The strip takes the pager's page change listener; screens that need page changes set theirs
 * with setOnPageChangeListener here and get every event forwarded.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int TEXT_COLOR = 0xFF666666;
	/**
	 * Colour of the thin bar drawn under the whole tab row, beneath the indicator.
	 */
	private static final int UNDERLINE_COLOR = 0x1A000000;

	private final LinearLayout tabsContainer;
	private final PageListener pageListener = new PageListener();
	private ViewPager.OnPageChangeListener delegatePageListener;
	private ViewPager pager;

	private int tabCount;
	private int currentPosition = 0;
	private int selectedPosition = 0;
	private float currentPositionOffset = 0f;

	private final Paint rectPaint;
	private int indicatorColor = 0xFF3F9FE0;
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;
	private final int textSize;
	/**
	 * Gap kept to the left of a scrolled-to tab, so 52dp of the content before it stays visible.
	 */
	private final int scrollOffset;
	private int lastScrollX = 0;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm);
		scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, dm);

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// Replaces any listener already on the pager; other listeners go through
		// setOnPageChangeListener here.
		pager.setOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		// Only the selected tab's text uses the indicator colour, so the styles are redone with
		// the new colour.
		updateTabStyles();
		invalidate();
	}

	/** Rebuilds the tabs from the adapter. */
	public void notifyDataSetChanged() {
		// Reads pager, so setViewPager must have run; calling this again after the adapter changes
		// rebuilds every tab.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// A null page title gives an empty tab.
			addTextTab(i, title == null ? "" : title.toString());
		}
		currentPosition = pager.getCurrentItem();
		selectedPosition = currentPosition;
		updateTabStyles();
		// Tab positions are known only after layout, so the scroll to the current tab waits for
		// the next global layout, and the listener removes itself so it runs once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (pager != null) {
					currentPosition = pager.getCurrentItem();
					scrollToChild(currentPosition, 0);
				}
			}
		});
	}

	private void addTextTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager != null) {
					pager.setCurrentItem(position);
				}
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		// tabs share the width evenly; a long list scrolls instead
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View v = tabsContainer.getChildAt(i);
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// selectedPosition changes only in onPageSelected, so during a swipe the old tab
				// stays bold.
				tab.setTypeface(null, i == selectedPosition ? Typeface.BOLD : Typeface.NORMAL);
				tab.setTextColor(i == selectedPosition ? indicatorColor : TEXT_COLOR);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Tabs first take their natural width; when that is wider than the strip they keep it
		// and the strip scrolls, else they share the width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int natural = 0;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			natural += tab.getMeasuredWidth();
		}
		// Example: a 1080 px strip with three tabs of natural width 200 px totals 600, so they
		// expand to 360 each; five tabs of 300 px total 1500, keep their own widths and scroll. A
		// width of 0 (unspecified) also expands.
		boolean expand = width == 0 || natural <= width;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
			// The params are changed before super.onMeasure, so the container measures with the
			// chosen mode in the same pass.
			lp.width = expand ? 0 : LayoutParams.WRAP_CONTENT;
			lp.weight = expand ? 1.0f : 0f;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void scrollToChild(int position, int offset) {
		// Before tabs exist, or for a position past the current children, nothing scrolls.
		if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// The offset is skipped only for the first tab at rest, so the strip can sit at 0 there.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		// lastScrollX skips repeated scrollTo calls to the same place during a swipe.
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// currentPosition can point past the children after a rebuild; nothing is drawn until it
		// is valid again.
		if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
			return;
		}
		final int height = getHeight();

		rectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Moves both edges toward the next tab by the swipe fraction. Example: current tab 0..200,
		// next tab 200..400 and offset 0.25 give a line from 50 to 250.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			if (position < tabsContainer.getChildCount()) {
				// The strip scrolls by the same fraction of the current tab's width.
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
				// When the swipe settles, the strip snaps to the page that is now current.
				scrollToChild(pager.getCurrentItem(), 0);
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectedPosition = position;
			currentPosition = position;
			currentPositionOffset = 0f;
			updateTabStyles();
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
