/*
 * Shows search results in a pull-to-load-more list for one of three kinds, courses, news or
 * questions-and-answers, chosen by the "type" argument. onCreate reads the type and flag, and
 * onActivityCreated hides the pager and search bar and sets the title. It then attaches one
 * adapter to the list as data source, load-more listener and click handler, and queues the first
 * search on the list. Each adapter owns a search object that loads results and calls back
 * OnUpdateDataFinish, which stops the list's loading indicators, refreshes the rows and toasts on
 * empty or failed results. onDestroyView clears the list reference, so callbacks that arrive later
 * check getView() and return early.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

public class CMSearchListFragment extends BaseFragment  {
	/**
	 * Found through the activity in onActivityCreated and set to null in onDestroyView, so adapter
	 * callbacks must not touch it once the view is gone.
	 */
	private XListView mListSearch = null;
	/**
	 * Serves both the course type and every other non-QA type; its row layout is fixed by the mode
	 * string given to its constructor.
	 */
	private SearchAdapter mCourseAdapter = null;
	private QASearchAdapter mQadapter = null;
	/**
	 * A missing "type" key reads as 0, which onActivityCreated handles in its final branch as a
	 * news search.
	 */
	private int mType = 0;
	
	private String stredit = null;
	private LinearLayout mSearchLinear = null;
	
	/**
	 * Defaults to "course" when the arguments carry no "flag".
	 */
	private String sFlag = null;
	
	public static final int  TYPE_COURSE = 1;
	public static final int  TYPE_NEWS = 2;
	public static final int  TYPE_QA = 3;
	
	/**
	 * Stores type, search text and title as arguments. The "flag" argument read in onCreate can
	 * only be supplied through the Bundle overload; without it a course search (type 1, the
	 * course search screen's) searches the courses.
	 */
	public static CMSearchListFragment newInstance(int type, String stredit,String title){
		CMSearchListFragment f = new CMSearchListFragment();
		Bundle bd = new Bundle();
		bd.putInt("type", type);
		bd.putString("stredit", stredit);
		bd.putString("title", title);
		f.setArguments(bd);
		return f;
	}
	/**
	 * The bundle is used as the arguments unchanged, so it must hold the same "type", "stredit"
	 * and "title" keys, and it may add "flag".
	 */
	public static CMSearchListFragment newInstance(Bundle bundle)
	{
		CMSearchListFragment f = new CMSearchListFragment();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if(bd != null){
			mType = bd.getInt("type");
			sFlag = bd.getString("flag", "course");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_search, container,false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CMGeneral genral = new CMGeneral();
		// finish() is followed by no return, so the list setup below still runs while the fragment
		// closes.
		if(genral.IsOffline()){
			finish();
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.search)), Toast.LENGTH_SHORT).show();
		}
		
		setLeftBack();
		setRightNaviNone();
		
		ViewPagerCustom pagecustom = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerSearch);
		pagecustom.setVisibility(View.GONE);
		
		// Looked up through the activity, so the first view with this id anywhere in the
		// activity's hierarchy is used.
		mSearchLinear = (LinearLayout) getActivity().findViewById(R.id.searchLinear);
		mSearchLinear.setVisibility(View.GONE);
		
		mListSearch = (XListView)getActivity().findViewById(R.id.listSearch);
		// Only load-more is enabled because both adapters leave onRefresh empty.
		mListSearch.setPullLoadEnable(true);
		mListSearch.setPullRefreshEnable(false);
		mListSearch.setVisibility(View.VISIBLE);
		
		Bundle bd = getArguments();
		stredit = new String();
		if( bd != null ){
			// May be null; SearchAdapter then sends no request, while QASearchAdapter passes the
			// null key on to its search.
			stredit = bd.getString("stredit");
			
			String title = bd.getString("title");
			if(title != null && !title.equals("")){
				setTitle(title);
			}else {
				setTitle(R.string.search);
			}
			
			// Exactly one adapter is created per fragment, since mType does not change after
			// onCreate.
			if(mType == TYPE_QA){
				if(mQadapter == null){
					mQadapter = new QASearchAdapter(getActivity());
				}
				
				mListSearch.setAdapter(mQadapter);
				mListSearch.setXListViewListener(mQadapter);
				mListSearch.setOnItemClickListener(mQadapter);
				// post defers the search to the list's message queue, so it starts after this
				// setup has finished.
				mListSearch.post(new Runnable(){
					@Override
					public void run(){
						mQadapter.SearchData(stredit);
					}
				});
			}else if(mType == TYPE_COURSE){
				if(mCourseAdapter == null){
					mCourseAdapter = new SearchAdapter(getActivity(), sFlag);
				}
				mListSearch.setAdapter(mCourseAdapter);
				
				mListSearch.setXListViewListener(mCourseAdapter);
				mListSearch.setOnItemClickListener(mCourseAdapter);
				mListSearch.post(new Runnable(){
					@Override
					public void run(){
						// Course search sends sFlag from the arguments as the search flag.
						mCourseAdapter.SearchData(sFlag,stredit);
					}
				});		
			}else{
				// News mode calls the one-argument SearchData, which searches with the global
				// browser flag instead of sFlag.
				if(mCourseAdapter == null){
					mCourseAdapter = new SearchAdapter(getActivity(), "news");
				}
				mListSearch.setAdapter(mCourseAdapter);
				
				mListSearch.setXListViewListener(mCourseAdapter);
				mListSearch.setOnItemClickListener(mCourseAdapter);
				mListSearch.post(new Runnable(){
					@Override
					public void run(){
						mCourseAdapter.SearchData(stredit);
					}
				});
			}		
		}
	}
	@Override
	public void onDestroyView(){
		
		// Detaching the adapter drops the list's hold on it; mListSearch becomes null, and
		// getView() is null after this method, which the finish callbacks test.
		if(mListSearch != null){
			mListSearch.setAdapter(null);
			mListSearch = null;
		}
		
		super.onDestroyView();
	}
	
    /**
     * Rows come from a CMSearch created lazily on the first search, with this adapter as its
     * update listener. mStr selects the row layout: exactly "news", "course" in any letter case,
     * or any other value for a plain title row.
     */
    private class SearchAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener,
    														AdapterView.OnItemClickListener,XListView.IXListViewListener{
    	private CMSearch mSearch = null;
    	Context mContext = null;
    	private String mStr = "";
    	/**
    	 * Set only by SearchCategry.
    	 */
    	private String mStrkey = "";
    	
    	LayoutInflater mInflater = null;
    	
    	private class ViewHolder{
    		TextView title;
    		
    		TextView comment;
			TextView pubdate;	
			View view;
			TextView newsvc;
			TextView newstitle;;
			TextView newsintroduce;
			TextView vc;
			TextView courseStar;
			ImageView specialtopic;
			ImageView leftimage;
			TextView pv;
    	} 
    	
    	public SearchAdapter(Context c, String str){
    		mContext = c;
    		mInflater = LayoutInflater.from(c);
    		mStr = str;
    	}
    	
    	/**
    	 * Needs a non-null key and a non-null global browser flag, otherwise nothing is sent and
    	 * no wait indicator starts. A non-empty title selects a category search; otherwise it is a
    	 * plain search. startWait is paired with the cancelWait in OnUpdateDataFinish.
    	 */
    	void SearchCategry(String sKey,String title){
    		
    		CMGlobal  gl = CMGlobal.getInstance();
    		
    		if( (sKey != null) && (gl.mBrowserUIData.sFlag != null) ){
    			mStrkey = sKey;
    			if (mSearch == null ){
    				mSearch = new CMSearch(this);
    			}
    			if(title != null && !title.equals("")){
    				mSearch.CategorySearch(gl.mBrowserUIData.sFlag,sKey,title);
    			}else{
    				mSearch.Search(gl.mBrowserUIData.sFlag,sKey);
    			}
    			startWait();
    		}
    	}
    	
    	void SearchData(String sKey){
    		
    		CMGlobal  gl = CMGlobal.getInstance();
    		
    		if( (sKey != null) && (gl.mBrowserUIData.sFlag != null) ){
    			if (mSearch == null ){
    				mSearch = new CMSearch(this);
    			}
    			mSearch.Search(gl.mBrowserUIData.sFlag,sKey);
    			startWait();
    		}
    	}
    	
    	/**
    	 * Searches with the given flag but still requires the global browser flag to be non-null;
    	 * if it is null, no request is made.
    	 */
    	void SearchData(String flag ,String sKey){
    		
    		CMGlobal  gl = CMGlobal.getInstance();
    		
    		if( (sKey != null) && (gl.mBrowserUIData.sFlag != null) ){
    			if (mSearch == null ){
    				mSearch = new CMSearch(this);
    			}
    			mSearch.Search(flag,sKey);
    			startWait();
    		}
    	}
    	
		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}
		@Override
		public void OnUpdateDataFinish(int result) {
			// The wait indicator is cancelled before the view check, so it is dismissed even after
			// the view is destroyed.
			cancelWait();
			if(CMSearchListFragment.this.getView() == null)
				return;
			
			mListSearch.stopLoadMore();
			mListSearch.stopRefresh();
			notifyDataSetChanged();
			// 0: success, 4: nothing found
			if( result == 0 ){
				
			}else if(result == 4){
				Toast.makeText(getActivity() , getString(R.string.searchempty), Toast.LENGTH_SHORT).show();  
			}else if(result == 8){
				Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.search)), Toast.LENGTH_SHORT).show();  
			}else{
				Toast.makeText(getActivity() , getString(R.string.networkerr), Toast.LENGTH_SHORT).show();  
			}
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions passed to onItemClick count any header rows; the list's own adapter
			// offsets them, whereas this adapter's getItem would not.
			TBrowserItem item = (TBrowserItem) mListSearch.getAdapter().getItem (position);
			// Opens the item through the global navigator; -1 is passed as its third argument.
			CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
		}

		@Override
		public int getCount() {
			// Stays 0 until the first search creates mSearch, so the list starts empty.
			return (mSearch == null )?0:mSearch.size();
		}

		@Override
		public Object getItem(int location) {
			// Only reached for positions below getCount, which is 0 while mSearch is null.
			TBrowserItem item =   mSearch.get(location);
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder fields filled depend on the mode; mStr never changes, so every recycled
			// view carries a holder that matches the binding code below.
			if (convertView == null) {
				
				if(mStr.equals("news")){
					convertView = mInflater.inflate(R.layout.li_browser, null);
	    			holder = new ViewHolder();
	    			holder.leftimage = (ImageView) convertView.findViewById(R.id.leftimage);
	    			holder.newsvc = (TextView) convertView.findViewById(R.id.newsvc);
	    			holder.newsintroduce = (TextView) convertView.findViewById(R.id.newsintroduce);
	    			holder.newstitle = (TextView) convertView.findViewById(R.id.newstitle);
	    			
	    			convertView.setTag(holder);
				}else if(mStr.equalsIgnoreCase("course")){
					convertView = mInflater.inflate(R.layout.li_new_browser, null);
					holder = new ViewHolder();
					holder.view = convertView.findViewById(R.id.view);
					holder.title = (TextView) convertView.findViewById(R.id.course_title);
					holder.newsintroduce = (TextView) convertView.findViewById(R.id.course_text_introduce);
					holder.leftimage = (ImageView) convertView.findViewById(R.id.course_imageview);
					holder.courseStar = (TextView) convertView.findViewById(R.id.course_star);
					holder.vc = (TextView) convertView.findViewById(R.id.course_vc);
					holder.pv = (TextView) convertView.findViewById(R.id.course_pv);	
					convertView.setTag(holder);
				}else{
					// Unlike the other two layouts, this one is inflated with the parent so its
					// layout parameters are applied.
					convertView = mInflater.inflate(R.layout.search_all_listitem, parent,
							false);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				}
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			if(mStr.equals("news")){
				TBrowserItem item = mSearch.get(pos);
				WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetImage(), R.drawable.image_defcoursebig);
				// The brief is trimmed and set even though the view is hidden just after.
				holder.newsintroduce.setText(item.GetBrief().trim());
				holder.newsintroduce.setVisibility(View.GONE);
				holder.newstitle.setText(item.GetTitle());
				holder.newsvc.setText(String.valueOf(item.GetVC()));
			}else if(mStr.equalsIgnoreCase("course")){
				// Course results are cast to TClassItem, and Refresh is called before its fields
				// are read.
				TClassItem item = (TClassItem)getItem(pos);
				item.Refresh();
				holder.courseStar.setText(String.valueOf(item.GetAvgstar()));
				WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetThumbs(), R.drawable.image_defcoursebig);
				holder.title.setText(item.GetTitle());
				holder.vc.setText(String.valueOf(item.GetVC()));
				holder.pv.setText(String.valueOf(item.GetPV()));
				
				if(item.GetDescription() == null || item.GetDescription().equals("")){
					holder.newsintroduce.setVisibility(View.GONE);
				}else{
					holder.newsintroduce.setVisibility(View.VISIBLE);
					holder.newsintroduce.setText(item.GetDescription());
				}
			}else{
				TBrowserItem item = mSearch.get(pos);
				holder.title.setText(item.GetTitle());				
			}

			return convertView;
		}
		@Override
		public void onRefresh() {
		}
		@Override
		public void onLoadMore() {
			// Rows are redrawn at once only when RequestMore returns true; otherwise they wait for
			// OnUpdateDataFinish.
			if(hasMore()){
				if( mSearch.RequestMore() ){
					notifyDataSetChanged();
				}
			}
		}
		@Override
		public boolean hasMore() {
			// Without mSearch no search has run, so there is nothing more to load.
			return mSearch != null && !mSearch.IsEnd();
		}
    } //end of the searchadatper class
    
    /**
     * Loads questions through a CMQAList that reports back to this adapter, and binds rows with
     * the holder type of CMQAListFragment.
     */
    class QASearchAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener,
														AdapterView.OnItemClickListener,XListView.IXListViewListener{
    	
    	private CMQAList mContenthandler = null;
    	private String mStringKey = "";
    	LayoutInflater mInflater = null;
		public QASearchAdapter(Context c){
			mInflater = LayoutInflater.from(c);
		}
		
		/**
		 * Creates the list handler on first use and always searches the "all" scope with an empty
		 * second argument. No wait indicator starts here, and notifyDataSetChanged shows whatever
		 * rows are held until the finish callback refreshes them.
		 */
		public void SearchData(String sKey){
			mStringKey = sKey;
			if(mContenthandler == null){
				mContenthandler = new CMQAList();
				mContenthandler.SetListener(this,null,null);
			}
			
			mContenthandler.Search("all", "", sKey);
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mContenthandler == null )?0:mContenthandler.size();
		}

		@Override
		public Object getItem(int location) {
			return mContenthandler.get(location);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			CMQAListFragment.ViewHolder  cache;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_qalist, null);
    			cache = new CMQAListFragment.ViewHolder();
    			cache.leftimage = (ImageView)convertView.findViewById(R.id.leftimage);
    			cache.qaimage = (ImageView)convertView.findViewById(R.id.qaimage);
    			cache.name = (TextView)convertView.findViewById(R.id.name);
    			cache.question = (TextView)convertView.findViewById(R.id.question);
    			cache.pv = (TextView)convertView.findViewById(R.id.pv);
    			cache.answer = (TextView)convertView.findViewById(R.id.answer);
    			cache.value = (TextView)convertView.findViewById(R.id.value);
    			cache.pubdate = (TextView)convertView.findViewById(R.id.pubdate);
    			cache.resolve = (TextView)convertView.findViewById(R.id.resolve);
    			cache.view = convertView.findViewById(R.id.vsolve);
    			cache.category = (TextView)convertView.findViewById(R.id.qacategorytext);
    			convertView.setTag(cache);
			} else {
				cache = (CMQAListFragment.ViewHolder) convertView
						.getTag();
			}
			
			// final so the thumbnail click listener below can capture it.
			final TQAItem item = (TQAItem) getItem(pos);
			
			cache.category.setText(item.GetQcategorytitle());
			
			String strimage = item.GetThumburl();
			if(strimage != null && !strimage.equals("")){
				cache.qaimage.setVisibility(View.VISIBLE);
				// The thumbnail loads with 0 as its fallback image, while the user icon below
				// falls back to the default user drawable.
				WebImageCache.getInstance().loadBitmap(cache.qaimage, item.GetThumburl(), 0);
			}else{
				cache.qaimage.setVisibility(View.GONE);
			}
			// The listener is set again on every bind so a recycled row opens the current item's
			// full picture URL, not the thumbnail URL shown.
			cache.qaimage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMQdeletImageFragement.newInstance(item.GetPic_url(),null);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			});
			
			if(item.GetIsresolved()){
				cache.view.setVisibility(View.VISIBLE);
				cache.resolve.setVisibility(View.VISIBLE);
				cache.resolve.setText(getString(R.string.qaresolved));
			}else{
				cache.view.setVisibility(View.GONE);
				cache.resolve.setVisibility(View.GONE);
			}
			
			WebImageCache.getInstance().loadBitmap(cache.leftimage, item.GetQuestioner_icon(),
							R.drawable.image_defuser);			
			
			cache.name.setText(item.GetQuestioner_fullname());
			
			cache.question.setText(item.GetQuestion());
			String str = new String();
			// Builds text such as "<label> 12" from the view count; the answer count below follows
			// the same pattern.
			str =  getString(R.string.qapv);
			str +=" " + item.GetPV();
			cache.pv.setText(str);
			
			str = getString(R.string.answerda);
			str +=" " + item.GetAnswercount();
			cache.answer.setText(str);
			
			// The value is shown only when it is above zero.
			if(item.GetValue()>0){
				str = String.valueOf(item.GetValue());
				cache.value.setVisibility(View.VISIBLE);
				cache.value.setText(str);
			}else{
				cache.value.setVisibility(View.GONE);
			}
			cache.pubdate.setText(item.GetPubdate());
			return convertView;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}

		@Override
		public void OnUpdateDataFinish(int result) {
			if(CMSearchListFragment.this.getView() == null)
				return;
			mListSearch.stopLoadMore();
			mListSearch.stopRefresh();
			notifyDataSetChanged();
			// 0: success, 4: nothing found
			if( result == 0 ){
				
			}else if(result == 4){
				Toast.makeText(getActivity(),
						getString(R.string.searchempty), Toast.LENGTH_SHORT)
						.show();
			}else if(result == 8){
				Toast.makeText(getActivity(),
						String.format(
								getString(R.string.networkerr),
								getString(R.string.search)), Toast.LENGTH_SHORT)
						.show();
			}else{
				Toast.makeText(getActivity(),
						getString(R.string.networkerr), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			if(hasMore()){
				// The return value is unused; new rows appear when OnUpdateDataFinish calls
				// notifyDataSetChanged.
				if( mContenthandler.RequestMore() ){
					
				}
			}
		}

		@Override
		public boolean hasMore() {
			// Requires that SearchData has already created mContenthandler.
			return !mContenthandler.IsEnd();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {

			if(mContenthandler != null){
				// Read through the list's adapter so that header rows are offset, as in the course
				// adapter.
				TQAItem item = (TQAItem) mListSearch.getAdapter().getItem(pos);
				if (item != null) {
					
					// The bundle keys are the ones CMQDetailFragment receives, copied field by
					// field from the tapped question.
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
					
					// The detail screen gets the current result list through this global field, so
					// it must be set before the fragment is pushed.
					CMGlobal.getInstance().mQAList = mContenthandler;
					BaseFragment fragment = CMQDetailFragment.newInstance(bd,0);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			}
		}
    }
}
