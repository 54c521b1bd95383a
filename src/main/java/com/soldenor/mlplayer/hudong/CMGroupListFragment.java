/*
 * Shows the user's groups inside a parent CMInteractiveFragment, reading every row straight from
 * the CMMyGroup singleton, which also does the fetching. onActivityCreated wires the list, empty
 * view, search header and adapter, and registers this fragment as the CMMyGroup listener so
 * updateFinish can stop the pull-refresh spinner and redraw after a fetch. onResume starts a fetch
 * when the cache is empty or stale, and onPause clears isresume so refreshList refuses to fetch
 * while paused. A tap opens the group chat directly when mode is 0; otherwise it first asks for a
 * message in a dialog built from the parent's arguments and passes them on to the chat.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import me.maxwin.view.XListView;

public class CMGroupListFragment extends PageFragment implements CMMyGroup.MyGroupListener,
        CMAdminMessageList.IMNotifyApply {

    MyListAdapter mAdapter = null;
    XListView mListView = null;
    TextView textView = null;
    /**
     * Read from the parent's "mode" argument; 0 opens the chat on tap, and any other value shows
     * the message dialog first. It stays 0 when the parent has no arguments.
     */
    int mode = 0;
    private LinearLayout layout;

    public static CMGroupListFragment newInstance() {
        CMGroupListFragment fragment = new CMGroupListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_interactivelist, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (XListView) getView().findViewById(R.id.list);
        textView = (TextView) getView().findViewById(R.id.browser_nullp);
        textView.setText(getString(R.string.group_nothing));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.list_groupempty_fg);
        mListView.setEmptyView(textView);
        // Assumes a parent fragment exists; only its arguments are checked for null.
        if (getParentFragment().getArguments() != null) {
            mode = getParentFragment().getArguments().getInt("mode");
        }
        // The header is added before setAdapter, which older ListView versions require.
        View head = LayoutInflater.from(getActivity()).inflate(R.layout.ui_interactive_search_top, null);// 添加头部搜索
        mListView.addHeaderView(head);
        layout = (LinearLayout) head.findViewById(R.id.messageSearch);// 搜索按钮
        // The parent plays its search animation first and then calls searchClick, which pushes the
        // search page as a dialog.
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CMInteractiveFragment) getParentFragment()).goSearchAnim(new CMInteractiveFragment.OnSearchClick() {

                    @Override
                    public void searchClick() {
                        CMInteractiveSearchFragment fragment = CMInteractiveSearchFragment.newInstance(0, null);
                        ((BaseActivity) getActivity()).PushFragmentToDialogs(fragment);
                    }
                });

            }
        });

        // The adapter holds no data of its own and only reads CMMyGroup, so one instance is reused
        // when the view is recreated.
        if (mAdapter == null) {
            mAdapter = new MyListAdapter(getActivity());
        }
        // This listener stays registered until onDestroy, which outlives the view, so updateFinish
        // must check getView() and mListView.
        CMMyGroup.getInstance().setListener(this);
        mListView.setXListViewListener(mAdapter);

        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemListener);

    }

    public void onDestroy() {
        // Clears both singleton callbacks so they keep no reference to a destroyed fragment.
        CMAdminMessageList.getInstance().setNotifyApply(null);
        CMMyGroup.getInstance().setListener(null);
        super.onDestroy();
    }

    public void onDestroyView() {
        // After this, mListView is null, which updateFinish and selectFirstOfList check for.
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        isresume = true;
        if (mAdapter != null) {
            // Redraws from whatever CMMyGroup holds now, including changes made while paused.
            mAdapter.notifyDataSetChanged();
        }
        // The fetched result arrives later through updateFinish.
        if (CMMyGroup.getInstance().size() == 0 || CMMyGroup.getInstance().isShouldBeRefresh()) {
            CMMyGroup.getInstance().requestGroupList();

        }
        super.onResume();

    }

    /**
     * True only between onResume and onPause; refreshList reads it.
     */
    boolean isresume = false;

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Goes through the list's own adapter because position counts header rows; a tap on a
            // header yields null here, and the check below skips it.
            final TGroupInfoItem infoItem = (TGroupInfoItem) mListView.getAdapter().getItem(position);
            if (infoItem != null) {
                if (mode == 0) {
                    RoomInfoWrap infoWrap = new RoomInfoWrap(infoItem);
                    CMChatFragment fragment = CMChatFragment.newInstance(1, null, infoWrap);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else {
                    final EditText editText = (EditText) LayoutInflater.from(getActivity()).inflate(
                            R.layout.edit_applygroup, null);
                    editText.setFocusable(true);
                    editText.requestFocus();
                    editText.setHint(getString(R.string.speakingsomething));
                    // In this branch the arguments are expected to exist, since a non-zero mode
                    // was read from them.
                    Bundle bd = getParentFragment().getArguments();
                    String imagestr = bd.getString("image");
                    String desc, title;

                    // Falls back to "question" for the text and to the "name" value plus the
                    // qadetail string for the title.
                    if (bd.containsKey("desc")) {
                        desc = bd.getString("desc");
                    } else {
                        desc = bd.getString("question");

                    }
                    if (bd.containsKey("title")) {
                        title = bd.getString("title");
                    } else {
                        title = bd.getString("name") + getString(R.string.qadetail);

                    }
                    // The presence of "qaimage" chooses which placeholder the dialog image uses.
                    boolean isQAShare = bd.containsKey("qaimage");
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE).setCustomImageUrl(imagestr,
                            isQAShare ? R.drawable.image_chatqashare_fg : R.drawable.image_defcoursebig)
                            .setTitleText(title).setContentText(desc).addView(editText)
                            .setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.OK))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    CMChatFragment fragment = CMChatFragment.newInstance(1, null,
                                            new RoomInfoWrap(infoItem));
                                    Bundle bundle = fragment.getArguments();
                                    // The chat fragment receives all of the parent's argument keys
                                    // alongside its own.
                                    bundle.putAll(getParentFragment().getArguments());
                                    // The typed message, or an empty string when nothing was
                                    // typed.
                                    bundle.putString(
                                            "content",
                                            (editText.getText().toString().equalsIgnoreCase("") || editText.getText() == null) ? ""
                                                    : editText.getText().toString());
                                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                                    // Closes this page once the chat has been pushed.
                                    finish();
                                }
                            }).show();
                }
            }

        }
    };
    @Override
    public void onApply(AdminMessage am) {

        // Does nothing beyond the activity check.
        if(getActivity() == null){
            return;
        }
    }

    @Override
    public void updateFinish(int Result) {

        // This may arrive after the view is gone, because the listener is kept until onDestroy.
        if (getView() == null) {
            return;
        }

        if (mAdapter != null && mListView != null) {
            mListView.stopRefresh();
            mAdapter.notifyDataSetChanged();
        }
        // The result message is shown only while the chat connection flag is set.
        if (CMChatList.getInstance().isConnected) {
            showCallbackMsg(Result);
        }
    }

    /**
     * Returns true when a fetch was requested, not when it succeeded; it returns false while
     * paused or when there is no view.
     */
    public boolean refreshList() {
        if (!isresume) {
            return false;
        }

        if (getView() == null) {
            return false;
        }

        CMMyGroup.getInstance().requestGroupList();
        return true;
    }

    @Override
    protected void onSelected() {
    }

    @Override
    public void onPause() {
        isresume = false;
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Records this as the parent's current inner fragment each time it becomes visible.
        if (isVisibleToUser && getParentFragment() != null
                && getParentFragment() instanceof CMInteractiveFragment) {

            ((CMInteractiveFragment) getParentFragment()).currentInnerFragment = this;
        }
    }

    /**
     * 选中列表第一个
     **/
    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
        // Position 0 counts header rows, so this scrolls to the very top.
        if (mListView != null && mListView.getAdapter().getCount() > 0) {
            mListView.setSelection(0);
        }
    }

    /**
     * Also acts as the XListView pull listener, so a pull gesture triggers a CMMyGroup fetch.
     */
    class MyListAdapter extends BaseAdapter implements XListView.IXListViewListener {

        LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return CMMyGroup.getInstance().size();
        }

        @Override
        public Object getItem(int position) {

            return CMMyGroup.getInstance().getItem(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentHolder holder;

            // Standard holder reuse: a new row is inflated only when no recycled view is offered.
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = mInflater.inflate(R.layout.li_group, null);
                holder.leftImg = (ImageView) convertView.findViewById(R.id.defaultimage);
                holder.textView = (TextView) convertView.findViewById(R.id.textview);
                convertView.setTag(holder);
            } else {
                holder = (ContentHolder) convertView.getTag();
            }
            TGroupInfoItem item = (TGroupInfoItem) getItem(position);
            holder.textView.setText(item.GetName());
            // Passes image_defgroup_fg as the default image for the group icon.
            WebImageCache.getInstance().loadBitmap(holder.leftImg, item.GetIconUrl(), R.drawable.image_defgroup_fg);
            return convertView;
        }

        @Override
        public void onRefresh() {
            // When the request reports false, the spinner is stopped here instead of waiting for
            // updateFinish.
            if (!CMMyGroup.getInstance().requestGroupList()) {
                mListView.stopRefresh();
            }

        }

        /**
         * Load-more does nothing, and hasMore returns false, because the whole list comes in one
         * fetch.
         */
        @Override
        public void onLoadMore() {

        }

        @Override
        public boolean hasMore() {
            return false;
        }

        private class ContentHolder {
            ImageView leftImg;
            TextView textView;
        }
    }

}
