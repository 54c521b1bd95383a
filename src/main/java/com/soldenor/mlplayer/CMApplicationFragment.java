/*
 * Shows one category's child entries as a menu list, opening a screen or an external app for the
 * tapped entry. newInstance stores a category index, and onCreate copies that category into mItem.
 * onActivityCreated then removes the setting and feedback children and hands mItem to
 * ApplicationAdapter. It also registers this fragment with CMUnDone, whose finish callback
 * refreshes the list. A "NEW" badge on the coursewetools row depends on mfirst, which is read from
 * preferences and cleared on the first tap. The survey, sign-in and exam rows show a pending count
 * until they are tapped.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.train.CMApplyListFragment;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.io.Serializable;
import java.util.Map;

public class CMApplicationFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {
	/**
	 * Is set in onActivityCreated and cleared in onDestroyView, so it is null whenever there is no
	 * view.
	 */
	private ListView mlistView = null;
	/**
	 * Holds the category copied in onCreate; its child list is edited in place by the filtering
	 * loop in onActivityCreated.
	 */
	private CMCategoryItem mItem = null;
	/**
	 * Is created once and kept across view rebuilds; onActivityCreated only builds it when it is
	 * still null.
	 */
	private ApplicationAdapter mAdapter = null;
	/**
	 * Is true until the coursewetools row has been tapped, as stored under "app_wt" in the "wenew"
	 * preferences; while true, that row shows the "NEW" badge.
	 */
	private boolean mfirst = true;//weTool
	private SharedPreferences preference = null;
	/**
	 * Is set when the survey row is tapped and never reset, so the survey count stays hidden for
	 * the rest of this fragment's life.
	 */
	private boolean msurvy = false;
	/**
	 * Hides the train_signin count once that row has been tapped, in the same way as msurvy.
	 */
	private boolean mnoSign= false;
	/**
	 * Hides the exam count once the exam row has been tapped.
	 */
	private boolean mexam=false;
	CMMyInfo mInfo = CMMyInfo.GetInstance();

	// //////////////////////////////////////////////////////////////////////////
	public static CMApplicationFragment newInstance(int index) {
		// The index goes into the arguments so that onCreate can read it back, including when the
		// fragment is recreated.
		CMApplicationFragment f = new CMApplicationFragment();

		Bundle bd = new Bundle();
		bd.putInt("index", index);
		f.setArguments(bd);

		return f;
	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMCategory pCat = CMCategory.GetInstance();
		mItem = new CMCategoryItem();
		// GetItem fills the fresh mItem from the category at the given index.
		pCat.GetItem(getArguments().getInt("index"), mItem);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_application, container, false);
		return v;
	}

	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			// Detaching the adapter lets the old ListView be released, while mAdapter itself is
			// reused by the next view.
			mlistView.setAdapter(null);
			mlistView = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mItem != null) {
			String sTitle = mItem.GetTitle();
			setTitle(sTitle);
			// On a pad or on the platform build the right navigation button is hidden; otherwise
			// it opens settings.
			if(CMGlobal.getInstance().IsPad()){
				this.setRightNaviNone();
			}else if (CMGlobal.IsPlat()) {
				this.setRightNaviNone();
			}else{
				this.setRightNaviImg(R.drawable.top_button_info);
				this.setRightOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMSettingFragment pFragment = CMSettingFragment
								.newInstance(new Bundle());
						((BaseActivity) getActivity())
								.PushFragmentToDetailsWithPopAll(pFragment);
					}
				});
			}

			preference = this.getActivity().getSharedPreferences("wenew", 0);
			// Defaults to true, so the badge shows until the coursewetools handler writes false.
			mfirst = preference.getBoolean("app_wt", true);//weTool

			mlistView = (ListView) getView().findViewById(R.id.list);
			mlistView.setVisibility(View.VISIBLE);
			mlistView.setOnItemClickListener(mClicklistener);
			if (mAdapter == null) {
				mAdapter = new ApplicationAdapter(getActivity());
			}
			mlistView.setAdapter(mAdapter);
			mlistView.setDividerHeight(0);

			// 过滤一些多余的菜单

			int count = mItem.ChildItemCount();
			// Walks backwards so that removing child i does not shift the indices of children
			// still to be visited. For example, with children [a, setting, b], removing index 1
			// leaves index 0 still correct.
			for (int i = count - 1; i >= 0; --i) {
				CMCategoryItem pItem = mItem.GetChildItem(i);
				String type = pItem.GetType();
				if (type.contains("setting") || type.contains("feedback")) {
					mItem.RemoveChildItem(i);
				}

			}
			// Is called after filtering, so getCount and getItem see only the remaining children.
			mAdapter.LoadData(mItem);

			CMUnDone unDone = CMUnDone.GetInstance();
			unDone.SetListener(this);
			// Fetches the pending data only if none is cached yet; either way, OnUpdateDataFinish
			// will refresh the list when an update finishes.
			if(unDone.size() == 0){
				unDone.GetUnDone();
			}
		}

	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Reads through the adapter, so position indexes the filtered child list.
			CMCategoryItem pItem = (CMCategoryItem) mlistView.getAdapter()
					.getItem(position);
			if (pItem == null) {
				return;
			}
			Bundle bd = new Bundle();
			BaseFragment pFragment = null;
			String type = pItem.GetType();
			String title = pItem.GetTitle();
			if (type == null || title == null) {
				return;
			}
			// The type is matched by substring in this order and the first match wins. An
			// unmatched type returns without opening anything.
			if (type.contains("survey")) {
				bd.putString("title", title);
				pFragment = CMSurveyListFragment.newInstance(bd);
				msurvy = true;
				// Redraws the list at once so that the survey count disappears.
				mAdapter.notifyDataSetChanged();
			} else if (type.contains("courseshake")) {
				bd.putString("title", title);
				pFragment = CMShakeFragment.newInstance(bd);
			} else if (type.contains("exam")) {
				mexam= true;
				bd.putString("title", title);
				pFragment = CMExamCenterFragment.newInstance(-10, bd);
				mAdapter.notifyDataSetChanged();
			} else if (type.contains("contacts")) {
				bd.putString("title", title);
				pFragment = CMContactsFragment.newInstance(bd, 0);
			} else if (type.contains("qa")) {
				pFragment = CMQAListFragment.newInstance(0, null, title);
			} else if (type.equalsIgnoreCase("app_recent")
					|| type.contains("learnfile")) {
				pFragment = CMRecentContentFragment.newInstance(pItem.GetTitle());
			} else if (type.contains("down")) {
				bd.putString("title", title);
				pFragment = CMCourseDownloadFragment.newInstance(bd);
			} else if (type.contains("favorites")) {
				pFragment = CMFavoriteFragment.newInstance(pItem.GetTitle());
			} else if (type.contains("setting")) {
				bd.putString("title", title);
				pFragment = CMSettingFragment.newInstance(bd);
			} else if (type.contains("feedback")) {
				bd.putString("title", title);
				pFragment = CMFeedbackFragment.newInstance(bd);
			} else if (type.contains("news")) {
				pFragment = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance("news", "", 0,title);
			} else if (type.contains("coursewetools")) {
				String strpackgagename = CMGlobal.getInstance().readPropertiesURL("wePackage");
				String toWE = CMGlobal.getInstance().readPropertiesURL(
						"weAction");

				// Commits false only once, on the first tap. The badge disappears on the next
				// adapter refresh, for example from onResume.
				if(mfirst){
					preference.edit().putBoolean("app_wt", false).commit();	
				}
				mfirst = false;
				// If the external package is installed, its activity is started with the WE map
				// under "message" and hasAuth set, and the method returns without pushing a
				// fragment. If starting fails or the package is missing, CMWeToolsFragment is
				// shown instead.
				if(checkApkExist(strpackgagename)){
					try {
						Intent intent = new Intent(toWE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Starts the external activity in a new task and clears activities above
						// it there.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Map<String, String> map = CMGlobal.getInstance().createMapForWE();
						Bundle mbundle = new Bundle();
						mbundle.putSerializable("message",(Serializable)map);
						intent.putExtras(mbundle);
						intent.putExtra("hasAuth", true);
						startActivity(intent);
						return;
					} catch (Exception e) {
						bd.putString("title", title);
						pFragment = CMWeToolsFragment.newInstance(bd);
					}
				}else{
					bd.putString("title", title);
					pFragment = CMWeToolsFragment.newInstance(bd);
				}
			} else if(type.contains("broadcast")){
				bd.putString("title", title);
				pFragment = CMBroadcastListFragment.newInstance(bd);
			}else if(type.contains("train_apply")){
				bd.putString("title", title);
				pFragment = CMApplyListFragment.newInstance(bd);
			}else if(type.contains("train_signin")){
				mnoSign = true;
				bd.putString("title", title);
				pFragment = CMSignListFragment.newInstance(bd);
				mAdapter.notifyDataSetChanged();
			}else if(type.contains("mytrain")){
				pFragment = CMMyTrainListFragment.newInstance();
			}else if(type.contains("interaction")){
				pFragment = CMInteractiveFragment.newInstance(0, null);
				
			}else if(type.contains("challenge")){
				pFragment=CMChallengeListFragment.newInstance();
			}
			else {
				return;
			}
			((BaseActivity) getActivity())
					.PushFragmentToDetailsWithPopAll(pFragment);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Once the coursewetools row has been tapped, refreshes the list on return so that the
		// "NEW" badge is dropped.
		if(!mfirst){
			mAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * Check if the package is installed.
	 */
	public boolean checkApkExist(String packageName) {
		// A null or empty name counts as not installed.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			// getApplicationInfo throws NameNotFoundException for unknown packages.
			// GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data.
			getActivity().getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	// //////////////////////////////////////////////////////////////////////////
	public class ApplicationAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private CMCategoryItem mAppItem = null;

		public ApplicationAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the source category and redraws; until this is called the list is empty.
		 */
		public void LoadData(CMCategoryItem item) {
			mAppItem = item;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mAppItem == null) ? 0 : mAppItem.ChildItemCount();
		}

		@Override
		public Object getItem(int position) {
			return (mAppItem == null) ? null : mAppItem.GetChildItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewApp app;
			// Inflates a row only when no recycled view is given, and caches its child views in a
			// ViewApp tag so that recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_application, parent, false);

				app = new ViewApp();
				app.txt = (TextView) convertView.findViewById(R.id.text);
				app.icon = (ImageView) convertView.findViewById(R.id.leftimage);
				app.weicon=(TextView) convertView.findViewById(R.id.wenew);
				app.value=(TextView)convertView.findViewById(R.id.value);
				app.cutLine=convertView.findViewById(R.id.cut_line);
				app.topLine = convertView.findViewById(R.id.item_top_divider);
				convertView.setTag(app);

			} else {
				app = (ViewApp) convertView.getTag();
			}

			CMCategoryItem pItem = mAppItem.GetChildItem(position);
			if (pItem == null) {
				convertView = null;
				return convertView;
			}else {
				String txt = null;
				// The top divider is tied to fixed positions rather than to item types. Positions
				// 0, 2, 4, 6 and 9 show it, so position 2 gets one and position 3 does not.
				if((position == 0)||(position == 2)||(position == 4)||(position == 6)||(position == 9)){
					app.topLine.setVisibility(View.VISIBLE);
				}else {
					app.topLine.setVisibility(View.GONE);
				}
				txt = pItem.GetTitle();

				int drawable = R.drawable.menu_exam;
				String sType = pItem.GetType();
				
				if(sType.contains("coursewetools")&&mfirst){
					app.weicon.setVisibility(View.VISIBLE);
					app.weicon.setText("NEW");

				}else{
					app.weicon.setVisibility(View.GONE);
				}
				if(sType.contains("survey")){
					// The count comes from the item itself. It shows only when it is above zero
					// and the row has not yet been tapped, so 3 shows "3" and 0 hides the count.
					int undo = pItem.GetItemcount();
					if(msurvy||undo <= 0){
						app.value.setVisibility(View.GONE);
					}else{
						app.value.setVisibility(View.VISIBLE);
						app.value.setText(""+undo);
					}
				}else if(sType.contains("train_signin")){
					int undo = pItem.GetItemcount();
					if(mnoSign||undo <= 0){
						app.value.setVisibility(View.GONE);
					}else{
						app.value.setVisibility(View.VISIBLE);
						app.value.setText(""+undo);
					}
				}else if(sType.contains("exam")){
					int undo = pItem.GetItemcount();
					if(mexam||undo <= 0){
						app.value.setVisibility(View.GONE);
					}else{
						app.value.setVisibility(View.VISIBLE);
						app.value.setText(""+undo);
					}
				}else{
					app.value.setVisibility(View.GONE);
				}
				// Picks the icon by the same first-match substring order as the click handler; any
				// other type keeps the default exam icon.
				if (sType != null) {
					if (sType.contains("survey")) {
						drawable = R.drawable.menu_survey;
					} else if (sType.contains("exam")) {
						drawable = R.drawable.menu_exam;
					} else if (sType.contains("contacts")) {
						drawable = R.drawable.menu_contact;
					} else if (sType.contains("qa")) {
						drawable = R.drawable.menu_qa;
					} else if (sType.contains("courseshake")) {
						drawable = R.drawable.menu_shake;
					} else if (sType.contains("coursewetools")) {
						drawable = R.drawable.menu_we;
					} else if (sType.contains("train_apply")) {
						drawable = R.drawable.menu_apply;
					}else if (sType.contains("train_signin")) {
						drawable = R.drawable.menu_signin;
					}else if (sType.contains("news")){
						drawable = R.drawable.menu_news;
					}else if (sType.contains("mybroadcast")){
						drawable = R.drawable.menu_broadcast;
					}else if (sType.contains("interaction")){
						drawable = R.drawable.menu_interaction;
					}else if (sType.contains("mytrain")){
						drawable = R.drawable.menu_train;
					}else if (sType.contains("challenge")){
						drawable = R.drawable.menu_challenge;
					}
						WebImageCache.getInstance().loadBitmap(app.icon, null,drawable);
					}
				app.txt.setText(txt);

				// Hides the bottom cut line at positions 1, 3, 5, 8 and 9. Together with the top
				// dividers this splits the rows into fixed visual groups.
				if(position == 1|| position == 3|| position == 5 || position == 8 || position == 9){
					app.cutLine.setVisibility(View.GONE);
				}else{
				app.cutLine.setVisibility(View.VISIBLE);}
			}
			return convertView;
		}

		/**
		 * Caches a row's child views in its tag so that recycled rows can be rebound directly.
		 */
		class ViewApp {
			TextView txt;
			ImageView icon;
			TextView weicon;
			TextView value;
			View cutLine;
			View topLine;
		}

	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Skips the refresh when there is no view, because the update can finish after the view
		// has been destroyed.
		if(getView() != null){
			mAdapter.notifyDataSetChanged();
		}
		
	}

}
