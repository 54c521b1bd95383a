/*
 * Lists the user's trainings in a pull-to-refresh XListView backed by a CMMyTrainList, which
 * StartLoad creates lazily on the first refresh. Because the list starts empty, onActivityCreated
 * posts a call to show the refresh header. The adapter's onRefresh calls StartLoad, and
 * OnUpdateDataFinish stops the spinners and redraws when a request completes. An empty list shows
 * a link that opens the sign-up tabs. Tapping a row stores the item in CMGlobal and opens its
 * tab-strip detail, and mode 1 hides the title bar.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.business.CMMyTrainList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

public class CMMyTrainListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {

	/**
	 * Cached child views of one recycled row.
	 */
	public static class ViewHolder {
		TextView textTitle;
		ImageView leftImg;
	}

	public static CMMyTrainListFragment newInstance() {
		CMMyTrainListFragment f = new CMMyTrainListFragment();
		Bundle bd = new Bundle();
		bd.putInt("mode", 0);
		f.setArguments(bd);
		return f;
	}

	public static CMMyTrainListFragment newInstance(int mode) {
		CMMyTrainListFragment f = new CMMyTrainListFragment();
		Bundle bd = new Bundle();
		bd.putInt("mode", 1);
		f.setArguments(bd);
		return f;
	}

	View titleView;
	XListView mlistView = null;
	TrainListAdapter mAdapter = null;
	CMMyTrainList mTrainList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	private int mode = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments is read without a null check, so this fragment must be created through one
		// of the newInstance factories.
		mode = getArguments().getInt("mode", 0);
		setTitle(R.string.my_train);
		if (getActivity() instanceof CMMainUI)
			setLeftNavNone();
		else {
			setLeftBack();
		}

		titleView = getView().findViewById(R.id.titlebar);
		// Mode 1 embeds the list without its own title bar.
		if (mode == 1) {
			titleView.setVisibility(View.GONE);
		}
		mlistView = (XListView) getView().findViewById(R.id.list);
		mAdapter = new TrainListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);
		initEmptyView();
		// On a first creation mTrainList is null, so the count is 0 and loading starts through the
		// refresh header. If the view is rebuilt while rows are already held, no reload is
		// triggered.
		if (mAdapter != null && mAdapter.getCount() == 0) {
			mlistView.post(new Runnable() {
				@Override
				public void run() {
					if (mlistView != null)
						mlistView.showHeadViewForRefresh();
				}
			});

		}

	}

	private void initEmptyView() {
		// The empty view is added to the list's parent because setEmptyView only toggles the
		// visibility of a view that is already in the layout; it stays hidden until the list finds
		// itself empty.
		LinearLayout emptyview = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ui_emptytrain, mlistView, false);
		emptyview.setVisibility(View.GONE);

		((ViewGroup) mlistView.getParent()).addView(emptyview);
		mlistView.setEmptyView(emptyview);
		TextView textToApply = (TextView) emptyview.findViewById(R.id.nowtoapply);
		textToApply.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		textToApply.getPaint().setAntiAlias(true);// 抗锯齿
		textToApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty Bundle makes CMApplyListFragment fall back to its default title.
				BaseFragment f = CMApplyListFragment.newInstance(new Bundle());
				((BaseActivity) getActivity()).PushFragmentToDetails(f);
			}
		});

	}

	@Override
	protected void emptyRefresh() {
		// A retry from the empty view goes through the same refresh header as the first load.
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// The list is detached and nulled so posted runnables skip it, and then pending requests
		// are cancelled.
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		if (mTrainList != null)
			mTrainList.Cancel();
		super.onDestroyView();
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The wait indicator is dismissed even if the view is gone, but the list is touched only
		// while both the view and the list exist.
		cancelWait();

		if (getView() != null) {
			if (mlistView != null) {
				mlistView.setDividerHeight(1);
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
			}
			mAdapter.notifyDataSetChanged();
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	private class TrainListAdapter extends BaseAdapter implements XListView.IXListViewListener {

		private WeakReference<Context> mWeakCxt = null;

		public TrainListAdapter(Context context) {
			mWeakCxt = new WeakReference<Context>(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_group, parent, false);
				holder = new ViewHolder();
				holder.leftImg = (ImageView) convertView.findViewById(R.id.defaultimage);
				holder.textTitle = (TextView) convertView.findViewById(R.id.textview);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TMyTrainItem item = (TMyTrainItem) getItem(position);
			holder.textTitle.setText(item.GetTitle());
			WebImageCache.getInstance().loadBitmap(holder.leftImg, item.GetIcon(), R.drawable.image_deftrain_fg);

			return convertView;
		}

		@Override
		public int getCount() {
			// Zero until StartLoad creates the list.
			return mTrainList == null ? 0 : mTrainList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTrainList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onRefresh() {
			StartLoad();
		}

		@Override
		public void onLoadMore() {
			// Relies on StartLoad having already created mTrainList; hasMore returns false while
			// it is null.
			mTrainList.RequestMore();
		}

		@Override
		public boolean hasMore() {
			return mTrainList != null && !mTrainList.IsEnd();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		TMyTrainItem item = (TMyTrainItem) mlistView.getAdapter().getItem(position);

		if (item != null) {
			// Stored in CMGlobal so detail screens such as CMMyTrainInfoFragment can read it; only
			// the ID is passed to the tab-strip fragment.
			CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
			BaseFragment f;
			f = CMMyTrainTabStripFragment.newInstance(item.GetID(), 0, false);
			((BaseActivity) getActivity()).PushFragmentToDetails(f);
		}

	}

	public void StartLoad() {
		// The same list is reused across refreshes, and the listener is set each time so results
		// come back to this fragment.
		if (mTrainList == null)
			mTrainList = new CMMyTrainList();
		mTrainList.SetListener(this);
		mTrainList.RequestTrainApplyList();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When shown inside CMBrowserNewFragment, this fragment registers itself as that parent's
		// current inner page.
		if (isVisibleToUser && getParentFragment() != null && getParentFragment() instanceof CMBrowserNewFragment)
			((CMBrowserNewFragment) getParentFragment()).currentInnerFragment = this;

	}

	@Override
	public void selectFirstOfList() {
		super.selectFirstOfList();
		// Scrolls to the top only when the list has rows.
		if (mlistView != null && mlistView.getAdapter().getCount() > 0)
			mlistView.setSelection(0);
	}

}
