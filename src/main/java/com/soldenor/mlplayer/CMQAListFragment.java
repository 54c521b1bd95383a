/*
 * Shows questions and answers in a view pager whose page count, tabs and title bar depend on a
 * mode number read from the fragment arguments. In TYPE_ALL mode the title opens a dropdown of
 * categories loaded by the CMQACategory singleton, and a right-side popup offers asking, "my"
 * lists, search and hot questions. Each page is a CMQAListInnerFragment that owns a CMQAList. Its
 * QAAdapter picks the request from the parent's mType, mCategory and cmqaCategoryId. Changing mode
 * means setting those parent fields first and then calling loadData on the current page. loadData
 * only shows the list's refresh header; the fetch itself starts in QAAdapter.onRefresh, which is
 * registered as the list's listener, and results come back through OnUpdateDataFinish.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class CMQAListFragment extends BaseFragment {
	/**
	 * Mode values stored under the "type" argument. TYPE_ALL and TYPE_MY shape the title bar and
	 * tabs in onActivityCreated, and all five choose the request in QAAdapter.LoadData. Within
	 * this class, TYPE_QUESTIONBYCATEGORY and TYPE_HOT are set at runtime from the category
	 * dropdown and the hot button.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_MY = 1;
	public static final int TYPE_CATEGORY = 2;
	public static final int TYPE_QUESTIONBYCATEGORY = 3;
	public static final int TYPE_HOT = 4;

	/**
	 * Android rebuilds fragments through a public no-argument constructor, so one must exist
	 * alongside newInstance.
	 */
	public CMQAListFragment() {
	}

	private PagerSlidingTabStrip rbgTab = null;

	/**
	 * Index of the page whose inner fragment receives reloads and ask results. It starts at 0, and
	 * the pager opens on it.
	 */
	private int mCurCheckPosition = 0;

	private int mType = TYPE_ALL;
	/**
	 * Category filter passed to GetByCategory. It is filled from the "category" argument only in
	 * TYPE_CATEGORY mode.
	 */
	private String mCategory = new String();

	private MyAdapter mAdapter = null;
	private ViewPagerCustom mViewPager = null;
	/**
	 * Shared category singleton. Its listener is replaced in onActivityCreated, and its request is
	 * cancelled in onDestroyView.
	 */
	private CMQACategory cmqaCategory;
	/**
	 * Null while "all" is selected; otherwise the ID of the chosen top category, read by LoadData
	 * in TYPE_QUESTIONBYCATEGORY mode.
	 */
	private String cmqaCategoryId;
	/**
	 * True after the hot button is used, so that the next dropdown choice reloads even if it
	 * matches the current category.
	 */
	private boolean isHotQA = false;

	/**
	 * The category is stored only when it is non-empty, so a later getString("category") gives
	 * null for null or "" input. A null or empty title makes TYPE_ALL fall back to
	 * R.string.allquestion.
	 */
	public static CMQAListFragment newInstance(int nType, String sCategory,
			String title) {
		CMQAListFragment f = new CMQAListFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", nType);
		bd.putString("title", title);
		if (sCategory != null && sCategory.length() > 0)
			bd.putString("category", sCategory);
		f.setArguments(bd);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Using the child fragment manager nests the pages inside this fragment, which is what
		// lets the inner pages reach this instance through getParentFragment.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_qalist, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here and not in onCreateView, because getView() only returns the
		// layout after onCreateView has returned it.
		rbgTab = (PagerSlidingTabStrip) getView().findViewById(R.id.tab_bar);
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerQA);

		Bundle bd = getArguments();
		// Without arguments, none of the branches run and the pager never gets its adapter.
		if (bd != null) {
			mType = bd.getInt("type");
			String mTitle = bd.getString("title");
			if (mType == TYPE_ALL) {
				if (mTitle == null || mTitle.length() == 0) {
					setTitle(R.string.allquestion);
				} else {
					setTitle(mTitle);
				}
				setTitleDrawable(R.drawable.top_ic_qaspread);
				setTitleOnclickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retries the category fetch on opening the dropdown, but only when
						// nothing is cached and no request is in flight. Any old request is
						// cancelled before a new update starts.
						if (cmqaCategory.GetItemCount() == 0
								&& !cmqaCategory.IsRunning()) {
							cmqaCategory.Cancel();
							cmqaCategory.UpdateData();
						}

						// Flips the arrow and shows the dim layer on page 0; the dismiss listener
						// set in initpopMenu undoes both. TYPE_ALL has a single page, so page 0 is
						// the visible one.
						setTitleDrawable(R.drawable.top_ic_qashrink);
						((CMQAListInnerFragment) mAdapter
								.getItem(0))
								.getView()
								.findViewById(R.id.dim_layout)
								.setVisibility(View.VISIBLE);
						showPopCenter();
					}
				});
				setRightNaviImg(R.drawable.top_but_more);
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.pop_qa_right, null);
				// The popup is built once per onActivityCreated and reused. Being focusable and
				// outside-touchable with a non-null background lets a tap outside close it.
				final PopupWindow mPopMenu = new PopupWindow(view,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Restores the window background dimmed just before the popup is shown.
						CMGlobal.restoreWindowBgForPW(getActivity());
					}
				});
				mPopMenu.setOutsideTouchable(true);
				mPopMenu.setFocusable(true);
				mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
				setRightOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPopMenu.isShowing()) {
							mPopMenu.dismiss();
						} else {
							CMGlobal.dimWindowBgForPW(getActivity());
							Log.e("onClick",
									mPopMenu.getContentView().getWidth() + " - "
											+ v.getWidth());
							// Horizontal shift that places the popup left of the button. For
							// example, with a qa_right_pop_height of 300 px and a button 80 px
							// wide, move is 300 - 80 + 20 = 240, so the popup drops 240 px left of
							// the button's left edge and 15 px below it.
							int move = getResources()
									.getDimensionPixelOffset(
											R.dimen.qa_right_pop_height)
									- v.getWidth() + 20;
							mPopMenu.showAsDropDown(v, -move, 15);
							mPopMenu.update();
							// The buttons are looked up in the reused popup view each time it
							// opens, and each setOnClickListener replaces the previous listener on
							// that button.
							Button qAsk = (Button) view
									.findViewById(R.id.qaask);
							qAsk.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mPopMenu.dismiss();
									CMGeneral genral = new CMGeneral();
									// When offline, a toast fills networkerr with the quesqa text.
									// Otherwise the ask dialog opens with request code 3 and the
									// current page as result listener; onFragmentResult on that
									// page handles code 3.
									if (genral.IsOffline()) {
										Toast.makeText(
												getActivity(),
												String.format(
														getString(R.string.networkerr),
														getString(R.string.quesqa)),
												Toast.LENGTH_SHORT).show();
									} else {
										BaseFragment fragment = CMQAAskFragment
												.newInstance();
										CMQAListInnerFragment listener = (CMQAListInnerFragment) mAdapter
												.getItem(mCurCheckPosition);
										((BaseActivity) getActivity())
												.startDialogFragmentForResult(
														fragment,
														3,
														listener);
									}
								}
							});

							Button qMy = (Button) view.findViewById(R.id.qamy);
							qMy.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mPopMenu.dismiss();
									// Opens a new instance of this fragment in TYPE_MY mode, with
									// no category and no title, so it gets the three tabs.
									BaseFragment fragment = CMQAListFragment
											.newInstance(CMQAListFragment.TYPE_MY,
													null, null);
									((BaseActivity) getActivity())
											.PushFragmentToDetails(fragment);
								}
							});

							Button qSearch = (Button) view
									.findViewById(R.id.qasearch);
							qSearch.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mPopMenu.dismiss();
									CMSearchFragment fragment = CMSearchFragment
											.newInstance(3);
									((BaseActivity) getActivity())
											.PushFragmentToDetails(fragment);
								}
							});

							Button qahot = (Button) view
									.findViewById(R.id.qahot);
							qahot.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mPopMenu.dismiss();
									// The flag and mode must be set before loadData, because the
									// refresh that follows reads mType to issue GetHot.
									isHotQA = true;
									mType = TYPE_HOT;
									((CMQAListInnerFragment) mAdapter
											.getItem(mCurCheckPosition))
											.loadData();
									setTitle(getString(R.string.answqahot));
								}
							});
						}
					}
				});
				setLeftBack();
				rbgTab.setVisibility(View.GONE);
				// The listener's callback checks getView() because the category result can arrive
				// after this view is gone. On Result 0 it rebuilds the dropdown as "all" followed
				// by the trimmed titles of the top categories, so dropdown entry i maps to top
				// item i-1.
				cmqaCategory = CMQACategory.GetInstance();
				cmqaCategory
						.SetListener(new IMCommon.IMUpdateDataListener() {
							@Override
							public void OnUpdateDataFinish(int Result) {
								if (getView() != null) {
									if (Result == 0) {
										List<String> list = new ArrayList<String>();
										list.add(getResources().getString(
												R.string.allseletor));
										for (int i = 0; i < cmqaCategory
												.TopItemCount(); i++) {
											list.add(cmqaCategory.GetTopItem(i)
													.GetCategoryTitle()
													.toString().trim());
										}
										updatePopCenter(list);
									} else {
										Toast.makeText(getActivity(),
												getString(R.string.networkerr),
												Toast.LENGTH_SHORT).show();
									}
								}
							}

							@Override
							public void OnUpdateDataProgress(int nPercent) {
							}
						});

				// Categories are fetched only when the cache is empty. initpopMenu then fills the
				// dropdown at once from whatever is cached, and the listener refills it when the
				// fetch completes.
				if (cmqaCategory.GetItemCount() == 0)
					cmqaCategory.UpdateData();
				initpopMenu();
			} else if (mType == TYPE_MY) {
				setTitle(R.string.myqa);
				setLeftBack();
				setRightNaviNone();
				// TYPE_MY shows the tab strip, because the adapter then reports three pages with
				// titles.
				rbgTab.setVisibility(View.VISIBLE);
				rbgTab.setIndicatorColor(getResources().getColor(
						R.color.titlebar_background));
			} else if (mType == TYPE_CATEGORY) {
				// TYPE_CATEGORY keeps the default title bar and only records the filter.
				mCategory = bd.getString("category");
			}

			// The strip is bound after the adapter is in place so it can take titles from
			// getPageTitle. This runs in every mode, even when the strip is hidden.
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(mCurCheckPosition);
			rbgTab.setViewPager(mViewPager);
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter and cancelling the category request keep late callbacks from
		// targeting this view.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if (cmqaCategory != null) {
			cmqaCategory.Cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private RadioGroup.OnCheckedChangeListener mTabBarCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int CheckedId) {
			if (mAdapter != null) {
				mCurCheckPosition = group.indexOfChild(group
						.findViewById(CheckedId));
				mViewPager.setCurrentItem(mCurCheckPosition);
			}
		}
	};

	/**
	 * Keeps each page's fragment in mFragments by position, so getItem called from this class
	 * returns the same instance the pager shows. instantiateItem overwrites the slot with the
	 * fragment the manager actually uses, which can be an existing one rather than the newly
	 * created one.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private int[] ids = new int[] { R.string.quesqa, R.string.answqa,
				R.string.pvqa, };

		private Fragment newItem(int position) {
			Fragment fg = new CMQAListInnerFragment(CMQAListFragment.this,
					position);

			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			// Pads with nulls so set(position) is valid. For example, with an empty list and
			// position 2, three nulls are added and slot 2 is then filled.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);

			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// Three pages in TYPE_MY (questions, answers, attention, matching ids), otherwise one.
			// Titles exist only in TYPE_MY, so ids must keep at least as many entries as getCount
			// returns.
			return mType == TYPE_MY ? 3 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mType != TYPE_MY ? "" : getString(ids[position]);
		}
	}

	/***
	 * 列表项对应的View
	 */
	public static class ViewHolder {
		ImageView leftimage;
		ImageView qaimage;
		TextView name;
		TextView question;
		TextView pv;
		TextView answer;
		TextView value;
		TextView pubdate;
		TextView resolve;
		TextView category;
		View view;
	}

	/**
	 * One list page. mPosition picks which "my" list is requested in TYPE_MY mode.
	 */
	public static class CMQAListInnerFragment extends PageFragment implements
			BaseActivity.OnFragmentResultListener {
		private XListView mlistView = null;
		private CMQAList mContenthandler = null;
		public QAAdapter mAdapter = null;
		int mPosition = 0;
		/**
		 * Records a load request that arrived before the view existed or while the list already
		 * had items. onActivityCreated acts on it only if the list is still empty.
		 */
		private boolean mNeedLoad = false;

		public CMQAListInnerFragment() {
		}

		public CMQAListInnerFragment(BaseFragment parent, int position) {
			super(parent);
			mPosition = position;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onDestroyView() {
			if (mContenthandler != null) {
				mContenthandler.Cancel();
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
			mlistView = (XListView) getView().findViewById(R.id.list);
			mAdapter = new QAAdapter(getActivity());
			mlistView.setAdapter(mAdapter);
			mlistView.setOnItemClickListener(mClicklistener);
			mlistView.setXListViewListener(mAdapter);
			mlistView.setPullLoadEnable(true);
			mlistView.setPullRefreshEnable(true);
			mlistView.setEmptyView(getEmptyLayout(1));
			// The refresh header is posted so it shows after the view is laid out. isRefresh is
			// cleared because this load is not a user pull.
			if (mNeedLoad && mAdapter.getCount() <= 0) {
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						mAdapter.isRefresh = false;
						if (mlistView != null) {
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			}
		}

		@Override
		protected void emptyRefresh() {
			mlistView.showHeadViewForRefresh();
			super.emptyRefresh();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {
			super.onPause();
			// 如果不取消，可能导致Fragment已经销毁，却会收到 OnUpdateDataFinish()
			if (mContenthandler != null) {
				mContenthandler.Cancel();
				cancelWait();
			}
		}

		/**
		 * onActivityCreated builds a new QAAdapter whenever the view is recreated, while
		 * mContenthandler survives on the fragment. Rebinding here makes results reach the current
		 * adapter.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {
			super.onResume();
			if (mContenthandler != null) {
				mContenthandler.SetListener(mAdapter, null, null);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			CMQAListFragment listFragment = (CMQAListFragment) getParentFragment();
			// Code 1 comes from the detail dialog opened by a row click, and code 3 from the
			// parent's ask dialog. For code 3 the parent is first switched back to all-questions
			// mode (0 is TYPE_ALL) and its title, so the reload issues GetNew.
			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					loadData();
				}
			} else if (requestCode == 3) {
				if (resultCode == Activity.RESULT_OK) {
					if(listFragment.mType != TYPE_ALL){
						listFragment.setTitle(R.string.allquestion);
						listFragment.mType = 0;
					}
					loadData();
				}
			}
		}

		/**
		 * Only shows the refresh header. If the view is not ready nothing happens and, unlike
		 * onSelected, nothing is remembered.
		 */
		public void loadData() {
			if (getView() != null && mlistView != null) {
				mlistView.showHeadViewForRefresh();
			}
		}

		@Override
		public void onSelected() {
			if (getView() != null) {
				if (mAdapter == null || mAdapter.getCount() > 0) {
					mNeedLoad = true;
				} else {
					mNeedLoad = false;
					getView().post(new Runnable() {
						@Override
						public void run() {
							mAdapter.isRefresh = false;
							if (mlistView != null) {
								mlistView.showHeadViewForRefresh();
							}
						}
					});
				}
			} else {
				mNeedLoad = true;
			}
		}

		private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// Copies the row's fields into the bundle for the detail page and hands over the
				// whole CMQAList through CMGlobal.mQAList. A RESULT_OK on request code 1 reloads
				// this page.
				if (mAdapter != null && mContenthandler != null) {
					TQAItem item = (TQAItem) mlistView.getAdapter().getItem(
							position);
					if (item != null) {
						Bundle bd = new Bundle();
						bd.putString("qaimage", item.GetThumburl());
						bd.putString("qaimagetwo", item.GetPic_url());
						bd.putString("questionid", item.GetID());
						bd.putString("questioner", item.GetQuestioner_username());
						bd.putString("icon", item.GetQuestioner_icon());
						bd.putString("name", item.GetQuestioner_fullname());
						bd.putString("question", item.GetQuestion());
						bd.putInt("pv", item.GetPV());
						bd.putInt("count", item.GetAnswercount());
						bd.putInt("value", item.GetValue());
						bd.putString("pubdate", item.GetPubdate());
						bd.putInt("attention", item.GetAttention());
						bd.putString("category", item.GetQcategorytitle());
						bd.putBoolean("isanony", item.GetIsanonymity());

						CMGlobal.getInstance().mQAList = mContenthandler;
						BaseFragment fragment = CMQDetailFragment.newInstance(bd,0);
						((BaseActivity)getActivity())
								.startDialogFragmentForResult(
										fragment,
										1,
										CMQAListInnerFragment.this);
					}
				}
			}
		};

		public class QAAdapter extends BaseAdapter implements
				IMCommon.IMUpdateDataListener, XListView.IXListViewListener {
			LayoutInflater mInflater = null;

			public QAAdapter(Context c) {
				mInflater = LayoutInflater.from(c);
			}

			public boolean isRefresh = false;

			@Override
			public int getCount() {
				// Zero until the first LoadData creates the handler, so an untouched page shows
				// its empty view.
				return mContenthandler == null ? 0 : mContenthandler.size();
			}

			@Override
			public Object getItem(int position) {
				return mContenthandler.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Uses the view-holder pattern: the row views are found once, stored in the tag, and
			 * reused when convertView is recycled.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.li_qalist, null);
					holder = new ViewHolder();
					holder.leftimage = (ImageView) convertView
							.findViewById(R.id.leftimage);
					holder.qaimage = (ImageView) convertView
							.findViewById(R.id.qaimage);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.question = (TextView) convertView
							.findViewById(R.id.question);
					holder.pv = (TextView) convertView.findViewById(R.id.pv);
					holder.answer = (TextView) convertView
							.findViewById(R.id.answer);
					holder.value = (TextView) convertView.findViewById(R.id.value);
					holder.pubdate = (TextView) convertView
							.findViewById(R.id.pubdate);
					holder.resolve = (TextView) convertView
							.findViewById(R.id.resolve);
					holder.view = convertView.findViewById(R.id.vsolve);
					holder.category = (TextView) convertView
							.findViewById(R.id.qacategorytext);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final TQAItem item = (TQAItem) getItem(position);
				if (item == null) {
					// A null item hides its row and removes the list dividers. OnUpdateDataFinish
					// sets the divider height back to 1.
					convertView.setVisibility(View.GONE);
					mlistView.setDividerHeight(0);
				} else {
					convertView.setVisibility(View.VISIBLE);
					holder.category.setText(item.GetQcategorytitle());

					// The thumbnail shows only for a non-empty URL. Tapping it opens a page with
					// the full picture URL from GetPic_url.
					if (item.GetThumburl() != null
							&& !item.GetThumburl().equals("")) {
						holder.qaimage.setVisibility(View.VISIBLE);
						WebImageCache.getInstance().loadBitmap(holder.qaimage,
								item.GetThumburl(), 0);
					} else {
						holder.qaimage.setVisibility(View.GONE);
					}

					holder.qaimage
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									BaseFragment fragment = CMQdeletImageFragement
											.newInstance(item.GetPic_url(),null);
									((BaseActivity) getActivity())
											.PushFragmentToDetails(fragment);
								}
							});
					if (item.GetIsresolved()) {
						holder.view.setVisibility(View.VISIBLE);
						holder.resolve.setVisibility(View.VISIBLE);
						holder.resolve
								.setText(getString(R.string.qaresolved));
					} else {
						holder.view.setVisibility(View.GONE);
						holder.resolve.setVisibility(View.GONE);
					}
					if (item != null) {
						WebImageCache.getInstance().loadBitmap(holder.leftimage,
								item.GetQuestioner_icon(),
								R.drawable.image_defuser);
						holder.name.setText(item.GetQuestioner_fullname());
						holder.question.setText(item.GetQuestion());
						// Labels read the string resource, a space, then the number, for example
						// the qapv text followed by " 12" for 12 views.
						String str = new String();
						str = getString(R.string.qapv);
						str += " " + String.valueOf(item.GetPV());
						holder.pv.setText(str);
						str = getString(R.string.answerda);
						str += " " + String.valueOf(item.GetAnswercount());
						holder.answer.setText(str);
						// The value badge shows only for positive values; zero or negative hides
						// it.
						if (item.GetValue() > 0) {
							str = String.valueOf(item.GetValue());
							holder.value.setVisibility(View.VISIBLE);
							holder.value.setText((CharSequence) str);
						} else {
							holder.value.setVisibility(View.GONE);
						}
						holder.pubdate.setText(item.GetPubdate());
					}

				}

				return convertView;
			}

			@Override
			public void OnUpdateDataProgress(int nPercent) {
			}

			@Override
			public void OnUpdateDataFinish(int Result) {
				// The same callback ends both a pull refresh and a load-more, so both indicators
				// are stopped. showCallbackMsg then reports the Result code.
				if (CMQAListInnerFragment.this.getView() != null) {
					cancelWait();
					if (mlistView != null) {
						mlistView.setDividerHeight(1);
					}
					notifyDataSetChanged();
					mlistView.stopLoadMore();
					mlistView.stopRefresh();

					showCallbackMsg(Result);
				}
			}

			/**
			 * The handler is created lazily on the first load, with this adapter as listener and
			 * request type 1. Each call then issues a request chosen by the parent's current mode.
			 * In TYPE_MY, positions 0, 1 and 2 map to questions, answers and attention, and any
			 * other position issues no request.
			 */
			public void LoadData(boolean bRefresh) {
				if (mContenthandler == null) {
					mContenthandler = new CMQAList();
					mContenthandler.SetListener(this, null, null);
					mContenthandler
							.SetRequestType(1);
				}

				CMQAListFragment listFragment = (CMQAListFragment) getParentFragment();
				switch (listFragment.mType) {
				case TYPE_ALL:
					mContenthandler.GetNew();
					break;
				case TYPE_MY:
					if (mPosition == 0) {
						mContenthandler.GetMyQuestion();
					} else if (mPosition == 1) {
						mContenthandler.GetMyAnswer();
					} else if (mPosition == 2) {
						mContenthandler.GetMyAttention();
					}

					break;
				case TYPE_CATEGORY:
					mContenthandler.GetByCategory(listFragment.mCategory);
					break;
				case TYPE_QUESTIONBYCATEGORY:
					mContenthandler.GetAllQAByCategoryId(listFragment.cmqaCategoryId);
					break;
				case TYPE_HOT:
					mContenthandler.GetHot();
					break;
				}

				notifyDataSetChanged();
			}

			/**
			 * isRefresh is set after the request is issued.
			 */
			public void onRefresh() {
				LoadData(true);
				isRefresh = true;
			}

			/**
			 * Asks the handler for the next page. hasMore is false before the first load, or once
			 * IsEnd reports the end.
			 */
			@Override
			public void onLoadMore() {
				if (mContenthandler != null)
					mContenthandler.RequestMore();
			}

			@Override
			public boolean hasMore() {
				return (mContenthandler != null && mContenthandler.IsEnd() == false);
			}
		}
	}

	/**
	 * Fills the dropdown from the cached categories, which may be just "all" if none have loaded
	 * yet. The dismiss listener hides page 0's dim layer and restores the spread arrow.
	 */
	private void initpopMenu() {
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.allseletor));
		for (int i = 0; i < cmqaCategory.TopItemCount(); i++) {
			list.add(cmqaCategory.GetTopItem(i).GetCategoryTitle().toString().trim());
		}
		updatePopCenter(list);
		setPopCenterOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				((CMQAListInnerFragment) mAdapter.getItem(0)).getView()
						.findViewById(R.id.dim_layout)
						.setVisibility(View.GONE);
				setTitleDrawable(R.drawable.top_ic_qaspread);
			}
		});

		setPopCenterItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reselecting the current choice only closes the dropdown, unless hot mode is
				// active. For example, if cmqaCategoryId equals the ID of top item 2, tapping
				// position 3 only dismisses. Any other choice clears hot mode, sets the title to
				// the entry text, updates mType and cmqaCategoryId, and reloads the current page.
				if (cmqaCategoryId == null && position == 0 && !isHotQA) {
					dismissPopCenter();
				} else {
					if (position != 0
							&& cmqaCategoryId != null
							&& cmqaCategoryId.equals(cmqaCategory.GetTopItem(
									position - 1).GetID()) && !isHotQA) {
						dismissPopCenter();
					} else {
						isHotQA = false;
						ListView mListView = (ListView) parent;
						String qaCategoryName = (String) mListView.getAdapter()
								.getItem(position);
						setTitle(qaCategoryName);
						if (position == 0) {
							mType = TYPE_ALL;
							cmqaCategoryId = null;
						} else {
							mType = TYPE_QUESTIONBYCATEGORY;
							cmqaCategoryId = cmqaCategory.GetTopItem(
									position - 1).GetID();
						}
						((CMQAListInnerFragment) mAdapter
								.getItem(mCurCheckPosition)).loadData();
						dismissPopCenter();
					}
				}
			}
		});
	}
}
