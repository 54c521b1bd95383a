package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.Utils;

import me.maxwin.view.XListView;

/**
 * Chat list page inside the interactive screen. In mode 0 it opens chats; in any other mode a tap
 * shares the parent fragment's arguments into the chosen chat. It registers itself as the
 * CMChatList listener and refreshes when the list reports loads or message changes.
 */
public class CMChatListFragment extends PageFragment implements CMChatList.IMChatListListener {

	CMChatList mChatList = null;
	MyListAdapter mAdapter = null;
	XListView mListView = null;
	float xScale = 0.0f;
	TextView textView = null;
	LinearLayout layout = null;


	public static CMChatListFragment newInstance() {
		final CMChatListFragment fragment = new CMChatListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_interactivelist, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (XListView) getView().findViewById(R.id.list);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		textView = (TextView) getView().findViewById(R.id.browser_nullp);
		textView.setText(R.string.chat_nothing);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
				R.drawable.list_chatempty_fg);
		mListView.setEmptyView(textView);
		// The mode comes from the parent fragment's arguments, not this fragment's. With no
		// arguments it stays 0, the open-chat mode.
		if (getParentFragment().getArguments() != null) {
			mode = getParentFragment().getArguments().getInt("mode");
		}
		View head = LayoutInflater.from(getActivity()).inflate(
				R.layout.ui_interactive_search_top, null);
		// The search bar is a list header, so list positions and adapter positions differ by the
		// header count.
		mListView.addHeaderView(head);
		layout = (LinearLayout) head.findViewById(R.id.messageSearch);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CMInteractiveFragment) getParentFragment())
						.goSearchAnim(new CMInteractiveFragment.OnSearchClick() {
							public void searchClick() {
								final CMInteractiveSearchFragment mFragment;
								if (mode == 0) {
									mFragment = CMInteractiveSearchFragment
											.newInstance(mode, null);
									((BaseActivity) getActivity())
											.PushFragmentToDialogs(mFragment);
								} else {
									final Bundle bd = getParentFragment().getArguments();
									mFragment = CMInteractiveSearchFragment
											.newInstance(1, bd);
									((BaseActivity) getActivity())
											.startFragmentForResultToDialogs(
													mFragment, 1,
													(CMInteractiveFragment) getParentFragment());
								}
							}

						});
			}
		});
		if (mAdapter == null) {
			mAdapter = new MyListAdapter(getActivity());
		}
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(mAdapter);
		mListView.setOnItemClickListener(itemListener);
		// Only mode 0 offers the delete menu. In share mode a long press should not remove chats.
		if (mode == 0) {
			mListView.setOnCreateContextMenuListener(this);
		}
		if (mChatList == null) {
			mChatList = CMChatList.getInstance();
		}
		mChatList.SetListener(this);

		// This is posted so the pull-to-refresh header shows only after layout. The null check
		// covers a view destroyed before the runnable runs.
		mListView.post(new Runnable() {
			public void run() {
				if (mListView != null) {
					mListView.showHeadViewForRefresh();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			if ((getActivity() instanceof CMMainUI)) {
				((CMMainUI) getActivity()).updateInfoCount();
			}
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, R.string.delete);
		menu.add(0, 1, 0, R.string.cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getItemId() == 0) {
			
			// menuInfo.position counts the search header, and getItemId simply returns the
			// position. The removed index is therefore read through the list's own adapter, not
			// mAdapter.
			mChatList.remove((int) mListView.getAdapter().getItemId(
					menuInfo.position));
			mAdapter.notifyDataSetInvalidated();
		}
		// Returning false lets other fragments' context menu handlers still see the selection.
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// This detaches the listener so the singleton CMChatList keeps no reference to a destroyed
		// fragment.
		if (mChatList != null) {
			mChatList.SetListener(null);
		}
		super.onDestroy();
	}

	class MyListAdapter extends BaseAdapter implements
			XListView.IXListViewListener {

		LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The count is 0 until mChatList is set, because onActivityCreated sets the adapter
			// before it fetches the list.
			return mChatList == null ? 0 : mChatList.GetItemCount();
		}

		public Object getItem(int position) {
			return mChatList.GetItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			ContentHolder h = null;

			if (convertView == null) {
				h = new ContentHolder();
				convertView = mInflater.inflate(R.layout.li_chat, parent, false);
				h.textView = (TextView) convertView.findViewById(R.id.textview);
				h.imageView = (ImageView) convertView.findViewById(R.id.defaultimage);
				h.showTime = (TextView) convertView.findViewById(R.id.showtime);
				h.content = (TextView) convertView.findViewById(R.id.content);
				h.button = (TextView) convertView.findViewById(R.id.sessionnum);
				convertView.setTag(h);
			} else {
				h = (ContentHolder) convertView.getTag();
			}

			// updateMe runs on every bind, so each redraw reflects the chat's current state.
			final CMChat item = (CMChat) getItem(position);
			item.updateMe();
			// The cached user record, when found, replaces item.to so the name and portrait stay
			// current.
			CMUser user = CMUserList.getInstance().getItem(item.to.jid);
			if (user != null)
				item.to = user;
			h.textView.setText(item.to.name);

			WebImageCache.getInstance().loadBitmap(h.imageView, item.to.portrait,
					item.isGroupChat() ? R.drawable.image_defgroup_fg : item
							.isAdminChat() ? R.drawable.image_chatadmin_fg
							: R.drawable.image_defchatperson_fg);
			// The unread badge is hidden at 0 and capped above 99. For example, 100 shows the
			// largenum string and 7 shows "7".
			if (item.count != 0) {
				if (item.count > 99) {
					h.button.setText(R.string.largenum);
				} else
					h.button.setText("" + item.count);
				h.button.setVisibility(View.VISIBLE);
			} else {
				h.button.setVisibility(View.GONE);
			}
			// Clears any drawable left on a recycled row before the draft icon is set again.
			h.content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			String prepMsg = item.preparedMsg;
			// A non-empty draft takes priority over the last message, and in that branch showTime
			// is left unchanged.
			if (prepMsg != null && !prepMsg.equals("")) {
				h.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prepmsg, 0,0,0);
				h.content.setText(FaceUtils.getInstance(getActivity())
						.addSpan(getActivity(), prepMsg, (int) h.content.getTextSize()));
			} else if (item.GetItemCount() != 0) {
				final CMMessage cmMessage = item.GetItem(item.GetItemCount() - 1);
				h.showTime.setText(Utils.timeShowCompareNowMain(
						cmMessage.timestamp, getActivity()));
				// The preview text is chosen in order: admin text, then body, then share title,
				// then an image label, then the QA question. If none matches it stays empty.
				String str = "";
				if (item.isAdminChat()) {
					str = CMAdminMessageList.getMessageContent(cmMessage.admin, getActivity());
				} else if (cmMessage.body != null && !cmMessage.body.equals("")) {
					str = cmMessage.body;
				} else if (cmMessage.share != null) {
					str = cmMessage.share.title;
				} else if (cmMessage.send != null) {
					str = getString(R.string.showimage);
				} else if (cmMessage.shareQA != null) {
					str = cmMessage.shareQA.question;
				}
				// Admin messages are rendered as HTML and others get face spans. Html.fromHtml
				// needs a non-null string, hence the null guard.
				if (item.isAdminChat())
					h.content.setText(Html.fromHtml(str==null?"" : str));
				else
					h.content.setText(FaceUtils.getInstance(getActivity())
							.addSpan(getActivity(), str, (int) h.content.getTextSize()));
			} else {
				h.content.setText("");
			}


			return convertView;
		}

		private class ContentHolder {
			TextView button;
			TextView textView;
			ImageView imageView;
			TextView showTime;
			TextView content;
		}

		@Override
		public void onRefresh() {
			// When Load returns false no load starts and no callback will end the refresh, so it
			// is stopped here.
			if (!mChatList.Load())
				mListView.stopRefresh();
		}

		@Override
		public void onLoadMore() {
			if (mChatList.RequestMore()) {

			}
		}

		@Override
		public boolean hasMore() {
			return !mChatList.IsEnd();
		}

	}

	@Override
	public void onLoaded(int Result) {
		// A callback can arrive after the view is torn down. It is ignored then because textView
		// and mListView would be stale or null.
		if (getView() == null)
			return;
		cancelWait();
		// The empty view text changes to a network error when the chat list is disconnected.
		if (!mChatList.isConnected) {
			textView.setText(R.string.networkerr);
		} else {
			textView.setText(R.string.chat_nothing);
		}
		if ((getActivity() instanceof CMMainUI)) {
			((CMMainUI) getActivity()).updateInfoCount();
		}
		mAdapter.notifyDataSetChanged();
		mListView.stopLoadMore();
		mListView.stopRefresh();
	}

	@Override
	public void onMessageChanged(int Result) {
		if (getView() == null)
			return;
		cancelWait();
		if ((getActivity() instanceof CMMainUI)) {
			((CMMainUI) getActivity()).updateInfoCount();
		}
		mAdapter.notifyDataSetChanged();
		mListView.stopLoadMore();
		mListView.stopRefresh();
	}

	// mode 0 opens the selected chat; any other mode shares the parent's content into it
	private android.widget.AdapterView.OnItemClickListener itemListener = new android.widget.AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is read through the list's own adapter so that position, which includes the
			// header, maps correctly.
			final CMChat chat = (CMChat) mListView.getAdapter().getItem(
					position);
			if (chat != null) {
				if (mode == 0) {
					if (chat.isAdminChat()) {
						BaseFragment gcf = CMAdminMessageFragment
								.newInstance((int) mListView.getAdapter()
										.getItemId(position));
						((BaseActivity) getActivity()).PushFragmentToDetails(gcf);
					} else {
						// A chat with a non-empty trainId opens the training page instead of a
						// conversation.
						if(chat.trainId!=null && chat.trainId.length()!=0){
							BaseFragment mFragment = CMMyTrainTabStripFragment.newInstance(
									chat.trainId, 1, true);
							((BaseActivity) getActivity())
									.PushFragmentToDetails(mFragment);
						}else
							if (chat.isGroupChat()) {
								CMChatFragment mFragment = CMChatFragment.newInstance(
										1, null,
										new RoomInfoWrap(chat));
								((BaseActivity) getActivity())
										.PushFragmentToDetails(mFragment);
							} else {
								CMChatFragment mFragment = CMChatFragment.newInstance(
										0, chat.to.jid, null);
								((BaseActivity) getActivity())
										.PushFragmentToDetails(mFragment);
							}
					}
				} else {
					if (!chat.isAdminChat()) {
						final EditText editText = (EditText) LayoutInflater.from(
								getActivity()).inflate(R.layout.edit_applygroup, null);
						editText.setFocusable(true);
						editText.requestFocus();
						editText.setHint(getString(R.string.speakingsomething));
						final Bundle bd = getParentFragment().getArguments();
						// The "qaimage" key marks a QA share. Title and description then fall back
						// to "name" plus a suffix and to "question".
						boolean isQAShare = bd.containsKey("qaimage");
						String imagestr = bd.getString("image");
						String desc = null;
						if (bd.containsKey("desc")) {
							desc = bd.getString("desc");
						} else {
							desc = bd.getString("question");
						}
						String title = null;
						if (bd.containsKey("title")) {
							title = bd.getString("title");
						} else {
							title = bd.getString("name");
							title += getString(R.string.qadetail);
						}
						SweetAlertDialog d = new SweetAlertDialog(getActivity(),
								SweetAlertDialog.CUSTOM_IMAGE_TYPE);
						d.setCustomImageUrl( (imagestr),
								isQAShare ? R.drawable.image_chatqashare_fg
										: R.drawable.image_defcoursebig);
						((SweetAlertDialog) d.setTitleText(title))
								.setContentText(desc)
								.addView(editText)
								.setCancelText(getString(R.string.cancel))
								.setConfirmText(getString(R.string.OK))
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.dismiss();
												// A training chat is only sent to when it is already
												// loaded. Otherwise the dialog closes and nothing is
												// sent.
												if(chat.trainId!=null && chat.trainId.length()!=0){
													if(chat.isLoaded()){
														chat.SendShareMessage(bd);
														
														Toast.makeText(getActivity(), getString(R.string.share_success), Toast.LENGTH_SHORT).show();
														
														CMChatListFragment.this.finish();
													}
												}else if (chat.isGroupChat()) {
													CMChatFragment mFragment = CMChatFragment
															.newInstance(
																	1,
																	null,
																	new RoomInfoWrap(
																			chat));
													Bundle bundle = mFragment
															.getArguments();
													// The parent's share arguments are merged into the
													// new chat's arguments so it can send the shared
													// content. The typed text is added as "content".
													bundle.putAll(getParentFragment()
															.getArguments());
													bundle.putString(
															"content",
															(!editText
																	.getText()
																	.toString()
																	.equalsIgnoreCase("") && editText
																	.getText() != null) ? editText
																	.getText()
																	.toString()
																	: "");
													bundle.putInt("mode",
															1);
													((BaseActivity) getActivity())
															.PushFragmentToDetails(mFragment);
													CMChatListFragment.this
															.finish();
												} else {
													CMChatFragment mFragment = CMChatFragment
															.newInstance(
																	0,
																	chat.to.jid,
																	null);
													Bundle bundle = mFragment
															.getArguments();
													bundle.putAll(getParentFragment()
															.getArguments());
													bundle.putString(
															"content",
															(!editText
																	.getText()
																	.toString()
																	.equalsIgnoreCase("") && editText
																	.getText() != null) ? editText
																	.getText()
																	.toString()
																	: "");
													bundle.putInt("mode",
															0);
													((BaseActivity) getActivity())
															.PushFragmentToDetails(mFragment);
													CMChatListFragment.this
															.finish();
												}
											}
										}).show();
					}
				}
			}
		}
	};
	/**
	 * Set once in onActivityCreated. 0 means open chats, and any other value means share.
	 */
	private int mode = 0;

	@Override
	public void onDestroyView() {
		if (getActivity() instanceof CMMainUI)
			((CMMainUI) getActivity()).setInfoListener();
		if (mListView != null) {
			// The view is released so later callbacks see mListView as null. onLoaded guards only
			// on getView, not on mListView.
			unregisterForContextMenu(mListView);
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Records this page as the parent's active inner page whenever it becomes visible.
			if (getParentFragment() != null && getParentFragment() instanceof CMInteractiveFragment)
				((CMInteractiveFragment) getParentFragment()).currentInnerFragment = this;
		}
		if(isVisibleToUser && mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void selectFirstOfList() {
		super.selectFirstOfList();
		// The header counts in getCount, so a value above 0 does not by itself mean there are
		// chats.
		if (mListView != null && mListView.getAdapter().getCount() > 0)
			mListView.setSelection(0);
	}

}
