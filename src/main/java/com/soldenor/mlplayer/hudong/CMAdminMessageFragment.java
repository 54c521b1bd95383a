/*
 * Shows the admin messages from the shared CMAdminMessageList in a list, newest first, and lets
 * the user act on invitations and join requests. On activity creation it loads the admin chat if
 * needed and waits for OnUpdateDataFinish, which rebuilds the adapter from a fresh snapshot. A row
 * whose message number is 100 or 101 and whose status is 0 shows a button that starts a
 * TGroupInfoItem request. The adapter itself receives that request's result, then updates and
 * saves the message status and redraws. The toolbar action clears the whole chat after the user
 * confirms.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 管理员消息
 */
public class CMAdminMessageFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	private ListView listView;
	/**
	 * Created in a posted Runnable, so it stays null until that runs; OnUpdateDataFinish and
	 * onResume check for null before using it.
	 */
	private MyAdapter adapter;
	
	CMAdminMessageList messageList;
	/**
	 * Holds the group request started from a row button; only one is kept, and a new click or
	 * onDestroyView cancels the previous one.
	 */
	TGroupInfoItem mGItem;
	/**
	 * 清除消息列表
	 */
	private View.OnClickListener clearMsgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
					.setTitleText(getString(R.string.clear_adminmsg))
					.setContentText(null).setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.empty))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							// Empties the underlying chat first and then the adapter's own list,
							// because the adapter holds a separate copy that would otherwise still
							// show the old rows.
							messageList.Clear();
							adapter.clear();
							adapter.notifyDataSetChanged();
							if(adapter.getCount() == 0) {
								listView.setVisibility(View.INVISIBLE);
								// With the list empty, the entry at the index passed to
								// newInstance is removed from CMChatList.
								CMChatList.getInstance().remove(getArguments().getInt("position"));
							} else {
								listView.setVisibility(View.VISIBLE);
							}
							sweetAlertDialog.dismiss();
						}
					});
			mAlertDialog.show();
		}
	};
	
	/**
	 * The position is stored in the arguments so the clear action can later remove this chat from
	 * CMChatList.
	 */
	public static CMAdminMessageFragment newInstance(int position) {
		CMAdminMessageFragment fragment = new CMAdminMessageFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_group_verifying, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.adminmessage);
		setLeftBack();
        setRightNaviTxt(getString(R.string.empty));
        setRightOnClick(clearMsgListener);

        messageList = CMAdminMessageList.getInstance();
		messageList.SetListener(this);
		// Loads only when no chat is loaded yet. The wait indicator starts only if Load reports
		// success, and cancelWait in OnUpdateDataFinish ends it.
		boolean b = !messageList.isLoaded();
		if (b) {
			b = messageList.Load();
			if (b) {
				startWait();
			}
		}
		
		listView = (ListView)getView().findViewById(R.id.groupverify);
		
		// Posting defers building the adapter to a later pass of the main thread's message queue,
		// after onActivityCreated has returned.
		getView().post(new Runnable() {
			@Override
			public void run() {
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
			}
		});

	}
	
	@Override
	public void onDestroy() {
		// Detaching the listener stops the singleton list, which outlives this fragment, from
		// calling back into it after it is destroyed.
		if (messageList != null)
			messageList.SetListener(null);
		messageList = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// The shared chat's flag is true only between onResume and onPause.
		messageList.setFlag(true);
		if(adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		messageList.setFlag(false);
		super.onPause();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getActivity() == null)
			return;
		cancelWait();
		
		// A new adapter is built instead of notifying the old one, because each adapter copies the
		// messages only in its constructor. If the posted Runnable has not run yet, it builds the
		// adapter itself.
		if(adapter != null) {
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
			
			if(adapter.getCount() == 0) {
				listView.setVisibility(View.INVISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		if(mGItem != null)
			mGItem.Cancel();
		mGItem = null;
		super.onDestroyView();
	}

	/**
	 * Also acts as the listener of mGItem, so group request results come back here through
	 * OnUpdateDataFinish.
	 */
	class MyAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener {
		
		private AdminMessage currMsg = null;
		private List<AdminMsg> msgList = null;
		private View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AdminMessage msg = (AdminMessage) v.getTag();
				// Remembered so OnUpdateDataFinish knows which message the result belongs to.
				currMsg = msg;
				if(mGItem != null)
					mGItem.Cancel();
				mGItem = new TGroupInfoItem();
				mGItem.SetListener(MyAdapter.this, null);
				mGItem.SetID(msg.roomid);
				
				boolean boo = false;
				String str = null;
				
				if(msg.no == 100) {//同意入群
					str = getString(R.string.group_fail);
					boo = mGItem.RequestEnterGroup("");
				} else if(msg.no == 101) {//同意加群
					str = getString(R.string.addgroup_fail);
					boo = mGItem.AcceptUserApply(msg.fromid);
				}
				// When the request fails to start, a toast shows the error for that message
				// number. Otherwise the wait indicator runs and the button is disabled so the same
				// request is not sent twice.
				if(!boo && str != null) {
					Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
				} else {
					startWait();
					v.setClickable(false);
				}
				
			}
		};
		
		public MyAdapter() {
			msgList = new ArrayList<AdminMsg>();
			int count = messageList.GetItemCount();
			for(int i = 0; i < count; ++i) {
				AdminMsg msg = new AdminMsg();
				// id keeps the message's index in the chat, because sorting changes positions; the
				// detail fragment is opened with this id, not with the row position.
				msg.id = i;
				msg.msg = messageList.GetItemMsg(i);
				msgList.add(msg);
			}
			// Example: timestamps 10:00, 12:00 and 11:00 give the rows 12:00, 11:00, 10:00.
			Collections.sort(msgList, new CompareCMMessage());
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void clear() {
			if(msgList != null)
				msgList.clear();
		}

		@Override
		public View getView(final int position, View contentView, ViewGroup parent) {
			ContentHolder holder;
			// View-holder reuse: a new row inflates its views once and stores them in its tag, and
			// a recycled row reads them back.
			if (contentView == null) {
				holder = new ContentHolder();
				contentView = LayoutInflater.from(getActivity()).inflate(R.layout.li_groupverify, parent, false);
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.judge = (Button) contentView.findViewById(R.id.judge);
				holder.judgeInfo = (TextView) contentView.findViewById(R.id.judgeInfo);
				holder.verifyInfo = (TextView) contentView.findViewById(R.id.verifyinfo);
				contentView.setTag(holder);
			} else {
				holder = (ContentHolder) contentView.getTag();
			}

			AdminMessage message = ((AdminMsg)getItem(position)).msg.admin;
			message.Refresh();
			final String msgs = CMAdminMessageList.getMessageContent(message, getActivity());
			// getMessageContent returns null for numbers it does not format, so those rows show
			// empty text. Names are escaped there, so Html.fromHtml parses only the template's
			// markup.
			holder.name.setText(Html.fromHtml((msgs == null ? "" : msgs)));
			holder.verifyInfo.setVisibility(View.VISIBLE);
			// A non-empty reason is shown. A 101 message without one shows the "nothing"
			// placeholder, and any other message hides the line.
			if(message.reason != null && !message.reason.equals("")) {
				holder.verifyInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + message.reason);
			} else if(message.no == 101) {
				holder.verifyInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + getString(R.string.nothing));
			} else {
				holder.verifyInfo.setVisibility(View.GONE);
			}
			
			// Status 0 matches no case. Such rows either hide judgeInfo below (numbers 100 and
			// 101) or get empty text from the next check (all other numbers).
			switch(message.status) {
			case 1:
				holder.judgeInfo.setText("");
				break;
			case 2:
				holder.judgeInfo.setText(getActivity().getString(R.string.accepted));
				break;
			case 3:
				holder.judgeInfo.setText(getActivity().getString(R.string.turned));
				break;
			}
			if(message.no != 100 && message.no != 101)
				holder.judgeInfo.setText("");
			
			// Only an unhandled invitation or join request offers the button and opens the detail
			// view on tap. INVISIBLE, unlike GONE, keeps the button's space in the layout.
			if((message.no == 100 || message.no == 101) && message.status == 0) {
				holder.judge.setVisibility(View.VISIBLE);
				holder.judgeInfo.setVisibility(View.GONE);
				holder.judge.setTag(message);
				holder.judge.setOnClickListener(listener);
				
				contentView.setClickable(true);
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMAdminMessageDetailFragment f = CMAdminMessageDetailFragment.newInstance(((AdminMsg)getItem(position)).id);
						((BaseActivity)getActivity()).PushFragmentToDetails(f);
					}
				});
			} else {
				holder.judge.setVisibility(View.INVISIBLE);
				holder.judgeInfo.setVisibility(View.VISIBLE);
				
				contentView.setClickable(false);
			}

			return contentView;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Ignores results that arrive after the fragment's view is destroyed.
			if(CMAdminMessageFragment.this.getView() == null)
				return;
			cancelWait();
			// Result 0 sets status 2 (shown as accepted), saves the message and flags the group
			// list for refresh. Result -26 stores status 1, which shows no text. Any other result
			// leaves the message unchanged and still goes to showCallbackMsg.
			if (Result == 0) {
				if(currMsg != null) {
					currMsg.status = 2;
					currMsg.Save();
				}
				//处理之后更新状态
				if(currMsg.no == 101) {
					toastStr = getString(R.string.group_success);
				} else if(currMsg.no == 100) {
					toastStr = getString(R.string.addgroup_success);
				}
				currMsg = null;
				notifyDataSetChanged();
				
				CMMyGroup.getInstance().setShouldBeRefresh(true);
			} else if(Result == -26) {//群不存在
				if(currMsg != null) {
					currMsg.status = 1;
					currMsg.Save();
				}
				toastStr = getString(R.string.groupinexistence);
				notifyDataSetChanged();
			}
			showCallbackMsg(Result);
		}
	}

	public static class AdminMsg {
		int id;
		CMMessage msg;
	}

	public static class ContentHolder {
		TextView name;
		Button judge;
		TextView judgeInfo;
		TextView verifyInfo;
	}
	
	/**
	 * 按消息时间的顺序降序排序
	 *
	 */
	public static class CompareCMMessage implements Comparator<AdminMsg> {

		@Override
		public int compare(AdminMsg pNLF,AdminMsg pRSH) {
			if(pNLF != null && pRSH != null)
				return pNLF.msg.timestamp.after(pRSH.msg.timestamp) ? -1 : pNLF.msg.timestamp.before(pRSH.msg.timestamp) ? 1 : 0;
			if(pNLF == null && pRSH != null)
				return 1;
			if(pNLF == null)
				return 0;
			return -1;
		}
	}
}
