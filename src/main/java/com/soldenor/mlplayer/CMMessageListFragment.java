/*
 * Lists the messages of one category, opened with a title, a category flag and a page type in its
 * arguments. When its view is created with no rows it schedules a refresh; pulling down calls
 * LoadData, which asks CMMessageInfoList for the list by flag and type. OnUpdateDataFinish then
 * redraws the rows. Tapping a row opens a detail screen chosen by the item's flag, passing the
 * item's related ID.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMessageInfoList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMessageInfoItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;

import me.maxwin.view.XListView;

public class CMMessageListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener{		
	private XListView mlistView = null;
	private CMMessageAdapter mEAdapter;
	private CMMessageInfoList m_MessageList;
	
	/**
	 * Page type given by the caller; CMMessageFragment passes 0 for the system tab and 1
	 * otherwise.
	 */
	private int mType;
	private String sFlag;

	public static CMMessageListFragment newInstance(String sTitle, String sFlag, int nType) {
		CMMessageListFragment f = new CMMessageListFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", nType);	
		bd.putString("flag", sFlag);	
		bd.putString("title", sTitle);	
		f.setArguments(bd);
		
		return f;
	}

	public CMMessageListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bd = getArguments();
        if(bd != null){
        	mType = bd.getInt("type");
        	sFlag = bd.getString("flag");
        }
		
    	setLeftBack();
    	// The title is read straight from the arguments, independently of the null check above.
    	setTitle(getArguments().getString("title"));
    	
    	mlistView = (XListView) getView().findViewById(R.id.list);
    	
    	// The adapter survives view recreation, so returning to this screen shows the rows already
    	// loaded.
    	if(mEAdapter == null)
    		mEAdapter = new CMMessageAdapter(getActivity());
    	mlistView.setAdapter(mEAdapter);
        mlistView.setPullLoadEnable(true);
        mlistView.setPullRefreshEnable(true);
        mlistView.setXListViewListener(mEAdapter);
        mlistView.setOnItemClickListener(mEAdapter);
        mlistView.setEmptyView(getEmptyLayout(1));
  
        // With no rows yet, a refresh is posted for after layout; the null check covers the view
        // being destroyed first.
        if(mEAdapter.getCount() <= 0){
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
		
	}
	
	public void LoadData(){
		// Created on first use; every later call re-requests the same flag and type.
		if (m_MessageList == null) 
			m_MessageList = new CMMessageInfoList(CMMessageListFragment.this);
		
		m_MessageList.GetList(sFlag, mType);
	}

    private class CMMessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
    	private LayoutInflater     mInflater = null;
    	
    	public CMMessageAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
        }
    	
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) {
        	MessageHolder holder;
            if (convertView == null) {
            	// Rows reuse the search-history item layout, filling only its title.
            	convertView = mInflater.inflate(R.layout.search_history_item, parent, false);
            	holder = new MessageHolder();
            	holder.titleView = (TextView)convertView.findViewById(R.id.item_title);				
            	
            	convertView.setTag(holder);
            }else{
            	holder = (MessageHolder)convertView.getTag();
            }
            
            TMessageInfoItem item = (TMessageInfoItem) getItem(position);
            holder.titleView.setText(item.GetTitle());
            
            return convertView;
        }
        
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			TMessageInfoItem item = (TMessageInfoItem) mlistView.getAdapter().getItem(position);
			if(item != null){
				BaseFragment fragment = null;
				// The destination is chosen by a case-insensitive match on the item's flag. An
				// unmatched flag leaves fragment null, so the tap does nothing.
				if("course".equalsIgnoreCase(item.GetFlag())){                        		
					// Clears the shared browser item so the course screen is driven only by the ID
					// passed to it.
					CMGlobal.getInstance().mBrowserUIData.item = null;
					fragment = CMCourseInfoFragment.newInstance(-1, item.GetAboutID(), 0);
					
				}else if("news".equalsIgnoreCase(item.GetFlag())){ 					
					fragment = CMWmlFragment.newInstance(item.GetAboutID(), null, item.GetTitle(), "news");

				}else if("survey".equalsIgnoreCase(item.GetFlag())){ 
					// Survey and exam both open CMSurveyMedelFragment; only the second argument
					// differs, 1 for a survey and 3 for an exam.
					fragment = CMSurveyMedelFragment.newInstance(1, 1, item.GetAboutID(), item.GetTitle(), false);   
					
				}else if("exam".equalsIgnoreCase(item.GetFlag())){ 
					fragment = CMSurveyMedelFragment.newInstance(1, 3, item.GetAboutID(), item.GetTitle(), false);   

				}else if("broadcast".equalsIgnoreCase(item.GetFlag())){				
					fragment = CMBroadcastFragment.newInstance(item.GetAboutID(), null, item.GetTitle());
					
				}else if("qa".equalsIgnoreCase(item.GetFlag())){
					// The question screen takes its ID in a bundle under "questionid" rather than
					// as a direct argument.
					Bundle bd = new Bundle();
	            	bd.putString("questionid", item.GetAboutID());
	            	
					fragment = CMQDetailFragment.newInstance(bd, 1);
					
				}else if("signin".equalsIgnoreCase(item.GetFlag())){
					fragment = CMSignInfoFragment.newInstance(item.GetAboutID(), 1, -1);
					
				}else if("apply".equalsIgnoreCase(item.GetFlag())){
					fragment = CMApplyInfoFragment.newInstance(item.GetAboutID(), 1, -1);
				}
					
				if(fragment != null)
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
        	return (m_MessageList != null && m_MessageList.size() > 0) ? m_MessageList.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		} 
        
		@Override
		public void onRefresh() {
			LoadData();
		}
		
		@Override
		public void onLoadMore() {		
		}

		@Override
		public boolean hasMore() {
			return false;
		}
		
		class MessageHolder {
			TextView titleView;
		}		
    }
    
    @Override 
    public void OnUpdateDataProgress(int nPercent){	
    }

    /**
     * Always dismisses the wait indicator, but touches views only while this fragment still has
     * one. It then stops both indicators, redraws the rows and reports the result code.
     */
    @Override
	public void OnUpdateDataFinish(int Result) {
    	cancelWait();
		if(getView() != null){
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mEAdapter.notifyDataSetChanged();
			
			if(mlistView != null)
				mlistView.setDividerHeight(1);
			
			showCallbackMsg(Result);
		} 
    }   
}
