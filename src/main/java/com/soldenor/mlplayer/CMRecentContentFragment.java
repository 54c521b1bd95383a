/*
 * Lists the recent learning content and reloads it on pull-down or fetches more on pull-up.
 * CMRecentContent does the loading and reports back through OnUpdateDataFinish. It is also handed
 * to the adapter borrowed from CMFavoriteFragment as its mContenthandler. The loader and adapter
 * are created once and outlive the view, so a recreated view keeps its rows. Only an empty list
 * starts a load by itself. Tapping a row opens it through CMGlobal.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMRecentContent;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import me.maxwin.view.XListView;

/**
 * 学习记录：最近学习的内容，下拉刷新、上拉加载更多，点击继续学习。
 */
public class CMRecentContentFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, XListView.IXListViewListener {

	private XListView mlistView = null;
	private CMFavoriteFragment.ContentAdapter mAdapter = null;
	private CMRecentContent mRecent = null;

	/**
	 * The title travels in the arguments; onActivityCreated falls back to the mylearnfile string
	 * when it is missing or empty.
	 */
	public static BaseFragment newInstance(String title) {
		CMRecentContentFragment f = new CMRecentContentFragment();
		Bundle bd = new Bundle();
		bd.putString("title", title);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments may be null when the fragment was built without newInstance.
		String title = getArguments() == null ? null : getArguments().getString("title");
		if (title != null && title.length() > 0) {
			setTitle(title);
		} else {
			setTitle(R.string.mylearnfile);
		}
		setLeftBack();
		setRightNaviNone();

		// Created only once per fragment instance, so a view rebuilt from the back stack reuses
		// the same loader.
		if (mRecent == null) {
			mRecent = new CMRecentContent(this);
		}
		if (mAdapter == null) {
			mAdapter = new CMFavoriteFragment.ContentAdapter(getActivity(), false);
			// The adapter gets the same CMRecentContent through mContenthandler.
			mAdapter.mContenthandler = mRecent;
		}
		mlistView = (XListView) getView().findViewById(R.id.list);
		mlistView.setAdapter(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);
		mlistView.setXListViewListener(this);
		mlistView.setEmptyView(getEmptyLayout(1));
		mlistView.setOnItemClickListener(mClicklistener);

		// Only an empty list loads by itself; a recreated view keeps the rows it had.
		if (mAdapter.getCount() <= 0) {
			// Posted so the call waits until the list is attached. The runnable checks mlistView
			// again because onDestroyView may have cleared it first.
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
		if (mlistView != null) {
			// The adapter outlives the view, so it is detached here; Cancel then stops a pending
			// request for the destroyed screen.
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		if (mRecent != null) {
			mRecent.Cancel();
		}
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Object o = parent.getAdapter().getItem(position);
			if (o instanceof TBrowserItem) {
				CMGlobal.getInstance().NavgateItem(getActivity(), (TBrowserItem) o, -1);
			}
		}
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// A request can finish after the view is gone; the callback then does nothing.
		if (getView() == null || mlistView == null) {
			return;
		}
		// The callback does not say whether it ended a refresh or a load-more, so both indicators
		// are stopped.
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		mAdapter.notifyDataSetChanged();
		if (Result == 4) {
			// For result code 4, toastStr is set to the category_empty text before showCallbackMsg
			// runs.
			toastStr = getString(R.string.category_empty);
		}
		showCallbackMsg(Result);
	}

	@Override
	public void onRefresh() {
		// Any running request is cancelled first. When Update returns false no result is awaited,
		// so the header is stopped here.
		mRecent.Cancel();
		if (!mRecent.Update()) {
			mlistView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// RequestMore returning false means nothing was started, so the footer is closed at once.
		if (!mRecent.RequestMore()) {
			mlistView.stopLoadMore();
		}
	}

	@Override
	public boolean hasMore() {
		// No more pages are offered before the loader exists.
		return mRecent != null && !mRecent.IsEnd();
	}
}
