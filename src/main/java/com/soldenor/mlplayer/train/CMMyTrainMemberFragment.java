/*
 * Shows the members of one training, identified by the id passed to newInstance, as a list with an
 * optional name search. onActivityCreated wires the views and asks mContacts for the member list
 * through the adapter. Each finished load arrives in OnUpdateDataFinish, which rebuilds itemList
 * through addToList. ContactsAdapter reads only itemList, which addToList refills from mContacts
 * whenever the search text changes, the search is closed or data arrives. Load-more in the list
 * goes back to mContacts through onLoadMore and hasMore.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.maxwin.view.XListView;

public class CMMyTrainMemberFragment extends BaseFragment implements View.OnClickListener, IMCommon.IMUpdateDataListener {
	private CMContacts mContacts = new CMContacts(this);
	private ContactsAdapter mAdapter = null;
	private XListView mList = null;
	private AutoCompleteTextView mName = null;
	private LinearLayout contactLinear = null;
	private String trainId="";

	ImageButton mBtnClear;

	LinearLayout mSearchLayout;
	LinearLayout mEditLayout;
	/**
	 * The training id travels in the arguments under "id", so it survives the fragment being
	 * recreated; onActivityCreated reads it back.
	 */
	public static CMMyTrainMemberFragment newInstance(String trainid) {
		CMMyTrainMemberFragment f=new CMMyTrainMemberFragment();
		Bundle bundle=new Bundle();
		bundle.putString("id", trainid);
		f.setArguments(bundle);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_expert_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bd=getArguments();
		if (bd!=null){
			trainId=bd.getString("id");
			// A missing key leaves trainId as "" rather than null, so RequestTrainList never
			// receives null.
			if (trainId==null) trainId="";
		}
		setTitle(R.string.train_member);
		setLeftBack();
		setRightNaviNone();
		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);
		contactLinear = (LinearLayout) getView().findViewById(
				R.id.discription);
		contactLinear.setVisibility(View.GONE);
		mSearchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);
		mSearchLayout.setVisibility(View.VISIBLE);
		mEditLayout.setVisibility(View.GONE);
		// Tapping the search entry swaps the search bar for the edit bar and focuses mName; mName
		// is only assigned further down, but this listener runs after that.
		mSearchLayout.findViewById(R.id.messageSearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mSearchLayout.setVisibility(View.GONE);
				mEditLayout.setVisibility(View.VISIBLE);
				mName.setFocusable(true);
				mName.setFocusableInTouchMode(true);
				mName.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		mBtnClear = (ImageButton) mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button and calls
				// addToList(""), restoring the full list.
				mName.setText("");
			}
		});

		mEditLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mSearchLayout.setVisibility(View.VISIBLE);
				mEditLayout.setVisibility(View.GONE);
				CMGlobal.HideIME(getActivity(), mName);
				// leaving search shows the full list again
				addToList("");

			}
		});
		mName = (AutoCompleteTextView) getView().findViewById(R.id.edit);
		mName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while there is text to clear.
				if (s.length() == 0){
					mBtnClear.setVisibility(View.GONE);
				}else{
					mBtnClear.setVisibility(View.VISIBLE);
				}
				addToList(s.toString());
			}
		});
		
		mList = (XListView) getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		// While itemList is null or empty, getCount is 0 and this empty layout is shown.
		mList.setEmptyView(getEmptyLayout(1));
		mAdapter = new ContactsAdapter(getActivity());
		mList.setAdapter(mAdapter);
		// The adapter doubles as the pull listener, so pulling up for more goes to onLoadMore.
		mList.setXListViewListener(mAdapter);
		// Starts the first member request; until OnUpdateDataFinish runs, itemList is still null
		// and the list shows as empty.
		mAdapter.loadata();
	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			unregisterForContextMenu(mList);
			// mList is nulled here, which is why OnUpdateDataFinish checks getView() before
			// touching it.
			mList.setAdapter(null);
			mList = null;
		}
		super.onDestroyView();
		if (mContacts != null) {
			mContacts.Cancel();
		}
	}

	public static class ViewHolder {
		ImageView imageView;
		TextView memberName;
		TextView identity;
		Button memberButton;
	}

	// managers first
	private Comparator<TContactsItem> mCompar = new Comparator<TContactsItem>() {
		@Override
		public int compare(TContactsItem lhs, TContactsItem rhs) {
			// Sorts higher GetIsManager values first, so 5 comes before 2, and 2 before 1.
			// Collections.sort is stable, so members with equal values keep their order from
			// mContacts.
			return lhs.GetIsManager() > rhs.GetIsManager() ? -1 : lhs
					.GetIsManager() < rhs.GetIsManager() ? 1 : 0;
		}
	};

	private class ContactsAdapter extends BaseAdapter implements XListView.IXListViewListener {
		protected LayoutInflater mInflater = null;

		public ContactsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * This fragment passed itself to CMContacts and implements the update listener; the loaded
		 * members reach itemList through OnUpdateDataFinish and addToList.
		 */
		public void loadata() {
			mContacts.RequestTrainList(trainId);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_groupmember, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) WebImageCache.get(convertView, R.id.memberimageview);
				holder.memberName = (TextView) WebImageCache.get(convertView, R.id.membername);
				holder.identity = (TextView) WebImageCache.get(convertView, R.id.identity);
				holder.memberButton = (Button) WebImageCache.get(convertView, R.id.memberbutton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TContactsItem item = (TContactsItem) getItem(position);
			WebImageCache.getInstance().loadBitmap(holder.imageView, item.GetIcon(), R.drawable.image_defuser);
			holder.memberName.setText(item.GetName());
			// Values 5 and 2 get the manager label; every other value hides the label and the
			// button.
			if (item.GetIsManager() == 5 || item.GetIsManager() == 2) {
				holder.identity.setText(getString(R.string.groupmanager));
				holder.identity.setVisibility(View.VISIBLE);
				holder.memberButton.setVisibility(View.GONE);
			} else {
				holder.identity.setVisibility(View.GONE);
				holder.memberButton.setVisibility(View.GONE);
				holder.identity.setVisibility(View.GONE);
			}
			// Rows for the signed-in user get no click action. The listener is set to null
			// explicitly because a recycled row may still hold a listener from another member.
			if (!item.GetJid().equals(XmppConnection.getInstance().getMe())) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item is looked up again at click time from the position captured
						// when the row was bound.
						TContactsItem item = (TContactsItem) getItem(position);
						CMPersonInfoFragment f = CMPersonInfoFragment.newInstance(item.GetID(), false, null);
						((BaseActivity) getActivity()).PushFragmentToDetails(f);
					}
				});
			} else {
				convertView.setOnClickListener(null);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return itemList == null ? 0 : itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList == null ? null : itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onRefresh() {
			mList.stopRefresh();
		}

		@Override
		public void onLoadMore() {
			// RequestMore reports whether a request was started; only then is the wait indicator
			// shown, and OnUpdateDataFinish cancels it.
			if (mContacts.RequestMore()){
				startWait();
			}
		}

		@Override
		public boolean hasMore() {
			// Returns false when mContacts is null or says it has reached the end.
			return mContacts != null && !mContacts.IsEnd();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		CMGlobal.HideIME(getActivity(), mName);
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.search_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		// Once the view is gone, mList is null, so the method stops here; the wait indicator has
		// already been cancelled.
		if (getView() == null) return;
		mList.stopRefresh();
		mList.stopLoadMore();
		do {
			// Only results 0 and 4 rebuild the list, and the rebuild is always unfiltered. Other
			// codes leave itemList as it was, and every code still reaches showCallbackMsg.
			if (Result == 0 || Result == 4) {
				addToList("");
				mAdapter.notifyDataSetChanged();
				break;
			}
		} while (false);

		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}
	List<TContactsItem> itemList = null;
	private CharSequence temp;

	// fills itemList with the contacts whose name contains edit (all when empty)
	private void addToList(String edit) {
		// The same list instance is kept and cleared, because the adapter reads this field
		// directly.
		if (itemList == null) {
			itemList = new ArrayList<TContactsItem>();
		}
		itemList.clear();
		int count = mContacts == null ? 0 : mContacts.size();
		for (int i = 0; i < count; i++) {
			TContactsItem item = mContacts.get(i);
			// String.contains is case-sensitive. For names "Wang Li", "Li Na" and "Zhao", the text
			// "Li" keeps the first two and "li" keeps none. Null or "" keeps all members.
			if (edit != null && !edit.equals("")) {
				if (item.GetName().contains(edit)) {
					itemList.add(item);
				}
			} else {
				itemList.add(item);
			}
		}
		Collections.sort(itemList, mCompar);
		mAdapter.notifyDataSetChanged();
	}
}
