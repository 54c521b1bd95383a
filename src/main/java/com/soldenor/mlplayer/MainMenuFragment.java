/*
 * Builds the side menu: a header with avatar, name, credit and level progress from the CMMyInfo
 * singleton, and a list of entries from the left_menu_list_title resource array. onActivityCreated
 * wires the views and click handlers, then calls updateView for the header and loadList for the
 * list. Each entry is identified by its icon resource, and both the click listener and the
 * adapter's getView branch on that icon. Badge counts are read live from singletons in getView, so
 * notifyDataSetChanged is enough to refresh them.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.TUnDoneItem;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.WebImageCache;

public class MainMenuFragment extends BaseFragment {

	RoundImageView headImg = null;
	TextView textName = null;
	TextView rankTitle = null;
	ProgressBar rankBar = null;
	ProgressBar myRankBar = null;
	TextView rankBarText = null;
	/**
	 * Bound to R.id.credit but shows the level title from GetTitle; the credit number goes to
	 * textcredit.
	 */
	TextView textCredit = null;
	ListView listView = null;

	TextView textcredit = null;

	/**
	 * Set in onActivityCreated and also read by MyCenterAdapter.getView for badge counts.
	 */
	CMMyInfo mInfo = null;
	private MyCenterAdapter mAdapter = null;
	
	private LinearLayout centerLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_main_left_menu, container,
				false);
		return v;
	}

	@Override
	public void onDestroyView() {

		if (mInfo != null) {
			// Cancels pending work on the shared info object when this view goes away.
			mInfo.Cancel();
		}

		if (listView != null) {
			// The adapter is detached and the reference dropped so the destroyed ListView is not
			// used by later calls.
			listView.setAdapter(null);
			listView = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mInfo = CMMyInfo.GetInstance();

		// Views are looked up here because getView() returns the inflated layout only after
		// onCreateView.
		textcredit = (TextView) getView().findViewById(R.id.textcredit);

		headImg = (com.soldenor.mlplayer.ui.RoundImageView) getView()
				.findViewById(R.id.headimage);
		
		centerLayout = (LinearLayout) getView().findViewById(R.id.center_layout);
		// Tapping the header opens the personal-center page in the details area.
		centerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseFragment fragment = CMMyCenterNewFragment.newInstance();
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
		});

		textName = (TextView) getView().findViewById(R.id.name);
		myRankBar = (ProgressBar) getView().findViewById(R.id.myprbar_a);
		rankBarText = (TextView) getView().findViewById(R.id.my_text_bar);

		textCredit = (TextView) getView().findViewById(R.id.credit);

		listView = (ListView) getView().findViewById(R.id.list);
		listView.setDividerHeight(0);

		getView().findViewById(R.id.setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseFragment fragment = CMSettingFragment
								.newInstance(new Bundle());
						((BaseActivity) getActivity())
								.PushFragmentToDetails(fragment);
					}
				});

		getView().findViewById(R.id.feedback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseFragment fragment = CMFeedbackFragment
								.newInstance(new Bundle());
						((BaseActivity) getActivity())
								.PushFragmentToDetails(fragment);
					}
				});

		// Resource id 0 is only a placeholder for ArrayAdapter, since getView is overridden and
		// inflates its own row layout.
		mAdapter = new MyCenterAdapter(getActivity(), 0);

		// The adapter must exist before this call, because updateView calls notifyDataSetChanged
		// on it.
		updateView();
		loadList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Forces getView to run again so the sign-in badge is recomputed from CMUnDone.
	 */
	public void updateUndo() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void updateView() {

		// Until the profile is fetched, the header keeps the layout's defaults.
		if (CMMyInfo.GetInstance().isFetched()) {

			WebImageCache.getInstance().loadBitmap(headImg,
					mInfo.GetHeadimage(), R.drawable.image_defuserround_fg);

			textName.setText(mInfo.GetFullName());
			textcredit.setText(getString(R.string.credit_d)
					+ String.valueOf(mInfo.GetCredit()));

			// The bar counts from the current level's minimum. For a minimum of 100, a next value
			// of 200 and a value of 150, max is 100, progress is 50 and the label reads "150/199".
			myRankBar.setMax(mInfo.GetNextvalue() - mInfo.GetCurrentminvalue());
			myRankBar.setProgress(mInfo.GetValue()
					- mInfo.GetCurrentminvalue());

			rankBarText.setText(String.valueOf(mInfo.GetValue()) + "/"
					+ String.valueOf(mInfo.GetNextvalue() - 1));
			textCredit.setText(mInfo.GetTitle());

			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadList() {

		// Entries keep the order of the resource array; each string id there selects the title,
		// icon and starting badge value.
		TypedArray array = getResources().obtainTypedArray(
				R.array.left_menu_list_title);
		int count = array.length();

		for (int i = 0; i < count; i++) {

			CMMyCenterItem item = new CMMyCenterItem();

			// An id not handled below still adds an item with an empty title and icon 0.
			switch (array.getResourceId(i, 0)) {
			case R.string.train_mysignin:
				item.title = getString(R.string.train_mysignin);
				item.icon = R.drawable.left_menu_signin;
				// The sign-in value starts at "0" and is replaced in getView from the undone list;
				// train and QA use "" so they never get a badge.
				item.value = "0";
				break;

			case R.string.my_train:
				item.title = getString(R.string.my_train);
				item.icon = R.drawable.left_menu_train;
				item.value = "";
				break;

			case R.string.myqa:
				item.title = getString(R.string.myqa);
				item.icon = R.drawable.left_menu_myqa;
				item.value = "";
				break;

			case R.string.mywork:
				item.title = getString(R.string.mywork);
				item.icon = R.drawable.left_menu_workcouser;
				item.value = String.valueOf(CMMyInfo.GetInstance()
						.GetPositionCourseCount());
				break;

			case R.string.mylearnfile:
				item.title = getString(R.string.mylearnfile);
				item.icon = R.drawable.left_menu_recent;
				item.value = String.valueOf(CMMyInfo.GetInstance()
						.GetStudyrecord());
				break;
			case R.string.mydownload:
				item.title = getString(R.string.mydownload);
				item.icon = R.drawable.left_menu_down;
				item.value = String.valueOf(CMCourseDownload.GetInstance()
						.GetItemCount());
				break;


			case R.string.myfavorite:
				item.title = getString(R.string.myfavorite);
				item.icon = R.drawable.left_menu_favorite;
				item.value = String.valueOf(CMFavorites.GetInstance().size());
				break;

			}
			mAdapter.add(item);
		}

		if (listView != null && mAdapter != null) {
			listView.setAdapter(mAdapter);
		}

		// Placed after the loop so the listener is set once the list has its adapter.
		listView.setOnItemClickListener(mClicklistener);

	}

	/**
	 * Items carry no type field, so the icon resource chooses the fragment to open.
	 */
	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			CMMyCenterItem item = (CMMyCenterItem) listView.getAdapter()
					.getItem(position);
			if (item != null) {

				BaseFragment fragment = null;

				if (item.icon == R.drawable.left_menu_workcouser) {
					fragment = CMBrowserNewFragment
							.newInstance(-2, getString(R.string.mywork));
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}

				else if (item.icon == R.drawable.left_menu_recent) {
					fragment = CMRecentContentFragment
							.newInstance(getString(R.string.mylearnfile));
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}

				else if (item.icon == R.drawable.left_menu_signin) {
					fragment = CMSignListFragment.newInstance(new Bundle());
					// Marks sign-in as visited; getView then hides its badge even when the count
					// is above zero.
					item.isEnter = true;
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				} else if (item.icon == R.drawable.left_menu_train) {

					fragment = CMMyTrainListFragment.newInstance();
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);

				} else if (item.icon == R.drawable.left_menu_myqa) {
					fragment = CMQAListFragment.newInstance(1,
							null, null);
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}else if(item.icon == R.drawable.left_menu_down){
					
					fragment=CMCourseDownloadFragment.newInstance(new Bundle());
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}


				else if (item.icon == R.drawable.left_menu_favorite) {
					fragment = CMFavoriteFragment
							.newInstance(getString(R.string.myfavorite));
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}
				// Redraws so the sign-in badge disappears once it has been entered.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Menu entry: title text, icon resource (also its identity), badge text in value, and isEnter
	 * for the sign-in entry.
	 */
	public static class CMMyCenterItem {

		String title = "";
		int icon = 0;
		String value = "";
		boolean isEnter = false;
	}

	public class MyCenterAdapter extends ArrayAdapter<CMMyCenterItem> {

		private LayoutInflater mInflater = null;

		public MyCenterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewApp app = null;
			if (convertView == null) {
				// New rows are inflated and their child views cached in a ViewApp tag.
				convertView = mInflater.inflate(R.layout.li_main_head, null);

				app = new ViewApp();

				app.txt = (TextView) convertView.findViewById(R.id.text);
				app.icon = (ImageView) convertView.findViewById(R.id.leftimage);
				app.value = (TextView) convertView.findViewById(R.id.value);
				app.right = (ImageView) convertView
						.findViewById(R.id.rightimage);

				convertView.setTag(app);

			} else {
				app = (ViewApp) convertView.getTag();
			}

			CMMyCenterItem pItem = (CMMyCenterItem) getItem(position);

			if (pItem == null) {
				convertView = null;
			} else {
				// No URL is passed, only the local icon resource.
				WebImageCache.getInstance().loadBitmap(app.icon, null,
						pItem.icon);
				app.txt.setText(pItem.title);
				// An empty value hides the badge, so entries set to "" never show a count.
				if (!TextUtils.isEmpty(pItem.value) && pItem.value.length() > 0) {

					// Made visible first because a recycled row may have been hidden; each branch
					// below may hide it again.
					app.value.setVisibility(View.VISIBLE);
					if (pItem.icon == R.drawable.left_menu_workcouser) {

						// The badge uses the live count from mInfo, not the value stored when the
						// list was built.
						if (mInfo.GetPositionCourseCount() == 0) {
							app.value.setVisibility(View.GONE);
						} else {

							app.value.setText(String.valueOf(mInfo
									.GetPositionCourseCount()));

						}

					}

					else if (pItem.icon == R.drawable.left_menu_recent) {

						if (mInfo.GetStudyrecord() == 0) {
							app.value.setVisibility(View.GONE);
						} else {
							app.value.setText(String.valueOf(mInfo
									.GetStudyrecord()));
						}

					}

					else if (pItem.icon == R.drawable.left_menu_signin) {
						// take the pending sign-in count from the undone list
						int count = CMUnDone.GetInstance().size();
						// The last undone entry whose type contains "train_signin" wins. For
						// matching entries with counts 2 and 5, value ends as "5" and stays in the
						// item for later binds.
						for (int i = 0; i < count; i++) {
							TUnDoneItem und = CMUnDone.GetInstance().get(i);
							if (und.GetType().contains("train_signin")) {
								pItem.value = "" + und.GetItemCount();
							}
						}
						int c = Integer.parseInt(pItem.value);

						// Shown only when the count is positive and the entry has not been opened
						// since the list was built.
						if (c > 0 && !pItem.isEnter) {
							app.value.setText(pItem.value);
						} else {
							app.value.setVisibility(View.GONE);
						}
					}
					
					else if(pItem.icon==R.drawable.left_menu_down){
						
						// Read live, so a finished or deleted download changes the badge on the
						// next redraw.
						if (CMCourseDownload.GetInstance().GetItemCount()==0) {
							app.value.setVisibility(View.GONE);
						} else {
							app.value.setText(String.valueOf(CMCourseDownload.GetInstance().GetItemCount()));
						}


						
					}

					else if (pItem.icon == R.drawable.left_menu_favorite) {

						// Same rule as downloads: a zero favorites count hides the badge.
						if (CMFavorites.GetInstance().size() == 0) {
							app.value.setVisibility(View.GONE);
						} else {
							app.value.setText(String.valueOf(CMFavorites
									.GetInstance().size()));
						}

					}

				} else {
					app.value.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

		class ViewApp {
			ImageView icon;
			TextView txt;
			TextView value;
			ImageView right;
		}
	}

}
