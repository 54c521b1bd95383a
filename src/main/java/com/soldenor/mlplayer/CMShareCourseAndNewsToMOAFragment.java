/*
 * Android fragment that lets the user pick contacts and groups from a searchable list and share a
 * course or article with them. Once the activity exists it asks CMMessageFromMOA for contact and
 * group data. OnUpdateDataFinish flattens the reply into moaData, then runs the name filter with
 * empty text, which refills filterList, the list the adapter shows. Tapping a row toggles its ID
 * in contList or grpList and adds or removes a thumbnail in the selection strip; the commit area
 * is visible only while the strip has children. The commit button sends the joined ID lists, and
 * OnRequestFinish reports success and closes the fragment.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMessageFromMOA;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TMOAItem;
import com.soldenor.mlplayer.business.TMOAListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment is its own listener three ways: data-load results arrive in OnUpdateDataFinish,
 * send results in OnRequestFinish, and row taps in onItemClick; mFromMOA is built with this
 * instance as both result listeners.
 */
public class CMShareCourseAndNewsToMOAFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMSimpleResultListener,
		OnItemClickListener {
	private ListView mList = null;
	private AutoCompleteTextView mName = null;
	/**
	 * Maps an item ID to its thumbnail in the selection strip, so removeImageView can find and
	 * drop the exact view later.
	 */
	private Map<String, ImageView> viewHolder = null;
	/**
	 * Unfiltered, flattened contacts and groups; initData replaces the whole list and NameFilter2
	 * only reads it.
	 */
	private List<TMOAItem> moaData = null;

	private View.OnClickListener InviteListener = new OnClickListener() {
		public void onClick(View v) {
			// Does nothing until onActivityCreated has created mFromMOA.
			if (mFromMOA != null) {

				// type 2: course/article shared by id, otherwise shared by url
				if (getArguments().getInt("type") == 2) {

					// List.toString gives "[12, 34]"; cutting the first and last character and
					// deleting spaces yields "12,34", and an empty list "[]" yields "".
					StringBuilder temp = new StringBuilder(contList.toString());
					String contListStr = temp.substring(1, temp.length() - 1)
							.replaceAll(" ", "");

					StringBuilder temp2 = new StringBuilder(grpList.toString());
					String grpListStr = temp2.substring(1, temp2.length() - 1)
							.replaceAll(" ", "");
					String title = getArguments().getString("title");
					String content = getArguments().getString("sid");
					String desc = getArguments().getString("summary");
					String img = getArguments().getString("img");
					String reserve2 = getArguments().getString("reserve2");

					// The "sid" argument is passed as the content parameter, together with
					// reserve2, for the send-by-id path.
					mFromMOA.SendMsgTOMOA(contListStr, grpListStr, title,
							img, desc, content, reserve2);
				} else {
					StringBuilder temp = new StringBuilder(contList.toString());
					String contListStr = temp.substring(1, temp.length() - 1)
							.replaceAll(" ", "");

					StringBuilder temp2 = new StringBuilder(grpList.toString());
					String grpListStr = temp2.substring(1, temp2.length() - 1)
							.replaceAll(" ", "");
					String title = getArguments().getString("title");
					String desc = getArguments().getString("summary");
					String img = getArguments().getString("img");
					String url = getArguments().getString("url");
					mFromMOA.SendMsgToMOAWithUrl(contListStr, grpListStr,
							title, img, desc, url);
				}
				// The wait indicator stays up until OnRequestFinish calls cancelWait.
				startWait();
			}
		}
	};

	private CMMessageFromMOA mFromMOA;

	/**
	 * Bundle keys read later are type, title, sid, summary, img, reserve2 and url.
	 */
	public static CMShareCourseAndNewsToMOAFragment newInstance(Bundle b) {
		CMShareCourseAndNewsToMOAFragment f = new CMShareCourseAndNewsToMOAFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_sharemoa, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.share_moa);
		setLeftBack();
		setRightNaviNone();
		mLayoutApplay = (LinearLayout) this.getView().findViewById(R.id.linearLayoutcontent);
		viewHolder = new HashMap<String, ImageView>();
		scrollviewContent = (LinearLayout) this.getView().findViewById(R.id.scrollviewcontent);
		applyCommit = (Button) this.getView().findViewById(R.id.applycommit);
		applyCommit.setOnClickListener(InviteListener);

		// The commit area stays hidden until the first item is selected.
		setBtClickable(false);

		mSearchLayout = (LinearLayout) this.getView().findViewById(R.id.searchLayout);
		mEditLayout = (LinearLayout) this.getView().findViewById(R.id.editLayout);
		mSearchLayout.setVisibility(View.VISIBLE);
		mEditLayout.setVisibility(View.GONE);

		// The selection lists must exist before any row is bound or the commit button is pressed,
		// since getView and InviteListener read them.
		contList = new LinkedList<String>();
		grpList = new LinkedList<String>();

		// Tapping the search bar swaps in the edit bar, focuses the text field and toggles the
		// soft keyboard.
		mSearchLayout.findViewById(R.id.messageSearch).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mSearchLayout.setVisibility(View.GONE);
						mEditLayout.setVisibility(View.VISIBLE);
						mName.setFocusable(true);
						mName.setFocusableInTouchMode(true);
						mName.requestFocus();
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});

		mBtnClear = (ImageButton) mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});

		mEditLayout.findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The typed text is kept, so the list stays filtered after returning to
						// the search bar.
						mSearchLayout.setVisibility(View.VISIBLE);
						mEditLayout.setVisibility(View.GONE);
						CMGlobal.HideIME(getActivity(), mName);
					}
				});

		mName = (AutoCompleteTextView) mEditLayout.findViewById(R.id.edit);
		moaData = new ArrayList<TMOAItem>();
		filterList = new ArrayList<TMOAItem>();
		// searchAdapter is assigned further down; the watcher only fires on later edits, by which
		// time it exists.
		mName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// whole text is being replaced: reset the filter first
				if (s != null && start == 0) {
					// Example: replacing the whole of "abc" gives start 0 and count 3, equal to
					// the length, so the list is first reset to everything.
					if (s.toString().length() == count)
						searchAdapter.getFilter().filter("");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit queues a new filter pass; Filter runs passes off the UI thread and
				// delivers results through publishResults.
				searchAdapter.getFilter().filter(s.toString());
			}
		});

		mList = (ListView) this.getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		// The adapter is created only once per fragment instance and is reused if the view is
		// rebuilt.
		if (searchAdapter == null) {
			searchAdapter = new MOASearchAdapter(getActivity(), 0, filterList);
		}
		mList.setAdapter(searchAdapter);
		mList.setOnItemClickListener(this);
		// Checkbox state is not taken from ListView's checked positions; getView derives it from
		// contList and grpList on every bind.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(searchAdapter);
		if (mMemArray == null)
			mMemArray = new HashMap<String, TContactsItem>();

		mFromMOA = new CMMessageFromMOA(this, this);
		// Data is requested only when the list is empty; posting defers the wait indicator and
		// request until the list has been attached.
		if (searchAdapter.getCount() <= 0) {
			mList.post(new Runnable() {

				@Override
				public void run() {
					startWait();
					mFromMOA.GetContAndGrpInfo();
				}
			});
		}

	}

	private class MOASearchAdapter extends ArrayAdapter<TMOAItem> {
		class SearchHolder {
			TextView nameView;
			ImageView leftImage;
			CheckBox choise;
		}

		public MOASearchAdapter(Context context, int textViewId,
				List<TMOAItem> arr) {
			super(context, textViewId, arr);
		}

		/**
		 * Routes all filtering through NameFilter2 instead of ArrayAdapter's built-in filter, so
		 * filterList is rebuilt from moaData.
		 */
		@Override
		public Filter getFilter() {
			return nameFilter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchHolder holder;
			// Rows are recycled, so child views are looked up once and cached in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.listitem_moa_search, parent, false);
				holder = new SearchHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.leftImage = (ImageView) convertView
						.findViewById(R.id.leftimage);
				holder.choise = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (SearchHolder) convertView.getTag();
			}

			TMOAItem item = getItem(position);
			// Flag 0 rows are contacts and flag 1 rows are groups; the checkbox is reset from the
			// matching selection list on each bind, because a recycled row still shows its
			// previous state.
			if (item.GetFlag() == 0) {
				holder.choise.setChecked(contList.contains(item.GetID()));
				WebImageCache.getInstance().loadBitmap(holder.leftImage,
						item.GetImage(), R.drawable.image_defuser_fg);
			} else if (item.GetFlag() == 1) {
				WebImageCache.getInstance().loadBitmap(holder.leftImage,
						item.GetImage(), R.drawable.image_defgroup_fg);
				holder.choise.setChecked(grpList.contains(item.GetID()));
			}
			holder.nameView.setText(item.GetName());

			return convertView;
		}
	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			// Detaching the adapter lets the list drop its row views before the view hierarchy is
			// destroyed.
			mList.setAdapter(null);
			unregisterForContextMenu(mList);
			mList = null;
		}

		super.onDestroyView();

		if (viewHolder != null) {
			// Only the thumbnail map is cleared; contList and grpList keep their IDs.
			viewHolder.clear();
		}

	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The callback can arrive after the fragment has left its activity; the UI is then left
		// untouched.
		if (getActivity() == null)
			return;
		cancelWait();
		// Result codes 0 and 4 both rebuild the list; showCallbackMsg runs for every code.
		if (Result == 0 || Result == 4) {
			initData();
		}
		showCallbackMsg(Result);
	}

	ImageButton mBtnClear;
	LinearLayout mEditLayout;
	LinearLayout mSearchLayout;
	LinearLayout mLayoutApplay;
	private MOASearchAdapter searchAdapter;
	private LinearLayout scrollviewContent;
	private Button applyCommit;
	private List<TMOAItem> filterList;
	HashMap<String, TContactsItem> mMemArray;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
		// The checkbox is flipped by hand and its new state decides whether the item is added or
		// removed.
		cb.setChecked(!cb.isChecked());

		// The position indexes filterList, the current filtered view, not moaData.
		Object item = searchAdapter.getItem(position);
		if (item != null && item instanceof TMOAItem) {
			TMOAItem moa = (TMOAItem) item;
			if (cb.isChecked()) {
				addImageView(moa);
			} else {
				removeImageView(moa);
			}
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		if (getActivity() == null)
			return;
		cancelWait();
		// Codes 0 and 4 count as success: a toast is shown and the fragment is closed.
		if (Result == 0 || Result == 4) {
			Toast.makeText(getActivity(), getString(R.string.share_success),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			showCallbackMsg(Result);
		}
	}

	public boolean isAdd(String id) {
		boolean tag = false;
		Set<String> key = viewHolder.keySet();

		// IDs are compared ignoring case, unlike the exact contains checks on contList and
		// grpList; the first match returns true.
		for (Iterator it = key.iterator(); it.hasNext();) {
			String s = (String) it.next();
			if (s.equalsIgnoreCase(id)) {
				tag = true;
				return tag;
			}
		}
		return tag;
	}

	private NameFilter2 nameFilter = new NameFilter2();

	private class NameFilter2 extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			// The matches are collected into a new list on the filter's worker thread, and
			// publishResults copies them into filterList, the adapter's backing list, on the
			// UI thread.
			List<TMOAItem> source = moaData;
			List<TMOAItem> result = new ArrayList<TMOAItem>();
			// Null or empty text copies every item.
			if (TextUtils.isEmpty(constraint)) {
				result.addAll(source);
			} else {
				for (TMOAItem item : source) {
					// Case-insensitive substring match: "li" matches "Alice" and "CLIMB".
					if (item.GetName().toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						result.add(item);
					}
				}
			}
			results.values = result;
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread; the adapter's backing list is changed only here, then the
			// list is redrawn.
			if (results != null && results.values instanceof List) {
				filterList.clear();
				filterList.addAll((List<TMOAItem>) results.values);
				searchAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * IDs of selected contacts (flag 0) in selection order; grpList holds selected group IDs (flag
	 * 1) the same way, and both are joined by InviteListener.
	 */
	private List<String> contList;

	private List<String> grpList;

	public void addImageView(TMOAItem imageView) {
		// An ID already in its list is not added again, so each list holds distinct IDs.
		if (imageView.GetFlag() == 0
				&& contList.contains(imageView.GetID()) == false) {
			contList.add(imageView.GetID());
		} else if (imageView.GetFlag() == 1
				&& grpList.contains(imageView.GetID()) == false) {
			grpList.add(imageView.GetID());
		}

		ImageView image = new ImageView(getActivity());
		image.setOnClickListener(onCancelListener);
		image.setScaleType(ScaleType.FIT_CENTER);
		// Each thumbnail is an invitation_image-sized square with an imageview_marginright gap on
		// its right.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.invitation_image),
				getResources().getDimensionPixelSize(R.dimen.invitation_image));
		lp.setMargins(0, 0, getResources().getDimensionPixelSize(
				R.dimen.imageview_marginright), 0);
		image.setLayoutParams(lp);
		// The item is kept in the tag so onCancelListener can deselect it from the thumbnail
		// alone.
		image.setTag(imageView);
		WebImageCache.getInstance().loadBitmap(
				image,
				imageView.GetImage(),
				imageView.GetFlag() == 0 ? R.drawable.image_defuser
						: R.drawable.image_defgroup_fg);
		scrollviewContent.addView(image);
		viewHolder.put(imageView.GetID(), image);
		setBtClickable(true);
	}

	public void removeImageView(TMOAItem iv) {
		if (iv.GetFlag() == 0) {
			// List.remove(Object) drops the first equal ID, and does nothing if it is absent.
			contList.remove(iv.GetID());
		} else if (iv.GetFlag() == 1) {
			grpList.remove(iv.GetID());
		}

		if (viewHolder.get(iv.GetID()) != null) {
			scrollviewContent.removeView(viewHolder.get(iv.GetID()));
			viewHolder.remove(iv.GetID());
		}
		// With no thumbnails left, the commit area is hidden again.
		if (scrollviewContent.getChildCount() == 0) {
			setBtClickable(false);
		}
	}

	/**
	 * Shows or hides the whole commit layout rather than enabling the button.
	 */
	public void setBtClickable(boolean tag) {
		if (tag) {
			mLayoutApplay.setVisibility(View.VISIBLE);
		} else {
			mLayoutApplay.setVisibility(View.GONE);
		}
	}

	private OnClickListener onCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof TMOAItem) {
				TMOAItem imageView = (TMOAItem) tag;
				removeImageView(imageView);
				// Redrawing the list unchecks the matching row, because getView reads the updated
				// selection lists.
				searchAdapter.notifyDataSetChanged();
			}
		}
	};

	public void initData() {
		if (mFromMOA != null) {
			// A fresh list is built and swapped in, so a reload does not duplicate entries.
			List<TMOAItem> data = new ArrayList<TMOAItem>();
			for (int i = 0; i < mFromMOA.size(); i++) {
				TMOAListItem parent_item = mFromMOA.get(i);
				initList(parent_item, data);
			}
			moaData = data;

			// Refilters with empty text, which shows every item and ignores any text still in the
			// search field.
			searchAdapter.getFilter().filter("");
		}
	}

	public void initList(TMOAListItem parent_item, List<TMOAItem> data) {
		for (int j = 0; j < parent_item.GetItemCount(); j++) {
			// A new TMOAItem is created for each child and filled by GetChildItem, so entries
			// never share an object.
			TMOAItem item = new TMOAItem();
			parent_item.GetChildItem(j, item);
			data.add(item);
		}
	}
}
