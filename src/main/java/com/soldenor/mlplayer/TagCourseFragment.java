/*
 * Shows a pull-to-refresh, load-more list of courses for one tag id, then leaves the screen when
 * an item is tapped. newInstance stores the title and id as arguments, and onActivityCreated reads
 * them back and wires an XListView to the inner TagAdapter. TagAdapter is both the list's gesture
 * listener and the CMBrowser's data listener. onRefresh cancels any running request and calls
 * LoadData, which asks the browser for the tag's courses, and OnUpdateDataFinish stops the
 * spinners and reports errors. mBrowser is shared so that onRefresh, onLoadMore, hasMore and
 * onDestroyView all reach the same request.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import me.maxwin.view.XListView;

public class TagCourseFragment extends BaseFragment {
    private TagAdapter mTagAdapter = null;
    private XListView mlistView = null;
    private CMBrowser mBrowser = null;

    /**
     * The tag id taken from the arguments and sent to RequestMarkClass on every LoadData; it stays
     * null when the fragment has no arguments.
     */
    private String stringId = null;

    /**
     * onActivityCreated reads both values back under these keys, and it calls equals on the title,
     * so pass an empty string rather than null to get the default title.
     */
    public static TagCourseFragment newInstance(String title,String strId){
        TagCourseFragment f = new TagCourseFragment();
        Bundle b = new Bundle();
        b.putString("title",title);
        b.putString("strId",strId);
        f.setArguments(b);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it, because the fragment manager adds it to
        // container; the layout must contain an XListView with id list.
        View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getArguments();

        if (extras != null) {
            String title = new String();
            String strId = new String();
            title = extras.getString("title");
            strId = extras.getString("strId");
            stringId = strId;
            // An empty title falls back to the default course title string.
            if (!title.equals("")) {
                setTitle(title);
            } else {
                setTitle(getString(R.string.courese_default));
            }
        }
        setLeftBack();
        setRightNaviNone();
        // The adapter outlives the view, since onDestroyView clears only the list reference, so
        // rows already loaded are kept when the view is rebuilt.
        if(mTagAdapter == null){
            mTagAdapter = new TagAdapter(getActivity(), "");
        }
        mlistView = (XListView) getView().findViewById(R.id.list);
        mlistView.setAdapter(mTagAdapter);
        mlistView.setOnItemClickListener(mClicklistener);
        mlistView.setPullLoadEnable(true);
        mlistView.setPullRefreshEnable(true);
        mlistView.setEmptyView(getEmptyLayout(1));
        mlistView.setXListViewListener(mTagAdapter);
        // Only an empty adapter triggers the first refresh. post waits until the list is attached,
        // and the null check covers the view being destroyed before the Runnable runs.
        if(mTagAdapter.getCount() <= 0){
            mlistView.post(new Runnable() {
                @Override
                public void run() {
                    if (mlistView != null) {
                        mlistView.showHeadViewForRefresh();
                    }
                }
            });
        }
    }
    @Override
    public void onDestroyView() {
        // The adapter is detached and the list reference cleared so the destroyed view is not
        // held; the posted Runnable checks for this null.
        if (mlistView != null) {
            mlistView.setAdapter(null);
            mlistView = null;
        }
        super.onDestroyView();
        // Cancels any request still running in the shared browser.
        if (mBrowser != null) {
            mBrowser.Cancel();
        }
    }
    private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
            // Pops the fragment first, then hands the tapped item, read from the list view's own
            // adapter, to SelectItem; a null item is ignored.
            if(mTagAdapter != null){
                ((BaseActivity) getActivity()).PopFragments();
                TBrowserItem  item  = (TBrowserItem)(mlistView.getAdapter().getItem(position));
                if (item != null) {
                    mTagAdapter.SelectItem(item);
                }
            }
        }
    };
    /**
     * Links the list and the browser: list gestures start browser requests, and browser callbacks
     * redraw the list.
     */
    public class TagAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, XListView.IXListViewListener{
        public TagAdapter(Context c, String str){
            super(c, str);
        }
        public void LoadData() {
            // The CMBrowser is created once, with this adapter as its listener, and kept in the
            // adapter's content handler; mBrowser points to the same object for cancelling and
            // paging.
            if(mTagAdapter.mContenthandler==null){
                mTagAdapter.mContenthandler = new CMBrowser(this);
            }
            mBrowser = (CMBrowser)mTagAdapter.mContenthandler;
            mBrowser.RequestMarkClass(stringId);

            // This redraw runs right away; the fetched rows arrive later through
            // OnUpdateDataFinish.
            this.notifyDataSetChanged();
        }
        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }
        @Override
        public void OnUpdateDataFinish(int Result) {
            // Both spinners are stopped because the callback does not say whether a refresh or a
            // load-more ended.
            mlistView.stopLoadMore();
            mlistView.stopRefresh();
            mTagAdapter.notifyDataSetChanged();
            // Result 0 shows no toast, 4 shows the category_empty text, and any other value shows
            // the network error; the list is redrawn in every case.
            if(Result!=0 && Result!=4){
                Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
            }else if(Result==4){
                Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
            }
        }
        private Object getView() {
            return null;
        }
        @Override
        public void onRefresh() {
            if(mBrowser != null){
                mBrowser.Cancel();
            }
            mTagAdapter.LoadData();
        }
        @Override
        public void onLoadMore() {
            mBrowser.RequestMore();
        }
        @Override
        public boolean hasMore() {
            return (mBrowser!=null	&& !mBrowser.IsEnd());
        }
    }
}
