package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

/**
 * Shows surveys in a pull-to-refresh list, reloads them through mSurveyList and opens a tapped
 * survey as a dialog fragment, dropping that row once the dialog returns RESULT_OK.
 */
public class CMSurveyListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener {
	XListView mlistView = null;
	SurveyListAdapter mAdapter = null;
	/**
	 * Created with this fragment as its update listener, so load results come back through
	 * OnUpdateDataFinish; the adapter reads its rows straight from this object.
	 */
	CMSurveyList mSurveyList = new CMSurveyList(this);
	private int mode=0;// non-zero with an id loads a single survey; 1 also hides the title bar
	/**
	 * An empty id means list mode in StartLoad, whatever mode holds.
	 */
	private String mId="";
	public static final String cLoad="com.soldenor.mlplayer.CMSurveyListFragment.StartLoad";
	public static CMSurveyListFragment newInstance(Bundle bundle) {
		CMSurveyListFragment f = new CMSurveyListFragment();
		f.setArguments(bundle);
		return f;
	}
	String mTitle=null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bd = getArguments();
		if (bd != null) {
			mTitle=bd.getString("title");
			mode=bd.getInt("mode",0);
			mId=bd.getString("id");
			// A missing id is normalised to empty so StartLoad can call length() without a null
			// check.
			if (mId==null) mId="";
		}
		// A null or empty title argument falls back to the string resource.
		if (mTitle==null||mTitle.length()==0)
			setTitle(R.string.survey);
		else
			setTitle(mTitle);
		setLeftBack();
		setRightNaviNone();

		titlelayout=this.getView().findViewById(R.id.titlebar);
		if (mode==1) {
			titlelayout.setVisibility(View.GONE);
		}
 
		mlistView = (XListView) getView().findViewById(R.id.list);
		mAdapter = new SurveyListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);  
		// The adapter is also the pull listener, so a pull-down calls onRefresh, which calls
		// StartLoad(true).
		mlistView.setXListViewListener(mAdapter);
        mlistView.setPullRefreshEnable(true);
        // Paging is off, which matches the empty onLoadMore and the adapter's hasMore returning
        // false.
        mlistView.setPullLoadEnable(false);
        mlistView.setEmptyView(getEmptyLayout(1));
        // Posted so the refresh header shows after layout; the null check covers the view being
        // destroyed before the runnable runs.
        mlistView.post(new Runnable() {

			@Override
			public void run() {
				if (mlistView!=null)
					mlistView.showHeadViewForRefresh();
			}
        	
        });
	}
	
	protected void emptyRefresh() {
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}

	View titlelayout;
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Other result codes change nothing; on RESULT_OK the row recorded in onItemClick is
		// removed before the reload.
		if (resultCode == Activity.RESULT_OK) {
			if (choiseIndex>=0) {
				mSurveyList.RemoveItem(choiseIndex);
				mAdapter.notifyDataSetChanged();
				// Reset so a later result cannot remove a second row with a stale index.
				choiseIndex=-1;
			}
			mlistView.post(new Runnable() {

				@Override
				public void run() {
					StartLoad(false);
				}
				
			});
			cancelWait();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
    }
	
    @Override
	public void onDestroyView() {
    	
    	if (mlistView!=null) {
    		// Detaches the adapter and clears the field; the posted runnable and
    		// OnUpdateDataFinish test for the destroyed view before touching it.
    		mlistView.setAdapter(null);
    		mlistView=null;
    	}
        super.onDestroyView();
    }	
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		// A result that arrives after onDestroyView is ignored, apart from closing the wait
		// indicator.
		if (this.getView()==null) return;
		if (mlistView!=null) 
			mlistView.setDividerHeight(1);
		mlistView.stopLoadMore();
		mlistView.stopRefresh();

		// Codes 0 and 4 show no message, 8 formats the network error text with the survey name,
		// and any other code shows it unformatted.
		if (Result == 0||Result==4)
		{

		}
		else if (Result == 8)
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.survey)), Toast.LENGTH_SHORT).show();
		else 
			Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
		mAdapter.notifyDataSetChanged();
	}
	private class SurveyListAdapter extends BaseAdapter implements XListView.IXListViewListener {

		private LayoutInflater mInflater = null;
		
		public SurveyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated only when none is passed in, and the holder
			// tag spares repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_examlist, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.imgView=(ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			TSurveyListItem ei = (TSurveyListItem) getItem(position);
			
			holder.title.setText(ei.GetTitle());
			// The detail line is HTML built from the survey's invite and completion counts.
			holder.detail.setText(Html.fromHtml(getString(R.string.survey_detail,ei.GetInvitecount(),ei.GetCompletecount())));
			WebImageCache.getInstance().loadBitmap(holder.imgView, null,R.drawable.image_survey_left);
			return convertView;
		}

		public int getCount() {
			int nCount = mSurveyList.size();
			return nCount;
		}

		public Object getItem(int position) {
			return mSurveyList.get(position);
		}

		public long getItemId(int position) {
			// Item id equals the index into mSurveyList, which is why onItemClick keeps id rather
			// than the list position as the row to remove.
			return position;
		}

		@Override
		public void onRefresh() {
			StartLoad(true);
		}

		@Override
		public void onLoadMore() {
		}

		public boolean hasMore()
		{
			return false;
		}
	}

	public static class  ViewHolder {
		TextView title,detail;
		ImageView imgView;
	}
	static class ViewFirstLoading{
		ProgressBar pbar;
		TextView txt;
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items are read through the list's own adapter so that the list's position maps onto the
		// right survey.
		TSurveyListItem ei=(TSurveyListItem)mlistView.getAdapter().getItem(position);
		if (ei!=null) {
			choiseIndex=(int) id;
			  
			// The chosen survey goes into shared global UI data before the dialog is opened.
			CMGlobal.getInstance().mExamExeciseUIData.surveyitem=ei;
			CMSurveyMedelFragment cf=CMSurveyMedelFragment.newInstance(0, 1, ei.GetID(), mTitle, false);
			BaseActivity bf=(BaseActivity) getActivity();
			// Request code 1 with this fragment as listener, so the dialog's result arrives in
			// onFragmentResult.
			bf.startDialogFragmentForResult(cf, 1,this);
		}
	}
	int choiseIndex=-1;
	
	public void StartLoad(boolean isRefresh) {
		
		// Example: mode 2 with id "s1" loads only that survey; mode 0, or any mode with an empty
		// id, loads the whole list.
		if (mode==0||mId.length()==0) {
			if (mSurveyList.GetList()) {
			}
		} 
		else {
			mSurveyList.GetSurveyById(mId);
		}
	}
}
