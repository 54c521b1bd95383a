/*
 * Turns emoticon codes into image spans and builds a paged emoticon picker for an EditText. Images
 * in face_id and codes in face_ch share indexes, and the arrays are loaded once into a
 * synchronized singleton. getFaceView builds pages of 20 faces plus a backspace cell, and each
 * page's FaceAdapter inserts the tapped face through setSpan. registFace adds show and hide
 * behaviour tied to the edit field's focus and a toggle button. addSpan scans received text for
 * "[...]" codes and replaces the known ones with images.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FaceUtils {
	// 图像ID，表情文本
	private TypedArray ids;
	/**
	 * Text codes, parallel by index to the drawables in ids.
	 */
	private String[] chs;
	private String[] ens;
	// 每页格子数（含回删按钮）
	private static final int CONDS = 21;
	// 每页表情数
	private static final int FACECOUNT = 20;

	public static final int FACE_TOP = 0;
	public static final int FACE_BUTTOM = 1;

	private static FaceUtils faceUtils;

	/**
	 * Only the first caller's Context is used to load resources; later contexts are ignored.
	 */
	public static synchronized FaceUtils getInstance(Context mContext) {
		if (null == faceUtils) {
			faceUtils = new FaceUtils(mContext);
		}
		return faceUtils;
	}

	public FaceUtils(Context context) {
		if (ids == null) {
			ids = context.getResources().obtainTypedArray(R.array.face_id);
		}
		if (chs == null) {
			chs = context.getResources().getStringArray(R.array.face_ch);
		}
		if (ens == null) {
			ens = context.getResources().getStringArray(R.array.face_en);
		}
	}

	/**
	 * Inserts msg as an image only when it exactly equals a known code. The span covers all of msg
	 * and goes in at the cursor, or is appended when there is no selection. Unknown text inserts
	 * nothing.
	 */
	public void setSpan(Context context, String msg, EditText mEText) {
		SpannableString ss = new SpannableString(msg);
		Drawable d = null;
		for (int i = 0; i < chs.length; i++) {
			if (msg.equals(chs[i])) {
				d = ids.getDrawable(i);
				break;
			} else if (msg.equals(chs[i])) {
				d = ids.getDrawable(i);
				break;
			}
		}
		if (d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			Editable editable = mEText.getEditableText();
			int selectIndex = mEText.getSelectionStart();
			ImageSpan[] spans = ss.getSpans(0, ss.length(), ImageSpan.class);
			if (selectIndex < 0) {
				editable.append(ss);
			} else {
				editable.insert(selectIndex, ss);
			}
		}
	}

	public SpannableString addSpan(Context context, String msg) {
		return addSpan(context, msg, 0);
	}

	/**
	 * @param faceSize
	 *            为0则取drawable的原大小
	 */
	public SpannableString addSpan(Context context, String msg, int faceSize) {
		// Walks the text with pos1 on "[" and pos2 on "]". For "]a[b]", pos1 becomes 2 and pos2
		// becomes 0; the stray "]" is skipped by moving pos2 to 2, the next "]" is found at 4, and
		// "[b]" is checked against the codes.
		int len = msg.length();
		int pos1 = 0;
		int pos2 = 0;
		SpannableString ss = new SpannableString(msg);

		while (pos2 < len) {
			// Once no bracket remains ahead, both indexes step by one until pos2 reaches the end
			// and the loop stops.
			if (msg.indexOf("[", pos1) == -1 || msg.indexOf("]", pos2) == -1) {
				pos1++;
				pos2++;
				continue;
			}
			pos1 = msg.indexOf("[", pos1);
			pos2 = msg.indexOf("]", pos2);
			if (pos1 >= pos2) {
				pos2 = pos1;
				continue;
			}
			String key = msg.substring(pos1, pos2 + 1);
			Drawable drawable = null;
			for (int i = 0; i < chs.length; i++) {
				if (key.equals(chs[i])) {
					drawable = ids.getDrawable(i);
					break;
				} else if (key.equals(chs[i])) {
					drawable = ids.getDrawable(i);
					break;
				}
			}
			if (drawable != null) {
				// faceSize 0 keeps the drawable's intrinsic size; otherwise the image is forced
				// into a faceSize square.
				drawable.setBounds(0, 0, faceSize == 0 ? drawable.getIntrinsicWidth()
						: faceSize, faceSize == 0 ? drawable.getIntrinsicHeight() : faceSize);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, pos1, pos2 + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				pos1 = pos2;
				pos2++;
			} else {
				// Unknown code: move past this "[" and restart the "]" search from there, so
				// nested or stray brackets are retried.
				pos1++;
				pos2 = pos1;
			}
		}
		return ss;

	}

	/**
	 * 注册表情软键盘
	 * 
	 * @param context
	 *            上下文对象
	 * @param mLayout
	 *            主布局
	 */
	public View registFace(final Context context, LinearLayout mLayout, final EditText edText,
			final View butFace, final int status) {
		// For FACE_BUTTOM, the panel is added hidden to mLayout. The listeners below assume the
		// panel's parent is a LinearLayout, so with FACE_TOP the caller must add it to one.
		final View mFaceView = getFaceView(context, edText);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.height = context.getResources().getDimensionPixelOffset(R.dimen.face_h);
		if (status == FaceUtils.FACE_BUTTOM) {
			mLayout.addView(mFaceView, layoutParam);
			mFaceView.setVisibility(View.GONE);
		}
		edText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 隐藏其他的软键盘
					LinearLayout layout = (LinearLayout) mFaceView.getParent();
					for (int i = 0; i < layout.getChildCount(); i++) {
						layout.getChildAt(i).setVisibility(View.GONE);
					}
					v.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								// 隐藏所有的软键盘
								LinearLayout layout = (LinearLayout) mFaceView.getParent();
								for (int i = 0; i < layout.getChildCount(); i++) {
									layout.getChildAt(i).setVisibility(View.GONE);
								}
							}
							// Returns false so the EditText still receives the touch for cursor
							// placement and the keyboard.
							return false;
						}
					});
				} else {
					v.setOnTouchListener(null);
				}
			}
		});
		butFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening hides the system keyboard first and, in bottom mode, the sibling panels,
				// so only one input area shows at a time.
				if (mFaceView.getVisibility() == View.GONE) {
					CMGlobal.HideIME(context, edText);
					if (status == FACE_BUTTOM) {
						// 隐藏其他的软键盘
						LinearLayout layout = (LinearLayout) mFaceView.getParent();
						for (int i = 0; i < layout.getChildCount(); i++) {
							layout.getChildAt(i).setVisibility(View.GONE);
						}
					}
					mFaceView.setVisibility(View.VISIBLE);
				} else {
					mFaceView.setVisibility(View.GONE);
				}
			}
		});
		return mFaceView;
	}

	public View getFaceView(final Context context, final EditText edText) {
		View mFaceView = LayoutInflater.from(context).inflate(R.layout.ui_face_pop, null);
		ViewPagerCustom mFacePager = (ViewPagerCustom) mFaceView.findViewById(R.id.facePager);
		LinearLayout pageItemLayout = (LinearLayout) mFaceView.findViewById(R.id.pageItem);

		final List<ImageView> imgIndexList = new ArrayList<ImageView>();
		int gsize = ids.length();
		int viewSize = 1;

		// Number of pages is the face count divided by 20, rounded up; for example, 45 faces give
		// 3 pages.
		if (gsize % 20 == 0) {
			viewSize = gsize / 20;
		} else {
			viewSize = gsize / 20 + 1;
		}

		mFacePager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int faceIndex) {
				for (int i = 0; i < imgIndexList.size(); i++) {
					if (i == faceIndex) {
						// The current page's dot uses ic_facepage_n and the rest use
						// ic_facepage_s, matching the initial state set below for page 0.
						imgIndexList.get(i).setImageResource(R.drawable.ic_facepage_n);
					} else {
						imgIndexList.get(i).setImageResource(R.drawable.ic_facepage_s);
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
		for (int i = 0; i < viewSize; i++) {
			ImageView imgIndex = new ImageView(context);
			imgIndex.setLayoutParams(new LayoutParams(context.getResources()
					.getDimensionPixelOffset(R.dimen.face_item_point), LayoutParams.WRAP_CONTENT));
			imgIndex.setScaleType(ScaleType.CENTER);
			if (i == 0) {
				imgIndex.setImageResource(R.drawable.ic_facepage_n);
			} else {
				imgIndex.setImageResource(R.drawable.ic_facepage_s);
			}
			pageItemLayout.addView(imgIndex, i);
			imgIndexList.add(imgIndex);

			View gView = LayoutInflater.from(context).inflate(R.layout.list_face, null);
			GridView gridView = (GridView) gView.findViewById(R.id.faceGrid);
			FaceAdapter mFaceAdapter = new FaceAdapter(context, i, edText);
			gridView.setAdapter(mFaceAdapter);
			gridView.setOnItemClickListener(mFaceAdapter);
			viewList.add(gView);
		}
		mFacePager.setAdapter(new FacePagerAdapter(viewList));
		return mFaceView;
	}

	/**
	 * The page views are prebuilt and reused; each view is its own key object, which is why
	 * isViewFromObject compares identity.
	 */
	private class FacePagerAdapter extends PagerAdapter {

		private List<View> mViewList;

		FacePagerAdapter(List<View> mList) {
			this.mViewList = mList;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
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

	/**
	 * Grid adapter for a single page; index is the page number, used to offset into the shared
	 * arrays.
	 */
	private class FaceAdapter extends BaseAdapter implements OnItemClickListener {
		private Context mContext;
		private int index = 0;
		private EditText mEText;

		public FaceAdapter(Context mContext, int index, EditText mEdit) {
			this.mContext = mContext;
			this.index = index;
			this.mEText = mEdit;
		}

		@Override
		public int getCount() {
			// Faces remaining from this page's start; a page with 21 or more shows 21 cells,
			// otherwise those faces plus backspace. For 45 faces, page 2 has 5 faces left and gets
			// 6 cells.
			int num = chs.length - index * FACECOUNT;
			return (num >= CONDS) ? CONDS : num + 1;
		}

		@Override
		public Object getItem(int pos) {
			// Maps a cell to a global face index; page 1, cell 3 gives 23.
			int facePosition = index * FACECOUNT + pos;
			return FaceUtils.this.chs[facePosition];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ImageView imgView;
			if (view == null) {
				imgView = new ImageView(mContext);
				AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				imgView.setLayoutParams(lParams);
				int iPadding = mContext.getResources().getDimensionPixelOffset(
						R.dimen.face_item_padding);
				imgView.setPadding(0, iPadding, 0, iPadding);
				imgView.setScaleType(ScaleType.CENTER);
				imgView.setAdjustViewBounds(false);
			} else {
				imgView = (ImageView) view;
			}
			// The last cell is always backspace, driven by touch rather than by item clicks.
			if (pos == getCount() - 1) {
				imgView.setImageResource(R.drawable.but_faceback_fg);
				imgView.setOnTouchListener(mFaceBackTouchListener);
			} else {
				int facePosition = index * FACECOUNT + pos;
				// Cells past the end of ids, or with no drawable, keep whatever image the view
				// already had.
				if (facePosition < ids.length()) {
					Drawable drawable = ids.getDrawable(facePosition);
					if (drawable != null) {
						imgView.setImageDrawable(drawable);
						imgView.setTag(chs[facePosition]);
					}
				}
			}
			return imgView;

		}

		/*
		 * 长按回删实现 start
		 */
		/**
		 * 回删按钮
		 */
		int downTime = 500;
		/**
		 * Long-press delete timing in milliseconds: repeats start 500 ms after touch-down and then
		 * run every 100 ms.
		 */
		int delIntervalTime = 100;
		Timer mTimer = null;

		/**
		 * On press, any earlier timer is cancelled and a repeating timer starts. Its ticks run on
		 * a timer thread, so deletes are posted to the EditText's UI thread. On release or cancel,
		 * a tap that never reached a tick deletes once, and the timer stops. Returning true on
		 * press makes the view receive the later up event.
		 */
		private OnTouchListener mFaceBackTouchListener = new OnTouchListener() {
			boolean isInLong;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					isInLong = false;
					if (mTimer != null) {
						mTimer.cancel();
					}
					mTimer = null;
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							isInLong = true;
							mEText.post(new Runnable() {
								@Override
								public void run() {
									deleteEdit();
								}
							});
						}
					}, downTime, delIntervalTime);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setSelected(false);
					if (!isInLong) {
						deleteEdit();
					}
					if (mTimer != null) {
						mTimer.cancel();
					}
					mTimer = null;
				default:
					break;
				}
				return false;
			}
		};

		/**
		 * Deletes backwards from the cursor. If the last image span returned ends exactly at the
		 * cursor, the span's whole text is removed; for "hi[x]" with cursor 5 and span 2 to 5,
		 * that removes 2 to 5. Otherwise one character goes, and nothing happens at position 0.
		 */
		private void deleteEdit() {
			int selectIndex = mEText.getSelectionStart();
			Editable ed = mEText.getText();
			if (selectIndex > 0) {
				ImageSpan[] spans = ed.getSpans(0, selectIndex, ImageSpan.class);
				if (spans.length > 0) {
					ImageSpan lastSpan = spans[spans.length - 1];
					if (ed.getSpanEnd(lastSpan) == selectIndex) {
						ed.delete(ed.getSpanStart(lastSpan), ed.getSpanEnd(lastSpan));
					} else {
						ed.delete(selectIndex - 1, selectIndex);
					}
				} else {
					ed.delete(selectIndex - 1, selectIndex);
				}
			}
		}

		/**
		 * 长按回删实现 end
		 */

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The id here equals the cell position, because getItemId returns pos.
			String key = (String) getItem((int) id);
			if (key != null) {
				FaceUtils.getInstance(mContext).setSpan(mContext, key, mEText);
			}
		}
	}
}
