/*
 * Shows the occupants of one group room and lets the viewer act on them. In mode 1 the viewer can
 * remove members; in mode 2 the viewer can grant or revoke admin rank. onActivityCreated reads the
 * arguments, wires the navigation and search bars and attaches the adapter. onLoad then asks
 * CMContacts for the occupants, and the result comes back through OnUpdateDataFinish. addToList
 * copies the contacts into itemList, filtered by the search text and sorted by rank, and the
 * adapter draws rows from that list. A remove or admin change goes through a fresh TGroupInfoItem
 * with its own listener, and success calls onLoad again.
 */
package com.soldenor.mlplayer.hudong;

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
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.maxwin.view.XListView;

public class CMGroupMemberFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, CMAdminMessageList.IMNotifyApply{
	/**
	 * Caches the four child views of one inflated row, so a recycled row skips the id lookups; it
	 * is stored as the row's tag.
	 */
	public static class ViewHolder {
		ImageView imageView;
		TextView memberName;
		TextView identity;
		Button memberButton;
	}
	
	/**
	 * Reads the fragment's itemList directly, so calling notifyDataSetChanged after the list is
	 * rebuilt is what refreshes the rows. It also handles paging for the XListView.
	 */
	private class ContactsAdapter extends BaseAdapter implements XListView.IXListViewListener{

		protected LayoutInflater mInflater = null;
		public ContactsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Before the first load itemList is null, which gives zero rows.
			return itemList == null ? 0 : itemList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return itemList == null ? null : itemList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_groupmember, null);
				holder = new ViewHolder();

				holder.imageView = (ImageView)WebImageCache.get(convertView, R.id.memberimageview);
				holder.memberName = (TextView)WebImageCache.get(convertView, R.id.membername);
				holder.identity = (TextView)WebImageCache.get(convertView, R.id.identity);
				holder.memberButton = (Button) WebImageCache.get(convertView, R.id.memberbutton);

				// The tag links the row to its holder, so the recycle branch below can get it
				// back.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TContactsItem item = (TContactsItem)getItem(position);
			
			WebImageCache.getInstance().loadBitmap(holder.imageView, item.GetIcon(), R.drawable.image_defuser);
			holder.memberName.setText(item.GetName());
			// The member ID is put on the button, so the click handlers read the target from the
			// clicked view rather than from a captured item.
			holder.memberButton.setTag(item.GetID());
			// Mode 1 is the member list and its button removes a member. The owner row never shows
			// the button. An admin row shows it only to an owner viewer in edit mode. A plain row
			// shows it to any ranked viewer in edit mode. Example: a viewer with power 2 and
			// memEdit true sees remove on rank-0 rows but not on rank-2 rows.
			if(mSelectMode ==1) {
				holder.memberButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String sid = (String) arg0.getTag();
						kickGroupOccupant(sid);
					}
				});
				
				//0表示非群管理员，2表示群管理员，5表示群主
				if(item.GetIsManager() == 5){					//群主身份
					holder.identity.setText(getString(R.string.groupload));
					holder.identity.setVisibility(View.VISIBLE);
					holder.memberButton.setVisibility(View.GONE);
				}else if(item.GetIsManager() == 2){				//群管理员身份
					if(power == 5 && memEdit){			//群主
						holder.memberButton.setText(R.string.remove_member);
						holder.identity.setVisibility(View.GONE);
						holder.memberButton.setVisibility(View.VISIBLE);
					}else{
						holder.identity.setText(getString(R.string.groupmanager));
						holder.identity.setVisibility(View.VISIBLE);
						holder.memberButton.setVisibility(View.GONE);
					}
				}else{							//普通成员身份
					holder.identity.setVisibility(View.GONE);
					if (power != 0 && memEdit) {
						holder.memberButton.setText(R.string.remove_member);
						holder.memberButton.setVisibility(View.VISIBLE);
					} else {
						holder.memberButton.setVisibility(View.GONE);
						holder.identity.setVisibility(View.GONE);
					}
				}
				// Every row except the signed-in user's own opens that member's profile. The
				// listener is cleared in the else branch because a recycled view would otherwise
				// keep another member's handler.
				if(!item.GetJid().equals(XmppConnection.getInstance().getMe())) {
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Looks the item up by position at click time, from whatever itemList
							// holds then.
							TContactsItem item = (TContactsItem)getItem(position);
							CMPersonInfoFragment f = CMPersonInfoFragment.newInstance(item.GetID(), false, null);
							((BaseActivity) getActivity()).PushFragmentToDetails(f);
						}
					});
				}else {
					convertView.setOnClickListener(null);
				}
				
			} else {
				// Mode 2 sets admins. A viewer with power 2 only sees labels, while any other
				// viewer gets cancel buttons on admin rows and set buttons on plain rows. Rows are
				// made non-clickable, and other mode values leave rows with only the icon and name
				// set.
				if (mSelectMode == 2) {
					//0表示非群管理员，2表示群管理员，5表示群主
					if(item.GetIsManager() == 5){
						holder.identity.setText(getString(R.string.groupload));
						holder.identity.setVisibility(View.VISIBLE);
						holder.memberButton.setVisibility(View.GONE);
					} else if(item.GetIsManager() == 2) {
						if(power == 2) {
							holder.identity.setText(getString(R.string.managers));
							holder.memberButton.setVisibility(View.GONE);
							holder.identity.setVisibility(View.VISIBLE);
						}else {
							holder.memberButton.setVisibility(View.VISIBLE);
							holder.memberButton.setText(R.string.cancelmanager);
							holder.memberButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									String sid = (String) view.getTag();
									setAdminManager(sid, false);
								}
							});
							
							holder.identity.setVisibility(View.GONE);
						}
						
					}else {
						holder.identity.setVisibility(View.GONE);
						if(power == 2) {
							holder.memberButton.setVisibility(View.GONE);
						}else {
							holder.memberButton.setText(R.string.settingmanager);
							holder.identity.setVisibility(View.GONE);
							holder.memberButton.setVisibility(View.VISIBLE);
							holder.memberButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									String sid = (String) view.getTag();
									setAdminManager(sid, true);
									
								}
							});
						}
						
					}
					convertView.setOnClickListener(null);
					convertView.setClickable(false);
				}
			}
			
			return convertView;
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// Shows the spinner only when CMContacts actually started a request for the next page.
			if (cmContacts.RequestMore()) {
				startWait();
			}
		}

		@Override
		public boolean hasMore() {
			// Reports no more pages when no CMContacts exists yet or it has reached its end.
			return cmContacts != null && !cmContacts.IsEnd();
		}
	}
	/**
	 * Packs the mode, the viewer's rank and the room ID into the arguments, which
	 * onActivityCreated reads back.
	 */
	public static CMGroupMemberFragment newInstance(int selectPeople,int power1, String ID, int flag) {
		CMGroupMemberFragment f = new CMGroupMemberFragment();
		Bundle args = new Bundle();
		args.putInt("selectmode", selectPeople);
		args.putInt("power", power1);
		args.putString("mID", ID);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * 联系人
	 */
	private CMContacts cmContacts;
	private ContactsAdapter mAdapter = null;
	XListView mList = null;
	AutoCompleteTextView mName = null;
	/**
	 * A value of 1 means member removal; 2 means admin setup.
	 */
	private int mSelectMode = 0;
	private String roomID = null;
	private int power = 0;		//0表示普通成员，2表示群管理员，5表示群主
	/**
	 * The filtered, sorted copy of cmContacts that the adapter shows; addToList rebuilds it.
	 */
	private List<TContactsItem> itemList = null;
	/**
	 * Flipped by the right navigation button; while true, member mode shows remove buttons.
	 */
	boolean memEdit = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_group_member, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		power = getArguments().getInt("power");
		mSelectMode = getArguments().getInt("selectmode");
		roomID = getArguments().getString("mID");
		// The delete toggle appears only in member mode and only for a viewer with a nonzero rank.
		// Each tap flips memEdit, swaps the button text and redraws every row.
		if(mSelectMode == 1 && power != 0) {
			setRightNaviTxt(getString(R.string.deletemember));
			setRightOnClick(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(memEdit) {
						setRightNaviTxt(getString(R.string.deletemember));
						memEdit = false;
					} else {
						setRightNaviTxt(getString(R.string.succefulldelete));
						memEdit = true;
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		} else {
			setRightNaviNone();
		}
		
		if(mSelectMode ==1) {
			setTitle(R.string.groupmenber);
		} else {
			setTitle(R.string.setgroup_manager);
		}

		mSearchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);

		mSearchLayout.setVisibility(View.VISIBLE);
		mEditLayout.setVisibility(View.GONE);
		// Tapping the search bar swaps in the edit layout, then forces focus and the soft keyboard
		// onto the input.
		mSearchLayout.findViewById(R.id.messageSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchLayout.setVisibility(View.GONE);
				mEditLayout.setVisibility(View.VISIBLE);
				mName.setFocusable(true);
				mName.setFocusableInTouchMode(true);
				mName.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		mBtnClear = (ImageButton) mEditLayout.findViewById(R.id.editClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mName.setText("");
			}
		});
		// Going back collapses the search bar, hides the keyboard and rebuilds the list with no
		// filter.
		mEditLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchLayout.setVisibility(View.VISIBLE);
				mEditLayout.setVisibility(View.GONE);
				CMGlobal.HideIME(getActivity(), mName);
				addToList("");
			}
		});
		// The click listeners above use mName only when they fire, and by then this assignment has
		// run.
		mName = (AutoCompleteTextView) mEditLayout.findViewById(R.id.edit);
		mName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while there is text, and every change filters the
				// list again.
				if(s.length() == 0) {
					mBtnClear.setVisibility(View.GONE);
				} else {
					mBtnClear.setVisibility(View.VISIBLE);
				}
				addToList(s.toString());
			}
		});

		mList = (XListView)getView().findViewById(R.id.listSearch);
		// Only pull-to-load-more is enabled, which matches the empty onRefresh.
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		mAdapter = new ContactsAdapter(getActivity());
		mList.setAdapter(mAdapter);
		
		onLoad();
	}
	
	/**
	 * Reuses one CMContacts with this fragment as its listener and requests the room's occupants.
	 * The spinner shows only if the request started, and the result arrives in OnUpdateDataFinish.
	 */
	private void onLoad() {
		if(cmContacts == null ){
			cmContacts = new CMContacts(this);
		}
		cmContacts.SetRequestType(1);
		if(cmContacts.RequestOccupantsList(roomID)) {
			mAdapter.notifyDataSetChanged();
			startWait();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter and nulling mList makes OnUpdateDataFinish ignore late results;
		// any pending request is then cancelled.
		if (mList != null) {
			mList.setAdapter(null);
			mList = null;
		}
		super.onDestroyView();
		if (cmContacts != null) {
			cmContacts.Cancel();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	//踢出成员
	public void kickGroupOccupant(String sid) {
		// Uses its own listener instead of the fragment's. A result of 0 shows a toast and reloads
		// the list; any other result only dismisses the spinner.
		TGroupInfoItem infoItem = new TGroupInfoItem();
		infoItem.SetListener(new IMCommon.IMUpdateDataListener() {
			
			@Override
			public void OnUpdateDataProgress(int nPercent) {
				
			}
			
			@Override
			public void OnUpdateDataFinish(int Result) {
				cancelWait();
				// A null activity means the fragment is detached, so it returns before getString
				// or Toast can use the context.
				if (getActivity() == null) {
					return;
				}
				if (Result == 0) {
					Toast.makeText(getActivity(),getString(R.string.remove_groupmem_success), Toast.LENGTH_SHORT).show();
					onLoad();
					
				}
				
			}
		}, null);
		
		infoItem.SetID(roomID);
		infoItem.KickGroupOccupant(sid);
		startWait();
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	
	@Override
	public void OnUpdateDataFinish(int Result) {
		// Results are ignored once the fragment is detached or its view has been torn down.
		if (getActivity() == null || mList == null) {
			return;
		}
		cancelWait();
		// The layout set here is shown whenever the list has no rows.
		mList.setEmptyView(getEmptyLayout(1));
		if (Result == 0) {
			mList.setVisibility(View.VISIBLE);
			// Rebuilds the list with an empty filter after each successful load.
			addToList("");
			
		}
		
	}
	
	/**
	 * Keeps only items whose name contains the text; String.contains makes this case-sensitive, so
	 * "an" matches "Dan" but not "DAN". A null or empty text keeps every contact. The result is
	 * then sorted by rank.
	 */
	private void addToList(String edit) {
		if(itemList==null) {
			itemList = new ArrayList<TContactsItem>();
		}
		itemList.clear();
		int count = cmContacts == null?0:cmContacts.size();
		for(int i=0; i < count; i++) {
			TContactsItem item = cmContacts.get(i);
			if (edit != null && !edit.equals("")) {
				if(item.GetName().contains(edit)){
					itemList.add(item);
				}

			} else {
				itemList.add(item);
			}
		}
		// Collections.sort is stable, so members of equal rank keep their CMContacts order.
		Collections.sort(itemList, mCompar);
		
		
		mAdapter.notifyDataSetChanged();
	}
	//{"0":"非群管理员","2":"群管理员","5":"群主"}
	private Comparator<TContactsItem> mCompar = new Comparator<TContactsItem>() {
		@Override
		public int compare(TContactsItem lhs, TContactsItem rhs) {
			// Sorts in descending rank, so rank 5 comes before 2 and 2 before 0; for example
			// compare(5, 2) returns -1.
			return lhs.GetIsManager() > rhs.GetIsManager() ? -1 : (lhs.GetIsManager() < rhs.GetIsManager() ? 1 : 0);
		}
	};
	LinearLayout mEditLayout,mSearchLayout;
	ImageButton mBtnClear;
	
	/**
	 * Grants admin when isManager is true and revokes it otherwise. On success the list reloads.
	 * Result 8 shows the network-error text and any other failure shows the send-fail text.
	 */
	public void setAdminManager(String sid, final boolean isManager) {
		TGroupInfoItem infoItem = new TGroupInfoItem();
		infoItem.SetID(roomID);
		infoItem.SetListener(new IMCommon.IMUpdateDataListener() {
			
			@Override
			public void OnUpdateDataProgress(int nPercent) {
				
			}
			
			@Override
			public void OnUpdateDataFinish(int Result) {
				cancelWait();
				if(Result == 0) {
					onLoad();
				} else {
					cancelWait();
					if (getActivity() == null) {
						return;
					}
					if (Result == 8) {
						Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.quesqa)), Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(getActivity(), getText(R.string.sendfail).toString(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, null);
		
		
		
		if(isManager){
			infoItem.SetGroupAdmin(sid);
		} else {
			infoItem.RemoveGroupAdmin(sid);
		}
		// Registers this fragment with the shared admin message list, so onApply can also dismiss
		// the spinner.
		CMAdminMessageList.getInstance().setNotifyApply(this);
		startWait();
	}
	
	@Override
	public void onApply(AdminMessage am) {
		// Skips the work once the view is gone.
		if(getView() == null) {
			return;
		}
		cancelWait();
	}
	
}
