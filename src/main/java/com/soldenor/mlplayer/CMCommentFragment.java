/*
 * Shows a pull-to-refresh list of comments for a target given by flag, id and an optional
 * classware id, and lets the user post new comments and like existing ones. onActivityCreated
 * reads the arguments and builds a CommentAdapter. setStrings registers that adapter as the
 * listener of the shared CMComment, and XListView's refresh and load-more events go through it.
 * CMComment results come back through OnUpdateDataFinish, OnRequestFinish and OnRating, which
 * touch the list only while the fragment still has a view. A row's reply area opens a reply dialog
 * with request code 1, and its result triggers a new refresh. The back button hands the number of
 * successful posts to the caller as "commentCount".
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCommentItem;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

/**
 * Implements OnFragmentResultListener so the reply dialog opened from a row can report back here.
 */
public class CMCommentFragment extends PageFragment implements AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener
{
	/**
	 * Upper bound on the trimmed comment length, checked in mCommentListener before sending; for
	 * example 500 characters are sent, while 501 get a toast and nothing is sent.
	 */
	private static final int COMMENT_MAX = 500;
	
	private XListView mListComment = null;
	private CommentAdapter mCommentAdapter = null;
	/**
	 * Flag and id of the target whose comments are listed; LoadComment sends a request only when
	 * both are non-empty.
	 */
	private String msFlag = null;;
	private String msID = null;
	private String msTitle = null;
	/**
	 * Optional classware id; when it is null or empty, requests are made with "" in its place.
	 */
	private String msClasswareId = null;
	private LinearLayout rCommit = null;
	/**
	 * Shared comment model and request client; setStrings creates it if missing, and onDestroyView
	 * cancels it.
	 */
	private CMComment mComment = null;
	private EditText mEditComment = null;
	private Button mBtnCommit = null;
	/**
	 * Successful posts since onActivityCreated reset it; returned as "commentCount" in the
	 * fragment result.
	 */
	private int commentIndex = 0;
	/**
	 * When false, onActivityCreated skips the automatic first refresh, and the list loads only on
	 * pull, on onSelected with no rows, or through emptyRefresh.
	 */
	boolean needLoad  = true;

	//评论功能是否可用
	boolean mEnableComment = true;
	
	/**
	 * Packs the arguments that onActivityCreated reads back; "needLoad" is left out, so the
	 * getBoolean default of true applies there.
	 */
	public static CMCommentFragment newInstance(String stitle, String sid, String sflag, String sClasswareId, boolean enableComment)
	{
		CMCommentFragment f = new CMCommentFragment();
		Bundle args = new Bundle();
		args.putString("title", stitle);
		args.putString("id", sid);
		args.putString("flag", sflag);
		args.putString("sClasswareId", sClasswareId);
		args.putBoolean("enableComment", enableComment);
		f.setArguments(args);
		return f;
	}
	/**
	 * Same arguments plus "needLoad", so a caller can stop the list from loading as soon as it is
	 * shown.
	 */
	public static CMCommentFragment newInstance(String stitle, String sid, String sflag, String sClasswareId,boolean enableComment,boolean needLoad)
	{
		CMCommentFragment f = new CMCommentFragment();
		Bundle args = new Bundle();
		args.putString("title", stitle);
		args.putString("id", sid);
		args.putString("flag", sflag);
		args.putString("sClasswareId", sClasswareId);
		args.putBoolean("enableComment", enableComment);
		args.putBoolean("needLoad", needLoad);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain list and commitrepaly, with edit and replaycomit inside it,
		// because onActivityCreated looks all of these up.
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}
	/**
	 * Rows come from mComment, and the same object takes every CMComment callback plus XListView's
	 * refresh and load-more events, so data and list state are handled in one place.
	 */
	private class CommentAdapter extends BaseAdapter implements IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener ,IMCommon.IMRatingListener,XListView.IXListViewListener
	{
		class ViewHolder
		{
	        RoundImageView headimage;
	        TextView name;
	        Button pv;
	        Button pvp;
	        Button replies;
	        TextView datatime;
	        TextView comment;
	        LinearLayout repalylinear;
	        LinearLayout secondlinear;
	        TextView repalycontent;
	        TextView repalycount;
	        TextView repalyname;
	        TextView repalytime;
	        TextView repalytimep;
		}
		/**
		 * These shadow the fragment fields of the same names; setStrings and LoadComment set them,
		 * and onRefresh and the reply dialog read them.
		 */
		private String msFlag = null;
		private String msID = null;
		private String msClasswareID = null;
		private View.OnClickListener mRepalyListerner;
		
		LayoutInflater mInflater = null;
		
		public CommentAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}
		/**
		 * Must run before any load: it creates mComment if needed and registers this adapter for
		 * all three callbacks, and calling it again re-registers on the same instance.
		 */
		public void setStrings(String msFlag, String msID, String msClasswareID)
		{
			this.msFlag = msFlag;
			this.msID = msID;
			this.msClasswareID = msClasswareID;
			if ( mComment == null )
				mComment = new CMComment();
			mComment.setListener(this, this,this);
		}
		
		public void LoadComment(String sFlag, String sID, String sClasswareId) {
			// A null or empty flag or id sends nothing and only closes the refresh header, so the
			// spinner does not stay up with no request behind it.
			if ( sID != null && sFlag != null && sID.length() > 0 && sFlag.length() > 0 ) {
				msFlag = sFlag;
				msID = sID;
				msClasswareID = sClasswareId;
				if( msClasswareID != null && !msClasswareID.equals("")){
					mComment.RequestCommentList(sFlag, sID,msClasswareID);
				}else{
					mComment.RequestCommentList(sFlag, sID,"");
				}
				// Dividers stay hidden while loading; OnUpdateDataFinish sets the height back to
				// 1.
				mListComment.setDividerHeight(0);
			}
			else {
				mListComment.stopRefresh();
			}
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}
	
		@Override
		public void OnUpdateDataFinish(int Result) {
			cancelWait();
			// The callback can arrive after onDestroyView has nulled mListComment; checking the
			// view skips the list work in that case.
			if ( CMCommentFragment.this.getView() != null ) {
				mListComment.setDividerHeight(1);
				mListComment.stopLoadMore();
				mListComment.stopRefresh();
				notifyDataSetChanged();
				// Result 0 means success, and only then is the list background set;
				// showCallbackMsg gets every result.
				if (Result == 0)
				{
					mListComment.setBackgroundResource(R.drawable.list_bg);
				}

				showCallbackMsg(Result);
			}
		}
		
		@Override
		public int getCount() {
			// Zero until setStrings has created mComment.
			return mComment == null ? 0 : mComment.size();
		}
	
		@Override
		public Object getItem(int position) {
			return mComment.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Row views are looked up once per inflated row and kept in the tag, so recycled rows
			// reuse them.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_comment, null);
				holder = new ViewHolder();
				holder.headimage = (RoundImageView) convertView.findViewById(R.id.leftimage);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.pv = (Button) convertView.findViewById(R.id.pv);
				holder.pvp = (Button) convertView.findViewById(R.id.pvp);
				holder.replies = (Button) convertView.findViewById(R.id.replies);
				holder.datatime = (TextView) convertView.findViewById(R.id.datatime);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				
				holder.repalylinear = (LinearLayout) convertView.findViewById(R.id.replaylinear);
				holder.secondlinear = (LinearLayout) convertView.findViewById(R.id.secondLinear);
				holder.repalycontent = (TextView) convertView.findViewById(R.id.repalycontent);
				
				holder.repalycount = (TextView) convertView.findViewById(R.id.replaycount);
				holder.repalyname = (TextView) convertView.findViewById(R.id.replayname);
				holder.repalytime = (TextView) convertView.findViewById(R.id.replaytime);
				holder.repalytimep = (TextView) convertView.findViewById(R.id.replaytimep);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			TCommentItem item = mComment.get(position);
			
			// Previews up to two child replies. One child fills only repalylinear, and two or more
			// also fill secondlinear with the second child. Each branch sets the visibility again
			// because recycled rows keep the state of their last binding.
			if (item.GetChildItemCount() > 0)
			{
				// One scratch item is filled by GetChildItem; the second call at 233 overwrites it
				// only after the first reply's text has been set.
				TCommentItem itemp = new TCommentItem();
				if (item.GetChildItemCount() == 1)
				{
					item.GetChildItem(0,itemp);
					// The count uses the item's reply total, not the number of children loaded;
					// for example, 7 replies can show with only 2 children previewed.
					holder.repalycount.setText(String.format(getString(R.string.countrepaly), String.valueOf(item.Getreply())));
					holder.repalyname.setText(itemp.GetFullName()+": "+itemp.GetComment().trim());
					holder.repalytime.setText(itemp.GetDatetime());
					
					holder.repalylinear.setVisibility(View.VISIBLE);
					holder.secondlinear.setVisibility(View.GONE);
				}
				else
				{
					item.GetChildItem(0,itemp);
					holder.repalycount.setText(String.format(getString(R.string.countrepaly), String.valueOf(item.Getreply())));
					holder.repalyname.setText(itemp.GetFullName()+": "+itemp.GetComment().trim());
					holder.repalytime.setText(itemp.GetDatetime());
					
					holder.repalylinear.setVisibility(View.VISIBLE);
					holder.secondlinear.setVisibility(View.VISIBLE);
					
					

					item.GetChildItem(1,itemp);
					holder.repalytimep.setText(itemp.GetDatetime());
					holder.repalycontent.setText(itemp.GetFullName()+": "+itemp.GetComment());
				}
			}
			else
			{
				holder.repalylinear.setVisibility(View.GONE);
			}
			
			// Liked rows show the disabled pvp instead of pv, so a like can only be sent from an
			// unliked row; the like count appears in whichever button is visible.
			if (item.GetIsLiked())
			{
				holder.pv.setVisibility(View.GONE);
				holder.pvp.setVisibility(View.VISIBLE);
				holder.pvp.setText(String.valueOf(item.Getpv()));
				holder.pvp.setEnabled(false);
			}
			else
			{
				holder.pv.setVisibility(View.VISIBLE);
				holder.pvp.setVisibility(View.GONE);
				holder.pv.setText(String.valueOf(item.Getpv()));
			}
			
			// Rebuilt on every bind with the captured position; the click reads
			// mComment.get(position) at click time, so it takes whatever item is at that index
			// then.
			mRepalyListerner = new View.OnClickListener() {
				public void onClick(View v) {
					TCommentItem item = mComment.get(position);
					Bundle args = new Bundle();
					args.putString("image",	item.GetHeadImage());
					args.putString("name",	item.GetFullName());
					args.putString("content",	item.GetComment());
					args.putString("time",	item.GetDatetime());
					args.putInt("pv",	item.Getpv());
					// The dialog gets the adapter's flag and id for the target, and the comment's
					// own id as "mid".
					args.putString("sflag",	msFlag);
					args.putString("sid",	msID);
					args.putString("mid",	item.GetID());
					args.putBoolean("bool",	item.GetIsLiked());
					args.putInt("replay",	item.Getreply());
					args.putBoolean("enableComment", mEnableComment);
					CMCommentRepalyListFragment fragment = CMCommentRepalyListFragment.newInstance(args);
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMCommentFragment.this);
				}
			};
			
			holder.repalylinear.setOnClickListener(mRepalyListerner);

			holder.replies.setVisibility(View.VISIBLE);
			holder.replies.setOnClickListener(mRepalyListerner);
			
			holder.pv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TCommentItem item = mComment.get(position);
					// The outcome arrives in OnRating: 0 redraws the rows, and -14 shows the
					// duplicate-like message.
					mComment.CommentLike(msFlag, msID,msClasswareId, item.GetID());  
				}
			});
			
			// The avatar loads through the shared image cache, with image_defuser shown in its
			// place until then.
			WebImageCache.getInstance().loadBitmap(holder.headimage, item.GetHeadImage(), R.drawable.image_defuser); 
			holder.name.setText(item.GetFullName());
			holder.replies.setText(String.valueOf(item.Getreply()));
			holder.datatime.setText(item.GetDatetime());
			holder.comment.setText(item.GetComment());
			return convertView;
		}

		/**
		 * Called when a request started by SendComment finishes.
		 */
		@Override
		public void OnRequestFinish(int Result) {

			if ( CMCommentFragment.this.getView() != null ) {

				// A nonzero result shows the network error and leaves commentIndex unchanged.
				if ( (Result != 0) ) {
					CMGlobal gl = CMGlobal.getInstance();
					Toast.makeText(gl.GetApplication(), gl.GetApplication().getText(
							R.string.networkerr).toString(), Toast.LENGTH_SHORT)
							.show();
				}else{
					//评论成功，评论数加1
					commentIndex = commentIndex+1;
					// Without a classware id, the list reloads only while the input bar is shown.
					// With one, it always reloads and the new count is set as the fragment result
					// right away.
					if(rCommit.isShown() && mComment != null){
						if(msClasswareId == null || msClasswareId.equals("")){
							mComment.RequestCommentList(msFlag, msID,"");
						}
					}
					if(mComment != null && msClasswareId != null && !msClasswareId.equals("")){
						mComment.RequestCommentList(msFlag, msID,msClasswareId);
						Intent result = new Intent();  
						result.putExtra("commentCount", commentIndex);
				        ((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK, result);		
					}
					// The success toast shows on both paths.
					Toast.makeText(getActivity(), getActivity().getText(
							R.string.getrepalynull).toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void OnRating(int nNewRating, int Result) {
			if (CMCommentFragment.this.getView() == null) {
				return;
			}
			if (Result == 0) {
				mCommentAdapter.notifyDataSetChanged();
			}
			else
			{
				// -14 gets its own message; any other nonzero result shows the network error.
				if (Result == -14)
				{
					Toast.makeText(CMCommentFragment.this.getActivity(), getString(R.string.commentlikdupli),
							Toast.LENGTH_SHORT).show();
					
				}
				else
				{
					Toast.makeText(CMCommentFragment.this.getActivity(), getString(R.string.networkerr),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onRefresh() {
			// An empty classware id is passed as "" to the request.
			if ( msClasswareID != null && !msClasswareID.equals("") ) {
				mCommentAdapter.LoadComment(msFlag, msID, msClasswareID);
			} else {
				mCommentAdapter.LoadComment(msFlag, msID, "");
			}
		}

		@Override
		public void onLoadMore() {
			// The next page arrives through OnUpdateDataFinish, which also closes the load-more
			// footer.
			if (mComment != null) {
				mComment.RequestMore();
			}
		}

		@Override
		public boolean hasMore() {
			// False until mComment exists, and again once IsEnd reports the last page.
			return mComment != null && !mComment.IsEnd();
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When offline, the fragment finishes and shows an error toast, but the setup below still
		// runs.
		CMGeneral genral = new CMGeneral();
		if ( genral.IsOffline() ) {
			finish();
			Toast.makeText(getActivity(),
					String.format(getString(R.string.networkerr), getString(R.string.coursecomment)),
					Toast.LENGTH_SHORT).show();
		}
		// Read before rCommit is looked up, because its visibility depends on it.
		mEnableComment = getArguments().getBoolean("enableComment", true);

		// Reset each time the view is created, so the count covers only this showing.
		commentIndex = 0;
		setLeftBack();
		setLeftOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reports the posts made here; for example, after two successful sends
				// "commentCount" is 2.
				Intent result = new Intent();
				result.putExtra("commentCount", commentIndex);
				((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, result);
				finish();
			}
		});

		rCommit = (LinearLayout) getView().findViewById(R.id.commitrepaly);
		if (mEnableComment) {
			rCommit.setVisibility(View.VISIBLE);
		} else {
			rCommit.setVisibility(View.GONE);
		}
		
		mEditComment = (EditText) rCommit.findViewById(R.id.edit);
		mEditComment.setHint(getString(R.string.addcomment));
		mBtnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
		mBtnCommit.setOnClickListener(mCommentListener);
		// Disabled until text is typed. afterTextChanged enables it on any length, including
		// whitespace-only text, which mCommentListener rejects after trimming.
		mBtnCommit.setEnabled(false);
		mEditComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					mBtnCommit.setEnabled(false);
				} else {
					mBtnCommit.setEnabled(true);
				}
			}
		});
		
		mListComment = (XListView) getView().findViewById(R.id.list);
		msID = getArguments().getString("id");
		msFlag = getArguments().getString("flag");
		msTitle = getArguments().getString("title");
		msClasswareId = getArguments().getString("sClasswareId");
		// Defaults to true when the argument is missing, as with the first newInstance.
		needLoad = getArguments().getBoolean("needLoad",true);
		if (TextUtils.isEmpty(msTitle)) {
			setTitle(getString(R.string.coursecomment));
		} else {
			setTitle(msTitle);
		}
		
		// The adapter survives view recreation; setStrings below registers it again on mComment.
		if (mCommentAdapter == null) {
			mCommentAdapter = new CommentAdapter(getActivity());
		}
		
		mCommentAdapter.setStrings(msFlag, msID, msClasswareId);
		mListComment.setAdapter(mCommentAdapter);
		mListComment.setPullLoadEnable(true);
		mListComment.setPullRefreshEnable(true);
		mListComment.setEmptyView(getEmptyLayout(1));
		mListComment.setXListViewListener(mCommentAdapter);
		mListComment.setDividerHeight(0);
		// post waits until the list is attached and laid out before showing the header, and the
		// null check covers a view destroyed in between.
		if(needLoad)
		mListComment.post(new Runnable() {
			
			@Override
			public void run() {
				if ( mListComment != null )
					mListComment.showHeadViewForRefresh();
			}
		});
	}

	/**
	 * After the page is built, a new target is taken only while msID or msFlag is still empty, so
	 * a page that already has one keeps it. The adapter gets "" as its classware id, and no load
	 * is started here.
	 */
	public void updateStatue(String sID, String sFlag, boolean enableComment) {
		// A page whose view is not made yet reads the target from its arguments when it is.
		if (mCommentAdapter == null) {
			getArguments().putString("id", sID);
			getArguments().putString("flag", sFlag);
			getArguments().putBoolean("enableComment", enableComment);
			return;
		}
        if (TextUtils.isEmpty(msID) || TextUtils.isEmpty(msFlag)) {
            msID = sID;
            msFlag = sFlag;
            mEnableComment = enableComment;

            mCommentAdapter.setStrings(msFlag, msID, "");
            if (mEnableComment) {
            	rCommit.setVisibility(View.VISIBLE);
            } else {
            	rCommit.setVisibility(View.GONE);
            }
        }
    }

	@Override
	protected void emptyRefresh() {
		// The refresh header is shown before the base class handles the empty-view refresh.
		mListComment.showHeadViewForRefresh();
		super.emptyRefresh();
	}

	/**
	 * Checks the trimmed text in order: empty, then longer than COMMENT_MAX, then a missing flag
	 * or id, which is ignored with no message. When SendComment returns false, a
	 * sending-in-progress toast shows and the text stays; when it returns true, the field is
	 * cleared. The outcome arrives later in OnRequestFinish.
	 */
	private View.OnClickListener mCommentListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The keyboard is hidden first, whatever the outcome.
			CMGlobal.HideIME(getActivity(), mEditComment);
			if (mEditComment.getText().toString().trim().length() == 0) {
				Toast.makeText(CMCommentFragment.this.getActivity(),
						getString(R.string.content_isempty), Toast.LENGTH_SHORT)
						.show();
			}
			else if(mEditComment.getText().toString().trim().length() > COMMENT_MAX){
				Toast.makeText(CMCommentFragment.this.getActivity(),
						getString(R.string.content_over,COMMENT_MAX), Toast.LENGTH_SHORT)
						.show();
			}
			else if (msFlag == null ||msID == null) {
				
			}
			else {
				if ( msClasswareId != null && !msClasswareId.equals("") ) {
					if (mComment.SendComment(msFlag, msID, msClasswareId, mEditComment.getText().toString().trim(),false)) {
						mEditComment.setText("");
					}
					else {
						Toast.makeText(CMCommentFragment.this.getActivity(), 
								getString(R.string.sendcommenting),Toast.LENGTH_SHORT).show();
					}
				} else {
					if (mComment.SendComment(msFlag, msID, "", mEditComment.getText().toString().trim(),false)) {
						mEditComment.setText("");
					}
					else {
						Toast.makeText(CMCommentFragment.this.getActivity(), 
								getString(R.string.sendcommenting),Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	@Override
	public void onFragmentResult(int requestCode, int resultCode,
			Intent data) {
		// Any return of request code 1 refreshes the list, whatever its resultCode, since replies
		// or likes made in the dialog can change the counts shown.
		switch (requestCode) {
		case 1:
			mListComment.post(new Runnable() {
				@Override
				public void run() {
					if ( mListComment != null )
						mListComment.showHeadViewForRefresh();
				}
			});
			break;
		default:
			break;
		}
	}
	@Override
    public void onDestroyView() {
		// Cancels pending requests, detaches the adapter and nulls mListComment; posted runnables
		// and callbacks check it or getView for this reason.
		if( mComment != null ) mComment.Cancel();
		if ( mListComment != null ) {
			mListComment.setAdapter(null);
			mListComment = null;
		}
		super.onDestroyView();
	}

	@Override
	protected void onSelected() {
		// Refreshes only when there are no rows, so returning to a page that has loaded keeps its
		// rows.
		if ( getView() != null ) {
			if ( mCommentAdapter.getCount() <= 0 ) {
				getView().post(new Runnable() {
					public void run() {
						if ( mListComment != null )
							mListComment.showHeadViewForRefresh();
					}
				});
			}
		}
	}
}
