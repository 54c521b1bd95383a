/*
 * Builds the home screen: a pull-to-refresh list whose header holds a swipeable banner with
 * radio-button page dots and a title, plus a grid of shortcut icons, and whose rows are up to two
 * sections of items shown as two-column image grids. LoadData asks a CMHomePage for data with the
 * fragment as listener, and OnUpdateDataFinish then has the inner HomeAdapter rebuild the header,
 * the category popup and the rows from that page's entries, which it indexes by their flag.
 * HomeAdapter is also the banner's page listener, the list's refresh listener and the click
 * handler for the left title button and the search bar, so one instance holds all header state.
 * Banner auto-scroll is started and stopped as the fragment becomes visible, pauses or resumes,
 * and the header references are dropped when the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMHomePage;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMMessageFromMOA;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.ui.GridViewNoScroll;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * Registered as the CMHomePage listener in LoadData, so OnUpdateDataProgress and
 * OnUpdateDataFinish receive that request's progress and result.
 */
public class CMHomePageFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {
	CMMessageFromMOA fromMOA;

	public static CMHomePageFragment newInstance() {
		CMHomePageFragment THIS = new CMHomePageFragment();
		return THIS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.home_list, container, false);
		popBg = v.findViewById(R.id.popBg);
		return v;
	}

	/**
	 * Auto-scroll runs only while the fragment is visible to the user; both branches do nothing if
	 * the adapter or its flipper has not been bound yet.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// 开始轮询
			if (mAdapter != null && mAdapter.mFlipper != null) {
				mAdapter.mFlipper.startAutoScroll();
			}
		} else {
			// 停止轮询
			if (mAdapter != null && mAdapter.mFlipper != null) {
				mAdapter.mFlipper.stopAutoScroll();
			}
		}
	}

	private XListView mlistView = null;
	private HomeAdapter mAdapter = null;
	private CMHomePage mHomePage = null;
	protected LinearLayout mImage = null;
	boolean mNeedLoad = true;
	/**
	 * Set in onPause only when a flipper was actually stopped, so onResume restarts auto-scroll
	 * after a real pause and not on the first resume.
	 */
	private boolean isBack = false;

	/**
	 * Cancels any pending home page request and detaches the adapter before the views go away.
	 * SetHeadView(null) then drops the adapter's header view references and its row list and flag
	 * map, while the adapter itself stays in mAdapter for reuse when the view is created again.
	 */
	@Override
	public void onDestroyView() {
		if (mHomePage != null) {
			mHomePage.Cancel();
		}
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		mAdapter.SetHeadView(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			if (mAdapter.mFlipper != null) {
				// Only a resume that follows onPause restarts scrolling and hides the error text
				// that OnUpdateDataFinish may have shown.
				if (isBack) {
					mAdapter.mFlipper.startAutoScroll();
					isBack = false;
					getView().findViewById(R.id.wrongtext).setVisibility(
							View.GONE);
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Widens the left title button and sets its side padding from dimension resources before
		// the navigation images are applied.
		btnLeft = (Button) getView().findViewById(R.id.leftbutton);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnLeft
				.getLayoutParams();
		params.width = getResources().getDimensionPixelOffset(
				R.dimen.title_left_large);
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.padding_normal);
		btnLeft.setPadding(padding, 0, padding, 0);

		setLeftNaviImg(R.drawable.image_homepage_jp);
		setRightNaviImg(R.drawable.image_homepage_message);
		setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment fragment = CMMessageFragment.newInstance();
				((BaseActivity) getActivity())
						.PushFragmentToDetailsWithPopAll(fragment);
			}
		});
		setMidSearch();
		mImage = getEmptyLayout(1);
		mlistView = (XListView) getView().findViewById(R.id.list);
		mlistView.setOnItemClickListener(mClicklistener);
		View mHead = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_header_homepage, mlistView, false);

		mlistView.setPullLoadEnable(false);
		mlistView.setPullRefreshEnable(true);
		// The adapter outlives onDestroyView, so a recreated view reuses it; the header view is
		// new each time, which is why SetHeadView and UpdateHeadView run on every call to bind it
		// and refill it from data already loaded.
		if (mAdapter == null) {
			mAdapter = new HomeAdapter(getActivity());
		}
		// HomeAdapter's onClick tells the left button and the search bar apart by view ID.
		setLeftOnClick(mAdapter);
		setSearchOnclick(mAdapter);
		// Must come before SetHeadView, which passes this flag to the flipper through
		// canAutoScroll.
		mAdapter.setAutoScroll(true);
		// The header is added before setAdapter, which older ListView versions require.
		mlistView.addHeaderView(mHead);
		mAdapter.SetHeadView(mHead);
		mAdapter.UpdateHeadView();
		mlistView.setAdapter(mAdapter);
		mlistView.setXListViewListener(mAdapter);
		// Loads automatically only when there are no rows and mNeedLoad is still set; the flag is
		// cleared at once so a later view recreation does not start another load. Posting defers
		// the work to the view's message queue, after onActivityCreated returns.
		if (mAdapter.getCount() <= 0 && mNeedLoad) {
			mNeedLoad = false;
			getView().post(new Runnable() {
				@Override
				public void run() {
					// isRefresh becomes true only when index is -2; otherwise it is reset to
					// false.
					if (index == -2) {
						mAdapter.isRefresh = true;
					} else {
						mAdapter.isRefresh = false;
					}
					mImage.setVisibility(View.GONE);
					if (mlistView != null)
						mlistView.showHeadViewForRefresh();
				}
			});
		}
	}

	int index = 0;
	Button btnLeft = null;
	View popBg = null;

	@Override
	protected void emptyRefresh() {
		super.emptyRefresh();
		mlistView.showHeadViewForRefresh();
	}

	/**
	 * List adapter for the section rows that also owns every header widget, the banner pager, the
	 * category popup and the shortcut grid. Its row list and flag map exist only between
	 * SetHeadView with a real header and SetHeadView(null).
	 */
	class HomeAdapter extends BaseAdapter implements ViewPager.OnPageChangeListener,
			XListView.IXListViewListener, View.OnClickListener {
		private int mCurPos = -1;
		LayoutInflater mInflater;

		public void SetCurPos(int npos) {
			mCurPos = npos;
		}

		public int GetCurPos() {
			return mCurPos;
		}

		/**
		 * Loads four slide animations into mAnims: index 0 in from the right, 1 out to the left, 2
		 * in from the left, 3 out to the right.
		 */
		public HomeAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
			mAnims[0] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_right);
			mAnims[1] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_left);
			mAnims[2] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_left);
			mAnims[3] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_right);
		}

		/**
		 * Rows are the sections chosen by initItems, so the count is 0 before a header is bound or
		 * after SetHeadView(null).
		 */
		@Override
		public int getCount() { // CMCatItem
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		View mHead = null;
		ViewPagerCustom mFlipper = null;
		TextView mHeadTitle = null;
		RadioGroup mHeadRadio = null;

		public void setAutoScroll(boolean autoScroll) {
			this.autoScroll = autoScroll;
		}

		/**
		 * Read by SetHeadView, UpdateHeadView and MyAdapter.getCount; the flipper only picks up a
		 * change at the next SetHeadView.
		 */
		boolean autoScroll = false;
		/**
		 * Last selected pager position; it survives data reloads so the same banner stays selected
		 * after a refresh.
		 */
		int mHeadIndex = 0;

		/**
		 * Binds the header widgets found under R.id.head and gives the adapter a new empty row
		 * list and flag map. A null header clears all of them, which is how onDestroyView releases
		 * the old views.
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
					// Banner height is 7/18 of the screen width, e.g. 1080 px wide gives 1080 * 7
					// / 18 = 420 px; multiplying first keeps integer division from losing
					// precision.
					old.height = CMGlobal.mWidth * 7 / 18;
					mFlipper.setLayoutParams(old);
					mHeadTitle = (TextView) mHead.findViewById(R.id.headtitle);
					mHeadRadio = (RadioGroup) mHead.findViewById(R.id.headradio);
					mGridView = (GridViewNoScroll) head.findViewById(R.id.grid);
					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									CMShortCut shortCut = (CMShortCut) mGridView
											.getAdapter().getItem(position);
									if (shortCut != null) {
										Bundle bundle = new Bundle();
										bundle.putString("title",
												shortCut.shortCutTitle);
										startActivityThroughFlag(
												shortCut.sFlag, bundle);
									}
								}
							});
					// Fresh, empty collections: initItems and initItemMap fill them only when they
					// are non-null, so binding a header is what lets the list hold rows at all.
					mItems = new ArrayList<CMItem>();
					itemMap = new HashMap<String, CMItem>();
				} else {
					mFlipper = null;
					mHeadTitle = null;
					mHeadRadio = null;
					mGridView = null;
					mItems = null;
					itemMap = null;
				}
				// The header stays hidden until UpdateHeadView finds at least one banner entry.
				mHead.setVisibility(View.GONE);

			} else {
				mHead = null;
				mFlipper = null;
				mHeadTitle = null;
				mHeadRadio = null;
				mGridView = null;
				mItems = null;
				itemMap = null;
			}
		}

		/**
		 * Rebuilds everything from mHomePage in one pass: rows, the flag map, the category popup,
		 * banner pages and dots, and the shortcut grid. With no data the header and grid are
		 * hidden; with data but no banner entries the whole header, grid included, stays hidden.
		 */
		public void UpdateHeadView() {
			if (mHomePage != null && mHomePage.size() > 0) {
				initItems();
				initItemMap();
				notifyDataSetChanged();
				CMItem categoryItem = itemMap.get("category");
				// The popup is created once and keeps this dismiss listener, which clears the
				// selected state onClick puts on the left button; setList ignores a missing
				// category entry and leaves the earlier list.
				if (mPopMenu == null) {
					mPopMenu = new ListDialog(getActivity());
				}
				mPopMenu.setList(categoryItem);
				mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						btnLeft.setSelected(false);
					}
				});
				CMItem mItem = itemMap.get("banner");
				int count = 0;
				if (mItem != null) {
					count = ((CMCatItem) mItem).GetItemCount();
				}
				if (count > 0 && mHead != null) {
					mHead.setVisibility(View.VISIBLE);
					CMCatItem item = (CMCatItem) mItem;
					MyAdapter adapter = new MyAdapter(item);
					mHeadRadio.removeAllViews();
					// One page image and one radio dot per banner entry; the title is set here
					// only when mHeadIndex equals a loop index i.
					for (int i = 0; i < count; i++) {
						CMItem aItem = item.GetItem(i);
						adapter.addItem(aItem.GetImage());
						RadioButton radio = (RadioButton) mInflater.inflate(
								R.layout.homepage_radio_head, null);
						mHeadRadio.addView(radio, i);
						if (mHeadIndex == i) {
							mHeadTitle.setText(aItem.GetTitle());
						}
					}
					// A single banner cannot be swiped.
					if (count == 1) {
						mFlipper.setSwipable(false);
					} else {
						mFlipper.setSwipable(true);
					}
					mFlipper.setAdapter(adapter);
					mFlipper.setOnPageChangeListener(this);
					// With auto-scroll the pager reports Integer.MAX_VALUE pages, so the start
					// page is moved 100 rounds in while keeping the same banner: with 3 banners
					// and mHeadIndex 4, 4 % 3 + 3 * 100 = 301, and 301 % 3 = 1 matches 4 % 3.
					if (autoScroll) {
						mFlipper.setPagerNum(count);
						mFlipper.setCurrentItem(mHeadIndex % count + count
								* 100);
					} else {
						mFlipper.setCurrentItem(mHeadIndex % count);
					}
					// The shortcut grid is built from the children of the grid entry; children
					// that are not CMCatItem are skipped.
					shortCutAdapter = new ShortCutAdapter(getActivity(), 0);
					CMCatItem mCatItem = null;
					CMItem gridItem = itemMap.get("grid");
					if (gridItem != null) {
						mCatItem = (CMCatItem) gridItem;
					}
					for (int num = 0; mCatItem != null
							&& num < mCatItem.GetItemCount(); num++) {
						CMItem cmItem = mCatItem.GetItem(num);
						if (cmItem instanceof CMCatItem) {
							CMCatItem cmCatItem = (CMCatItem) cmItem;
							CMShortCut shortCut = new CMShortCut();
							shortCut.drawableID = cmCatItem.GetImage();
							shortCut.id = cmCatItem.GetID();
							shortCut.shortCutTitle = cmCatItem.GetTitle();
							shortCut.sFlag = cmCatItem.GetFlag();
							shortCutAdapter.add(shortCut);
						}
					}
					mGridView.setAdapter(shortCutAdapter);
					// An empty grid is hidden so it takes no space in the header.
					if (shortCutAdapter.getCount() <= 0) {
						mGridView.setVisibility(View.GONE);
					} else {
						mGridView.setVisibility(View.VISIBLE);
						shortCutAdapter.notifyDataSetChanged();
					}
					// Clicking the dot checks it within the RadioGroup, marking the current
					// banner.
					mHeadRadio.getChildAt(mHeadIndex % count).performClick();
				} else {
					if (mHead != null) {
						mHead.setVisibility(View.GONE);
					}
				}
			} else {
				if (mHead != null) {
					mHead.setVisibility(View.GONE);
					mGridView.setVisibility(View.GONE);
				}
			}
		}

		List<CMItem> mItems = null;
		Map<String, CMItem> itemMap = null;

		/**
		 * Takes the first and second entries flagged list, ignoring case, in page order; missing
		 * ones are skipped, so there are zero, one or two rows. Does nothing while mItems is null.
		 */
		public void initItems() {
			if (mItems != null) {
				if (mItems.size() > 0)
					mItems.clear();
				for (int num = 0; num < 2; num++) {
					CMCatItem catItem = getItemByFlagAndIndex("list", num);
					if (catItem != null) {
						mItems.add(catItem);
					}
				}
			}
		}

		/**
		 * Keys every entry by its flag exactly as given, so when two entries share a flag the
		 * later one wins; that is why list sections are found through getItemByFlagAndIndex
		 * instead. Each entry is cast to CMCatItem.
		 */
		public void initItemMap() {
			if (itemMap != null && mHomePage != null && mHomePage.size() > 0) {
				if (itemMap.size() > 0) {
					itemMap.clear();
				}
				int count = mHomePage.size();
				for (int num = 0; num < count; num++) {
					CMCatItem cmCatItem = (CMCatItem) mHomePage.get(num);
					itemMap.put(cmCatItem.GetFlag(), cmCatItem);
				}
			}
		}

		/**
		 * Returns the nIndex-th match, counting from 0, among entries whose flag equals sFlag
		 * ignoring case, or null when there are fewer matches. For flags [banner, LIST, grid,
		 * list] and index 1, LIST raises order to 1 and the fourth entry is returned. mHomePage
		 * must be non-null.
		 */
		public CMCatItem getItemByFlagAndIndex(String sFlag, int nIndex) {
			int count = mHomePage.size();
			CMCatItem catItem = null;
			int order = 0;
			for (int num = 0; num < count; num++) {
				CMCatItem cmCatItem = (CMCatItem) mHomePage.get(num);
				if (sFlag.equalsIgnoreCase(cmCatItem.GetFlag())) {
					if (order == nIndex) {
						catItem = cmCatItem;
						break;
					} else {
						order++;
					}
				}
			}
			return catItem;
		}

		
		@Override
		public void onPageScrollStateChanged(int state) {
			if (mFlipper != null) {
				mFlipper.setAutoScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Stores the raw pager position, which can be large in auto-scroll mode; every use takes
		 * it modulo the banner count, and a count of 0 is skipped to avoid dividing by zero.
		 */
		@Override
		public void onPageSelected(int position) {
			mHeadIndex = position;
			CMItem item = itemMap.get("banner");
			if (item != null) {
				CMCatItem catItem = (CMCatItem) item;
				int count = catItem.GetItemCount();
				if (count == 0) {
				} else {
					mHeadRadio.getChildAt(mHeadIndex % count).performClick();
					CMItem mItem = catItem.GetItem(mHeadIndex % count);
					mHeadTitle.setText(mItem.GetTitle());
				}
			}
		}

		/**
		 * Builds a browser item only when both the ID and the comment count are non-empty,
		 * otherwise returns null. Integer.parseInt throws NumberFormatException for a count that
		 * is not a whole number. Comments count as enabled unless the value is "0", so a null
		 * value also means enabled.
		 */
		public TBrowserItem CopyFromCMItem(CMItem item) {
			TBrowserItem winfo = null;
			if (item != null && !TextUtils.isEmpty(item.GetID())
					&& !TextUtils.isEmpty(item.GetCommentcount())) {
				winfo = new TBrowserItem();
				winfo.SetFlag(item.GetFlag());
				winfo.SetID(item.GetID());
				winfo.SetImage(item.GetImage());
				winfo.SetDescription(item.GetDesc());
				winfo.SetTitle(item.GetTitle());
				winfo.SetType(item.GetType());
				winfo.SetUrl(item.GetUrl());
				winfo.SetApplyID(item.GetApplyID());
				winfo.SetCommentcount(Integer.parseInt(item.GetCommentcount()));
				winfo.SetEnablecomment(!"0".equalsIgnoreCase(item
						.GetEnablecomment()));
			}
			return winfo;
		}

		Animation mAnims[] = new Animation[4];

		private GridViewNoScroll mGridView = null;

		/**
		 * Called after each data load to restart the banner's auto-scroll.
		 */
		public void startScroll() {
			if (mFlipper != null) {
				mFlipper.startAutoScroll();
			}
		}

		/**
		 * Pager adapter for banner images; it may report more pages than images and maps each
		 * pager position back to an image by modulo.
		 */
		class MyAdapter extends PagerAdapter {

			private ArrayList<String> mList = new ArrayList<String>();
			private CMCatItem catItem;

			public MyAdapter(CMCatItem catItem) {
				this.catItem = catItem;
			}

			public void clearItem() {
				if (mList != null) {
					mList.clear();
				}
			}

			public void addItem(String v) {
				mList.add(v);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return (view == object);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// E.g. with 3 URLs, position 301 shows image 301 % 3 = 1. Each page is a newly
				// inflated view, which destroyItem removes again.
				String v = mList.get(position % mList.size());
				ImageView imgView = (ImageView) mInflater.inflate(
						R.layout.list_header_image, null);
				WebImageCache.getInstance().loadBitmap(imgView, v,
						R.drawable.image_defpicbig);
				((ViewPager) container).addView(imgView);
				imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the banner at mHeadIndex, the currently selected page, rather than
						// this view's own position; entries flagged exactly course do nothing on
						// click.
						CMItem item = catItem.GetItem(mHeadIndex
								% mList.size());
						if (!item.GetFlag().equals("course")) {
							TBrowserItem mItem = CopyFromCMItem(item);
							CMGlobal.getInstance().NavgateItem(
									mInflater.getContext(), mItem, -1);
						}
					}
				});
				return imgView;
			}

			@Override
			public int getCount() {
				// More than one image with auto-scroll on makes the pager effectively endless;
				// otherwise the count equals the number of images.
				return mList.size() > 1 && autoScroll ? Integer.MAX_VALUE
						: mList.size();
			}
		}

		ListDialog mPopMenu = null;

		/**
		 * Popup list of course categories opened and closed by the left title button.
		 */
		class ListDialog extends PopupWindow {

			private Context mContext;
			private ListView mListView;

			public ListDialog(Context context) {
				super(context);
				this.mContext = context;
				create();
			}

			private void create() {
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.pop_homepage_left, null);
				mListView = (ListView) view.findViewById(R.id.category_list);
				setContentView(view);
				// Outside touches plus focus let a tap elsewhere close the popup; the background
				// is transparent.
				setOutsideTouchable(true);
				setFocusable(true);
				setBackgroundDrawable(new ColorDrawable(0));
				setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

			public void setList(CMItem mItem) {
				if (mItem != null) {
					CMCatItem item = (CMCatItem) mItem;
					CategoryAdapter categoryAdapter = new CategoryAdapter(item);
					mListView.setAdapter(categoryAdapter);
					mListView.setOnItemClickListener(categoryAdapter);
					// 宽度
					int width = getResources().getDimensionPixelSize(
							R.dimen.homepage_category_pop_width);
					// 高度
					int height = 0;
					// Seven or more categories get a fixed height so the list scrolls inside the
					// popup; fewer wrap their content.
					if (item.GetItemCount() >= 7) {
						height = getResources().getDimensionPixelSize(
								R.dimen.pop_categort_height);
					} else {
						height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					super.setWidth(width);
					super.setHeight(height);
				}
			}

			@Override
			public void showAsDropDown(View anchor, int xoff, int yoff) {
				// Dimming here and restoring in dismiss keep the window background in step with
				// the popup's visibility.
				CMGlobal.dimWindowBgForPW(getActivity());
				super.showAsDropDown(anchor, xoff, yoff);
			}

			@Override
			public void dismiss() {
				CMGlobal.restoreWindowBgForPW(getActivity());
				super.dismiss();
			}
		}

		class CategoryAdapter extends BaseAdapter implements
				AdapterView.OnItemClickListener {
			CMCatItem catItem;

			CategoryAdapter(CMCatItem catItem) {
				this.catItem = catItem;
			}

			@Override
			public int getCount() {
				return catItem == null ? 0 : catItem.GetItemCount();
			}

			@Override
			public Object getItem(int position) {
				return catItem == null ? null : catItem.GetItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CategoryHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.homepage_category_item, parent, false);
					holder = new CategoryHolder();
					holder.titleView = (TextView) convertView
							.findViewById(R.id.category_name);
					convertView.setTag(holder);
				} else {
					holder = (CategoryHolder) convertView.getTag();
				}
				CMItem cmItem = (CMItem) getItem(position);
				holder.titleView.setText(cmItem.GetTitle());
				return convertView;
			}

			/**
			 * Closes the popup before pushing the category page with title, categoryid and flag in
			 * the bundle.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CMItem cmItem = (CMItem) parent.getAdapter().getItem(position);
				if (cmItem != null) {
					if (mPopMenu != null && mPopMenu.isShowing()) {
						mPopMenu.dismiss();
					}
					Bundle bundle = new Bundle();
					bundle.putString("title", cmItem.GetTitle());
					bundle.putString("categoryid", cmItem.GetID());
					bundle.putString("flag", cmItem.GetFlag());
					BaseFragment baseFragment = CMCourseCategoryFragment
							.newInstance(bundle);
					((BaseActivity) getActivity())
							.PushFragmentToDetailsWithPopAll(baseFragment);
				}
			}
			
			class CategoryHolder {
				TextView titleView;
			}
		}

		/**
		 * Two-column grid holding the child items of one list section.
		 */
		class GridAdapter extends BaseAdapter {

			List<CMItem> items = new ArrayList<CMItem>();

			public void addItems(CMCatItem catItem) {
				if (catItem != null) {
					int count = catItem.GetItemCount();
					for (int num = 0; num < count; num++) {
						items.add(catItem.GetItem(num));
					}
				}
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.size() <= 0 ? null : items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ListHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.homepage_list_grid_item, parent, false);
					holder = new ListHolder();
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.item_image);
					holder.descView = (TextView) convertView
							.findViewById(R.id.title);
					convertView.setTag(holder);
				} else {
					holder = (ListHolder) convertView.getTag();
				}
				CMItem item = (CMItem) getItem(position);
				if (item == null) {
					convertView = null;
				} else {

					holder.descView.setText(item.GetTitle());
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView
							.getLayoutParams();
					// Image width is half the screen width left after three gaps: 1080 px with a
					// 20 px gap gives (1080 - 60) / 2 = 510. Height divides first, so 510 gives
					// 170 * 2 = 340 and 500 gives 166 * 2 = 332.
					layoutParams.width = (CMGlobal.mWidth - 3 * getResources()
							.getDimensionPixelOffset(
									R.dimen.homepage_list_grid_space)) / 2;
					layoutParams.height = layoutParams.width / 3 * 2;
					holder.imageView.setLayoutParams(layoutParams);
					WebImageCache.getInstance().loadBitmap(holder.imageView,
							item.GetImage(), R.drawable.image_defcoursebig);
				}
				return convertView;
			}

			class ListHolder {
				ImageView imageView;
				TextView descView;
			}
		}

		ShortCutAdapter shortCutAdapter;

		/**
		 * Each row is one section: its title, a two-column grid of its children built with a new
		 * GridAdapter on every bind, and a more link.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderList holderList;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.homepage_item, parent,
						false);
				holderList = new HolderList();
				holderList.headTitle = (TextView) convertView
						.findViewById(R.id.head_title);
				holderList.noScroll = (GridViewNoScroll) convertView
						.findViewById(R.id.home_grid);
				holderList.moreLayout = (LinearLayout) convertView
						.findViewById(R.id.home_more);
				convertView.setTag(holderList);
			} else {
				holderList = (HolderList) convertView.getTag();
			}
			final CMCatItem item = (CMCatItem) getItem(position);
			if (item == null) {
				convertView = null;
			} else {
				holderList.headTitle.setText(item.GetTitle());

				GridAdapter adapter = new GridAdapter();
				adapter.addItems(item);
				holderList.moreLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BaseFragment fragment = null;
								// The more link opens the course browser when the section ID is
								// contained in the string homecourse, otherwise the news browser.
								if ("homecourse".contains(item.GetID()))
									fragment = CMBrowserNewFragment.CMBrowserInnerFragment
											.newInstance("course", "", 0,
													item.GetTitle(), true);
								else
									fragment = CMBrowserNewFragment.CMBrowserInnerFragment
											.newInstance("news", "", 0,
													item.GetTitle(), true);
								if (fragment != null)
									((BaseActivity) getActivity())
											.PushFragmentToDetailsWithPopAll(fragment);
							}
						});
				holderList.noScroll.setAdapter(adapter);
				holderList.noScroll
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								CMItem cmItem = (CMItem) parent.getAdapter()
										.getItem(position);
								if (cmItem != null) {
									// The converted item is stored globally before branching and
									// is what the last branch navigates with; it is null when
									// CopyFromCMItem rejects the item.
									CMGlobal.getInstance().mBrowserUIData.item = CopyFromCMItem(cmItem);
									// Branch order: child flag sort, then the section's flag
									// homecourse, then child flag news, then generic navigation;
									// every comparison ignores case.
									if ("sort".equalsIgnoreCase(cmItem
											.GetFlag())) {
										Bundle bundle = new Bundle();
										bundle.putString("title",
												cmItem.GetTitle());
										bundle.putString("flag",
												cmItem.GetFlag());
										bundle.putString("id", cmItem.GetID());
										BaseFragment fragment = CMCourseCategoryNextFragment
												.newInstance(bundle);
										((BaseActivity) getActivity())
												.PushFragmentToDetailsWithPopAll(fragment);
									} else if ("homecourse"
											.equalsIgnoreCase(item.GetFlag())) {
										CMCourseInfoFragment fragment = CMCourseInfoFragment
												.newInstance(-1,
														cmItem.GetID(), 0);
										((BaseActivity) mInflater.getContext())
												.PushFragmentToDetails(fragment);
									} else if ("news".equalsIgnoreCase(cmItem
											.GetFlag())) {
										CMWmlFragment fragment = CMWmlFragment
												.newInstance(cmItem.GetID(),
														null, null, "news");
										((BaseActivity) mInflater.getContext())
												.PushFragmentToDetails(fragment);
									} else {
										CMGlobal.getInstance()
												.NavgateItem(
														mInflater.getContext(),
														CMGlobal.getInstance().mBrowserUIData.item,
														-1);
									}
								}
							}
						});
			}
			return convertView;
		}

		/**
		 * One header shortcut: image URL, ID, title and flag copied from a grid entry; the flag
		 * picks both its default image and its destination.
		 */
		class CMShortCut {
			String drawableID;
			String id;
			String shortCutTitle;
			String sFlag;
		}

		class HolderList {
			GridViewNoScroll noScroll;
			TextView headTitle;
			LinearLayout moreLayout;
		}

		class ShortCutAdapter extends ArrayAdapter<CMShortCut> {

			public ShortCutAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.homepage_grid_item, parent, false);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView
							.findViewById(R.id.myimage);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.shortcut_title);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				CMShortCut shortCut = (CMShortCut) getItem(position);
				if (shortCut == null) {
					convertView = null;
				} else {
					WebImageCache.getInstance().loadBitmap(holder.imageView,
							shortCut.drawableID, produceImgForSC(shortCut.sFlag));
					holder.titleView.setText(shortCut.shortCutTitle);
				}
				return convertView;
			}

			/**
			 * Picks the placeholder by the first substring that matches in this order, so a flag
			 * containing both class and exam gets the class image; with no match it returns 0.
			 */
			protected int produceImgForSC(String flag) {
				int imgID = 0;
				if (flag.contains("class")) {
					imgID = R.drawable.image_homepage_class;
				} else if (flag.contains("apply")) {
					imgID = R.drawable.image_homepage_apply;
				} else if (flag.contains("exam")) {
					imgID = R.drawable.image_homepage_exam;
				} else if (flag.contains("broadcast")) {
					imgID = R.drawable.image_homepage_broadcast;
				} else if (flag.contains("survey")) {
					imgID = R.drawable.image_homepage_survey;
				} else if (flag.contains("qa")) {
					imgID = R.drawable.image_homepage_qa;
				} else if (flag.contains("challenge")) {
					imgID = R.drawable.image_homepage_challenge;
				} else if (flag.contains("news")) {
					imgID = R.drawable.image_homepage_news;
				}
				return imgID;
			}

			class ViewHolder {
				ImageView imageView;
				TextView titleView;
			}
		}

		/**
		 * Uses the same substring checks in the same order as produceImgForSC, so a shortcut's
		 * icon and destination agree. An empty or null flag, or one matching none of the checks,
		 * pushes nothing. The bundle's title goes straight to the question and news pages.
		 */
		public void startActivityThroughFlag(String sFlag, Bundle bundle) {
			if (!TextUtils.isEmpty(sFlag)) {
				BaseFragment baseFragment = null;
				if (sFlag.contains("class")) {
					baseFragment = CMMyTrainListFragment.newInstance();
				} else if (sFlag.contains("apply")) {
					baseFragment = CMApplyListFragment.newInstance(bundle);
				} else if (sFlag.contains("exam")) {
					baseFragment = CMExamCenterFragment.newInstance(-10, bundle);
				} else if (sFlag.contains("broadcast")) {
					baseFragment = CMBroadcastListFragment.newInstance(bundle);
				} else if (sFlag.contains("survey")) {
					baseFragment = CMSurveyListFragment.newInstance(bundle);
				} else if (sFlag.contains("qa")) {
					baseFragment = CMQAListFragment.newInstance(
							0, null, bundle.getString("title"));
				} else if (sFlag.contains("challenge")) {
					baseFragment = CMChallengeListFragment.newInstance();
				} else if (sFlag.contains("news")) {
					baseFragment = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance("news", "", 0, bundle.getString("title"));
				}
				if (baseFragment != null) {
					((BaseActivity) getActivity())
							.PushFragmentToDetailsWithPopAll(baseFragment);
				}
			}
		}
		
		/**
		 * Pull-to-refresh sets isRefresh, calls the flipper's removeMessage, then requests new
		 * data; OnUpdateDataFinish calls startScroll afterwards.
		 */
		@Override
		public void onRefresh() {
			isRefresh = true;
			if (mFlipper != null) {
				mFlipper.removeMessage();
			}
			LoadData(true);
		}

		@Override
		public void onLoadMore() {
		}

		/**
		 * Pull-up loading is turned off in onActivityCreated, and this reports no further pages.
		 */
		@Override
		public boolean hasMore() {
			return false;
		}

		public boolean isRefresh = false;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftbutton:
				// Until data with a category entry has loaded, the button only shows a loading
				// toast. initItemMap runs only in UpdateHeadView, right before the popup is
				// created, so a category entry implies mPopMenu exists.
				if (itemMap == null || itemMap.size() <= 0
						|| itemMap.get("category") == null) {
					Toast.makeText(getActivity(),
							getString(R.string.loadingdata), Toast.LENGTH_SHORT)
							.show();
				} else {
					if (mPopMenu.isShowing()) {
						mPopMenu.dismiss();
					} else {
						// Opens below the button, offset by 15 and 5 pixels, and marks the button
						// selected; the dismiss listener set in UpdateHeadView clears that state.
						mPopMenu.showAsDropDown(v, 15, 5);
						btnLeft.setSelected(true);
						mPopMenu.update();
					}
				}
				break;
			case R.id.titlebar_search:
				BaseFragment fragment = CMSearchCourseAndNewsFragment
						.newInstance(1);
				((BaseActivity) getActivity())
						.PushFragmentToDetailsWithPopAll(fragment);
				break;
			default:
				break;
			}
		}
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mAdapter != null) {
			}
		}
	};

	/**
	 * Creates the page object once and registers this fragment as its listener on every call. A
	 * non-refresh call sets request type 1 before requesting; a refresh leaves the type unchanged.
	 */
	public void LoadData(boolean bRefresh) {
		if (mHomePage == null) {
			mHomePage = new CMHomePage();
		}
		mHomePage.SetListener(this);
		if (!bRefresh) {
			mHomePage.SetRequestType(1);
		}
		mHomePage.Request();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * Returns early when the view is gone, since the list and error text no longer exist.
	 * Otherwise it ends the pull indicators, restarts the banner, rebuilds header and rows, and
	 * shows the error text when GetHasMsg returns 1, before reporting Result through
	 * showCallbackMsg.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null) {
			return;
		}
		cancelWait();
		mlistView.stopLoadMore();
		mlistView.stopRefresh();
		mAdapter.startScroll();

		mAdapter.UpdateHeadView();
		// Cleared here as well, so a later view creation does not trigger another automatic load.
		mNeedLoad = false;
		if (mHomePage.GetHasMsg() == 1) {
			getView().findViewById(R.id.wrongtext)
					.setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.wrongtext).setVisibility(View.GONE);
		}
		showCallbackMsg(Result);
	}

}
