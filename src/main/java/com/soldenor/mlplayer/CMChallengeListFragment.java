/*
 * Lists challenges in a pull-to-refresh list and opens a challenge's map when a row is tapped.
 * Loading goes through a CMChallengeList, which reports back through OnUpdateDataFinish; that
 * method stops the list's loading headers, shows a network error toast for failure codes and
 * redraws the rows. Pulling to refresh calls StartLoad through the adapter's onRefresh, and
 * loading further pages is switched off. Arguments are optional: "title" sets the title, "mode" 1
 * hides the title bar, and "id" is stored.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMChallengeList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TChallengeListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMChallengeListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {
	XListView mlistView = null;
	ChallegeListAdapter mAdapter = null;
	/**
	 * Built with this fragment as its listener so that OnUpdateDataFinish receives its results;
	 * the adapter reads size and items straight from it.
	 */
	CMChallengeList mChallengeList = new CMChallengeList(this);
	View titlelayout;
	private int mode = 0;
	private String mId = "";
	String mTitle = null;

	int choiseIndex = -1;

	public CMChallengeListFragment() {
		super();
	}

	public static CMChallengeListFragment newInstance() {

		CMChallengeListFragment f = new CMChallengeListFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bd = getArguments();
		if(bd!=null)
		{
			mTitle = bd.getString("title");
			mode = bd.getInt("mode",0);
			mId = bd.getString("id");
			if(mId==null)
				mId = "";
		}

		// A null or empty title falls back to the default string resource.
		if(mTitle!=null&&mTitle.length()!=0) {
			setTitle(mTitle);
		}else
		{
			setTitle(R.string.challenge);
		}
		setLeftNavNone();
		setRightNaviNone();
		setLeftBack();

		titlelayout = getView().findViewById(R.id.titlebar);
		if(mode==1)
		{
			titlelayout.setVisibility(View.GONE);
		}
		mlistView = (XListView)getView().findViewById(R.id.list);
		mAdapter = new ChallegeListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);

		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(false);

		// The list shows this layout whenever the adapter's count is zero.
		mlistView.setEmptyView(getEmptyLayout(1));

		// Posted to run on the UI thread after setup finishes; mlistView is checked again because
		// onDestroyView may have cleared it by then.
		mlistView.post(new Runnable() {
			@Override
			public void run() {
					if (mChallengeList.size() <= 0 && mlistView != null) {
						mlistView.showHeadViewForRefresh();
					}
			}});
	}

	@Override
	protected void emptyRefresh() {
		// Brings back the refresh header before the base class's own empty-view handling.
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter and dropping the reference lets the posted runnable's null check
		// skip work once the view is gone.
		if(mlistView!=null)
		{
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		if(getView() == null)return ;

		if(mlistView != null){
			mlistView.setDividerHeight(1);
		}
		mlistView.stopLoadMore();
		mlistView.stopRefresh();

		// Result codes 0 and 4 count as success; 8 shows the network error with the survey string
		// inserted, and any other code shows the plain message.
		if(Result!=0&&Result!=4) {
			if(Result==8)
			{
				Toast.makeText(getActivity(),String.format(getString(R.string.networkerr), getString(R.string.survey)), Toast.LENGTH_SHORT).show();
			}else
			{
				Toast.makeText(getActivity(),getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	public static class ViewHolder {
		TextView title ;
		TextView detail;
		ImageView imgView;
		TextView challengeNum;
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	private class ChallegeListAdapter extends BaseAdapter implements XListView.IXListViewListener

	{
		private LayoutInflater mInflater = null;
		public ChallegeListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to recycle; its holder is kept in
			// the tag so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_challegelist, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.imgView = (ImageView) convertView.findViewById(R.id.image);
				holder.challengeNum = (TextView) convertView.findViewById(R.id.challenge_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// getItem reads straight from mChallengeList, so positions match the list's order.
			final TChallengeListItem item = (TChallengeListItem)getItem(position);

			holder.title.setText(item.GetTitle());
			holder.detail.setText(item.GetBrief());

			holder.challengeNum.setText(String.format(getString(R.string.challenge_map_num),item.GetNumber()));

			// The default course image resource is passed along with the item's image address.
			WebImageCache.getInstance().loadBitmap(holder.imgView, item.GetImage(), R.drawable.image_defcoursebig);
			return convertView;
		}

		@Override
		public int getCount() {
			int nCount = mChallengeList.size();
			return nCount;
		}

		@Override
		public Object getItem(int position) {
			return mChallengeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * A refresh reloads the whole list; onLoadMore does nothing and hasMore returns false,
		 * which fits the disabled pull-to-load.
		 */
		@Override
		public void onRefresh() {
			StartLoad(true);
		}

		@Override
		public void onLoadMore() {

		}

		@Override
		public boolean hasMore() {
			return false;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is looked up through the list's own adapter, which accounts for any header rows
		// the list adds, so the position needs no offset; a header position gives null, hence the
		// check.
		final TChallengeListItem item = (TChallengeListItem)mlistView.getAdapter().getItem(position);
		if(item != null){
			// The chosen item is stored in global state before the map fragment is pushed, since
			// that fragment receives only mode 0 and the item's ID.
			CMGlobal.getInstance().mChallengeData.challengeListItem = item;

			//查看挑战地图
			BaseFragment fragment = CMChallengeMapFragment.newInstance(0,item.GetID());
			((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
		}
	}

	/**
	 * Neither isRefresh nor GetList's return value has any effect here; results come back through
	 * OnUpdateDataFinish.
	 */
	public void StartLoad(boolean isRefresh) {
		if (mChallengeList.GetList( )) {
		}
	}
}
