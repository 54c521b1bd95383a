/*
 * Shows one level of course categories as a pull-to-refresh list, fetched by CMCourseCategoryList
 * with the "flag" and "categoryid" arguments. When opened with no rows it starts a refresh itself,
 * and onRefresh asks for the list. OnUpdateDataFinish redraws and shows the empty layout when
 * nothing came back. Tapping a row opens either a browse screen or a further category level,
 * depending on whether the item has children.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCourseCategoryList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCourseCategoryListItem;

import me.maxwin.view.XListView;

/**
 * 分类导航 - 顶级 - 列表
 */
public class CMCourseCategoryFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	private XListView xListView;
	private CMCourseCategoryList categoryList;
	private CategoryAdapter categoryAdapter;
	private String categoryID, sFlag;
	private LinearLayout mImage;

	public static CMCourseCategoryFragment newInstance(Bundle bundle) {
		CMCourseCategoryFragment fragment = new CMCourseCategoryFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments the title stays unset and the flag and id stay null; onRefresh later
		// sends them as empty strings.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			setTitle(bundle.getString("title"));
			categoryID = bundle.getString("categoryid");
			sFlag = bundle.getString("flag");
		}
		setLeftBack();
		// The list and adapter are made once and reused when the view is recreated, so data loaded
		// earlier is shown without a new fetch.
		if (categoryList == null) {
			categoryList = new CMCourseCategoryList(this);
		}
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter();
		}
		mImage = getEmptyLayout(1);

		xListView = (XListView) getView().findViewById(R.id.list);
		// Only pull-to-refresh is used; hasMore returns false and onLoadMore does nothing.
		xListView.setPullRefreshEnable(true);
		xListView.setPullLoadEnable(false);
		xListView.setXListViewListener(categoryAdapter);
		xListView.setAdapter(categoryAdapter);
		xListView.setOnItemClickListener(categoryAdapter);

		if (categoryAdapter.getCount() <= 0) {
			// Posted so the refresh header is shown after the list is laid out; the null check
			// covers a view destroyed before the post runs.
			xListView.post(new Runnable() {// 主线程显示刷新
						@Override
						public void run() {
							if (xListView != null) {
								xListView.showHeadViewForRefresh();
							}
						}
					});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (xListView != null) {
			xListView.setAdapter(null);
			xListView = null;
		}
		if (categoryAdapter != null) {
			categoryAdapter = null;
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Results that arrive after the fragment is detached are ignored.
		if (getActivity() != null) {
			xListView.stopRefresh();
			categoryAdapter.notifyDataSetChanged();
			// The empty layout is shown only when the fetch left no rows.
			if (categoryAdapter.getCount() <= 0) {
				mImage.setVisibility(View.VISIBLE);
			} else {
				mImage.setVisibility(View.GONE);
			}
			showCallbackMsg(Result);
		}
	}

	class CategoryAdapter extends BaseAdapter implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return categoryList == null ? 0 : categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryList == null ? null : (TCourseCategoryListItem) categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryHolder holder = null;
			if (convertView == null) {
				// The holder stored in the tag saves the title lookup when a view is reused.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.course_category_item, parent, false);
				holder = new CategoryHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.category_title);
				convertView.setTag(holder);
			} else {
				holder = (CategoryHolder) convertView.getTag();
			}
			TCourseCategoryListItem item = (TCourseCategoryListItem) getItem(position);
			holder.titleView.setText(item.GetTitle());
			return convertView;
		}

		class CategoryHolder {
			TextView titleView;
		}

		@Override
		public void onRefresh() {

			if (categoryList != null) {
				// Null arguments are sent as empty strings, so a missing flag and id still request
				// the list.
				categoryList.GetList((sFlag == null ? "" : sFlag), (categoryID == null ? "" : categoryID));
			}
		}

		@Override
		public void onLoadMore() {
		}

		@Override
		public boolean hasMore() {
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's own adapter is asked, so the position counts the list's header row; a
			// null item is ignored.
			TCourseCategoryListItem item = (TCourseCategoryListItem) xListView.getAdapter().getItem(position);
			if (item != null) {
				Bundle bundle = new Bundle();
				bundle.putString("title", item.GetTitle());
				bundle.putString("flag", item.GetFlag());
				bundle.putString("id", item.GetID());
				BaseFragment fragment = null;
				// A GetHasLeaf of 0 opens the search browser for the item; any other value opens
				// the next category level with the same bundle keys.
				if (item.GetHasLeaf() == 0) {
					fragment = CMSearchBrowserFragment.newInstance(bundle);
				} else {
					fragment = CMCourseCategoryNextFragment.newInstance(bundle);
				}
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
			}
		}
	}
}
