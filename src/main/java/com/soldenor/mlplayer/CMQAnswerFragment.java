/*
 * Lets the user write an answer to one question. The question shown at the top comes from the
 * argument bundle, and the publish button sends the trimmed text through a CMQAList. Submission is
 * guarded by length checks and mbcommiting, and the text field is locked while a request runs.
 * OnRequestFinish unlocks the field and either returns RESULT_OK and closes or shows an error
 * toast. Any request is cancelled when the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.Timer;
import java.util.TimerTask;

public class CMQAnswerFragment extends BaseFragment implements
IMCommon.IMSimpleResultListener,IMCommon.IMUpdateDataListener {
//--------------------------------------------------------------------
// Variables Definition
//--------------------------------------------------------------------

	private static final int mAnswerMax = 140;
	
	private EditText mText=null;
	
	private LinearLayout mQuestion=null;
	
	private CMQAList mContenthandler = null;
	
	/**
	 * True from sending an answer until OnRequestFinish arrives; it blocks a second submit in the
	 * meantime.
	 */
	private boolean mbcommiting=false;		
	
	/**
	 * Id of the question being answered, taken from the "questionid" argument; it stays empty when
	 * there are no arguments.
	 */
	private String mQuestionID= new String();
	
    /**
     * The bundle uses the same keys the question lists fill: questionid, icon, name, question, pv,
     * count, value and pubdate.
     */
    public static BaseFragment  newInstance(Bundle info)
   {
	   CMQAnswerFragment f = new CMQAnswerFragment();
	   f.setArguments(info);
	   return f;
   }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.ui_qanswer, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTitle(R.string.answqa);
		setLeftBack(); 
		setRightNaviTxt(getString(R.string.publish));
		setRightOnClick(mCommitListener);
		
		mText = (EditText) getView().findViewById(R.id.edit);
		// The keyboard toggle runs once, 300 ms later, on the Timer's background thread rather
		// than on the UI thread.
		Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	            InputMethodManager inputManager = (InputMethodManager) 
	            		mText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
	            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
	        }
	    }, 300);
		
		// The hint formats the 140-character limit into content_over, the same text that is shown
		// when the limit is exceeded.
		mText.setHint(String.format( getString(R.string.content_over), mAnswerMax));

		mQuestion = (LinearLayout) getView().findViewById(R.id.questionitem);
		
		Bundle bd = getArguments();
		if (bd != null){
			mQuestionID = bd.getString("questionid");
			String host = new String();
			
			WebImageCache.getInstance().loadBitmap(
					(ImageView)mQuestion.findViewById(R.id.leftimage),
					bd.getString("icon"),
					0);	
			((TextView)mQuestion.findViewById(R.id.name)).setText(bd.getString("name"));
			((TextView)mQuestion.findViewById(R.id.question)).setText(bd.getString("question"));
			String str1 = new String();
			str1 = getString(R.string.qapv);
			str1 = str1+bd.getInt("pv");
			((TextView)mQuestion.findViewById(R.id.pv)).setText(str1);
			str1 = getString(R.string.answqa);
			str1 = str1+bd.getInt("count");
			((TextView)mQuestion.findViewById(R.id.answer)).setText(str1);
			str1 = getString(R.string.wanted);
			str1 = str1+bd.getInt("value");
			((TextView)mQuestion.findViewById(R.id.value)).setText(str1);
			((TextView)mQuestion.findViewById(R.id.pubdate)).setText(bd.getString("pubdate"));
		}
	}
	
   @Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mContenthandler !=  null){
			mContenthandler.Cancel();
		}
    }
     
	
	private View.OnClickListener mCommitListener = new View.OnClickListener() {

	
		@Override
		public void onClick(View arg0) {
			
			String sText = mText.getText().toString().trim();
			// The checks run in order: empty text, then more than 140 characters, then an answer
			// already in flight. Only after all three pass is the request sent.
			if (sText.length() == 0){
				Toast.makeText(CMQAnswerFragment.this.getActivity(),getString(R.string.content_isempty),Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
				return;
			}
			
			if(sText.length() > mAnswerMax){
				Toast.makeText(CMQAnswerFragment.this.getActivity(),String.format(getString(R.string.content_over), mAnswerMax),Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
				return;
			}
			
			if (mbcommiting) {
				return;
			}
			
			// Created on the first submit and reused after that, with this fragment serving as
			// both result and update listener.
			if (mContenthandler == null) {
				mContenthandler = new CMQAList();
				mContenthandler.SetListener(CMQAnswerFragment.this, CMQAnswerFragment.this, null);
			}
			
			mbcommiting = true;
			mText.setEnabled(false); //avoid modify
			
			mContenthandler.AnswerQuestion(mQuestionID, 0, sText);
		}
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Results that arrive after the view is destroyed are dropped without touching the text
		// field.
		if (getView() == null)
			return;
		
		mbcommiting= false;
		mText.setEnabled(true);
		// Result 0 means success: the caller gets RESULT_OK and this screen closes. Code 8 formats
		// the menusend text into the networkerr message, and any other code shows networkerr
		// alone.
		if (Result == 0) {
			((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
			finish();
			return;
		} else if(Result == 8) {
			Toast.makeText(this.getActivity(),String.format(getString(R.string.networkerr), getText(R.string.menusend).toString()), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this.getActivity(),getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
		}
		
		return;
	}
}
