/*
 * Runs the interactive search screen. Each edit of the search box runs searchLocal, which rebuilds
 * the shared SearchAdapter item list from chats and joined groups. In mode 0, the IME search
 * action or the header row sends the same key to one reused CMGroup, and OnUpdateDataFinish then
 * replaces the list with the server's groups. A tapped row opens a chat, or the page of a group
 * not yet joined. In share mode the fragment's own arguments are merged into the chat's arguments
 * before the chat is pushed.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 互动搜索：按名称（含拼音、首字母）查找会话与我的群组；浏览模式(0)下还可在服务器上搜索群组以加入。
 * 分享模式(1)下参数为分享内容，选中的会话或群组接收分享，并向CMInteractiveFragment返回RESULT_OK。
 */
public class CMInteractiveSearchFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

	/**
	 * 0 is browse mode, anything else is share mode; it is read from the arguments in onCreate,
	 * before any view exists.
	 */
	private int mode = 0;
	private EditText mEditSearch = null;
	private ListView mListView = null;
	private TextView mEmptyView = null;
	private View mServerSearch = null;		// “搜索群组”行，仅浏览模式
	private TextView mServerSearchText = null;
	private SearchAdapter mAdapter = null;
	private CMGroup mGroup = null;
	/**
	 * The trimmed text of the last local search, kept so searchServer and updateEmpty use the same
	 * key the list shows.
	 */
	private String mKey = "";

	/**
	 * args (may be null) is the share content in mode 1; it is copied with "mode" added.
	 */
	public static CMInteractiveSearchFragment newInstance(int mode, Bundle args) {
		CMInteractiveSearchFragment f = new CMInteractiveSearchFragment();
		// The caller's bundle is copied rather than used directly, so putting "mode" into it
		// leaves the caller's bundle as it was.
		Bundle bd = args == null ? new Bundle() : new Bundle(args);
		bd.putInt("mode", mode);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = getArguments().getInt("mode", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_interactive_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mEditSearch = (EditText) getView().findViewById(R.id.EditSearch);
		mListView = (ListView) getView().findViewById(R.id.list);
		mEmptyView = (TextView) getView().findViewById(R.id.browser_nullp);
		Button cancel = (Button) getView().findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before finish so it does not stay open over the screen
				// below.
				CMGlobal.HideIME(getActivity(), mEditSearch);
				finish();
			}
		});

		if (mode == 0) {
			// The header row is added before setAdapter, and it starts hidden until there is a key
			// to search for.
			mServerSearch = LayoutInflater.from(getActivity()).inflate(R.layout.ui_interactive_search_edit, null);
			mServerSearchText = (TextView) mServerSearch.findViewById(R.id.textview);
			mListView.addHeaderView(mServerSearch);
			mServerSearch.setVisibility(View.GONE);
		}

		// The adapter survives view recreation, but searchLocal at the end of this method rebuilds
		// its items anyway.
		if (mAdapter == null) {
			mAdapter = new SearchAdapter(getActivity());
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClick);

		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchLocal(s.toString().trim());
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The action is handled only in browse mode with a non-empty key; returning false
				// otherwise lets the IME run its default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && mode == 0 && mKey.length() > 0) {
					searchServer();
					return true;
				}
				return false;
			}
		});
		// Runs once on the current text, so text restored into the box after recreation shows
		// results at once.
		searchLocal(mEditSearch.getText().toString().trim());
	}

	@Override
	public void onDestroyView() {
		if (mGroup != null) {
			// Cancels any pending server search; its callbacks also return early once getView() is
			// null.
			mGroup.Cancel();
		}
		if (mListView != null) {
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}

	/**
	 * Matches the lowercased key against the lowercased name, its full pinyin and its pinyin
	 * initials. For example, key "ZS" is tested as "zs". A null or empty name never matches.
	 * Callers pass only non-empty keys, since an empty key would be contained in every name.
	 */
	private static boolean matches(String name, String key) {
		if (name == null || name.length() == 0) {
			return false;
		}
		String k = key.toLowerCase();
		return name.toLowerCase().contains(k)
				|| PinYinUtils.getPinYin(name).contains(k)
				|| PinYinUtils.getPinYinHeadChar(name).contains(k);
	}

	/**
	 * Chats and my groups whose name matches the key; an empty key shows nothing.
	 */
	private void searchLocal(String key) {
		mKey = key;
		// The list is cleared on every call, so an empty key leaves it empty instead of listing
		// everything.
		mAdapter.mItems.clear();
		if (key.length() > 0) {
			CMChatList chatList = CMChatList.getInstance();
			for (int i = 0; i < chatList.GetItemCount(); i++) {
				CMChat chat = chatList.GetItem(i);
				// Group chats are found through the group list below.
				if (chat.to == null || chat.isAdminChat() || chat.isGroupChat()) {
					continue;
				}
				if (matches(chat.to.name, key)) {
					mAdapter.mItems.add(chat);
				}
			}
			// Filtering of groups is left to getGroupList, so groups do not go through matches
			// here.
			List<TGroupInfoItem> groups = CMMyGroup.getInstance().getGroupList(key);
			mAdapter.mItems.addAll(groups);
		}
		if (mServerSearch != null) {
			if (key.length() > 0) {
				mServerSearchText.setText(getString(R.string.searchgroup) + " " + key);
				mServerSearch.setVisibility(View.VISIBLE);
			} else {
				mServerSearch.setVisibility(View.GONE);
			}
		}
		// The adapter count does not include the header row, so the "not found" text can show
		// under the visible "search group" row.
		updateEmpty(R.string.contacts_search_fail);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Groups on the server whose name matches, to join them (browse mode only).
	 */
	private void searchServer() {
		// One CMGroup is created and reused; a request still running is cancelled first, so only
		// the latest search reports back.
		if (mGroup == null) {
			mGroup = new CMGroup();
			mGroup.SetListener(this, this);
		} else {
			mGroup.Cancel();
		}
		CMGlobal.HideIME(getActivity(), mEditSearch);
		// The wait indicator starts only when the request was actually sent, because cancelWait
		// runs only in the callbacks.
		if (mGroup.SearchGroup(mKey)) {
			startWait();
		}
	}

	private void updateEmpty(int textRes) {
		// The empty text shows only when a non-empty key found nothing; with an empty key the
		// screen stays blank.
		if (mAdapter.getCount() == 0 && mKey.length() > 0) {
			mEmptyView.setText(textRes);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The callback can arrive after the view is gone, and the views and the wait must not be
		// touched then.
		if (getView() == null) {
			return;
		}
		cancelWait();
		// Server results replace the local ones. On any result other than 0 the list stays empty.
		mAdapter.mItems.clear();
		if (Result == 0) {
			for (int i = 0; i < mGroup.size(); i++) {
				TGroupInfoItem item = mGroup.get(i);
				if (item != null) {
					mAdapter.mItems.add(item);
				}
			}
		}
		if (mServerSearch != null) {
			mServerSearch.setVisibility(View.GONE);
		}
		// Results 0 and 4 both use the plain not-found text and show no callback message. Every
		// other result shows the search-failure text and then showCallbackMsg.
		updateEmpty(Result == 0 || Result == 4 ? R.string.contacts_search_fail : R.string.searchfail);
		mAdapter.notifyDataSetChanged();
		if (Result != 0 && Result != 4) {
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnRequestFinish(int dwResult) {
		// Only ends the wait indicator; the list is not changed here.
		if (getView() == null) {
			return;
		}
		cancelWait();
	}

	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header row is identified by its view, before getItem is called, because it holds
			// no data item.
			if (view == mServerSearch) {
				searchServer();
				return;
			}
			// The item is fetched from the parent's adapter, which in mode 0 is the ListView's
			// header wrapper, so the header offset in position is already accounted for.
			Object o = parent.getAdapter().getItem(position);
			CMChatFragment chatFragment = null;
			if (o instanceof CMChat) {
				chatFragment = CMChatFragment.newInstance(0, ((CMChat) o).to.jid, null);
			} else if (o instanceof TGroupInfoItem) {
				TGroupInfoItem group = (TGroupInfoItem) o;
				// The join page is shown only when browsing; in share mode a group goes straight
				// to its chat.
				if (group.GetIsOccupant() == -1 && mode == 0) {
					// Not a member yet: the group's page offers to join.
					((BaseActivity) getActivity()).PushFragmentToDetails(CMGroupInfoFragment.newInstance(group.GetID()));
					return;
				}
				chatFragment = CMChatFragment.newInstance(1, null, new RoomInfoWrap(group));
			}
			if (chatFragment == null) {
				return;
			}
			CMGlobal.HideIME(getActivity(), mEditSearch);
			if (mode != 0) {
				// The chat sends the shared content given in these arguments.
				Bundle bundle = chatFragment.getArguments();
				// putAll would overwrite the chat's own "mode" with the search fragment's mode.
				// The chat's mode is therefore read first and put back afterwards, while "content"
				// is set to empty after the copy.
				int chatMode = bundle.getInt("mode");
				bundle.putAll(getArguments());
				bundle.putString("content", "");
				bundle.putInt("mode", chatMode);
				((BaseActivity) getActivity()).setFragmentResult(RESULT_OK);
			}
			((BaseActivity) getActivity()).PushFragmentToDetails(chatFragment);
			// The search screen closes after the next screen is pushed, so going back skips the
			// search.
			finish();
		}
	};

	private class SearchAdapter extends BaseAdapter {
		/**
		 * Holds both CMChat and TGroupInfoItem objects; getView treats anything that is not a
		 * CMChat as a TGroupInfoItem.
		 */
		final ArrayList<Object> mItems = new ArrayList<Object>();
		private final LayoutInflater mInflater;

		SearchAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled: the name and image are set on every call, so no earlier row's
				// content remains.
				convertView = mInflater.inflate(R.layout.li_group, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.defaultimage);
			TextView text = (TextView) convertView.findViewById(R.id.textview);
			Object o = mItems.get(position);
			if (o instanceof CMChat) {
				CMUser to = ((CMChat) o).to;
				text.setText(to.name);
				WebImageCache.getInstance().loadBitmap(image, to.portrait, R.drawable.image_defuser_fg);
			} else {
				TGroupInfoItem group = (TGroupInfoItem) o;
				text.setText(group.GetName());
				WebImageCache.getInstance().loadBitmap(image, group.GetIconUrl(), R.drawable.image_defgroup_fg);
			}
			return convertView;
		}
	}
}
