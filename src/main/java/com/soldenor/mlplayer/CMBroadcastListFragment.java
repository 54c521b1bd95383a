/*
 * Lists broadcasts from CMBroadcastList in a pull-to-refresh XListView and opens the chosen one in
 * a CMBroadcastFragment using its URL and title. A pull refresh calls BroadcastAdapter.onRefresh,
 * which goes through StartLoad to mBroadcastList.GetList(). OnUpdateDataFinish then stops the
 * header, shows a toast for failure codes and redraws the adapter. A refresh starts after layout
 * when the list is empty, and again on resume after returning from an opened item. Load-more is
 * turned off.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBroadcastList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBroadcastListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

public class CMBroadcastListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {
	XListView                            mlistView     = null;
	BroadcastAdapter                     mAdapter      = null;
	/**
	 * Constructed with this fragment, which implements IMUpdateDataListener; the adapter's
	 * getCount and getItem read it directly.
	 */
	CMBroadcastList                   mBroadcastList   = new CMBroadcastList(this);
	String                               mTitle        = null;
	int                                  choiseIndex   = -1;
	/**
	 * Set when an item is clicked and used once in onResume, so the list refreshes after returning
	 * from the detail page.
	 */
	private boolean                      needLoad      = false;
	
	public static CMBroadcastListFragment newInstance(Bundle bundle) {
		CMBroadcastListFragment f = new CMBroadcastListFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
											 ViewGroup container, 
											 Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.ui_broadcast_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			mTitle = bd.getString("title");
		}
		// Falls back to the challenge string when the "title" argument is missing or empty.
		if(mTitle == null || mTitle.length() == 0){
			setTitle(R.string.challenge);
		}else{
			setTitle(mTitle);
		}
		setRightNaviNone();
		setLeftBack();
		mlistView = (XListView) getView().findViewById(R.id.list);
		
		mAdapter = new BroadcastAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(false);
		mlistView.setEmptyView(getEmptyLayout(1));
		// Posted so the refresh header is shown after the list has been laid out; it is skipped if
		// data has already arrived or the view was destroyed before the post runs.
		mlistView.post(new Runnable() {
			@Override
			public void run() {
				
				if (mBroadcastList.size() <= 0 && mlistView != null) {
					mlistView.showHeadViewForRefresh();
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		if(needLoad && mlistView != null){
			needLoad = false;
			mlistView.showHeadViewForRefresh();
		}
	}
	@Override
	protected void emptyRefresh() {
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}
	@Override
	public void onDestroyView() {
		if(mlistView != null){
			// Setting mlistView to null makes the posted runnable and onResume skip their refresh.
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
	}
	/**
	 * cancelWait runs even after the view is gone, but the list is touched only while getView() is
	 * non-null. Codes 0 and 4 pass silently, 8 formats the network error with the survey string,
	 * any other code shows the plain network error, and the adapter is redrawn in every case.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {

		cancelWait();
		if(getView() != null){
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			if (Result == 0 || Result == 4) {
				
			} else  if(Result == 8){
				
					Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.survey)), Toast.LENGTH_SHORT).show();
					
				
			}else{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  TBroadcastListItem item = (TBroadcastListItem) mlistView.getAdapter().getItem(position);
	  if(item != null){

		needLoad = true;
		
		Bundle bd = new Bundle();
		bd.putString("sId", item.GetID());
		bd.putString("sUrl", item.GetUrl());
		bd.putString("sTitle", item.GetTitle());
		
		// Only the URL and title are passed, with a null id; if the item's URL is empty, the
		// detail fragment therefore looks up by a null id.
		BaseFragment fragment = CMBroadcastFragment.newInstance(null, item.GetUrl(), item.GetTitle());
		((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
		
	  }
	}
	public static class ViewHolder {
		TextView                   title;
		TextView                   statuView;
		ImageView                  imageView;
		TextView                   descView;
		FrameLayout                layout;
		TextView                   showDesc;
	}
	private class BroadcastAdapter extends BaseAdapter implements XListView.IXListViewListener {
		private LayoutInflater              mInflater = null;	
		/**
		 * Expanded state of each item's description, keyed by item id; a missing entry or false
		 * means collapsed, so the state survives row recycling.
		 */
		private Map<String, Boolean>        maps      = new HashMap<String, Boolean>(); 
		public BroadcastAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views cached in a ViewHolder tag; recycled rows reuse
			// that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_broadcastlist, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.statuView = (TextView) convertView.findViewById(R.id.statue);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.descView = (TextView) convertView.findViewById(R.id.desc);
				holder.layout = (FrameLayout) convertView.findViewById(R.id.container);
				holder.showDesc = (TextView)convertView.findViewById(R.id.showdesc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TBroadcastListItem item = (TBroadcastListItem)getItem(position);
			final ViewHolder holder1 = holder;
			if (item == null) {
				convertView = null;
			} else {

				holder.title.setText(item.GetTitle());
				holder.descView.setText(item.GetDescription());
				
				// The expanded state is restored from maps on every bind, because a recycled row
				// still shows the previous item's state.
				if(maps.get(item.GetID()) == null || !maps.get(item.GetID())){
					controlDesc(holder,View.GONE,R.string.description2,R.drawable.ic_broadcast_arrowdown);
				}else{
					controlDesc(holder,View.VISIBLE,R.string.hide_desc,R.drawable.ic_broadcast_arrowup);
				}
				// The listener captures this item and holder1 and toggles both the visible
				// description and the map entry together.
				holder.layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(maps.get(item.GetID()) != null && maps.get(item.GetID())){
							controlDesc(holder1,View.GONE,R.string.description2,R.drawable.ic_broadcast_arrowdown);
							maps.put(item.GetID(), false);
						}else{
							controlDesc(holder1,View.VISIBLE,R.string.hide_desc,R.drawable.ic_broadcast_arrowup);
							maps.put(item.GetID(), true);
						}
					}
				});
				// State 0 means broadcasting, with the title bar colour; 1 means ready; any other
				// value means ended. States other than 0 share the ready icon and light text, and
				// each loadBitmap call gets no image address, only a drawable id.
				if(item.GetState() == 0){
					WebImageCache.getInstance().loadBitmap(holder.imageView, null,R.drawable.ic_coursevideo);
					holder.statuView.setTextColor(getResources().getColor(R.color.titlebar_background));
					holder.statuView.setText(R.string.broadcasting);
				}else if(item.GetState() == 1){
					WebImageCache.getInstance().loadBitmap(holder.imageView, null,R.drawable.ic_coursevideo_ready);
					holder.statuView.setText(R.string.broadcast_ready);
					holder.statuView.setTextColor(getResources().getColor(R.color.text_light));
				}else{
					WebImageCache.getInstance().loadBitmap(holder.imageView, null,R.drawable.ic_coursevideo_ready);
					holder.statuView.setText(R.string.broadcast_end);
					holder.statuView.setTextColor(getResources().getColor(R.color.text_light));
				}
				
			}

			return convertView;
		}

		/**
		 * Sets the description's visibility, the toggle label's text, and the arrow drawn to the
		 * right of that label.
		 */
		public void controlDesc(ViewHolder holder,int visible,int descID,int arrowID){
			holder.descView.setVisibility(visible);
			holder.showDesc.setText(descID);
			holder.showDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowID, 0);
		}
		@Override
		public int getCount() {
			int nCount = mBroadcastList.size();
				      
			return nCount;
		}

		@Override
		public Object getItem(int position) {

			return mBroadcastList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Pull refresh reloads the whole list; onLoadMore is empty and hasMore returns false, in
		 * line with setPullLoadEnable(false).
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
	
	/**
	 * Asks mBroadcastList for the list through GetList; the rows are redrawn when
	 * OnUpdateDataFinish runs.
	 */
	public void StartLoad(boolean isRefresher) {
		if(mBroadcastList.GetList()){
			
		}
		
	}
}
