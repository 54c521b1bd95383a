/*
 * Lets the user pick contacts to invite into the group room whose ID arrives as the "mID"
 * argument. The current occupants are loaded first through groupContacts into mGroupMemArray, so
 * existing members are listed without a checkbox. Recent contacts or search results are then
 * fetched through mContacts and shown in an XListView. Checking a row adds an avatar to
 * scrollviewContent and records it in viewHolder under the contact ID, and unchecking the row or
 * tapping the avatar removes it. viewHolder is the selection state: the commit bar shows while
 * avatars exist, and the invite button sends the comma-joined IDs through
 * TGroupInfoItem.InviteToGroup and closes the screen on success.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.maxwin.view.XListView;

public class CMInvitationMembersFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Holds the rows the adapter shows, either recent contacts or search hits; this fragment is
     * its listener, so its results arrive in OnUpdateDataFinish below.
     */
    private CMContacts mContacts = new CMContacts(this);
    private ContactsAdapter mAdapter = null;
    private XListView mList = null;
    private AutoCompleteTextView mName = null;
    /**
     * Selected contact ID to avatar view in the strip; isAdd, the invite button and both removal
     * paths read or change this map.
     */
    private Map<String, ImageView> viewHolder = null;
    private LinearLayout scrollviewContent;
    private Button applyCommit;
    private LinearLayout layoutDisc;

    /**
     * 新建fragment
     */
    public static CMInvitationMembersFragment newInstance(int nSelectMode, int nSelPower, String mID) {
        // Only "mID" is read in this fragment, as the room whose occupants are loaded and to which
        // invitations are sent.
        final CMInvitationMembersFragment f = new CMInvitationMembersFragment();
        final Bundle args = new Bundle();
        args.putInt("selectmode", nSelectMode);
        args.putInt("power", nSelPower);
        args.putString("mID", mID);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ui_invitation, container, false);
    }

    /**
     * 初始化界面等
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.invitation);
        setLeftBack();
        setRightNaviNone();
        // Must be looked up before setBtClickable(false) below, because that call changes this
        // layout's visibility.
        mLayoutApplay = (LinearLayout) getView().findViewById(R.id.linearLayoutcontent);
        viewHolder = new HashMap<String, ImageView>();
        scrollviewContent = (LinearLayout) getView().findViewById(R.id.scrollviewcontent);

        applyCommit = (Button) getView().findViewById(R.id.applycommit);
        applyCommit.setOnClickListener(InviteListener);
        setBtClickable(false);

        layoutDisc = (LinearLayout) getView().findViewById(R.id.discription);

        mSearchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);
        mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);
        mSearchLayout.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.GONE);
        // Tapping the search entry swaps to the edit layout, focuses the input and toggles the
        // soft keyboard.
        mSearchLayout.findViewById(R.id.messageSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchLayout.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.VISIBLE);
                mName.setFocusable(true);
                mName.setFocusableInTouchMode(true);
                mName.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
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

        // mName is assigned after the click listeners above reference it; that works because those
        // listeners run only on later clicks.
        mName = (AutoCompleteTextView) mEditLayout.findViewById(R.id.edit);
        mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CMGlobal.HideIME(getActivity(), mName);
                String sKey = mName.getText().toString().trim();
                if (sKey.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
                } else {
                    RequestSearch();
                }

                // Returning true consumes the editor action, so the keyboard action is not handled
                // further.
                return true;
            }
        });
        mName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // temp keeps the latest query so QuikeRequestSearch and the occupant callback can
                // reuse it.
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-queries: clearing the text returns to recent contacts, and any
                // other text runs a quick search.
                if (s.length() == 0) {
                    RequestRecent();
                } else {
                    QuikeRequestSearch();
                }
            }
        });

        mList = (XListView) getView().findViewById(R.id.listSearch);
        mList.setVisibility(View.VISIBLE);
        // Paging by pull-up is on and pull-to-refresh is off; the adapter's onRefresh only stops
        // the refresh animation.
        mList.setPullLoadEnable(true);
        mList.setPullRefreshEnable(false);
        mAdapter = new ContactsAdapter(getActivity());
        mList.setAdapter(mAdapter);
        mList.setXListViewListener(mAdapter);
        // Created only when absent, so a recreated view keeps the existing map until loadGroupMem
        // refills it.
        if (mGroupMemArray == null) {
            mGroupMemArray = new HashMap<String, TContactsItem>();
        }
        loadGroupMem();

    }

    CMContacts groupContacts;
    ImageButton mBtnClear;
    HashMap<String, TContactsItem> mGroupMemArray;
    LinearLayout mSearchLayout;
    LinearLayout mEditLayout;
    LinearLayout mLayoutApplay;
    /**
     * Creates groupContacts once with its own listener and requests the room's occupants. When
     * they arrive, the listener rebuilds mGroupMemArray by contact ID and then runs the pending
     * query from temp, or loads recent contacts. This way rows for existing members can hide their
     * checkbox before the list fills.
     */
    private void loadGroupMem() {
        if (groupContacts == null) {
            groupContacts = new CMContacts(new IMCommon.IMUpdateDataListener() {
                @Override
                public void OnUpdateDataProgress(int nPercent) {

                }

                @Override
                public void OnUpdateDataFinish(int Result) {
                    // Results that arrive after the view is destroyed are dropped.
                    if (getView() != null) {
                        cancelWait();
                        int count = groupContacts.size();
                        // Cleared before refilling so people who have left the room are no longer
                        // treated as members.
                        mGroupMemArray.clear();
                        for (int i = 0; i < count; i++) {
                            TContactsItem tmp = groupContacts.get(i);
                            mGroupMemArray.put(tmp.GetID(), tmp);
                        }
                        if (temp != null && temp.toString().length() > 0) {
                            mContacts.QuickSearch(temp.toString());
                        } else {
                            RequestRecent();
                        }
                        showCallbackMsg(Result);
                    }
                }
            });
        }
        // The wait indicator starts only when RequestOccupantsList returns true; the callback
        // above cancels it.
        if (groupContacts.RequestOccupantsList(getArguments().getString("mID"))) {
            startWait();
        }
    }

    /**
     * 回收资源
     */
    @Override
    public void onDestroyView() {
        // Detaches the adapter and drops the list before the view hierarchy goes away.
        if (mList != null) {
            mList.setAdapter(null);
            unregisterForContextMenu(mList);
            mList = null;
        }

        super.onDestroyView();

        if (mContacts != null) {
            // Cancels outstanding contact requests once the view is gone.
            mContacts.Cancel();
        }
        if (viewHolder != null) {
            // The avatar views belong to the destroyed layout, so the selection map is emptied
            // with it.
            viewHolder.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the invite listener on the shared CMAdminMessageList instance when the fragment
        // is destroyed.
        CMAdminMessageList.getInstance().setInviteListener(null);
    }

    /**
     * listview适配器
     */
    private class ContactsAdapter extends BaseAdapter implements XListView.IXListViewListener {
        protected LayoutInflater mInflater = null;

        /**
         * 构造函数
         */
        public ContactsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * 获得View
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_invatation, null);
            }
            final TContactsItem item = (TContactsItem) getItem(position);

            final CheckBox choice = (CheckBox) WebImageCache.get(convertView, R.id.choice);
            final TextView info = (TextView) WebImageCache.get(convertView, R.id.info);
            final ImageView leftImage = (ImageView) WebImageCache.get(convertView, R.id.leftimage);
            final TextView name = (TextView) WebImageCache.get(convertView, R.id.name);
            final TextView org_dep = (TextView) WebImageCache.get(convertView, R.id.org_dep);

            WebImageCache.getInstance().loadBitmap(leftImage, item.GetIcon(), R.drawable.image_defuser);
            // The listener is replaced before setChecked below, so updating a recycled row fires
            // this item's handler and not the previous item's. The isAdd guards make that call a
            // no-op.
            choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The isAdd checks keep viewHolder and the avatar strip in step: checking an
                    // ID that is already added, or unchecking one that is absent, changes nothing.
                    if (isChecked) {
                        if (!isAdd(item.GetID())) {
                            addImageView(item.GetID(), item.GetIcon());
                        }
                    } else {
                        if (isAdd(item.GetID())) {
                            removeImageView(item.GetID());
                        }
                    }
                }
            });
            if (isAdd(item.GetID())) {
                choice.setChecked(true);
            } else {
                choice.setChecked(false);
            }
            name.setText(item.GetName());
            org_dep.setText(item.GetOrg() + " " + item.GetDep());
            // Contacts already in the room get no checkbox and so cannot be selected again.
            if (mGroupMemArray.get(item.GetID()) != null) {
                choice.setVisibility(View.GONE);
            } else {
                choice.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox ch = (CheckBox) v.findViewById(R.id.choice);
                    // A tap anywhere on the row toggles the checkbox, but only for selectable rows
                    // with a visible checkbox.
                    if (ch.getVisibility() != View.GONE) {
                        if (ch.isChecked()) {
                            ch.setChecked(false);
                        } else {
                            ch.setChecked(true);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * 获取数
         */
        public int getCount() {
            // Reports 0 when mContacts is null, so the list shows no rows.
            return mContacts == null ? 0 : mContacts.size();
        }

        /**
         * 获取对应项
         */
        public Object getItem(int position) {
            return mContacts.get(position);
        }

        /**
         * 获取ID
         */
        public long getItemId(int position) {
            // The position doubles as the item ID; rows have no stable IDs.
            return position;
        }

        /**
         * 刷新
         */
        public void onRefresh() {
            mList.stopRefresh();
        }

        /**
         * 请求更多纪录
         */
        public void onLoadMore() {
            // The wait starts only when RequestMore returns true; OnUpdateDataFinish cancels it
            // and ends the load-more state.
            if (mContacts.RequestMore()) {
                startWait();
            }
        }

        /**
         * 是否有更多
         */
        public boolean hasMore() {
            return mContacts != null && !mContacts.IsEnd();
        }
    }

    /**
     * 搜索按键
     */
    public void onClick(View v) {
        // Does the same check as the editor action: an empty trimmed query shows a toast instead
        // of searching.
        CMGlobal.HideIME(getActivity(), mName);
        String sKey = mName.getText().toString().trim();
        if (sKey.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
        } else {
            RequestSearch();
        }

    }

    /**
     * 发出搜索请求
     */
    private void RequestSearch() {
        String sKey = mName.getText().toString().trim();
        mContacts.QuickSearch(sKey);
        CMGlobal.HideIME(getActivity(), mName);
    }
    /**
     * Shows the description panel and asks mContacts for recent contacts; the rows arrive through
     * OnUpdateDataFinish.
     */
    private void RequestRecent() {
        layoutDisc.setVisibility(View.VISIBLE);
        mContacts.getRecentContacts();
    }

    private void QuikeRequestSearch(){

        // Hides the description and clears the empty view, so no "no results" placeholder flashes
        // while typing; OnUpdateDataFinish sets it again.
        layoutDisc.setVisibility(View.GONE);
        mList.setEmptyView(null);
        // If the occupants are not loaded yet, they are reloaded first, and their callback then
        // runs QuickSearch with temp. Otherwise the search runs at once.
        if (groupContacts == null || groupContacts.size() == 0) {
            loadGroupMem();
        } else {
            mContacts.QuickSearch(temp.toString());
        }
    }

    /**
     * 搜索完成
     */
    public void OnUpdateDataFinish(int Result) {
        // The wait is cancelled even when the view is gone, so the indicator does not stay on.
        cancelWait();
        if (getView() == null)
            return;

        mList.stopRefresh();
        mList.stopLoadMore();
        // The empty view is set only after a result arrives; QuikeRequestSearch clears it before
        // each new query.
        mList.setEmptyView(getEmptyLayout(1));

        // Results 0 and 4 refresh the rows, and 8 shows the network error toast formatted with the
        // contacts label. Any other code leaves the list as it was.
        if ((Result == 0) || (Result == 4)) {
            mAdapter.notifyDataSetChanged();
        } else if (Result == 8) {
            Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.contacts)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理进度
     */
    public void OnUpdateDataProgress(int nPercent) {

    }

    private View.OnClickListener InviteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Builds a group item for this room and sends the selected IDs. The listener shows the
            // server message and stays on any non-zero result; on 0 it closes the screen and
            // toasts success.
            TGroupInfoItem groupitem = new TGroupInfoItem();
            groupitem.SetListener(new IMCommon.IMUpdateDataListener() {
                @Override
                public void OnUpdateDataProgress(int nPercent) {

                }

                @Override
                public void OnUpdateDataFinish(int Result) {
                    if (getView() != null) {
                        cancelWait();
                        if (Result != 0) {
                            showCallbackMsg(Result);
                            return;
                        }
                        finish();
                        Toast.makeText(getActivity(), getString(R.string.invitation_success), Toast.LENGTH_SHORT).show();
                    }
                }

            }, null);
            String roomID = getArguments().getString("mID");
            groupitem.SetID(roomID);
            StringBuilder builder = new StringBuilder();
            // Joins the selected IDs with commas and then drops the trailing comma; for example,
            // keys u1 and u2 give "u1,u2," and then "u1,u2".
            Set<String> set = viewHolder.keySet();
            for (String tempkey : set) {
                builder.append(tempkey + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            groupitem.InviteToGroup(builder.toString());
            startWait();
        }
    };
    private CharSequence temp;
    private View.OnClickListener onCancelListener = new View.OnClickListener() {

        // Tapping an avatar removes it from the strip and hides the commit bar once the strip is
        // empty. It also drops the map entry whose value is this same view (matched by identity,
        // not by ID). Finally it refreshes the list so the row's checkbox redraws unchecked.
        @Override
        public void onClick(View view) {
            scrollviewContent.removeView(view);
            if (scrollviewContent.getChildCount() == 0)
                setBtClickable(false);
            Set<Map.Entry<String, ImageView>> set = viewHolder.entrySet();
            Iterator<Map.Entry<String, ImageView>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ImageView> em = iterator.next();
                ImageView tmpview = em.getValue();
                if (tmpview == view) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    iterator.remove();
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Scans every key and matches the ID ignoring case, so for example "ABC" counts as selected
     * when "abc" was added.
     */
    public boolean isAdd(String id) {
        boolean exit = false;
        Set<String> set = viewHolder.keySet();
        for (String tempkey : set) {
            if (tempkey.equalsIgnoreCase(id)) {
                exit = true;
                break;
            }
        }
        return exit;
    }

    // 添加左边View
    public void addImageView(String id, String url) {
        // Creates a square avatar sized by the invitation_image dimension, with a right margin,
        // loaded from url with the default user image as fallback. Tapping it runs
        // onCancelListener.
        ImageView imageview = new ImageView(getActivity());
        imageview.setOnClickListener(onCancelListener);
        imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.invitation_image), getResources().getDimensionPixelSize(R.dimen.invitation_image));
        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.imageview_marginright), 0);

        imageview.setLayoutParams(params);
        WebImageCache.getInstance().loadBitmap(imageview, url, R.drawable.image_defuser);
        scrollviewContent.addView(imageview);
        viewHolder.put(id, imageview);
        // Any selection shows the commit bar.
        setBtClickable(true);
    }

    // 删除左边View
    public void removeImageView(String id) {
        // Removes the view only when the ID has one, then hides the commit bar if the strip is now
        // empty.
        if (viewHolder.get(id) != null) {
            scrollviewContent.removeView(viewHolder.get(id));
            viewHolder.remove(id);
        }

        if (scrollviewContent.getChildCount() == 0)
            setBtClickable(false);
    }

    /**
     * Shows or hides the commit bar layout; the button's enabled state is not changed.
     */
    public void setBtClickable(boolean flag) {
        if (flag) {
            mLayoutApplay.setVisibility(View.VISIBLE);
        } else {
            mLayoutApplay.setVisibility(View.GONE);
        }
    }
}
