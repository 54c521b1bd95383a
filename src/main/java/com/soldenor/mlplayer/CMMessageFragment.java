/*
 * Shows a titled message screen whose tabs come from a string-resource array, where each resource
 * ID is both a tab's title and the type of the page under it. The outer fragment builds its pager
 * adapter in onCreate, then in onActivityCreated binds it to the view pager and tab strip. Each
 * page is an inner fragment listing message categories, loaded through CMMessageList when the user
 * pulls to refresh or the page is selected while empty. The list's completion callback rebuilds
 * the per-category red-dot map and redraws the rows. Tapping a category clears its dot and pushes
 * a CMMessageListFragment for it.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMessageList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMessageItem;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

public class CMMessageFragment extends BaseFragment{	
	/**
	 * Page shown first when the pager is bound; nothing here changes it from 0, so the first tab
	 * opens.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter = null;		
	
	/** PagerSliding tab. */
	private PagerSlidingTabStrip rbgTab = null;	
	private ViewPagerCustom mViewPager = null;
	
	public static CMMessageFragment newInstance() {
		CMMessageFragment f = new CMMessageFragment();
		return f;
	}

	public CMMessageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made in onCreate rather than with the view, so it and its cached pages
		// outlive view recreation. It uses the child fragment manager so the pages are nested
		// inside this fragment.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_message, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		setTitle(getString(R.string.message));
		setLeftBack();
		
		rbgTab = (PagerSlidingTabStrip)getView().findViewById(R.id.tab_bar);
		mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		
		rbgTab.setViewPager(mViewPager);
		rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));

		// A single tab would leave a strip with one label, so the strip is hidden and only the
		// page shows.
		if(mAdapter.getCount() == 1)
			rbgTab.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {			
		// The pager's adapter is detached when the view goes away, but mAdapter itself is kept for
		// the next view.
		if (mViewPager != null){
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		
		rbgTab = null;
		
		super.onDestroyView();
	}

    private class MyAdapter extends FragmentPagerAdapter {
    		/**
    		 * Page fragments indexed by position; a slot may hold null until getItem first asks
    		 * for that position.
    		 */
    		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    		
    		//ids为标签标题的字符串资源ID
    		private ArrayList<Integer> ids = null;

            public MyAdapter(FragmentManager fm) {
                    super(fm);
                    
                    // Entries that are not resource references come back as 0, the default given
                    // to getResourceId.
                    TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_message_title);
    				final int count = menuArray.length();
    				ids = new ArrayList<Integer>();
    				
    				for (int i = 0; i < count; i++) {

    					 final int strId = menuArray.getResourceId(i, 0);
    					 ids.add(strId);
    				}
    				
    				menuArray.recycle();
            }


            private Fragment newItem(int position) {
            		// The title's resource ID is passed on as the page type, which LoadData later
            		// switches on.
            		Fragment fg = CMMessageInnerFragment.newInstance(CMMessageFragment.this, ids.get(position));
            		return fg;
            }
            
            @Override
            public Fragment getItem(int position) {
            		Fragment f;
                    // Returns the cached page when there is one. Otherwise the list is padded with
                    // nulls so set() can reach the index: with size 0 and position 2, three nulls
                    // are added, then index 2 is filled.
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
                    // One page per entry of the resource array.
                    return ids.size();
            }
            
            @Override
            public CharSequence getPageTitle(int position)
            {
                    // Tab titles are resolved from the same IDs used as page types.
                    return getString(ids.get(position));
            }
    }
    
    
    /**
     * One pager page: a pull-to-refresh list of message categories whose type, read from the
     * "index" argument, decides which list LoadData requests. It listens for the completion of its
     * own CMMessageList.
     */
    public static class CMMessageInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener {  
    	private int mType;
    	private XListView mlistView = null;
    	private CMMessageAdapter mEAdapter;
    	private CMMessageList m_MessageList;
    	/**
    	 * Set by onSelected when it cannot start a refresh at once; onActivityCreated then starts
    	 * one, once, if the list is still empty.
    	 */
    	private boolean mNeedLoad = false;
    	
        public CMMessageInnerFragment() {
                super();
        }
        
		public CMMessageInnerFragment(BaseFragment parent){
			super(parent);
		}

        public static CMMessageInnerFragment newInstance(BaseFragment parent, int nType) {
        	CMMessageInnerFragment f = new CMMessageInnerFragment(parent);
        	Bundle bd = new Bundle();
        	// Read back in onActivityCreated as mType.
        	bd.putInt("index", nType);
        	f.setArguments(bd);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onDestroyView() {			
        	// Cancels any pending request before the list view is released.
        	if (m_MessageList != null){
        		m_MessageList.Cancel();
        	}
        	
        	if(mlistView != null){
        		mlistView.setAdapter(null);
        		mlistView = null;
        	}
        	
        	super.onDestroyView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
                View v = inflater.inflate(R.layout.list, container, false);
                return v;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                
                Bundle bd = getArguments();
                if(bd != null){
                    mType = bd.getInt("index");
                }
                
            	mlistView = (XListView) getView().findViewById(R.id.list);
            	
            	// The adapter is kept across view recreations, so rows already loaded reappear
            	// without a new request.
            	if(mEAdapter == null)
            		mEAdapter = new CMMessageAdapter(getActivity());           	
            	mlistView.setAdapter(mEAdapter);
                // Only pull-to-refresh is used; the adapter's onLoadMore does nothing and hasMore
                // is false.
                mlistView.setPullLoadEnable(false);
                mlistView.setPullRefreshEnable(true);
                mlistView.setXListViewListener(mEAdapter);
                mlistView.setOnItemClickListener(mEAdapter);
                mlistView.setEmptyView(getEmptyLayout(1));
          
                // The flag is cleared first so the deferred refresh is scheduled only once.
                if(mNeedLoad == true && mEAdapter.getCount() <= 0){
                	mNeedLoad = false;
                	// Posting waits until the view is attached; the null check covers the view
                	// being destroyed before the runnable runs.
                	getView().post(new Runnable() {
        			        @Override
        			        public void run() {
    			    		if(mlistView != null)
    			    			mlistView.showHeadViewForRefresh();
        			        }
        			    });
            	}
        }   
        
        /***
    	 * 点击了刷新
    	 */
        @Override
    	protected void emptyRefresh(){
    		// Shows the refresh header before the base class handles the retry tap on the empty
    		// layout.
    		mlistView.showHeadViewForRefresh();
    		super.emptyRefresh();
    	}
        
        @Override
    	public void onResume(){
    		
    		super.onResume();
    		
    		// Redraws rows on return, so a red dot cleared in onItemClick is no longer shown.
    		if(mEAdapter != null)
    			mEAdapter.notifyDataSetChanged();
    	}
        
        public void LoadData(){
        	// mType is a string resource ID: the push tab requests GetList(1) and the system tab
        	// GetList(0), while any other type requests nothing. The list object is created on
        	// first use and reused afterwards.
        	switch(mType){
        	case R.string.message_push:
        		if (m_MessageList == null) 
        			m_MessageList = new CMMessageList(this);
        		m_MessageList.GetList(1);
                break;
        	case R.string.message_system:
        		if (m_MessageList == null) 
        			m_MessageList = new CMMessageList(this);
        		m_MessageList.GetList(0);
        		break;
        	default:
        		break;
        	}
        }

        private class CMMessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
        	private LayoutInflater     mInflater = null;
        	// 消息分类ID -> 是否显示红点
        	private Map<String, Boolean>	   maps = null;
        	
        	/**
        	 * For each loaded item, records whether its new count is positive under its ID; a
        	 * count of 3 gives true, 0 gives false. IDs absent from the new list keep their old
        	 * entries.
        	 */
        	public void setMaps(CMMessageList messageList){

        		for(int count = 0; count < m_MessageList.size(); count++){
        			TMessageItem item = m_MessageList.get(count);
        			maps.put(item.GetID(), item.GetNewCount() > 0);
        		}
        	}
        	
        	public CMMessageAdapter(Context context) {
        		mInflater = LayoutInflater.from(context);
        		maps = new HashMap<String, Boolean>();
            }
        	
            @Override 
            public View getView(int position, View convertView, ViewGroup parent) {
            	MessageHolder holder;
                if (convertView == null) {
                	convertView = mInflater.inflate(R.layout.li_messagelist, parent, false);
                	holder = new MessageHolder();
                	holder.titleView = (TextView)convertView.findViewById(R.id.message_title);				
                	holder.imageView = (ImageView)convertView.findViewById(R.id.message_image);
                	holder.redHitView = (ImageView)convertView.findViewById(R.id.message_redhit);
                	
                	convertView.setTag(holder);
                }else{
                	holder = (MessageHolder)convertView.getTag();
                }
                
                TMessageItem item = (TMessageItem) getItem(position);
                holder.titleView.setText(item.GetTitle());
                // The red dot follows the map entry for this category.
                boolean bVis = maps.get(item.GetID());
                if(bVis){
                	holder.redHitView.setVisibility(View.VISIBLE);               	
                }else{
                	holder.redHitView.setVisibility(View.GONE);	                	
                }
                
                // The icon is chosen by a case-insensitive match on the item ID; an unmatched ID
                // leaves the resource ID at 0.
                int recourseID = 0;
                if("course".equalsIgnoreCase(item.GetID())){  
                	recourseID = R.drawable.image_message_course;
                	                	                                    
                }else if("news".equalsIgnoreCase(item.GetID())){             	                       	
                	recourseID = R.drawable.image_message_news;
                	
                }else if("survey".equalsIgnoreCase(item.GetID())){ 
                	recourseID = R.drawable.image_message_survey;     
                	
                }else if("exam".equalsIgnoreCase(item.GetID())){ 
                	recourseID = R.drawable.image_message_exam;
                	
                }else if("signin".equalsIgnoreCase(item.GetID())){
                	recourseID = R.drawable.image_message_sign;
                	
                }else if("apply".equalsIgnoreCase(item.GetID())){            		
                	recourseID = R.drawable.image_message_apply;
                	
                }else if("qa".equalsIgnoreCase(item.GetID())){
                	recourseID = R.drawable.image_message_qa;
                	           	
                }else if("broadcast".equalsIgnoreCase(item.GetID())){ 
                	recourseID = R.drawable.image_message_broadcast;
                	
                }
                
                // No URL is given, so the image is driven by the resource ID alone.
                WebImageCache.getInstance().loadBitmap(holder.imageView, null, recourseID);

                return convertView;
            }
            
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			TMessageItem item = (TMessageItem) mlistView.getAdapter().getItem(position);
    			if(item != null){
    				// System tab maps to 0 and every other tab to 1, the same values LoadData
    				// passes to GetList.
    				int nPage = (mType == R.string.message_system) ? 0 : 1;
    				// The dot is cleared locally before navigating; onResume redraws the row on
    				// return.
    				maps.put(item.GetID(), false);
    				BaseFragment fragment = CMMessageListFragment.newInstance(item.GetTitle(), item.GetID(), nPage);
					((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
    			}
    		}
    		
    		@Override
    		public int getCount() {
    			// Zero until LoadData has created the list, which also makes the empty view show.
    			return m_MessageList == null ? 0 : m_MessageList.size();
    		}
    		
            @Override
    		public Object getItem(int position) {
            	// Null for an empty or not-yet-created list.
            	return (m_MessageList != null && m_MessageList.size() > 0) ? m_MessageList.get(position) : null;
    		}
    		
    		@Override
    		public long getItemId(int position) {
    			return position;
    		} 
            
           
    		@Override
    		public void onRefresh() {
    			// Starts a load whose result arrives in OnUpdateDataFinish.
    			LoadData();
    		}
    		
    		@Override
    		public void onLoadMore() {		
    		}

    		@Override
    		public boolean hasMore() {
    			return false;
    		}
    		
    		/**
    		 * Holds one row's child views, stored as the row's tag so recycled rows skip
    		 * findViewById.
    		 */
    		class MessageHolder {
    			TextView titleView;
    			ImageView imageView;
    			ImageView redHitView;
    		}		
        }
        
        @Override 
        public void OnUpdateDataProgress(int nPercent)
        {
        }

        /**
         * Always dismisses the wait indicator, but touches views only while this fragment still
         * has one. It stops both header and footer indicators, rebuilds the red-dot map from the
         * list, redraws, and reports the result code.
         */
        @Override
    	public void OnUpdateDataFinish(int Result) {
        	cancelWait();
    		if(getView() != null){
    			mlistView.stopLoadMore();
    			mlistView.stopRefresh();
    			mEAdapter.setMaps(m_MessageList);
    			mEAdapter.notifyDataSetChanged();
    			
    			if(mlistView != null)
    				mlistView.setDividerHeight(1);
    			
    			showCallbackMsg(Result);
    		} 
        }
        /***
    	 * 没有数据时加载
    	 */
    	@Override
    	protected void onSelected() {
    		// With a view and an empty list, the refresh header is posted now. Otherwise mNeedLoad
    		// defers the choice to onActivityCreated, which reloads only if the list is then
    		// empty.
    		if (getView() != null && mEAdapter != null && mEAdapter.getCount() == 0) {
    			mNeedLoad = false;
    			getView().post(new Runnable() {
    			        @Override
    			        public void run() {
		    		if(mlistView != null)
		    			mlistView.showHeadViewForRefresh();
    			        }
    			    });
    		} else {
    			mNeedLoad = true;
    		}
    	}
    }  
}
