/*
 * Shows a searchable contact list that serves three modes, set by the "selectmode" argument: 0
 * opens a contact's profile, 1 picks an expert and 2 picks a publisher, with 1 and 2 returning the
 * choice to the caller. Recent contacts from CMContacts are shown first; typing runs a quick
 * search, and the search button or keyboard action runs a trimmed search. CMContacts holds the
 * data, and ContactsAdapter reads it directly by index. When a request ends, CMContacts reports
 * back through OnUpdateDataFinish, which re-enables the button, stops the list indicators and
 * redraws. A long-press menu calls or texts the chosen contact.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

//  通讯录
public class CMContactsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		IMCommon.IMUpdateDataListener {

	/**
	 * Menu item ids for the long-press menu; onContextItemSelected compares against them.
	 */
	private final static int CMD_PHONE = 1;
	private final static int CMD_SHORTMSG = 2;

	/**
	 * Built with this fragment as its IMUpdateDataListener, so its results arrive in
	 * OnUpdateDataFinish; the adapter reads its rows straight from this object.
	 */
	private CMContacts mContacts = new CMContacts(this);
	private ContactsAdapter mAdapter = null;
	private XListView mList = null;
	private Button mBut = null;
	private AutoCompleteTextView mName = null;
	private LinearLayout contactLinear = null;
	private int mSelectMode = 0;// 0:列表 ,1，专家咨询选择专家列表,2，公告信息选择发布人
	private String mTitle = null;

	/**
	 * Writes the mode into the caller's bundle and uses it as the arguments, so bd must not be
	 * null; any "title" it already holds is read later for the heading.
	 */
	public static CMContactsFragment newInstance(Bundle bd, int mode) {// 0:列表
																		// ,1，专家咨询选择专家列表,2，公告信息选择发布人
		CMContactsFragment f = new CMContactsFragment();
		bd.putInt("selectmode", mode);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_expert_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no arguments the fragment falls back to plain list mode 0.
		bd = getArguments();
		if (bd != null) {
			mSelectMode = bd.getInt("selectmode", 0);
			mTitle = getArguments().getString("title");
		} else {
			mSelectMode = 0;
		}

		// Mode 1 always uses the expert title; otherwise a non-empty "title" argument wins, so
		// mode 2 with title "" shows the contacts heading.
		if (mSelectMode == 1) {
			setTitle(R.string.askexpert);
		} else if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.contacts);
		} else {
			setTitle(mTitle);
		}

		setLeftBack();
		setRightNaviNone();

		// Both layouts are hidden because this screen reuses the expert-search layout and only
		// needs the description panel, the search bars and the list.
		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);

		contactLinear = (LinearLayout) getView().findViewById(R.id.discription);
		contactLinear.setVisibility(View.VISIBLE);
		mSearchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);

		mSearchLayout.setVisibility(View.VISIBLE);
		mEditLayout.setVisibility(View.GONE);

		// Swaps the collapsed search bar for the edit bar, focuses mName and toggles the soft
		// keyboard; mName is assigned further down, which works because this runs only on a later
		// tap.
		mSearchLayout.findViewById(R.id.messageSearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchLayout.setVisibility(View.GONE);
				mEditLayout.setVisibility(View.VISIBLE);

				mName.setFocusable(true);
				mName.setFocusableInTouchMode(true);
				mName.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		mBtnClear = (ImageButton) mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});

		mEditLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchLayout.setVisibility(View.VISIBLE);
				mEditLayout.setVisibility(View.GONE);
				CMGlobal.HideIME(getActivity(), mName);

			}
		});

		mName = (AutoCompleteTextView) getView().findViewById(R.id.edit);
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				CMGlobal.HideIME(getActivity(), mName);
				String sKey = mName.getText().toString().trim();
				// Empty or blank input only shows a toast; otherwise the button stays disabled
				// until OnUpdateDataFinish re-enables it, and returning true consumes the action
				// in both cases.
				if (sKey.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
				} else {
					mBut.setEnabled(false);
					RequestSearch();
				}
				return true;
			}
		});

		// Runs a quick search on every edit; clearing the box reloads the recent contacts and
		// brings the description panel back.
		mName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onTextChanged fires before afterTextChanged, so temp already holds the new text
				// when QuikeRequestSearch reads it.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mAdapter.loadata();
					contactLinear.setVisibility(View.VISIBLE);
				} else {
					QuikeRequestSearch();
				}
			}
		});

		mList = (XListView) getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		mList.setOnItemClickListener(this);
		// Only paging by pulling up is enabled; the adapter's onLoadMore asks CMContacts for the
		// next page.
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		mList.setEmptyView(getEmptyLayout(1));

		// Long-pressing a row builds the call/message menu in onCreateContextMenu.
		registerForContextMenu(mList);

		mAdapter = new ContactsAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setXListViewListener(mAdapter);
		// The first load shows the recent contacts before any search.
		mAdapter.loadata();

		mBut = (Button) getView().findViewById(R.id.Btnsearch);
		mBut.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		// Drops the menu registration and the adapter before the view goes, so the list holds no
		// reference to this fragment.
		if (mList != null) {
			unregisterForContextMenu(mList);
			mList.setAdapter(null);
			mList = null;
		}

		super.onDestroyView();

		// Cancels any running CMContacts request; OnUpdateDataFinish also returns early once
		// getView() is null.
		if (mContacts != null) {
			mContacts.Cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's own adapter is asked, so the position lines up with the rows the list shows;
		// a null item is ignored.
		TContactsItem item = (TContactsItem) mList.getAdapter().getItem(position);
		if (item == null) {
			return;
		}

		switch (mSelectMode) {
		// 0:列表 ,1，专家咨询选择专家列表,2，公告信息选择发布人
		case 0:

			CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstance(item.GetJid(), false, item);
			((BaseActivity) getActivity()).ShowDialogFragment(fragment);
			break;

		case 1:
			// 记录到最近联系人
			mContacts.addRecentContact(item);
			// The expert name is formatted into the askexperttw string and sent back with the
			// contact id in a bundle under "name".
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("expertName", String.format(getString(R.string.askexperttw), item.GetName()));
			bundle.putString("expertId", item.GetID());
			intent.putExtra("name", bundle);
			((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case 2:
			Intent data = new Intent();
			data.putExtra("id", item.GetID());
			((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, data);
			finish();

		default:
			break;
		}
	}

	private CharSequence temp;// 输入框当前文本
	LinearLayout mSearchLayout;
	LinearLayout mEditLayout;
	private Bundle bd;

	ImageButton mBtnClear;

	/**
	 * The search button follows the same rule as the keyboard action: blank input gets a toast,
	 * anything else disables the button and searches.
	 */
	@Override
	public void onClick(View v) {
		CMGlobal.HideIME(getActivity(), mName);
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
		} else {
			mBut.setEnabled(false);
			RequestSearch();
		}
	}

	/**
	 * Searches the trimmed text, so " li " is sent as "li", and hides the description panel while
	 * results are shown.
	 */
	private void RequestSearch() {
		String sKey = mName.getText().toString().trim();
		mContacts.QuickSearch(sKey);
		contactLinear.setVisibility(View.GONE);

		// 隐藏输入法
		CMGlobal.HideIME(getActivity(), mName);
	}

	/**
	 * Unlike RequestSearch this sends temp untrimmed, so typing " li" searches " li".
	 */
	private void QuikeRequestSearch() {
		mContacts.QuickSearch(temp.toString());
		contactLinear.setVisibility(View.GONE);
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The wait indicator is closed before the view check, so it is dismissed even if the view
		// is already gone.
		cancelWait();
		if (getView() == null) {
			return;
		}
		mBut.setEnabled(true);

		mList.stopRefresh();
		mList.stopLoadMore();

		// Only results 0 and 4 redraw the list; any other result just stops the indicators and is
		// passed to showCallbackMsg.
		if (Result == 0 || Result == 4) {
			mAdapter.notifyDataSetChanged();
		}
		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Both items are always added; a row with no number is handled when an item is chosen.
		menu.add(0, CMD_PHONE, 0, R.string.makecall);
		menu.add(0, CMD_SHORTMSG, 0, R.string.sendmsg);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null) {
			return super.onContextItemSelected(item);
		}

		// The id the list's adapter gives for the menu position is used as an index into mAdapter;
		// ContactsAdapter's ids equal their positions.
		TContactsItem adr = (TContactsItem) mAdapter.getItem((int) mList.getAdapter().getItemId(info.position));
		if (adr == null) {
			return super.onContextItemSelected(item);
		}

		String sPhone = adr.GetPhonenumber();
		String sMobile = adr.GetMobilenumber();
		// With neither number set the toast is shown and nothing is dialled.
		if (sPhone.length() <= 0 && sMobile.length() <= 0) {
			Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
			return super.onContextItemSelected(item);
		}

		// The landline is preferred for both calls and messages; e.g. an empty phone and a set
		// mobile sends the mobile.
		if (item.getItemId() == CMD_PHONE) {
			if (sPhone.length() > 0) {
				CMGlobal.getInstance().MakeCall(getActivity(), sPhone);
			} else {
				CMGlobal.getInstance().MakeCall(getActivity(), sMobile);
			}
		} else if (item.getItemId() == CMD_SHORTMSG) {
			if (sPhone.length() > 0) {
				CMGlobal.getInstance().OpenSMSG(getActivity(), sPhone);
			} else {
				CMGlobal.getInstance().OpenSMSG(getActivity(), sMobile);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reads its rows straight from mContacts by index, and also handles the XListView pull events.
	 */
	private class ContactsAdapter extends BaseAdapter implements XListView.IXListViewListener {
		protected LayoutInflater mInflater = null;

		public ContactsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Asks mContacts for the recent contacts, then redraws with whatever mContacts holds.
		 */
		public void loadata() {
			mContacts.getRecentContacts();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Only views inflated from li_contact are reused; any other view passed in is
			// replaced.
			if (convertView == null || convertView.getId() != R.id.lstitem_contact) {
				convertView = mInflater.inflate(R.layout.li_contact, parent, false);
			}

			ImageView image = (ImageView) convertView.findViewById(R.id.leftimage);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView phone = (TextView) convertView.findViewById(R.id.phone);
			TextView org = (TextView) convertView.findViewById(R.id.org_dep);

			TContactsItem contact = (TContactsItem) getItem(position);
			WebImageCache.getInstance().loadBitmap(image, contact.GetIcon(), R.drawable.image_defuser);

			name.setText(contact.GetName());
			phone.setText(contact.GetMobilenumber());
			// The org and department are joined by one space, e.g. "Sales" and "East" show "Sales
			// East".
			org.setText(contact.GetOrg() + " " + contact.GetDep());

			return convertView;
		}

		@Override
		public int getCount() {

			return mContacts == null ? 0 : mContacts.size();
		}

		@Override
		public Object getItem(int position) {

			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public void onRefresh() {
			// Pull-to-refresh is disabled in onActivityCreated, so this only resets the header.
			mList.stopRefresh();
		}

		// 加载更多请求
		@Override
		public void onLoadMore() {

			// The search button is disabled while a page loads, and the wait indicator is shown
			// only when RequestMore starts a request.
			mBut.setEnabled(false);

			if (mContacts.RequestMore()) {
				startWait();
			}
		}

		@Override
		public boolean hasMore() {

			// The list stops offering more once mContacts reports it has reached the end.
			return mContacts == null ? false : (!mContacts.IsEnd());
		}

	}

}
