/*
 * When the flag is "course", shows four tabbed pages of course listings, each ordered differently
 * (all, view, star, like). For any other flag the pager has no pages. The title-bar button opens a
 * search screen. Each page is a nested CMSearchBrowerInnerFragment that owns an XListView backed
 * by a BrowserAdapter, which also drives an image carousel header built from the browser's head
 * items. LoadData creates or reuses a CMBrowser and issues the request. OnUpdateDataFinish then
 * refreshes the list, the header and the empty layout. Pull-to-refresh and load-more come from
 * XListView into the adapter, which reaches back into its fragment through a weak reference.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Host fragment whose arguments decide the title, the page set and the id passed to every page.
 */
public class CMSearchBrowserFragment extends BaseFragment {
	/**
	 * Set by an inner page from setUserVisibleHint(true), so it tracks the page most recently made
	 * visible.
	 */
	public BaseFragment currentInnerFragment = null;
	private MyAdapter mAdapter = null;
	/**
	 * Only read in the shown code, so the pager always opens on the first tab.
	 */
	private int mCurCheckPosition = 0;
	private String title = "";
	private String sFlag = "";
	private String sID = "";
	private ViewPagerCustom mViewPager = null;
	private PagerSlidingTabStrip rbgTab = null;

	/**
	 * The bundle is read in onCreate under the keys "title", "flag" and "id".
	 */
	public static CMSearchBrowserFragment newInstance(Bundle bundle) {
		CMSearchBrowserFragment f = new CMSearchBrowserFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMCategory.GetInstance();
		Bundle bd = getArguments();
		// Without arguments, the three fields keep their empty-string defaults, and getCount then
		// returns 0.
		if (bd != null) {

			title = bd.getString("title");
			sFlag = bd.getString("flag");
			sID = bd.getString("id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_browser, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created once per fragment instance and reused when the view is recreated; the child
		// fragment manager makes each page a nested fragment of this one.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(getChildFragmentManager());
		}

		setTitle(title);
		setLeftBack();
		setRightNaviTxt(getString(R.string.search));
		setRightOnClick(mSearchListener);
		// The shared layout's inline search box is hidden; here search is reached only through the
		// title-bar button.
		getView().findViewById(R.id.course_search_container).setVisibility(
				View.GONE);
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		rbgTab = (PagerSlidingTabStrip) getView()
				.findViewById(R.id.radiogroup);

		rbgTab.setViewPager(mViewPager);

		mViewPager.setCurrentItem(mCurCheckPosition);

		rbgTab.setIndicatorColor(getResources().getColor(
				R.color.titlebar_background));

	}

	/**
	 * Course browsing opens CMSearchNewFragment with the flag; any other flag opens
	 * CMSearchFragment with 2. Both clear the details stack before pushing, and both cast the host
	 * activity to BaseActivity.
	 */
	private View.OnClickListener mSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (sFlag.equals("course")) {
				BaseFragment fragment = CMSearchNewFragment
						.newInstance(sFlag);
				((BaseActivity) getActivity())
						.PushFragmentToDetailsWithPopAll(fragment);
			} else {
				BaseFragment fragment = CMSearchFragment.newInstance(2);
				((BaseActivity) getActivity())
						.PushFragmentToDetailsWithPopAll(fragment);
			}

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// The shake listener is a static on CMMainUI, so it is stopped here whenever this screen
		// pauses.
		if (CMMainUI.mShakeListerner != null) {
			CMMainUI.mShakeListerner.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Only the pager is detached and dropped; mAdapter survives and is reattached in
		// onActivityCreated.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}

		super.onDestroyView();
	}

	/**
	 * Pages are built lazily and remembered by position in mFragments, so repeated getItem calls
	 * return the same fragment.
	 */
	private class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns null for any flag other than "course"; getCount is 0 in that case, so no
		 * position is requested.
		 */
		private Fragment newItem(int position) {
			Fragment fg = null;
			if (sFlag.equals("course")) {
				// For example, position 2 gives "star", which the page later passes to
				// RequestByOrder.
				String order = sortCourseByOrder(position);
				fg = CMSearchBrowerInnerFragment.newInstance(
						CMSearchBrowserFragment.this, sFlag, sID, order);
			}
			return fg;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s = "";
			if (sFlag.equals("course")) {
				switch (position) {
				case 0:
					s = getResources().getString(
							R.string.course_page_title_all);
					break;
				case 1:
					s = getResources().getString(
							R.string.course_page_title_view);
					break;
				case 2:
					s = getResources().getString(
							R.string.course_page_title_star);
					break;
				case 3:
					s = getResources()
							.getString(R.string.course_page_title_like);
					break;
				}
			}
			return s;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment f = null;

			// A cached non-null fragment is returned at once; a null slot falls through and is
			// rebuilt.
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			// Pads with nulls so set(position) is a valid index. A first call for position 2 grows
			// an empty list to three nulls, then fills index 2.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);

			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			int n = 0;
			if (sFlag.equals("course")) {
				n = 4;
			}
			return n;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * Positions outside 0 to 3 give an empty order string.
		 */
		public String sortCourseByOrder(int position) {

			String order = "";
			switch (position) {
			case 0:
				order = "all";
				break;
			case 1:
				order = "view";
				break;
			case 2:
				order = "star";
				break;
			case 3:
				order = "like";
				break;

			}

			return order;
		}

	}

	/**
	 * List adapter over the ItemAdapter content handler. It also listens to the header carousel's
	 * page changes and to the XListView's refresh and load-more gestures.
	 */
	public static class BrowserAdapter extends ItemAdapter implements
			ViewPager.OnPageChangeListener, XListView.IXListViewListener {

		/**
		 * Only stored and returned through SetCurPos and GetCurPos; -1 until set.
		 */
		private int mCurPos = -1;
		View mHead = null;
		ViewPagerCustom mFlipper = null;
		TextView mHeadTitle = null;
		RadioGroup mHeadRadio = null;
		String mStype = new String();
		boolean autoScroll = false;
		/**
		 * Position last reported by the carousel. With auto scroll it can be a large virtual
		 * index, so readers reduce it modulo the head count.
		 */
		int mHeadIndex = 0;
		/**
		 * Filled in the constructor in the order slide in right, slide out left, slide in left,
		 * slide out right.
		 */
		Animation[] mAnims = new Animation[4];

		/**
		 * Held weakly so the adapter does not keep its page fragment alive; onRefresh dereferences
		 * it.
		 */
		WeakReference<CMSearchBrowerInnerFragment> fragWeak = null;
		/**
		 * Passed to LoadData on pull-to-refresh and then set true. After a page is selected and
		 * reset to false, the first refresh passes false and so sets request type 1.
		 */
		public boolean isRefresh = false;

		public BrowserAdapter(Context c, String str,
				CMSearchBrowerInnerFragment fragment) {
			super(c, str);
			mStype = str;
			fragWeak = new WeakReference<>(fragment);
			mAnims[0] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_right);
			mAnims[1] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_left);
			mAnims[2] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_left);
			mAnims[3] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_right);
		}

		public void startScroll() {
			if (mFlipper != null)
				mFlipper.startAutoScroll();
		}

		public void SetCurPos(int npos) {

			mCurPos = npos;
		}

		public int GetCurPos() {

			return mCurPos;
		}

		public void setAutoScroll(boolean autoScroll) {
			this.autoScroll = autoScroll;
		}

		/**
		 * Counts list rows plus head items; for example, 10 rows and 3 head items give 13. Callers
		 * use 0 to mean "nothing loaded yet".
		 */
		public int getTotalCount() {

			return mContenthandler == null ? 0 : mContenthandler.size()
					+ mContenthandler.head_size();
		}

		/**
		 * Caches the carousel views found in the inflated header and keeps the header hidden until
		 * UpdateHeadView finds head items. Passing null drops every reference, as onDestroyView
		 * does.
		 */
		public void SetHeadView(View head) {

			if (head != null) {
				mHead = head.findViewById(R.id.head);
				if (mHead != null) {
					mFlipper = (ViewPagerCustom) mHead
							.findViewById(R.id.headfliper);
					mFlipper.canAutoScroll(autoScroll);
					FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) mFlipper
							.getLayoutParams();
					// The carousel height keeps a 32:17 ratio to the screen width in integer
					// maths; a width of 1080 gives 18360 / 32 = 573.
					old.height = CMGlobal.mWidth * 17 / 32;
					mFlipper.setLayoutParams(old);
					mHeadTitle = (TextView) mHead.findViewById(R.id.headtitle);
					mHeadRadio = (RadioGroup) mHead.findViewById(R.id.headradio);
				} else {
					mFlipper = null;
					mHeadTitle = null;
					mHeadRadio = null;
				}
				mHead.setVisibility(View.GONE);
			} else {
				mHead = null;
				mFlipper = null;
				mHeadTitle = null;
				mHeadRadio = null;
			}
		}

		/**
		 * Rebuilds the whole carousel on each call: a fresh image adapter and one radio indicator
		 * per head item, with the title taken from the item whose index equals mHeadIndex. The
		 * header is hidden when there is no handler or no head items.
		 */
		public void UpdateHeadView() {
			if (mContenthandler == null) {
				if (mHead != null) {
					mHead.setVisibility(View.GONE);
				}
			} else {
				int count = mContenthandler.head_size();
				if (count > 0 && mHead != null) {
					mHead.setVisibility(View.VISIBLE);
					MyAdapter adapter = new MyAdapter();
					mHeadRadio.removeAllViews();
					for (int i = 0; i < count; i++) {
						TBrowserItem item = mContenthandler.head_get(i);
						adapter.addItem(item.GetLargeimage());
						RadioButton radio = (RadioButton) mInflater.inflate(
								R.layout.radio_head, null);
						mHeadRadio.addView(radio, i);
						if (mHeadIndex == i) {
							mHeadTitle.setText(item.GetTitle());
						}
					}
					// A single image is not swipeable.
					if (count == 1) {
						mFlipper.setSwipable(false);
					} else {
						mFlipper.setSwipable(true);
					}
					mFlipper.setAdapter(adapter);
					mFlipper.setOnPageChangeListener(this);
					// with auto scroll the pager is virtually endless, so start
					// well inside it to allow scrolling in both directions
					if (autoScroll) {
						mFlipper.setPagerNum(count);
						// For example, 3 images with mHeadIndex 0 start at 300, which is image 0
						// with 300 virtual pages before it.
						mFlipper.setCurrentItem(mHeadIndex % count
								+ count * 100);
					} else {
						mFlipper.setCurrentItem(mHeadIndex % count);
					}
					// Clicking the matching radio marks the indicator for the shown image.
					mHeadRadio.getChildAt(mHeadIndex % count).performClick();
				} else if (mHead != null) {
					mHead.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Carousel pager adapter over image URLs, one per head item.
		 */
		class MyAdapter extends PagerAdapter {

			private ArrayList<String> mList = new ArrayList<String>();

			public void clearItem() {

				if (mList != null) {
					mList.clear();
				}
			}

			public void addItem(String v) {
				mList.add(v);
			}

			@Override
			public int getCount() {

				// With auto scroll and at least two images it reports Integer.MAX_VALUE pages,
				// which instantiateItem folds back onto the real list.
				return (mList.size() > 1 && autoScroll) ? Integer.MAX_VALUE
						: mList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Virtual positions wrap: with 3 images, position 301 shows image 1.
				String v = mList.get(position % mList.size());
				ImageView imgView = (ImageView) mInflater.inflate(
						R.layout.list_header_image, null);
				WebImageCache.getInstance().loadBitmap(imgView, v,
						R.drawable.image_defpicbig);
				((ViewPager) container).addView(imgView);
				imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the item at the carousel's current index rather than the view's
						// own position. Course items hand the browser and item over through the
						// global UI data before pushing course info.
						TBrowserItem item = mContenthandler.head_get(mHeadIndex
								% mList.size());
						if (item.GetFlag().equals("course")) {
							CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
							CMGlobal.getInstance().mBrowserUIData.item = item;
							BaseFragment fragment = CMCourseInfoFragment
									.newInstance(-1, item.GetID(),
											item.GetModel());
							((BaseActivity) mInflater.getContext())
									.PushFragmentToDetails(fragment);
						} else {
							CMGlobal.getInstance().NavgateItem(
									mInflater.getContext(), item, -1);
						}
					}
				});
				return imgView;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			// Forwards the drag state so the custom pager can pause or resume its auto scroll.
			mFlipper.setAutoScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		/**
		 * Stores the possibly virtual position and syncs the indicator and title. For example,
		 * position 302 with 3 head items selects index 2. With no head items it returns before
		 * touching the views.
		 */
		@Override
		public void onPageSelected(int position) {
			mHeadIndex = position;
			int count = mContenthandler.head_size();
			if (count == 0) {
				return;
			}
			mHeadRadio.getChildAt(mHeadIndex % count).performClick();
			TBrowserItem item = mContenthandler.head_get(mHeadIndex % count);
			mHeadTitle.setText(item.GetTitle());

		}

		/**
		 * A result of 0 rebuilds the header from the freshly loaded head items, after the base
		 * handling.
		 */
		@Override
		public void OnFinish(int Result, int nID) {

			super.OnFinish(Result, nID);
			if (Result == 0) {
				UpdateHeadView();
			}
		}

		/**
		 * The browser is stored globally even when the item is null. Only course items with model
		 * 0 open course info; everything else, including courses with another model, goes through
		 * NavgateItem.
		 */
		@Override
		public void SelectItem(TBrowserItem item) {
			CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
			if (item != null) {
				if (item.GetFlag().equals("course") && item.GetModel() == 0) {
					CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
					CMGlobal.getInstance().mBrowserUIData.item = item;
					BaseFragment fragment = CMCourseInfoFragment.newInstance(-1,
							item.GetID(), item.GetModel());
					((BaseActivity) mInflater.getContext())
							.PushFragmentToDetails(fragment);
				} else {
					CMGlobal.getInstance().NavgateItem(mInflater.getContext(),
							item, -1);
				}

			}

		}

		/**
		 * Pull-to-refresh callback: reloads through the owning fragment, hides its empty layout
		 * and clears the carousel's pending messages.
		 */
		@Override
		public void onRefresh() {
			fragWeak.get().LoadData(isRefresh);
			fragWeak.get().mImage.setVisibility(View.GONE);
			isRefresh = true;
			if (mFlipper != null) {
				mFlipper.removeMessage();
			}
		}

		/**
		 * The handler is created as a CMBrowser in LoadData, which this cast relies on.
		 */
		@Override
		public void onLoadMore() {

			if (mContenthandler != null) {
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				mBrowser.RequestMore();
			}
		}

		/**
		 * No more pages are offered before a handler exists.
		 */
		@Override
		public boolean hasMore() {

			return (mContenthandler != null && !mContenthandler.IsEnd());
		}

	}

	/**
	 * One page of the host's pager, listing items of one type and id in a given order.
	 */
	public static class CMSearchBrowerInnerFragment extends PageFragment
			implements IMCommon.IMUpdateDataListener {
		private XListView mlistView = null;
		private BrowserAdapter mAdapter = null;
		private String mType = new String();
		private String mID = new String();
		private CMBrowser mBrowser = null;
		private LinearLayout mImage = null;
		/**
		 * Records that a load was requested before the view could start it; onActivityCreated
		 * consumes it when no data is present.
		 */
		boolean mNeedLoad = false;
		/**
		 * Set when onPause stops the carousel so that onResume restarts it only in that case.
		 */
		private boolean isBack = false;
		private String order = "";
		/**
		 * Read from the arguments in onActivityCreated; 1 makes LoadData call RequestTrain instead
		 * of RequestByOrder.
		 */
		private int mMode = 0;

		public CMSearchBrowerInnerFragment() {

		}

		/**
		 * The parent is handed to PageFragment.
		 */
		public CMSearchBrowerInnerFragment(BaseFragment parent) {
			super(parent);
		}

		public static CMSearchBrowerInnerFragment newInstance(
				BaseFragment parent, String sType, String sID) {
			CMSearchBrowerInnerFragment fragment = new CMSearchBrowerInnerFragment(
					parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putInt("mode", 0);
			bd.putString("order", "");
			fragment.setArguments(bd);
			return fragment;
		}

		public static CMSearchBrowerInnerFragment newInstance(
				BaseFragment parent, String sType, String sID,
				String order) {
			CMSearchBrowerInnerFragment fragment = new CMSearchBrowerInnerFragment(
					parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putString("order", order);
			bd.putInt("mode", 0);
			fragment.setArguments(bd);
			return fragment;
		}

		/**
		 * Builds arguments with mode 1 and an empty order, so LoadData requests a train list.
		 */
		public static CMSearchBrowerInnerFragment newInstance(
				BaseFragment parent, String sType, String sID, int index,
				int mode) {
			CMSearchBrowerInnerFragment fragment = new CMSearchBrowerInnerFragment(
					parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putString("order", "");
			bd.putInt("mode", 1);
			fragment.setArguments(bd);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = getArguments();
			if (bd != null) {
				mType = bd.getString("type");
				mID = bd.getString("id");
				order = bd.getString("order");

			}

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		/**
		 * Keeps carousel auto scroll running only on the visible page and registers this page with
		 * a CMSearchBrowserFragment parent. The null checks cover calls made before the adapter or
		 * header exist.
		 */
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			if (isVisibleToUser) {

				if (getParentFragment() != null
						&& getParentFragment() instanceof CMSearchBrowserFragment) {
					((CMSearchBrowserFragment) getParentFragment()).currentInnerFragment = this;
				}

				if (mAdapter != null && mAdapter.mFlipper != null) {

					mAdapter.mFlipper.startAutoScroll();

				}

			} else {

				if (mAdapter != null && mAdapter.mFlipper != null) {

					mAdapter.mFlipper.stopAutoScroll();
				}
			}
		}

		@Override
		public void selectFirstOfList() {
			super.selectFirstOfList();

			if (mlistView != null && mlistView.getAdapter().getCount() > 0) {
				mlistView.setSelection(0);
			}
		}

		/**
		 * Items are fetched from the list's own adapter, which wraps BrowserAdapter after
		 * addHeaderView, so the position counts header rows.
		 */
		private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				if (mAdapter != null) {
					mAdapter.SelectItem((TBrowserItem) mlistView.getAdapter()
							.getItem(position));
				}

			}
		};

		/**
		 * Cancels outstanding requests through both references, which point at the same browser
		 * once LoadData has run. It then detaches the list and clears the header views; the
		 * adapter itself is kept for reuse.
		 */
		@Override
		public void onDestroyView() {
			if (mBrowser != null) {
				mBrowser.Cancel();
			}

			if (mAdapter.mContenthandler != null) {
				mAdapter.mContenthandler.Cancel();
			}
			if (mlistView != null) {

				mlistView.setAdapter(null);
				mlistView = null;
			}
			mAdapter.SetHeadView(null);
			super.onDestroyView();
		}

		/**
		 * Restarts auto scroll only if onPause stopped it, then clears the mark.
		 */
		@Override
		public void onResume() {
			super.onResume();

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				if (mAdapter.mFlipper != null) {
					if (isBack) {

						mAdapter.mFlipper.startAutoScroll();
						isBack = false;

					}

				}
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mAdapter != null && mAdapter.mFlipper != null) {
				isBack = true;
				mAdapter.mFlipper.stopAutoScroll();

			}
		}

		/**
		 * Wires the list, header and adapter each time the view is created, then either starts a
		 * deferred load or shows the empty layout.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			mMode = getArguments().getInt("mode", 0);
			mImage = getEmptyLayout(1);
			mlistView = (XListView) getView().findViewById(R.id.list);
			mlistView.setOnItemClickListener(mClicklistener);
			View mHead = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_header_browser, mlistView, false);

			mlistView.setPullLoadEnable(true);
			mlistView.setPullRefreshEnable(true);
			if (mAdapter == null) {
				mAdapter = new BrowserAdapter(getActivity(), mType, this);
			}
			// Only "news" pages get an auto-scrolling, endless carousel.
			if (mType.equals("news")) {
				mAdapter.setAutoScroll(true);
			}
			// The header is added before setAdapter, since older ListView versions reject headers
			// added after an adapter is set.
			mlistView.addHeaderView(mHead);
			mAdapter.SetHeadView(mHead);
			mAdapter.UpdateHeadView();
			mlistView.setAdapter(mAdapter);
			mlistView.setXListViewListener(mAdapter);
			// A selection that arrived before the view existed is handled here: the refresh start
			// is posted so it runs after the current pass. An empty page without one just shows
			// the empty layout.
			if (mAdapter.getTotalCount() == 0 && mNeedLoad) {
				mNeedLoad = false;
				getView().post(new Runnable() {

					@Override
					public void run() {

						mAdapter.isRefresh = false;
						mImage.setVisibility(View.GONE);
						if (mlistView != null) {
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			} else if (mAdapter.getTotalCount() == 0) {
				mImage.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void emptyRefresh() {
			super.emptyRefresh();
			mlistView.showHeadViewForRefresh();
		}

		/**
		 * Creates the browser lazily, rebinds this fragment as its listener each time, and issues
		 * the request for this page's type, id and order.
		 */
		public void LoadData(boolean bRefresh) {

			if (mAdapter.mContenthandler == null) {
				mAdapter.mContenthandler = new CMBrowser(this);
			}
			mAdapter.mContenthandler.SetListener(this, null);
			
			mBrowser = (CMBrowser) mAdapter.mContenthandler;
			if (!bRefresh) {
				mBrowser.SetRequestType(1);
			}
			if (mMode == 1) {
				// Mode 1 always ends with request type 0, overriding the 1 set just above.
				mBrowser.SetRequestType(0);
				mBrowser.RequestTrain(mType, mID);
			} else {
				mBrowser.RequestByOrder(mType, mID,order);
			}
			if (!bRefresh) {
				// A first, non-refresh load updates the list immediately rather than waiting for
				// the callback.
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		/**
		 * Ignored once the view is gone, because the list and empty layout are unusable then.
		 */
		@Override
		public void OnUpdateDataFinish(int Result) {
			if (getView() != null) {
				cancelWait();
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
				mAdapter.notifyDataSetChanged();
				mAdapter.startScroll();
				mAdapter.UpdateHeadView();
				// Non-course lists get a one-pixel divider.
				if (!mType.equals("course")) {
					mlistView.setDividerHeight(1);
				}

				mNeedLoad = false;
				// The empty layout appears only when there are neither rows nor head items.
				if (mAdapter != null && mAdapter.getTotalCount() <= 0) {
					mImage.setVisibility(View.VISIBLE);
				} else {
					mImage.setVisibility(View.GONE);
				}
				showCallbackMsg(Result);
			}
		}

		/**
		 * With a live but empty view, the refresh is posted at once. Otherwise the load is
		 * deferred through mNeedLoad, which onActivityCreated honours only when the page is still
		 * empty.
		 */
		@Override
		protected void onSelected() {
			if (getView() != null && mAdapter.getTotalCount() == 0) {
				mNeedLoad = false;
				getView().post(new Runnable() {

					@Override
					public void run() {

						mAdapter.isRefresh = false;
						mImage.setVisibility(View.GONE);

						if (mlistView != null) {
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			} else {
				mNeedLoad = true;
			}

		}

	}
}
