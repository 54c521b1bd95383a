/*
 * Fragment that shows a numbered grid of the questions in a shared CMWrongQuestion, in one of two
 * modes picked by the type argument. Mode 1 shows the done count, the right count fetched from
 * CMExercise by id and an accuracy percentage, colours each cell right, wrong or unanswered, and
 * offers a restart that clears answers. Any other mode shows the total, the done count and the
 * remaining time, marks completed cells as selected, and offers a commit whose outcome comes back
 * through OnRequestFinish into the same dialog. Tapping a cell sets the current index on the
 * shared exercise and closes the fragment.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.text.NumberFormat;

public class CMAnswerSheetFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		IMCommon.IMSimpleResultListener {

	private GridViewAdapter gridvAdpter = null;
	private GridView gridview = null;
	/**
	 * Shared question set read by the header, the adapter, both dialogs and the item click;
	 * onActivityCreated calls GetDoneCount on it, so the four-argument constructor must be used.
	 */
	private CMWrongQuestion mExecise = null; 
	/**
	 * 1 selects the review and restart mode; every other value selects the commit mode.
	 */
	private int   nType = 0;
	/**
	 * Remaining time in seconds; a negative value shows the alternate time text instead of minutes
	 * and seconds.
	 */
	private int time =0 ;
    /**
     * Id passed to CMExercise.GetRightCountExcise to count right answers in mode 1.
     */
    private String  strId=""; 
	private TextView  mTextone=null;
	/**
	 * Leaves mExecise null, so getCount returns 0 but onActivityCreated would fail on its first
	 * use of mExecise.
	 */
	public CMAnswerSheetFragment(){
		
	}
	public CMAnswerSheetFragment( CMWrongQuestion m_pExamExercise, int type, String id ,int duration){
		mExecise = m_pExamExercise;
		nType    = type;
		strId    = id;
		time   = duration;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.ui_exam_answer_sheet, container,
				false);
		return v;
	}

	@SuppressWarnings("deprecation")  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		 
		setTitle(R.string.endexercise);
		setLeftBack();
		mTextone =  (TextView)getView().findViewById(R.id.exam_textviewone);
		int  ncount = mExecise.GetDoneCount() ;
		if(nType == 1){	
			setRightNaviNone();
			Button button = (Button) getView().findViewById(R.id.rightbuttonexecise);
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.restart));
			SpannableStringBuilder  oneStyle=new SpannableStringBuilder(String.format(getString(R.string.sheetnum), ncount));
		    // The colour span starts at character 6, where the formatted count is expected to
		    // begin, and covers its digits; for ncount 12 it spans characters 6 to 8.
		    oneStyle.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_important)), 6,
						      6+ String.valueOf(ncount).length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    CMExercise   excise =new CMExercise(); 
		    int  mRightcount = excise.GetRightCountExcise(strId);
		    SpannableStringBuilder  twoStyle=new SpannableStringBuilder(String.format(getString(R.string.sheetrightnum), mRightcount));
		    twoStyle.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.text_important)), 2,
					    2+String.valueOf(mRightcount).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    oneStyle.append(twoStyle);
		    if(ncount>0)
		    {
		    // Right count over done count as a fraction, e.g. 7 right of 8 done gives 0.875, which
		    // the percent format with two fraction digits prints as 87.50% in an English locale.
		    double mRcount = mRightcount*1.0/(ncount*1.0);
		    NumberFormat number =NumberFormat.getPercentInstance(); 
		    number.setMinimumFractionDigits(2); 
		    String percentText = number.format(mRcount);
		    SpannableStringBuilder  mRight =new SpannableStringBuilder(String.format(getString(R.string.exciseright1), percentText));
 		    mRight.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.text_important)), 3,
					       3+percentText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
 		    oneStyle.append(mRight);
 		    
		    }else{
		    	
		    	// With no questions done the division is skipped so no NaN or infinity reaches the
		    	// formatter, and a fixed string of the same shape is coloured instead.
		    	String percentText = "0.00%";
			    SpannableStringBuilder  mRightp =new SpannableStringBuilder(String.format(getString(R.string.exciseright1), percentText));
	 		    mRightp.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_important)), 3,
						       3+percentText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	 		   oneStyle.append(mRightp);
		    }
		    mTextone.setText(oneStyle);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mAlertDialog = new SweetAlertDialog(getActivity(),
							SweetAlertDialog.WARNING_TYPE)
							.setTitleText(getString(R.string.restartexercisetitle))
							.setContentText(null)
							.setCancelText(getString(R.string.cancel))
							.setConfirmText(getString(R.string.restart))
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sweetAlertDialog) {										
											// Only a successful clear reports result 3 to the host
											// activity and closes; the dialog is dismissed either
											// way.
											if(mExecise.ClearAnswer()){
												((BaseActivity)getActivity()).setFragmentResult(3);
												finish();
											}
											sweetAlertDialog.dismiss();
										}
									});
					mAlertDialog.show();
				}
			});

		}else{		
			
			
			// Registers this fragment as the result listener, so the outcome of Commit arrives in
			// OnRequestFinish.
			mExecise.SetListener(null, this);
								 	
			setRightNaviNone();
			Button button = (Button) getView().findViewById(R.id.rightbuttonexecise);
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.sheetcommitexam));
			String strOne =String.format(getString(R.string.sheetexamnum), mExecise.size());
			int mCount = mExecise.GetDoneCount();
			SpannableStringBuilder mStyle = new SpannableStringBuilder(String.format(
					getString(R.string.sheetexamfinishnum), mCount));
			mStyle.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_important)), 2,
						       2+String.valueOf(mCount).length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
				
			// The span was set on the finish text first; inserting the total text at position 0
			// shifts that span along with the text it covers.
			mStyle.insert(0,strOne);
			      
		      // Splits seconds into minutes and seconds, e.g. 135 gives 2 and 15; below 60 the
		      // minutes show as 0 and the seconds as the whole time.
		      int   timeminute =time/60;
		      int   timemilion = time-timeminute*60; 
		      if(time<0){
		    	  mStyle.append(getString(R.string.sheetexamtime1));		    	  
		      }
		      else{
		    	  if(timeminute<1){
		    		  mStyle.append(String.format(getString(R.string.sheetexamtime), 0,time));
		    	  }else{
		    	      mStyle.append(String.format(getString(R.string.sheetexamtime), timeminute,timemilion));
		    	  }
		      }
			  mTextone.setText(mStyle);
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mAlertDialog = new SweetAlertDialog(getActivity(),
							SweetAlertDialog.WARNING_TYPE)
							.setTitleText(getString(R.string.comfirmcommitexam))
							.setContentText(null)
							.setCancelText(getString(R.string.cancel))
							.setConfirmText(getString(R.string.commitexam1))
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sweetAlertDialog) {
											// Starts the commit, then turns the same dialog into a
											// progress dialog that OnRequestFinish later turns
											// into success or error.
											mExecise.Commit();
											sweetAlertDialog.setTitleText(getString(R.string.committing)).changeAlertType(
											                             SweetAlertDialog.PROGRESS_TYPE);
											
											sweetAlertDialog.setOnCancelListener(new OnCancelListener() {								
												@Override
												public void onCancel(DialogInterface arg0) {
										        	 // Cancelling the progress dialog cancels the request
										        	 // only while it is still running.
										        	 if(mExecise.IsRunning()){	     				        		 
								        		  mExecise.Cancel();		     				        		  
										        	 }
											}
										});
									
										}
									
									});
					mAlertDialog.show();
				}
			});

		}

		gridview = (GridView) getActivity().findViewById(R.id.exam_gridview);
		 
		// The adapter is kept in a field and reused if the view is created again.
		if (gridvAdpter == null) {
			gridvAdpter = new GridViewAdapter(getActivity(),nType);
		}
		gridview.setAdapter(gridvAdpter);	
		gridvAdpter.loadata(nType);
		 
		gridview.setOnItemClickListener(this);
		
		 

	}

 

	@Override
	public void onStart() {
		super.onStart();
		 
	}

	@Override
	public void onResume() {
		super.onResume();
		 
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		 

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		 
	}

	/**
	 * One numbered cell per question; nCount holds the mode flag passed as nType, not a count.
	 */
	private class GridViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private int nCount = 0;
		 
		public GridViewAdapter(Context context,int nType) {
			super();
			nCount = nType;
			mInflater = LayoutInflater.from(context);		

		}

		public void loadata(int nType) {
			 
		}

		@Override
		public int getCount() {
			 
			return mExecise  == null ? 0:mExecise.size();
		}

		@Override
		public Object getItem(int position) {
			TQuestionItem mItem;
			if(mExecise == null){
				mItem = null;
			}
			else {
				// A new TQuestionItem is built on every call and filled by GetQuestionItem, so
				// cells never share item objects.
				mItem =new TQuestionItem();
			    mExecise.GetQuestionItem(position, mItem);
			}
			
			 

			return mItem;
		}

		@Override
		public long getItemId(int position) {
			 
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
			       R.layout.li_exam_answer_sheet, 
			       parent, false);
				
				ViewHolder holder = new ViewHolder();
				holder.textview = (TextView) convertView.findViewById(R.id.gridtext);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.textview.setText(String.valueOf(position+1));
			TQuestionItem mItem = (TQuestionItem) getItem(position);
			// In mode 1 a right answer wins over everything, a checked but wrong answer is marked
			// wrong, and the rest get the neutral background.
			if (nCount == 1) {
				int  drawId;
				if(mItem.GetType() !=  4) {

					if (mExecise.isOptionAnswerRight(position)) {
						drawId =R.drawable.li_answersheetright_bg;
					} else if (!mExecise.isOptionAnswerRight(position) && mItem.GetsChecked() == true ) {
						drawId =R.drawable.li_answersheetwrong_bg;
					} else {
						drawId =R.drawable.li_searchgrid_bg;
					}
				}
				else
				{
					// Type 4 items are judged by string equality of right and given answer rather
					// than by isOptionAnswerRight; GetRightAnswer must not be null here.
					if(mItem.GetRightAnswer().equals(mItem.GetAnswer()))
					{
						drawId = R.drawable.li_answersheetright_bg;
					}else if(mItem.GetsChecked() == true)
					{
						drawId = R.drawable.li_answersheetwrong_bg;
					}else
					{
						drawId = R.drawable.li_searchgrid_bg;
					}
				}
				holder.textview.setBackgroundResource(drawId);
			}else {
				// Other modes only toggle the selected state, which the cell background is
				// expected to reflect for completed questions.
				if(mExecise.IsQuestionComplete(position)){
					holder.textview.setSelected(true);
				}else {
					holder.textview.setSelected(false);
				}
			}
			return convertView;
		}

	}

	private class ViewHolder {
		TextView textview;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stores the tapped position on the shared exercise before closing, so the screen
		// underneath can move to that question.
		mExecise.SetCurIndex(position);
		finish();
		
	}
	@Override
	public void OnRequestFinish(int Result) {
		  
		// The callback can arrive after the view is gone; then it is ignored entirely.
		if(getView() != null ){	
		cancelWait();
		// 0 means success: result 1 with extra "bool" set to true is reported, and the dialog
		// becomes a success dialog that closes the fragment on confirm or cancel.
		if(Result ==0){
			Intent intent = new Intent();
			intent.putExtra("bool", true);
			((BaseActivity)getActivity()).setFragmentResult(1,intent);
	    	if(mAlertDialog !=null){
				mAlertDialog.setTitleText(getString(R.string.commitexamsuccess))
				.setContentText(null)
				.setConfirmText(getString(R.string.OK))
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(
									SweetAlertDialog sweetAlertDialog) {		
								finish();
							}
						  }).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
	    		mAlertDialog.setOnCancelListener(new OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();					
				}
			});
	    	}else{
	    		 // With no dialog open, the success text is set in toastStr before showCallbackMsg
	    		 // reports the result.
	    		 toastStr = getString(R.string.commitexamsuccess);
	    		 showCallbackMsg(Result);
	    	    }     	 
		}else{
	    	// On failure the dialog becomes an error dialog whose confirm only dismisses it, so
	    	// the fragment stays open and the commit can be tried again.
	    	if(mAlertDialog !=null){
			mAlertDialog
				.setTitleText(getString(R.string.commit_fail))
				.setContentText(getString(R.string.networkerr))
				.setConfirmText(getString(R.string.OK))
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(
									SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
							}
						  }).changeAlertType(SweetAlertDialog.ERROR_TYPE);
	    	}else{
	    		showCallbackMsg(Result);
	    	}
			
		    }
		}
	}
}
