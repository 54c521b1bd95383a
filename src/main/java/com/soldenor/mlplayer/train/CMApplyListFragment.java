/*
 * Shows training sign-ups in three tabs (not applied, applied, over). A tab strip drives a view
 * pager whose MyAdapter lazily builds one CMApplyListInnerFragment for each entry in TABS. Each
 * inner fragment owns a CMTrainApplyList and binds it through CMApplyAdapter to a pull-to-refresh
 * XListView; it is told through OnUpdateDataFinish when a request completes, so it can stop the
 * spinners and redraw. Data requests go out only from the list's refresh and load-more callbacks.
 * The refresh header is shown when a page is selected, or after its view is created if the
 * selection came first.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMTrainApplyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMApplyListFragment extends BaseFragment {

	/**
	 * TABS entries are both the flag sent with each list request and the keys CMApplyAdapter
	 * compares against. TITLES must keep the same length and order, because MyAdapter pairs the
	 * two arrays by index.
	 */
	public final static String[] TABS = { "noapply", "applied", "over" };
	public final static int[] TITLES = { R.string.train_noapply, R.string.train_applied, R.string.train_over };
	/**
	 * Shared by every instance and filled only once, by onActivityCreated; CMApplyAdapter reads it
	 * by index when it draws rows.
	 */
	public static ArrayList<String> STATE;

	public static CMApplyListFragment newInstance(Bundle bd) {
		CMApplyListFragment f = new CMApplyListFragment();
		f.setArguments(bd);
		return f;
	}

	private PagerSlidingTabStrip rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
	private int mCurCheckPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager is used so the page fragments are nested in this fragment
		// rather than attached to the activity.
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());

		String mTitle = null;
		// A missing or empty "title" argument falls back to the default sign-up title, which is
		// what happens when CMMyTrainListFragment opens this with an empty Bundle.
		if (getArguments() != null)
			mTitle = getArguments().getString("title");
		if (mTitle == null || mTitle.length() == 0)
			setTitle(getString(R.string.train_apply));
		else
			setTitle(mTitle);

		// Inside CMMainUI no left navigation is shown; anywhere else it gets a back arrow.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else
			setLeftBack();

		rbgTab = (PagerSlidingTabStrip) getView().findViewById(R.id.tab_bar);
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		// mCurCheckPosition is only set at its declaration, so the pager opens on the first tab.
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));

		// Filled only while the static list is null, so later instances reuse the strings resolved
		// here. The add order matters: entries 0 to 2 are looked up by an applied item's GetIsPass
		// value, and entry 3 labels every row of the over tab.
		if (STATE == null) {

			STATE = new ArrayList<String>();
			STATE.add(getString(R.string.train_applied_auditing));
			STATE.add(getString(R.string.train_applied_success_tag));
			STATE.add(getString(R.string.train_applied_nopass1));
			STATE.add(getString(R.string.train_over));
		}

	}

	/**
	 * Keeps its own list of the pages it has created, so getItem returns the same fragment
	 * instance for a position on repeated calls.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			final int count = TITLES.length;
			for (int i = 0; i < count; i++) {
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

		private Fragment newItem(int position) {
			return CMApplyListInnerFragment.newInstance(TABS[position]);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// Reuse a page already built for this position; a null slot was only padded and still
			// needs to be created.
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null)
					return f;
			}

			// Pad with nulls so that set(position) is in range. For example, a first request for
			// position 2 on an empty list adds three nulls and then fills slot 2, while slots 0
			// and 1 stay null until they are asked for.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			return TABS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}

	}

	/**
	 * Holds one tab's list. Its flag, one of TABS, decides which sign-ups are requested and how
	 * rows are drawn, and it also receives the result of the info dialog it opens.
	 */
	public static class CMApplyListInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener,
			BaseActivity.OnFragmentResultListener {

		public static final int REUQEST_TO_INFO = 1;

		private XListView mListView = null;
		private String mFlag = null;
		private CMTrainApplyList mApplyList = null;
		private CMApplyAdapter mApplyAdapter = null;

		/**
		 * Set when onSelected runs before the view and adapter exist, so that onActivityCreated
		 * shows the refresh header instead.
		 */
		private boolean mNeedLoad = false;

		public static CMApplyListInnerFragment newInstance(String flag) {
			CMApplyListInnerFragment f = new CMApplyListInnerFragment();
			Bundle b = new Bundle();
			b.putString("flag", flag);
			f.setArguments(b);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle bd = getArguments();
			if (bd != null) {
				mFlag = bd.getString("flag");
			}

			// A missing flag falls back to the not-applied tab.
			if (mFlag == null)
				mFlag = CMApplyListFragment.TABS[0];

			mApplyList = new CMTrainApplyList();
			// The list reports completed requests back to this fragment through
			// OnUpdateDataFinish.
			mApplyList.SetListener(this);

			mListView = (XListView) getView().findViewById(R.id.list);
			mApplyAdapter = new CMApplyAdapter(getActivity(), mApplyList, mFlag);
			mListView.setAdapter(mApplyAdapter);
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(true);
			// The adapter also acts as the pull listener: a refresh requests this tab's flag
			// again, and pulling up asks for the next page.
			mListView.setXListViewListener(mApplyAdapter);
			mListView.setEmptyView(getEmptyLayout(1));
			mListView.setOnItemClickListener(this);

			if (mNeedLoad) {
				mNeedLoad = false;
				// Posted so the header is shown after layout; the null check covers a view
				// destroyed before the runnable runs.
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null)
							mListView.showHeadViewForRefresh();
					}
				});
			}

		}

		@Override
		public void onDestroyView() {
			// Pending requests are cancelled and the list is detached and nulled, which the posted
			// runnables check.
			if (mApplyList != null)
				mApplyList.Cancel();
			if (mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
			super.onDestroyView();
		}

		@Override
		protected void onSelected() {
			if (getView() != null && mApplyAdapter != null) {
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null)
							mListView.showHeadViewForRefresh();
					}
				});
			} else {
				mNeedLoad = true;
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Results can arrive after the view is torn down, so the UI is touched only while a
			// view exists.
			if (getView() != null) {
				mListView.stopLoadMore();
				mListView.stopRefresh();
				mApplyAdapter.notifyDataSetChanged();
				mListView.setDividerHeight(1);
				showCallbackMsg(Result);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list view's own adapter is asked rather than mApplyAdapter, so the position is
			// resolved the same way the click was, including any header row of the XListView.
			TTrainApplyItem item = (TTrainApplyItem) mListView.getAdapter().getItem(position);

			if (item != null) {
				// The selected item is shared through CMGlobal. The id comes from
				// CMApplyAdapter.getItemId, which is the row's index in mApplyList, and is passed
				// on as the third argument.
				CMGlobal.getInstance().mTrainUIData.applyItem = item;
				CMApplyInfoFragment f = CMApplyInfoFragment.newInstance(item.GetID(),
						0,
						(int) id);
				((BaseActivity) getActivity()).startDialogFragmentForResult(f, REUQEST_TO_INFO, this);
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			// A returned "index" extra names a row to drop through RemoveSuccessItem; a missing
			// intent or extra yields -1, which leaves the list unchanged.
			if (requestCode == REUQEST_TO_INFO) {
				int index = -1;
				if (data != null)
					index = data.getIntExtra("index", -1);
				if (index != -1) {
					mApplyList.RemoveSuccessItem(index);
				}
			}
		}

	}

	/**
	 * Adapts a CMTrainApplyList to list rows and also serves as the XListView pull listener. The
	 * context is held weakly so the adapter does not keep it alive.
	 */
	public static class CMApplyAdapter extends BaseAdapter implements XListView.IXListViewListener {

		public static class ViewHolder {
			TextView textTitle;
			TextView textTime;
			TextView textAddr;
			TextView textState;
		}

		private CMTrainApplyList mApplylist = null;
		private WeakReference<Context> mWeakCxt = null;
		private String mFlag = null;

		public CMApplyAdapter(Context cxt, CMTrainApplyList applyList, String flag) {
			mApplylist = applyList;
			mWeakCxt = new WeakReference<Context>(cxt);
			mFlag = flag;
		}

		@Override
		public int getCount() {
			return mApplylist.size();
		}

		@Override
		public Object getItem(int position) {
			TTrainApplyItem item = mApplylist.get(position);
			return item;
		}

		@Override
		public long getItemId(int position) {
			// The id is the row index, which onItemClick forwards to the info fragment.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates a row and caches its child views once per recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_train_apply, parent, false);

				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.title);
				holder.textTime = (TextView) convertView.findViewById(R.id.traintime);
				holder.textAddr = (TextView) convertView.findViewById(R.id.address);
				holder.textState = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TTrainApplyItem item = (TTrainApplyItem) getItem(position);

			holder.textTitle.setText(item.GetTitle());
			holder.textAddr.setText(item.GetAddress());
			// Visibility is reset on every bind because a recycled row may have been hidden by
			// another branch below.
			holder.textState.setVisibility(View.VISIBLE);
			holder.textAddr.setVisibility(View.VISIBLE);
			String time = item.GetTrainTime();

			// On the applied tab the status comes from STATE by GetIsPass, so that value must be 0
			// to 3, and the applied time replaces the train time. The over tab shows the fixed
			// entry 3 with the train time. Any other flag, including noapply, shows no status.
			if (mFlag.equalsIgnoreCase(TABS[1])) {
				String stateMsg = STATE.get(item.GetIsPass());
				if (stateMsg != null)
					holder.textState.setText(stateMsg);
				else
					holder.textState.setVisibility(View.GONE);
				time = item.GetAppliedTime();
				holder.textAddr.setVisibility(View.GONE);
			} else if (mFlag.equalsIgnoreCase(TABS[2])) {
				holder.textState.setText(STATE.get(3));
				holder.textAddr.setVisibility(View.GONE);
			} else {
				holder.textState.setVisibility(View.GONE);
				holder.textAddr.setVisibility(View.GONE);
			}
			holder.textTime.setText(time);

			return convertView;
		}

		@Override
		public void onRefresh() {
			// A refresh restarts the request for this tab's flag; load-more continues from where
			// the list left off.
			mApplylist.RequestTrainApplyList(mFlag);
		}

		@Override
		public void onLoadMore() {
			mApplylist.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// More pages are offered until the list reports that it has reached its end.
			return mApplylist != null && !mApplylist.IsEnd();
		}

	}

}
