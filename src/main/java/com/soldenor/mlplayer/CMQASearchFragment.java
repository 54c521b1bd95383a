/*
 * Runs a question search screen. The user types a keyword, the button hands it to QASearchAdapter,
 * and the adapter runs a CMQAList search filtered by the flag from the arguments and the current
 * category. Results are rendered with a trailing loading or more row. CMQAList reports back
 * through OnUpdateDataFinish, which clears the loading state and refreshes the list or shows an
 * error toast. Tapping a result pushes a CMQDetailFragment, while the context menu opens the same
 * detail as a dialog that awaits a result; both first publish the adapter's CMQAList in CMGlobal.
 * The pending request is cancelled when the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMQASearchFragment extends BaseFragment implements 
BaseActivity.OnFragmentResultListener {
	
	/**
	 * Used both as the context menu item id and as the request code for the detail dialog; results
	 * returned for it need no action.
	 */
	private static final int CMD_ANSWER = 1;	//answer do
	//--------------------------------------------------------------------
	// Variables Definition
	//--------------------------------------------------------------------
	private ListView mlistView = null;
	private EditText mEditKey= null;
	private Button mSearch = null;
	private QASearchAdapter mAdapter = null;
	/**
	 * Category sent with each search; it starts empty and is replaced only by a RESULT_OK result
	 * for request code 2.
	 */
	private String mCategory = new String();
	/**
	 * Search filter: "all" when the fragment has no arguments, otherwise the flag given to
	 * newInstance.
	 */
	private String mFlag = null;
		
	/**
	 * Only a non-empty flag is stored. A null or empty flag leaves the fragment without arguments,
	 * which onActivityCreated treats as "all".
	 */
	public static CMQASearchFragment newInstance(String sFlag){
		
		CMQASearchFragment f = new CMQASearchFragment();
		if ((sFlag != null) && (sFlag.length() > 0)) {
	        Bundle bd = new Bundle();
	        bd.putString("flag", sFlag);
	        f.setArguments(bd);
		}
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_search, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTitle(R.string.qasaw);
		setLeftBack();
		setRightNaviNone();
		
		
		mEditKey = (EditText) getView().findViewById(R.id.EditSearch);  
		mlistView = (ListView) getView().findViewById(R.id.listSearch);
		// The adapter is kept across view recreation, so earlier results and its CMQAList remain
		// when the view comes back.
		if (mAdapter == null) {
			mAdapter = new QASearchAdapter(getActivity());
		}
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(mAdapter);//item clicklistener
		registerForContextMenu(mlistView);
		mSearch = (Button) getView().findViewById(R.id.Btnsearch); 
		mSearch.setOnClickListener(mSearchListener);
		
		// With arguments, the title stays qasaw only for "resolved", compared case-insensitively;
		// any other flag shows qasqs.
		Bundle bd = getArguments();
		if (bd == null){
			mFlag = "all";
		} else {
			mFlag = bd.getString("flag");
			if (mFlag.equalsIgnoreCase("resolved")){
				setTitle(R.string.qasaw);
			} else {
				setTitle(R.string.qasqs);
			}
		}
		
	}
	
	
	@Override
	public void onDestroyView() {
		// Only the list view is released here; the adapter itself is kept. The running search is
		// cancelled afterwards. mAdapter exists whenever a view was created, because
		// onActivityCreated sets it.
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		if (mAdapter.mContenthandler != null){
			mAdapter.mContenthandler.Cancel();//stop listener do
		}
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 delivers a chosen category in the "category" extra, which affects only
		// the next search.
		if (requestCode == CMD_ANSWER) {
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				mCategory = data.getStringExtra("category");
			}
		}
	}
	
	private View.OnClickListener mSearchListener = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// A blank or whitespace-only key shows a toast instead of searching; otherwise the
			// trimmed key is searched.
			if(mEditKey.getText().toString().trim().length() == 0){
				Toast.makeText(CMQASearchFragment.this.getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
			} else {
				mAdapter.SearchData(mEditKey.getText().toString().trim());
			}
		}
		
	};
	
	
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The answer entry is added for any row, including the loading or more row; its null item
		// is handled in onContextItemSelected.
		if (info.position >= 0) {
			menu.add(0, CMD_ANSWER, 0, R.string.qaansw);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean bHandled = false;

		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

		// getItem returns null for the loading or more row, so pItem may be null here.
		TQAItem pItem = (TQAItem)mAdapter.getItem(info.position);
		
		switch (aItem.getItemId()) {
		case  CMD_ANSWER: {
			 if (pItem == null) {
				 bHandled = true;
				 break;
			 }
			 Bundle bd = new Bundle();
			 bd.putString("questionid", pItem.GetID());
			 bd.putString("questioner", pItem.GetQuestioner_username());
			 bd.putString("icon", pItem.GetQuestioner_icon());
			 bd.putString("name", pItem.GetQuestioner_fullname());
			 bd.putString("question", pItem.GetQuestion());
			 bd.putInt("pv", pItem.GetPV());
			 bd.putInt("count", pItem.GetAnswercount());
			 bd.putInt("value", pItem.GetValue());
			 bd.putString("pubdate", pItem.GetPubdate());
			 // The adapter's list is published in CMGlobal before the detail opens as a dialog.
			 // Its result comes back to onFragmentResult under CMD_ANSWER.
			 CMGlobal.getInstance().mQAList = mAdapter.mContenthandler;
			 BaseFragment fragment = CMQDetailFragment.newInstance(bd,0);
			 ((BaseActivity) getActivity()).startDialogFragmentForResult(
					fragment, CMD_ANSWER, this); 
			 bHandled = true;
			 break;
		}
		default:
			// pass it on!
			bHandled = super.onContextItemSelected(aItem);
		}

		return bHandled;
	}
	
	/**
	 * List adapter for the question search results
	 *
	 */
	class QASearchAdapter extends MoreAdapter  implements  IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, 
	AdapterView.OnItemClickListener
	
	{
		/**
		 * Holds the search results and paging state. It stays null until the first search, and
		 * while it is null the list shows no rows.
		 */
		private CMQAList mContenthandler = null;
		
		public QASearchAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// One extra row follows the results while more pages exist or a load is running; for
			// example, 10 results with more pending give 11 rows.
			int count = 0;
			
			if (mContenthandler == null) {
				count = 0;
			}else {
				
				count = mContenthandler.size();
				if (hasMoredata() || mbLoading) {
					count++;
				}
			}
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			if (mContenthandler == null)
				return null;
			
			// During loading, a single row can only be the loading row, so there is no item behind
			// it.
			if (mbLoading && (getCount() == 1)) {
				return null;
			}
			
			if (hasMoredata() && (position == getCount()- 1)) { //more item
				return null;
			}
			
			return mContenthandler.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasMoredata() {
			return	!mContenthandler.IsEnd();
		}
		
		/**
		 * Asks CMQAList for the next page only while more exist. When the request is accepted, the
		 * trailing row switches to loading until OnUpdateDataFinish clears mbLoading.
		 */
		public void RequestMore(){
			if (!hasMoredata()) {
				return;
			}
			
			if (mContenthandler.RequestMore()) {
				mbLoading = true;
				notifyDataSetChanged();
				return;
			}
		}

		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Object tag=null;
			if (view != null ){
				tag = view.getTag();
			}
			
			// Simple class name of the recycled view's tag. Only a view tagged with a ViewHolder
			// is reused as a result row; any other view is replaced by a fresh inflate.
			String sClass = new String();
			if (tag != null)  {
			 sClass = tag.getClass().getSimpleName();
			}

			
			// The last row while more exist, or the only row during loading, is drawn by
			// MoreAdapter. Every other position maps directly to an index in mContenthandler.
			if ( (hasMoredata() && (position == getCount()-1)) || (mbLoading && (getCount() == 1))) {
			    	view = super.getView(position, view, parent);
			} else {
				ViewHolder holder;
				// general list for member
				if ((view != null) && sClass.equalsIgnoreCase("ViewHolder")) {
					holder = (ViewHolder) view.getTag();	
				} else {
					view = mInflater.inflate(R.layout.li_qalist, null);
					holder = new ViewHolder();

					holder.leftimage= (ImageView) view.findViewById(R.id.leftimage); 
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.question = (TextView) view.findViewById(R.id.question);
					holder.pv = (TextView) view.findViewById(R.id.pv);
					holder.answer = (TextView) view.findViewById(R.id.answer);
					holder.value = (TextView) view.findViewById(R.id.value);
					holder.pubdate = (TextView) view.findViewById(R.id.pubdate);
					view.setTag(holder);					
				}
				
				TQAItem item = mContenthandler.get(position);
				
				WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetQuestioner_icon(), 0);
				holder.name.setText(item.GetQuestioner_fullname());
				holder.question.setText(item.GetQuestion());
				// Each counter line is a string resource prefix followed by the number; a PV of
				// 12, for example, shows the qapv text followed by "12".
				String str1 = new String();
				str1 = getString(R.string.qapv);
				str1 = str1+item.GetPV();
				holder.pv.setText(str1);
				str1 = getString(R.string.answqa);
				str1 = str1+item.GetAnswercount();
				holder.answer.setText(str1);
				str1 = getString(R.string.wanted);
				str1 = str1+item.GetValue();
				holder.value.setText(str1);
				holder.pubdate.setText(item.GetPubdate());
			}
			
			return view;
		}
	
		class ViewHolder {
			ImageView leftimage;
			 TextView name;
			 TextView question;
			 TextView pv;
			 TextView answer;
			 TextView value;	
			 TextView pubdate;
		}
		
		
		public void OnUpdateDataProgress(int nPercent){}  
		
		/**
		 * Called by CMQAList when a search or a further page finishes.
		 */
		public void OnUpdateDataFinish( int Result ){
			
			// The view can be gone when the result arrives; then only the loading flag is cleared.
			mbLoading = false;
			if (CMQASearchFragment.this.getView() == null)
				return;
			
			notifyDataSetChanged();
			// Results 0 and 4 count as success and keep the refreshed list. Result 4 also shows
			// the category_empty toast, and any other code shows the network error toast.
			if(Result == 0 || Result == 4){
				//request succeeded
				
			}else {
				Toast.makeText(mInflater.getContext(), mInflater.getContext().getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			
				return;
			}
			if(Result == 4){
				Toast.makeText(mInflater.getContext(), mInflater.getContext().getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
			}
			
			return;
		
		}
		
		public void OnRequestFinish(int Result)
		{
		}
		
		public void SearchData(String sKey)
		{
			// A new search is ignored while a load is running, so at most one request from this
			// adapter is outstanding.
			if (mbLoading)
				return;
			
			if(mContenthandler == null)
			{
				// Created once and reused by later searches, with the adapter serving as both
				// update and result listener.
				mContenthandler = new CMQAList();
				mContenthandler.SetListener(this, this, null);
			}
			// A search that starts shows the loading row until OnUpdateDataFinish clears it.
			mbLoading = mContenthandler.Search(mFlag, mCategory, sKey);
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mContenthandler == null)
				return;
			// Goes through the list view's adapter, which is this adapter, so the loading or more
			// row yields null and the tap is ignored.
			TQAItem pItem = (TQAItem)CMQASearchFragment.this.mlistView.getAdapter().getItem(position);
			if (pItem == null)
				return;
			
			 Bundle bd = new Bundle();
			 bd.putString("questionid", pItem.GetID());
			 bd.putString("questioner", pItem.GetQuestioner_username());
			 bd.putString("icon", pItem.GetQuestioner_icon());
			 bd.putString("name", pItem.GetQuestioner_fullname());
			 bd.putString("question", pItem.GetQuestion());
			 bd.putInt("pv", pItem.GetPV());
			 bd.putInt("count", pItem.GetAnswercount());
			 bd.putInt("value", pItem.GetValue());
			 bd.putString("pubdate", pItem.GetPubdate());
			 CMGlobal.getInstance().mQAList = mContenthandler;
			 // Unlike the context menu, a tap pushes the detail as a plain fragment that returns
			 // no result.
			 BaseFragment fragment = CMQDetailFragment.newInstance(bd,0);
			((BaseActivity) CMQASearchFragment.this.getActivity()).PushFragmentToDetails(fragment);
		}
	}
}
