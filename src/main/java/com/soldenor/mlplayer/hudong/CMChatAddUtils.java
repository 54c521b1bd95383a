/*
 * Builds a paged "add" panel for a chat screen. Titles, tags and drawable ids from three resource
 * arrays become ObjItem entries, and a hidden panel is inflated into the caller's layout. The
 * panel holds a ViewPager with one GridView page per four items, each backed by a FaceAdapter,
 * plus a row of dot indicators that follows the selected page. The constructor fills drawList
 * before calling getFaceView, because the page count comes from the list size. It then wires the
 * toggle button to show or hide the panel, and the edit text's focus and touch to hide it.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CMChatAddUtils {

	/**
	 * Called when a grid button whose tag is "photograph" or "photoalbum" is clicked.
	 */
	public static interface ChatAddListener {
		public void chatPhotograph();

		public void chatPhotoalbum();
	}

	private WeakReference<Context> mWeakCxt = null;
	/**
	 * Root of the inflated panel. The focus, touch and button handlers hide all children of its
	 * parent as a group.
	 */
	private View mContent = null;

	public static class ObjItem {
		String title;
		int draw;
		String tag;
	}

	/**
	 * Items per page, used to count pages in getFaceView. FaceAdapter indexes with its own count
	 * of 4, so the two values must match for items to land on the right page.
	 */
	private static final int PAGE_NUM = 4;
	private List<ObjItem> drawList = null;

	public static class FaceAdapter extends BaseAdapter {

		/**
		 * getCount always reports this many cells, even on a last page that is only partly filled;
		 * cells past the end of the list hide their button.
		 */
		private int count = 4;
		private WeakReference<Context> mWeakCxt = null;
		private int index = 0;
		private List<ObjItem> mDraws = null;
		private ChatAddListener mAddListener = null;

		/**
		 * index is the zero-based page number, and every page's adapter shares the same drawList.
		 */
		public FaceAdapter(WeakReference<Context> context, int index,
				List<ObjItem> drawList, ChatAddListener addListener) {
			mWeakCxt = context;
			this.index = index;
			mDraws = drawList;
			mAddListener = addListener;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder holder = null;

			if (view == null) {
				view = LayoutInflater.from(mWeakCxt.get()).inflate(
						R.layout.li_chatadd, null);
				holder = new ViewHolder();

				holder.btnTitle = (Button) view.findViewById(R.id.title);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}
			// position within the whole item list, across pages
			int idsIndex = index * count + position;
			// For example, page 1 at position 2 gives 1*4+2 = 6, the seventh item; with only six
			// items, 6 is not below the size, so the else branch runs.
			if (idsIndex < mDraws.size()) {
				holder.btnTitle.setText(mDraws.get(idsIndex).title);
				holder.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0,
						mDraws.get(idsIndex).draw, 0, 0);
				holder.btnTitle.setTag(mDraws.get(idsIndex).tag);
				// The click handler dispatches on the tag set just above. Only tags equal to
				// "photograph" or "photoalbum" fire a callback, and any other tag does nothing.
				holder.btnTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAddListener != null) {
							if (v.getTag().equals("photograph")) {
								mAddListener.chatPhotograph();
							} else if (v.getTag().equals("photoalbum")) {
								mAddListener.chatPhotoalbum();
							}
						}
					}
				});
			}else{
				holder.btnTitle.setVisibility(View.GONE);
			}

			return view;
		}

		public static class ViewHolder {
			Button btnTitle;
		}

	}

	public CMChatAddUtils(Context cxt, LinearLayout layout, View btn,
			final EditText edit, ChatAddListener addListener) {

		mWeakCxt = new WeakReference<Context>(cxt);

		// The three arrays are read by the same index, and the title count drives the loop, so the
		// tag and drawable arrays need at least as many entries. getResourceId yields 0 where no
		// resource id is found.
		String[] mTitles = mWeakCxt.get().getResources()
				.getStringArray(R.array.char_add_list_title);
		String[] mTags = mWeakCxt.get().getResources()
				.getStringArray(R.array.char_add_list_tag);
		TypedArray mDraws = mWeakCxt.get().getResources()
				.obtainTypedArray(R.array.char_add_list_draw);
		drawList = new ArrayList<CMChatAddUtils.ObjItem>();
		for (int i = 0; i < mTitles.length; i++) {
			ObjItem mObjItem = new ObjItem();
			mObjItem.title = mTitles[i];
			mObjItem.draw = mDraws.getResourceId(i, 0);
			mObjItem.tag = mTags[i];
			drawList.add(mObjItem);
		}
		// The TypedArray is released once its resource ids have been copied into the items.
		mDraws.recycle();

		getFaceView(layout, addListener);

		// Gaining focus hides every child of the panel's parent. While focused, each ACTION_DOWN
		// hides them again, so tapping the field closes an open panel without any focus change.
		// Returning false leaves the touch to the edit text.
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					LinearLayout parent = (LinearLayout) mContent.getParent();
					for (int i = 0; i < parent.getChildCount(); i++) {
						parent.getChildAt(i).setVisibility(View.GONE);
					}
					v.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								LinearLayout parent = (LinearLayout) mContent
										.getParent();
								for (int i = 0; i < parent.getChildCount(); i++) {
									parent.getChildAt(i).setVisibility(
											View.GONE);
								}
							}
							return false;
						}
					});

				} else {
					// Losing focus removes the touch listener, so touches stop hiding the panel.
					v.setOnTouchListener(null);
				}
			}
		});

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening first hides the keyboard and every child of the parent, so only the
				// panel ends up visible; clicking again just hides it.
				if (mContent.getVisibility() == View.GONE) {
					CMGlobal.HideIME(mWeakCxt.get(), edit);
					LinearLayout parent = (LinearLayout) mContent.getParent();
					for (int i = 0; i < parent.getChildCount(); i++) {
						parent.getChildAt(i).setVisibility(View.GONE);
					}
					mContent.setVisibility(View.VISIBLE);
				} else {
					mContent.setVisibility(View.GONE);
				}
			}
		});
	}

	public static class FacePagerAdapter extends PagerAdapter {

		private List<View> mViewList;

		/**
		 * Takes a list of page views that are all built beforehand; instantiateItem and
		 * destroyItem only attach and detach them.
		 */
		FacePagerAdapter(List<View> mList) {
			this.mViewList = mList;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returning the page view itself as the key is what lets isViewFromObject match by
			// identity.
			container.addView(mViewList.get(position), 0);
			return mViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private View getFaceView(LinearLayout layout, ChatAddListener addListener) {
		mContent = LayoutInflater.from(mWeakCxt.get()).inflate(
				R.layout.ui_face_pop, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.height = mWeakCxt.get().getResources()
				.getDimensionPixelOffset(R.dimen.face_h);
		layout.addView(mContent, param);
		mContent.setVisibility(View.GONE);

		final ViewPagerCustom viewPager = (ViewPagerCustom) mContent
				.findViewById(R.id.facePager);
		LinearLayout pageItem = (LinearLayout) mContent
				.findViewById(R.id.pageItem);

		final List<ImageView> imgIndexList = new ArrayList<ImageView>();

		// Ceiling division: 6 items give 6 % 4 = 2, so 6 / 4 + 1 = 2 pages, while 8 items give
		// exactly 8 / 4 = 2.
		int viewNum = drawList.size() % PAGE_NUM == 0 ? drawList.size()
				/ PAGE_NUM : drawList.size() / PAGE_NUM + 1;

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The selected page's dot gets ic_facepage_n and every other dot gets
				// ic_facepage_s, the same scheme as the initial setup where dot 0 starts selected.
				for (int i = 0; i < imgIndexList.size(); i++) {
					if (i == position) {
						imgIndexList.get(i).setImageResource(
								R.drawable.ic_facepage_n);
					} else {
						imgIndexList.get(i).setImageResource(
								R.drawable.ic_facepage_s);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		List<View> viewList = new ArrayList<View>();

		for (int i = 0; i < viewNum; i++) {
			ImageView imgView = new ImageView(mWeakCxt.get());
			imgView.setLayoutParams(new LinearLayout.LayoutParams(mWeakCxt
					.get().getResources()
					.getDimensionPixelOffset(R.dimen.face_item_point),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			if (i == 0) {
				imgView.setImageResource(R.drawable.ic_facepage_n);
			} else {
				imgView.setImageResource(R.drawable.ic_facepage_s);
			}
			// Dots are added in page order, so dot i matches page i in onPageSelected.
			pageItem.addView(imgView, i);
			imgIndexList.add(imgView);

			View v = LayoutInflater.from(mWeakCxt.get()).inflate(
					R.layout.bot_list_chatadd, null);
			GridView gridView = (GridView) v.findViewById(R.id.faceGrid);
			// Each page's adapter gets its page number i, so it shows items i*4 through i*4+3 of
			// the shared list.
			gridView.setAdapter(new FaceAdapter(mWeakCxt, i, drawList,
					addListener));
			viewList.add(v);
		}
		viewPager.setAdapter(new FacePagerAdapter(viewList));
		return mContent;
	}

}
