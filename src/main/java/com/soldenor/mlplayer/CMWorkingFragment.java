/*
 * Lists position courses in an XListView that supports pull-to-refresh and load-more.
 * WorkingAdapter is the adapter and also the data and list listener: LoadData asks a CMBrowser for
 * the first page, and onLoadMore asks for the next. OnUpdateDataFinish ends the wait indicator and
 * the list's refresh states. Tapping an item pops the fragment stack and passes the item to
 * SelectItem.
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

public class CMWorkingFragment extends BaseFragment {

	private WorkingAdapter mWorkingAdapter = null;

	private XListView mlistView = null;

	private CMBrowser mBrowser = null;

	public static CMWorkingFragment newInstance(String title) {
		CMWorkingFragment f = new CMWorkingFragment();
		Bundle b = new Bundle();
		b.putString("title", title);

		f.setArguments(b);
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
		Bundle extras = getArguments();
		if (extras != null) {
			setTitle(extras.getString("title"));
		}
		setLeftBack();
		setRightNaviNone();

		if (mWorkingAdapter == null) {
			mWorkingAdapter = new WorkingAdapter(getActivity(), "");
		}
		mlistView = (XListView) getView().findViewById(R.id.list);
		mWorkingAdapter = new WorkingAdapter(getActivity(), "");
		mlistView.setAdapter(mWorkingAdapter);
		mlistView.setOnItemClickListener(mClicklistener);
		mlistView.setXListViewListener(mWorkingAdapter);

		mlistView.setEmptyView(getEmptyLayout(1));

		// An empty adapter triggers the first request and a wait indicator, which
		// OnUpdateDataFinish cancels.
		if (mWorkingAdapter.getCount() <= 0) {
			mWorkingAdapter.LoadData();
			startWait();
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any request still running on mBrowser before the list is detached and cleared.
		if (mBrowser != null) {
			mBrowser.Cancel();
		}
		mlistView.setAdapter(null);
		mlistView = null;
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {

			if (mWorkingAdapter == null) {
				return;
			}

			((BaseActivity) getActivity()).PopFragments();
			TBrowserItem bi = (TBrowserItem) mlistView.getAdapter().getItem(
					position);
			if (bi != null) {
				mWorkingAdapter.SelectItem(bi);
			}
		}
	};

	public class WorkingAdapter extends ItemAdapter implements
			IMCommon.IMUpdateDataListener, XListView.IXListViewListener {

		public WorkingAdapter(Context c, String str) {
			super(c, str);
		}

		public void LoadData() {

			// The CMBrowser is created once and reused as the content handler. mBrowser mirrors it
			// so onDestroyView can cancel it.
			if (mWorkingAdapter.mContenthandler == null) {
				mWorkingAdapter.mContenthandler = new CMBrowser(this);
			}
			mBrowser = (CMBrowser) mWorkingAdapter.mContenthandler;

			mBrowser.RequestPisitionCourse();

			this.notifyDataSetChanged();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {

			// Runs for success and failure alike, so the wait indicator and both XListView
			// spinners always stop. Only results other than 0 and 4 show the network error toast.
			cancelWait();
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mWorkingAdapter.notifyDataSetChanged();

			if (Result != 0
					&& Result != 4) {
				Toast.makeText(getActivity(), getString(R.string.networkerr),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRefresh() {
			mWorkingAdapter.LoadData();
		}

		@Override
		public void onLoadMore() {
			// Asks for the next page only after LoadData has created the content handler.
			if (mContenthandler != null) {
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				mBrowser.RequestMore();
			}

		}

		/**
		 * Reports false before any handler exists. Afterwards more data is offered until the
		 * handler's IsEnd becomes true.
		 */
		@Override
		public boolean hasMore() {
			boolean ret = true;
			if (mContenthandler != null) {
				ret = !mContenthandler.IsEnd();
			} else {
				ret = false;
			}
			return ret;
		}

	}

}
