/*
 * Shows one training as a row of tabs, each hosting a child fragment chosen by the tab's type.
 * With mode 0 the training item cached in CMGlobal is reused; otherwise, or when no item is
 * cached, an item is built from the "id" argument and requested. OnUpdateDataFinish caches the
 * loaded item and calls updateUi. updateUi parses the item's tab list into mTabTitles and attaches
 * MyAdapter. MyAdapter builds and keeps one fragment per tab position. When the "flag" argument is
 * true, the pager opens on the Group tab.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMExamCenterFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.CMSurveyListFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.RoomInfoWrap;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.util.ArrayList;
import java.util.List;

public class CMMyTrainTabStripFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	
	private PagerSlidingTabStrip rbgTab = null;
	public List<TabBean> mTabTitles;
	
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
	private int mCurCheckPosition = 0;
	private TMyTrainItem item = null;
	private int mode=0;
	private boolean flag=false;

	/**
	 * mode decides whether the cached training item may be reused. flag asks for the chat (Group)
	 * tab to be selected first.
	 */
	public static CMMyTrainTabStripFragment newInstance(String id,int mode,boolean flag) {
		CMMyTrainTabStripFragment f=new CMMyTrainTabStripFragment();
		Bundle bd=new Bundle();
		bd.putString("id", id);
		bd.putInt("mode", mode);
		bd.putBoolean("flag", flag);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mode=getArguments().getInt("mode", 0);
		flag = getArguments().getBoolean("flag", false);
		
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());
		
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

		flingcontainer = (LinearLayoutCustom) getView().findViewById(R.id.flingcontainer);
		rbgTab = (PagerSlidingTabStrip) getView().findViewById(
				R.id.tab_bar);
		rbgTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// fling only at the first and last page
				if(position>0&&position<mAdapter.getCount()-1)
				   flingcontainer.setOnFlingListener(null);
				else
				   flingcontainer.setOnFlingListener(getActivity() instanceof DetailActivity ? (DetailActivity) getActivity() : null);	
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// The tab strip stays hidden until updateUi parses a valid tab list.
		rbgTab.setVisibility(View.GONE);
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
		setRightNaviImg(R.drawable.top_button_train);
		setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseFragment f=CMMyTrainInfoFragment.newInstance();
				((BaseActivity)getActivity()).PushFragmentToDetails(f);
			}
		});

		if (mode == 0){
			item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
		}
		// A mode other than 0 always leaves item null here, so the info is fetched again. An empty
		// or missing id returns early, which leaves an empty page with no request.
		if (item == null) {
			item = new TMyTrainItem();
			String id = getArguments().getString("id");
			if (id==null||id.length()==0)
				return;
			item.SetID(id);
			item.SetListener(this, null);
			loadTrainInfo();
		} else {
			item.SetListener(this, null);
			updateUi();
		}
	}
	private void loadTrainInfo() {
		// RequestInfo reports whether a request started; only then is the wait shown, and
		// OnUpdateDataFinish cancels it.
		if (item.RequestInfo()) {
			startWait();
		}
	}
	//列表项
	public static class TabBean {
		String title;
		String type;
	}
	private void updateUi() {
		setTitle(item.GetTitle());
		if (mTabTitles==null)
			mTabTitles=new ArrayList<CMMyTrainTabStripFragment.TabBean>();
		mTabTitles.clear();
		// tab list format: "title1,title2|type1,type2"
		String[] tabStrs=item.GetTabList().split("\\|");
		int groupIndex=-1;
		if (tabStrs.length==2) {
			String[] tabTitles=tabStrs[0].split(",");
			String[] tabTypes=tabStrs[1].split(",");
			if (tabTitles.length==tabTypes.length) {
				for (int i=0;i<tabTitles.length;i++) {
					if ((item.GetRoomID()==null||item.GetRoomID().length()==0)
							&&tabTypes[i].equalsIgnoreCase("Group"))
						continue;
					
					TabBean bean=new TabBean();
					bean.title=tabTitles[i];
					bean.type=tabTypes[i];
					mTabTitles.add(bean);
					// Group tabs are skipped only when there is no room id, and then groupIndex
					// stays -1. When a Group tab is kept nothing is skipped, so i matches its
					// position in mTabTitles. If there are several Group tabs, the last one wins.
					if (tabTypes[i].equalsIgnoreCase("Group"))
						groupIndex=i;
				}
				rbgTab.setVisibility(View.VISIBLE);
				mViewPager.setAdapter(mAdapter);
				rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));
				rbgTab.setViewPager(mViewPager);
				
				if(flag){
					if(groupIndex>=0){
					    mCurCheckPosition = groupIndex;
					}else{
						mCurCheckPosition = 0;
						Toast.makeText(getActivity(), R.string.train_group_notexist, Toast.LENGTH_SHORT).show();
					}
				}else{
					mCurCheckPosition = 0;
				}
				
				// Selecting the page is queued on the view, so it runs after the adapter and the
				// tab strip have been wired.
				getView().post(new Runnable() {
					public void run() {
						mViewPager.setCurrentItem(mCurCheckPosition);
					}
				});
			}
		}
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Here the view check comes before cancelWait, so a result arriving after the view is gone
		// does nothing at all.
		if (getView()==null)
			return;
		cancelWait();
		toastStr=null;
		if (Result==0) {
			// Caching the item lets a later mode-0 open call updateUi at once without a request.
			CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
			updateUi();
		} else if (Result==4||Result==-33||Result==-26) {
			toastStr=getString(R.string.mytrain_notexist);
		}
		showCallbackMsg(Result);
	}
	
	public class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
		}
		
		/**
		 * A type that matches none of these names gives an empty fragment.
		 */
		private Fragment newItem(int position) {
			Fragment fg = null;
			String tab=mTabTitles.get(position).type;
			if (tab.equalsIgnoreCase("Course")) {
				fg=CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "course", item.GetID(),0,1);
			} else if (tab.equalsIgnoreCase("Info")) {
				fg=CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "news", item.GetID(),0,1);
			} else if (tab.equalsIgnoreCase("Group")) {
				RoomInfoWrap infoWrap = new RoomInfoWrap(item);
				fg = CMChatFragment.newInstance(1,null,infoWrap,1,item.GetID());
			} else if (tab.equalsIgnoreCase("Exam")) {
				fg=CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(CMMyTrainTabStripFragment.this,R.string.examlist,1,item.GetID());
			}  else if (tab.equalsIgnoreCase("Exercise")) {
				fg=CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(CMMyTrainTabStripFragment.this,R.string.exercisecategory,1,item.GetID());
			} else if (tab.equalsIgnoreCase("Survey")) {
				Bundle bd=new Bundle();
				bd.putInt("mode", 1);
				bd.putString("id",item.GetID());
				fg=CMSurveyListFragment.newInstance(bd);
			} 
			// A plain Fragment is returned instead of null, so a tab of an unknown type shows an
			// empty page.
			return fg != null ? fg : new Fragment();
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are kept by position and reused. If position 3 is asked for first, the
			// list is padded to [null, null, null, fragment].
			if (mFragments.size() > position) {
				Fragment f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			Fragment newFragment = newItem(position);
			mFragments.set(position, newFragment);

			return newFragment;
		}

		@Override
		public int getCount() {
			return mTabTitles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabTitles.get(position).title;
		}
	}

	/**
	 * Set in onActivityCreated; the page listener switches its fling listener depending on the
	 * selected page.
	 */
	private LinearLayoutCustom flingcontainer = null;
	
}
