/*
 * Shows an exam center as a tabbed pager, with one tab per entry of a resource array and each tab
 * a pull-to-refresh list of exams or exercises. The outer fragment takes its title from the top
 * category item picked by its "index" argument. It then builds a FragmentPagerAdapter that creates
 * one inner list fragment per tab on demand, passing the tab's string resource id as that page's
 * type. Each inner fragment loads through CMExamList or CMExerciseList and hears back through the
 * update-data listener callback. Tapping a row stores the item and its list in the CMGlobal holder
 * and opens a dialog fragment with request code 1, whose result triggers a reload.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Hosts the tab strip and pager; the pages themselves are the nested list fragments below.
 */
public class CMExamCenterFragment extends BaseFragment {
	/**
	 * Holds the CMMyInfo singleton, fetched in onActivityCreated and cancelled in onDestroyView.
	 */
	private CMMyInfo m_pCategory;
	/**
	 * Page selected when the pager is attached; nothing in this class changes it, so the first tab
	 * is shown.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter = null;
	/**
	 * Top category item for the "index" argument; it may be null, in which case the title comes
	 * from the arguments or a default string.
	 */
	private CMCategoryItem mItem = null;
	
	private PagerSlidingTabStrip rbgTab = null;
	private ViewPagerCustom mViewPager=null;

	/**
	 * Writes "index" into the caller's bundle and uses that same bundle as the arguments, so the
	 * bundle must be non-null and is changed in place.
	 */
	public static CMExamCenterFragment newInstance(int index, Bundle bundle) {
		CMExamCenterFragment f = new CMExamCenterFragment();
		bundle.putInt("index", index);
		f.setArguments(bundle);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CMCategory pCat = CMCategory.GetInstance();
		
		// Relies on arguments set through newInstance; without them getArguments() is null here.
		mItem = pCat.GetTopItem(getArguments().getInt("index"));
		
		// Uses the child fragment manager so the page fragments are nested under this fragment and
		// follow its lifecycle.
		mAdapter = new MyAdapter(getChildFragmentManager());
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

		String title = "";
		if (getArguments() != null)
			title = getArguments().getString("title");
		title = getArguments().getString("title");
		// The title is chosen in order: the item's non-empty title, then a non-empty "title"
		// argument, then the examcenter string. For example, an item titled "" with a "title"
		// argument of "Quiz" gives "Quiz".
		if (mItem != null && !mItem.GetTitle().equals("")) {
			setTitle(mItem.GetTitle());
		} else if (title != null && title.length() > 0) {
			setTitle(title);
		} else {
			setTitle(getString(R.string.examcenter));
		}
		// When embedded in the main UI there is no left navigation; anywhere else a back button is
		// shown.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

		if (m_pCategory == null) {
			m_pCategory = CMMyInfo.GetInstance();
		}

		rbgTab = (PagerSlidingTabStrip) getView().findViewById(R.id.tab_bar);
		mViewPager=(ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);
		// The adapter is set first, then the start page, then the tab strip is bound to the pager.
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));
		
		// 如果只有一个tab，不显示此bar
		if (mAdapter.getCount() == 1){
			rbgTab.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter and drops view references so the destroyed view hierarchy is not
		// kept alive by these fields.
		if (mViewPager!=null){
			mViewPager.setAdapter(null);
			mViewPager=null;
		}
		if (m_pCategory != null) {
			m_pCategory.Cancel();
		}
		rbgTab=null;
		super.onDestroyView();
	}

	/**
	 * One list page. mType is a string resource id (examlist or exercisecategory) that picks the
	 * data source, and mode picks between the full list and a list filtered by train id.
	 */
	public static class CMEaxmCenterInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener{
		private XListView mlistView = null;
		private CMExamList m_pExamList;
		private CMExerciseList m_Exercise;
		/**
		 * Written by the adapter's getCount and read by getItem; it stays -1 until the first
		 * count.
		 */
		private int nCount = -1;
		private int mType;
		private CMExamListAdapter mEAdapter;
		/**
		 * Row built by the latest getItem call; each call replaces it with a new object or null.
		 */
		private TListItem lstItem = null;
		private int mode = MODE_NORMAL;
		private static final int MODE_NORMAL = 0;
		private static final int MODE_GET_BY_TRAINID = 1;
		/**
		 * Set when the page is selected while its view is missing or its list already has rows. If
		 * the adapter is still empty at the next onActivityCreated, one refresh runs and the flag
		 * is cleared.
		 */
		private boolean mNeedLoad=false;
		private String sTrainId = "";

		public CMEaxmCenterInnerFragment() {
			super();
		}

		public CMEaxmCenterInnerFragment(BaseFragment parent) {
			super(parent);

		}

		/**
		 * Normal mode with no train id.
		 */
		public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent, int nType){
			CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);
			
			Bundle bd = new Bundle();
			bd.putInt("index", nType);
			bd.putInt("mode", MODE_NORMAL);
			f.setArguments(bd);
			return f;
		}
		
		/**
		 * Always stores MODE_GET_BY_TRAINID together with sid under "id", so the page loads the
		 * list for that train.
		 */
		public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent,
				int nType, int mode, String sid) {
			CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("index", nType);
			bd.putInt("mode", MODE_GET_BY_TRAINID);
			bd.putString("id", sid);
			f.setArguments(bd);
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
		public void onDestroyView() {
			// Cancels both loaders before the view goes away; OnUpdateDataFinish also checks
			// getView() in case a callback still arrives.
			if (m_pExamList != null) {
				m_pExamList.Cancel();
			}
			if (m_Exercise != null) {
				m_Exercise.Cancel();
			}
			if (mlistView != null) {
				mlistView.setAdapter(null);
				mlistView = null;
			}
			super.onDestroyView();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// A missing "id" becomes "", so GetTrainList is never passed null.
			Bundle bd = getArguments();
			if (bd != null) {
				sTrainId = bd.getString("id");
				if (sTrainId == null)
					sTrainId = "";
				mode = getArguments().getInt("mode", MODE_NORMAL);
				mType = bd.getInt("index");
			}

			mlistView = (XListView) getView()
					.findViewById(R.id.list);

			// The adapter and the loaded lists outlive the view, so a recreated view shows the
			// same rows without fetching again.
			if (mEAdapter == null) {
				mEAdapter = new CMExamListAdapter(getActivity());
			}

			mlistView.setAdapter(mEAdapter);
			// Only pull-to-refresh is active; load-more is off, matching hasMore returning false.
			// The adapter's onRefresh calls LoadData.
			mlistView.setPullLoadEnable(false);
			mlistView.setPullRefreshEnable(true);
			mlistView.setXListViewListener(mEAdapter);
			mlistView.setOnItemClickListener(mEAdapter);
			mlistView.setEmptyView(getEmptyLayout(1));
			// Posted to the view so the refresh header is shown after layout; the null check
			// covers a view destroyed before the runnable runs.
			if (mNeedLoad && (mEAdapter.getCount()<=0)){
				mNeedLoad=false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if (mlistView!=null){
							mlistView.showHeadViewForRefresh();
						}
						
					}
				});
			}
		}
		
		@Override
		protected void emptyRefresh() {
			// Tapping the empty view starts the same header-driven refresh as a pull.
			mlistView.showHeadViewForRefresh();
			super.emptyRefresh();
		}

		@Override
		public void onResume() {
			// Redrawing re-runs getItem, which calls Refresh on each exam item, so rows pick up
			// changes made while the page was hidden.
			super.onResume();
			if (mEAdapter != null)
				mEAdapter.notifyDataSetChanged();
		}

		/**
		 * Creates the loader for the current type on first use and registers this fragment as its
		 * listener on every call. It then requests either the train-filtered list or the full
		 * list; results arrive in OnUpdateDataFinish. An unknown type loads nothing.
		 */
		public void LoadData(boolean bRefresh) {
			switch (mType) {
			case R.string.examlist: {
				if (m_pExamList == null) {
					m_pExamList = new CMExamList();
				}

				m_pExamList.SetListener(this);

				if (mode == MODE_GET_BY_TRAINID) {
					m_pExamList.GetTrainList(sTrainId);
				} else {
					m_pExamList.GetList();
				}
			}
				break;
			case R.string.exercisecategory: {
				if (m_Exercise == null) {
					m_Exercise = new CMExerciseList();
				}
				
				m_Exercise.SetListener(this);
				
				// The exercise branch reads mode from the arguments again instead of relying on
				// the value stored in onActivityCreated.
				mode = getArguments().getInt("mode", MODE_NORMAL);

				if (mode == MODE_GET_BY_TRAINID) {
					m_Exercise.GetTrainList(sTrainId);
				} else {
					m_Exercise.GetList();
				}
			}
				break;

			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Stops the header and footer animations, redraws the rows and shows the message for
			// Result. The UI work is skipped when the view is gone.
			cancelWait();

			if ((getView()) != null) {
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
				mEAdapter.notifyDataSetChanged();

				if (mlistView != null) {
					mlistView.setDividerHeight(1);
				}
				
				showCallbackMsg(Result);
			}
		}

		@Override
		protected void onSelected() {
			// If the view exists and the list is empty, a refresh is posted right away. Otherwise
			// the load is deferred through mNeedLoad to the next onActivityCreated.
			if (getView() != null && mEAdapter != null && mEAdapter.getCount() == 0) {
				mNeedLoad=false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if (mlistView!=null)
							mlistView.showHeadViewForRefresh();
						
					}
				});
				
			}else{
				mNeedLoad=true;
			}
			
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the code used when a row opens its dialog, so closing an exam or
			// exercise reloads the list; any other code only redraws.
			if (requestCode==1){
				mlistView.showHeadViewForRefresh();
			}
			mEAdapter.notifyDataSetChanged();
		}

		/**
		 * Serves the rows and also acts as the row click listener and the pull-to-refresh
		 * listener.
		 */
		private class CMExamListAdapter extends BaseAdapter implements
				AdapterView.OnItemClickListener, XListView.IXListViewListener {

			private LayoutInflater mInflater = null;
			public boolean isRefresh = false;

			public CMExamListAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = mInflater.inflate(R.layout.li_examlist, parent,
							false);
				}

				ImageView img = (ImageView) view.findViewById(R.id.image);
				TextView text = (TextView) view.findViewById(R.id.text);
				TextView detail = (TextView) view.findViewById(R.id.detail);
				// Each call builds a fresh TListItem; the detail text is parsed as HTML.
				TListItem item = (TListItem) getItem(position);
				text.setText(item.sTitle);
				detail.setText(Html.fromHtml(item.sDetail));

				// Exam rows show a completed or pending icon depending on IsComplete; exercise
				// rows always show the exercise icon.
				switch (mType) {
				case R.string.examlist:
					if (item.IsComplete) {
						WebImageCache.getInstance().loadBitmap(img, null,
								R.drawable.image_examcompleted_left);
					} else {
						WebImageCache.getInstance().loadBitmap(img, null,
								R.drawable.image_exam_left);
					}
					break;
				case R.string.exercisecategory:
					WebImageCache.getInstance().loadBitmap(img, null,
							R.drawable.image_exercise_left);
					break;
				}

				return view;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is fetched through the list view's adapter, and a null row, as getItem
				// returns when the count is 0, is ignored.
				TListItem item = (TListItem) mlistView.getAdapter().getItem(
						position);
				if (item != null) {
					switch (mType) {
					case R.string.examlist:
						// position includes the list header, hence the offset
						TExamListItem examitem = m_pExamList.get(position-1);
						// The chosen item and its whole list are placed in the global holder
						// before the dialog opens.
						CMGlobal.getInstance().mExamExeciseUIData.examitem=examitem;
						CMGlobal.getInstance().mExamExeciseUIData.examelist=m_pExamList;
						// Exams pass 3 as the second argument and the row's bIsFromZX flag;
						// exercises pass 2 and false.
						CMSurveyMedelFragment frag=CMSurveyMedelFragment.newInstance(0,3,item.sID, null, item.bIsFromZX);
						((BaseActivity)getActivity()).startDialogFragmentForResult(frag, 1,CMEaxmCenterInnerFragment.this);
						
						break;

					case R.string.exercisecategory:
						TExerciseListItem execise=m_Exercise.get(position-1);
						CMGlobal.getInstance().mExamExeciseUIData.exciseitem = execise;
						CMGlobal.getInstance().mExamExeciseUIData.exexiselist=m_Exercise;
						CMSurveyMedelFragment fragment=CMSurveyMedelFragment.newInstance(0,2,item.sID, null, false);
						((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1,CMEaxmCenterInnerFragment.this);
						break;
					}

				}

			}

			@Override
			public int getCount() {
				// Besides returning the size, this caches it in nCount, which getItem checks. An
				// unknown type or a list not loaded yet counts as 0.
				nCount = 0;

				switch (mType) {
				case R.string.examlist:
					if (m_pExamList != null) {
						nCount = m_pExamList.size();
					}
					break;
				case R.string.exercisecategory:
					if (m_Exercise != null) {
						nCount = m_Exercise.size();
					}
					break;
				}

				return nCount;
			}

			@Override
			public Object getItem(int position) {
				switch (mType) {
				case R.string.examlist: {
					TExamListItem ite = m_pExamList
							.get(position);
					// Refresh is called before the null check, so it may receive a null item.
					m_pExamList.Refresh(ite);
					if (ite != null) {
						lstItem = new TListItem();
						lstItem.sID = ite.GetID();
						lstItem.sTitle = ite.GetTitle();
						lstItem.IsComplete = ite.GetIsComplete();
						lstItem.sIndex = ite.GetCurrIndex();
						lstItem.sCategory = ite.GetCategory();
						lstItem.sDesc = ite.GetDesc();
						lstItem.sDate = ite.GetPubdate();
						lstItem.sCompleteCount = ite.GetRequirecount();
						lstItem.sUsercompletecount = ite
								.GetUsercompletecount();
						lstItem.sTotal = ite.GetQuestioncount();
						lstItem.sTotalCredit = ite.GetFullmark();
						lstItem.sPassCredit = ite.GetPassmark();
						lstItem.sTime = ite.GetDuration();
						lstItem.IsComplete = ite.GetIsComplete();
						lstItem.sRankurl = ite.GetRankurl();
						lstItem.bIsFromZX = ite.GetIsFromzx();
						// A completed exam's detail is the score text followed by "，" and the
						// completion time. An empty completion time uses the examjustnow string. A
						// null or empty score becomes "-1", and any negative score uses
						// exam_examlist_detail4 instead of formatting the score. A score that is
						// not a number makes parseFloat throw NumberFormatException.
						if (lstItem.IsComplete) {
							String sCompleteTime = "";

							if (ite.GetCompletetime().equals("")) {
								sCompleteTime = "，"
										+ getString(
												R.string.exam_examlist_detail3,
												getString(R.string.examjustnow));
							} else {
								sCompleteTime = "，"
										+ getString(
												R.string.exam_examlist_detail3,
												ite.GetCompletetime());
							}

							String temp = ite.GetTestscores();
							if (temp==null || temp.length()==0)
							{
								temp = "-1";
							}
							
							if (Float.parseFloat(temp) < 0){
								sCompleteTime = getString(R.string.exam_examlist_detail4) + sCompleteTime;
							}
							else{
								sCompleteTime = getString(R.string.exam_examlist_detail2, temp)+sCompleteTime;
							 }
							
							lstItem.sDetail = sCompleteTime;
							
						} else {
							String sCompleteTime = "";
							lstItem.sDetail = sCompleteTime;
						}
					}

					// When the last getCount returned 0, null is returned, which onItemClick
					// skips.
					if (nCount == 0) {
						lstItem = null;
					}
				}

					break;
				case R.string.exercisecategory: {
					TExerciseListItem item = m_Exercise
							.get(position);
					if (item != null) {
						lstItem = new TListItem();
						lstItem.sID = item.GetID();
						lstItem.sTitle = item.GetTitle();
						lstItem.sIndex = item.GetCurIndex();
						// Done count = question count minus uncompleted count; for example, 10
						// questions with 4 uncompleted formats 6 and 10 into exam_exercise_detail.
						String sComplete = String.format(
								getString(R.string.exam_exercise_detail),
								item.GetQuestioncount()
										- item.GetUncompletecount(),
								item.GetQuestioncount());
						lstItem.sDetail = sComplete;
						lstItem.sCategory = item.GetCategory();
						lstItem.sDesc = item.GetDesc();
						lstItem.sDate = item.GetPubdate();
						lstItem.sTotal = item.GetQuestioncount();
						lstItem.sUsercompletecount = item
								.GetUsercompletecount();
						lstItem.sCompleteCount = item.GetQuestioncount()
								- item.GetUncompletecount();
					}

					if (nCount == 0) {
						lstItem = null;
					}
				}
					break;
				}

				return lstItem;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public void onRefresh() {
				LoadData(true);
				isRefresh = true;
			}

			@Override
			public void onLoadMore() {
			}

			@Override
			public boolean hasMore() {
				return false;
			}

		}

	}

	/**
	 * Tabs come from the tab_exam_title array; each entry's resource id becomes both the tab title
	 * and the page's type.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<Integer> ids = null;

		public MyAdapter(FragmentManager fm) {
			super(fm);

			TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_exam_title);
			int count = menuArray.length();
			ids = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				// Entries that are not resources give id 0.
				int strId = menuArray.getResourceId(i, 0);
				ids.add(strId);
			}
		}

		private Fragment newItem(int position) {
			Fragment fg;
			fg = CMEaxmCenterInnerFragment.newInstance(CMExamCenterFragment.this, ids.get(position));
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;

			// Fragments are cached by position, and the list is padded with nulls up to the index.
			// For example, asking for position 2 on an empty cache gives [null, null, null], then
			// index 2 is filled.
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			// The page count is the array's length, so a one-entry array leads the outer fragment
			// to hide the tab strip.
			return ids.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(ids.get(position));
		}

	}

	static class ViewFirstLoading {
		TextView txt;
		ProgressBar pbar;
	}

	/**
	 * Flat row model built by getItem. Exam rows fill every field, while exercise rows leave
	 * sTotalCredit and sRankurl null and IsComplete and bIsFromZX false.
	 */
	private static class TListItem {
		public String sID;
		public String sTitle;
		public String sCategory;
		public int sIndex;
		public String sDesc;
		public String sDate;
		public int sCompleteCount;
		public int sUsercompletecount;
		public int sTotal;
		public String sTotalCredit;
		public int sPassCredit;
		public int sTime;
		public String sDetail;
		public boolean IsComplete = false;
		public String sRankurl;
		public boolean bIsFromZX=false;

	}

}
