/*
 * Shows the user's training sign-ins in two swipeable tabs, not yet signed in and signed in, each
 * a paged pull-to-refresh list. The outer fragment builds the pager and a title-bar scan button.
 * MyAdapter creates one CMSigninListInnerFragment per entry of TABS and passes it the tab's flag.
 * Each inner fragment owns a CMTrainSignInList, shows it through CMSigninAdapter and refreshes
 * when its tab is selected. Tapping a row opens CMSignInfoFragment for a result, and scan or
 * detail results come back through onFragmentResult, which removes a signed-in row or reloads the
 * list.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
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
import com.soldenor.mlplayer.business.CMTrainSignInList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMSignListFragment extends BaseFragment{
    /**
     * Takes the caller's bundle as is; an optional "title" string replaces the default title.
     */
    public static CMSignListFragment newInstance(Bundle bd){
        CMSignListFragment f = new CMSignListFragment();
        f.setArguments(bd);
        return f;
    }

    private PagerSlidingTabStrip rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
    /**
     * Flags sent with list requests and to each tab's fragment. TITLES is index-aligned with TABS,
     * so both arrays must keep the same length and order.
     */
    public static final String[] TABS = {"nosignin", "signin"};
    public static final int[] TITLES = {R.string.train_nosignin, R.string.train_signin};

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager is used because the tab pages are nested inside this
		// fragment.
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());
        String mTitle = null;
        if(getArguments() != null)
            mTitle = getArguments().getString("title");
        if(null == mTitle || mTitle.length() == 0)
            setTitle(getString(R.string.train_mysignin));
        else
            setTitle(mTitle);

		// Inside the main UI there is no back button; anywhere else the fragment gets one.
		if(getActivity() instanceof CMMainUI)
			setLeftNavNone();
		else
			setLeftBack();

        setRightNaviImg(R.drawable.top_button_scan);
        // The scan result goes to the currently visible tab's fragment. instantiateItem returns
        // the page already attached at that position, or creates it through getItem.
        setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                Bundle bd = new Bundle();
                // Unlike the scan on the detail screen, no id is put in the extras.
                bd.putInt("mode", 0);
                intent.putExtras(bd);
                ((BaseActivity) getActivity()).setmFragListener(
                        (CMSigninListInnerFragment)mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem()));
                ((BaseActivity) getActivity()).startActivityForResult(intent, CMSignInfoFragment.SCAN_CODE);
            }
        });

		rbgTab = (PagerSlidingTabStrip)getView().findViewById(R.id.tab_bar);
		mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		// mCurCheckPosition is 0, so the first tab (not signed in) opens first.
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));
	}

	private int mCurCheckPosition = 0;

	/**
	 * Pager adapter that caches the pages it creates in mFragments, indexed by position.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);

			// Titles are resolved once from TITLES, so getPageTitle needs no Context.
			int count = TITLES.length;
			for(int i = 0; i < count; i ++){
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

        private Fragment newItem(int position){
            Fragment fg = CMSigninListInnerFragment.newInstance(TABS[position]);
            return fg;
        }

		@Override
		public Fragment getItem(int position) {
            Fragment f;
            // Returns the cached fragment when one exists for this position.
            if(mFragments.size()>position)
            {
                f = mFragments.get(position);
                if(null != f)
                    return f;
            }
            // Pads the list with nulls up to position so that set() below stays in range. For
            // example, with size 0 and position 1 it adds two nulls, then slot 1 receives the new
            // fragment.
            for (int i = mFragments.size(); i <= position; i++) {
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
	 * List adapter over a CMTrainSignInList. It is also the XListView listener, so pull-to-refresh
	 * and load-more act on the same list object it displays.
	 */
	public static class CMSigninAdapter extends BaseAdapter implements XListView.IXListViewListener {
		private CMTrainSignInList mSigninlist = null;
		/**
		 * The context is held weakly; getView reads it through get() for inflation and strings.
		 */
		private WeakReference<Context> mWeakCxt = null;
        /**
         * Tab flag that decides the row layout and is sent with refresh requests.
         */
        private String mFlag = null;

		public CMSigninAdapter(Context cxt, CMTrainSignInList signList, String flag) {
			mSigninlist = signList;
			mWeakCxt = new WeakReference<>(cxt);
            mFlag = flag;
		}

		@Override
		public int getCount() {
			return mSigninlist.size();
		}

		@Override
		public Object getItem(int position) {
			TTrainSignInItem item = mSigninlist.get(position);
			return item;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position; onItemClick passes it on as the list index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if(convertView == null){
				convertView = LayoutInflater.from(mWeakCxt.get())
						.inflate(R.layout.li_train_apply, parent, false);
                holder = new ViewHolder();
                holder.textTitle = (TextView) convertView.findViewById(R.id.title);
                holder.textTime = (TextView) convertView.findViewById(R.id.traintime);
                holder.textAddr = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
                holder.textState = (TextView) convertView.findViewById(R.id.state);
			}else{
                holder = (ViewHolder) convertView.getTag();
            }

			TTrainSignInItem item = (TTrainSignInItem) getItem(position);

            // Signed-in rows show the signed-in label and the user's sign-in time. Other rows show
            // the training time instead, and the address ends up hidden in both cases.
            if(mFlag.equalsIgnoreCase("signin")){
                holder.textState.setVisibility(View.VISIBLE);
                String stateMsg = mWeakCxt.get().getString(R.string.train_signedin);
                holder.textState.setText(stateMsg);
                holder.textAddr.setVisibility(View.GONE);
                holder.textTime.setText(item.GetSignInTime());
            }else{
                holder.textAddr.setVisibility(View.VISIBLE);
                holder.textState.setVisibility(View.GONE);
                holder.textTime.setText(item.GetTime());
                holder.textAddr.setVisibility(View.GONE);
            }

            // Title and address are set for every row, so recycled rows never keep stale text.
            holder.textTitle.setText(item.GetTitle());
            holder.textAddr.setText(item.GetAddress());

			return convertView;
		}

        public static class ViewHolder{
            TextView textTitle;
            TextView textTime;
            TextView textAddr;
            TextView textState;
        }

		@Override
		public void onRefresh() {
			// Refresh requests this tab's flag again; results come back through the inner
			// fragment's OnUpdateDataFinish.
			mSigninlist.RequestTrainApplyList(mFlag);
		}

		@Override
		public void onLoadMore() {
			mSigninlist.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// Load-more is offered until the list reports its end.
			return mSigninlist != null && !mSigninlist.IsEnd();
		}
	}

	/**
	 * One tab's page: it owns the sign-in list, wires the adapter and handles row taps and
	 * results.
	 */
	public static class CMSigninListInnerFragment extends PageFragment
            implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener ,
            BaseActivity.OnFragmentResultListener{
		private XListView mListView = null;
        private String mFlag = "";
		private CMTrainSignInList mSignInList = null;
		private CMSigninAdapter mSigninAdapter = null;

        /**
         * Set when the tab is selected before its view or adapter exists, so the refresh runs once
         * onActivityCreated has built them.
         */
        private boolean mNeedLoad = false;


		public static CMSigninListInnerFragment newInstance(String flag) {
			CMSigninListInnerFragment f = new CMSigninListInnerFragment();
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
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

            Bundle bd = getArguments();
            if(null != bd){
                mFlag = bd.getString("flag");
                if(null == mFlag)
                    mFlag = "";
            }
			// The list object outlives view recreation, so it is created only once; its listener
			// is reset each time.
			if(mSignInList == null){
				mSignInList = new CMTrainSignInList();
			}
			mSignInList.SetListener(this);

			mListView = (XListView) getView().findViewById(R.id.list);
			mSigninAdapter = new CMSigninAdapter(getActivity(), mSignInList, mFlag);
			mListView.setAdapter(mSigninAdapter);
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(true);
			mListView.setXListViewListener(mSigninAdapter);
			// Shown when the list has no rows.
			mListView.setEmptyView(getEmptyLayout(1));
			mListView.setOnItemClickListener(this);

            // Deferred refresh from onSelected, posted so it runs after the view is attached.
            if(mNeedLoad){
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mListView != null)
                            mListView.showHeadViewForRefresh();
                    }
                });
            }
		}

		@Override
		public void onDestroyView() {
            // Stops pending list requests and detaches the adapter; a null mListView is what the
            // posted runnables check.
            if(null != mSignInList)
                mSignInList.Cancel();

			if(null != mListView){
				mListView.setAdapter(null);
				mListView = null;
			}

			super.onDestroyView();
		}

        /**
         * Runs when this tab becomes selected. It refreshes now if the view and adapter are ready;
         * otherwise it sets a flag so onActivityCreated does it.
         */
        @Override
        protected void onSelected() {
            if(getView() != null && mSigninAdapter!=null){
                mNeedLoad = false;

                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mListView != null)
                            mListView.showHeadViewForRefresh();
                    }
                });
            }else{
                mNeedLoad = true;
            }
        }

        @Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Results can arrive after the view is destroyed, when mListView is null; return early
			// then.
			if(getView() == null)
				return;

			mListView.stopLoadMore();
			mListView.stopRefresh();

            // The adapter reads the list object directly, so notifying is enough to show new rows.
            mSigninAdapter.notifyDataSetChanged();
            mListView.setDividerHeight(1);
			showCallbackMsg(Result);
		}

        /**
         * Request code for opening the detail fragment.
         */
        public static final int REUQEST_TO_INFO = 1;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read through the list view's adapter at the clicked position. The index
            // passed on is the row id, which CMSigninAdapter sets to its own position.
            TTrainSignInItem item = (TTrainSignInItem) mListView.getAdapter().getItem(position);
            if(null != item){
                // Stored for CMSignInfoFragment in mode 0, which reads it instead of loading.
                CMGlobal.getInstance().mTrainUIData.signinItem = item;
                CMSignInfoFragment f = CMSignInfoFragment.newInstance(item.GetID(), 0, (int)id);
                ((BaseActivity) getActivity()).startDialogFragmentForResult(f, REUQEST_TO_INFO, this);
            }
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, Intent data) {
            // Detail results change only the not-signed-in tab. Index -2 reloads the list, an
            // index of 0 or more removes that now signed-in row, and -1 or no data does nothing.
            if(requestCode == REUQEST_TO_INFO){
                if(mFlag.equals("nosignin")) {
                    int index = -1;
                    if(data != null)
                        index = data.getIntExtra("index", -1);
                    // -2: another sign-in was scanned, reload the whole list
                    if(index == -2){
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                if(mListView != null)
                                    mListView.showHeadViewForRefresh();
                            }
                        });
                    }
                    if(index >= 0)
                        mSignInList.RemoveSuccessItem(index);
                }
            }

            // A scan launched from the title bar reloads the not-signed-in list and opens the
            // scanned record in mode 1 with index -1.
            if(mFlag.equals("nosignin") && requestCode == CMSignInfoFragment.SCAN_CODE && resultCode == Activity.RESULT_OK){
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(mListView != null)
                            mListView.showHeadViewForRefresh();
                    }
                });
                String id = data.getStringExtra("signId");
                if(null != id && id.length() != 0){
                    CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                }
            }
        }

	}
}
