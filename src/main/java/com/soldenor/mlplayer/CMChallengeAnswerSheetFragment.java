/*
 * Shows the result screen after a challenge exam: a styled title and score line, a count of right
 * answers, a pass or fail picture chosen from the grade, and a grid of numbered circles marking
 * each question right or wrong. The exam is read in onCreate from a shared global object, so it
 * must be filled in before this fragment is created. onActivityCreated looks up the views in
 * initView before setting any text and builds the grid last. Each exit path hands a result code to
 * the hosting activity before finishing: 2 for the back arrow or back key, 3 for restart and 4 for
 * next, while the rank button pushes a rank fragment on top.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMChallengeExam;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.List;

public class CMChallengeAnswerSheetFragment extends BaseFragment implements
		android.view.View.OnClickListener {
	
	private Button restartBt = null;
	private Button nextBt = null;
	private ImageView sheetImg = null;
	private TextView challengeTitle = null;
	private TextView scoreTextView = null;
	private TextView rightQTextView = null;
	private GridView answersView = null;
	private String mChallengeId = null;
	private CMChallengeExam challengeExam;
	/**
	 * One pre-built TextView per question; the grid adapter hands these out directly, so the size
	 * of this list is the grid's item count.
	 */
	List<TextView> list;
	
	
	public CMChallengeAnswerSheetFragment() {
		super();
	}

	/**
	 * onCreate and onActivityCreated read "title" and "challengeId" from getArguments() without a
	 * null check, so instances must be made through this factory.
	 */
	public static CMChallengeAnswerSheetFragment newInstance(String sTitle, String challengeId) {
		Bundle bundle = new Bundle();
		bundle.putString("title", sTitle);
		bundle.putString("challengeId", challengeId);
		CMChallengeAnswerSheetFragment fragment = new CMChallengeAnswerSheetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 // Comes from global state rather than from the arguments, so this is whatever exam was
		 // last stored there.
		 challengeExam = CMGlobal.getInstance().mExamExeciseUIData.challengeExam;
		 mChallengeId = getArguments().getString("challengeId");
	 }
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_challege_answer_sheet, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.challenge_answer_sheet);
		setLeftBack();
		setLeftOnClick(new View.OnClickListener() {
			
			// Code 2 marks a plain back navigation; onBackPressed sends the same code.
			@Override
			public void onClick(View v) {
				((BaseActivity)getActivity()).setFragmentResult(2);
				 finish();
			}
		});
		
		Button button = (Button) getView().findViewById(R.id.rightbuttonexecise);
		button.setVisibility(View.VISIBLE);
        button.setText(getString(R.string.challenge_rank));
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					BaseFragment fragment = CMChallengeRankFragment.newInstance();

					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			}
		});
		
		initView();
		
		String title = String.format(getString(R.string.challenge_answer_title),getArguments().getString("title"));
		SpannableString answer_title = new SpannableString(title);
		// The span runs from index 5 to the end of the string, so the formatted title must be at
		// least five characters long or setSpan throws.
		answer_title.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_mid),
				5, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		challengeTitle.setText(answer_title);
		
		String scoreInfo = String.format(getString(R.string.challenge_answer_score),challengeExam.GetTotalScore());
		
		SpannableString answer_score = new SpannableString(scoreInfo);
		// Styles only the score: for a score of "85" the span covers indices 5 to 6, which works
		// only if the format string inserts the score at index 5.
		answer_score.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_challenge),
				5, 5+challengeExam.GetTotalScore().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		scoreTextView.setText(answer_score);
		
		rightQTextView.setText(String.format(getString(R.string.challenge_rightanswer), challengeExam.GetRightAnswers()));
		
		restartBt.setOnClickListener(this);
		
		// parseInt throws NumberFormatException on a non-numeric grade; grade 0 shows the fail
		// image, 1 to 3 the success image, and any other value leaves the layout's image
		// unchanged.
		switch (Integer.parseInt(challengeExam.GetGrade())) {
		case 0:
			//失败
			WebImageCache.getInstance().loadBitmap(sheetImg, null, R.drawable.image_challegefail);
			break;
		case 1:
		case 2:
		case 3:
			//成功
			WebImageCache.getInstance().loadBitmap(sheetImg, null, R.drawable.image_challegesuccessful);
			break;
		default:
			
			break;
		}
		
		showAnswerSheet();
	}
	
	/**
	 * Uses getView(), so it can only run after onCreateView; it makes a fresh list, so a rebuilt
	 * view starts with an empty grid instead of adding to the old cells.
	 */
	public void initView(){
		
		challengeTitle = (TextView) getView().findViewById(R.id.challege_name);
		scoreTextView = (TextView) getView().findViewById(R.id.challengescore);
		rightQTextView = (TextView) getView().findViewById(R.id.rightquestions);
		sheetImg = (ImageView) getView().findViewById(R.id.answer_image);
		answersView = (GridView) getView().findViewById(R.id.answerview);
		restartBt = (Button) getView().findViewById(R.id.restart);
		nextBt = (Button) getView().findViewById(R.id.next);
		//排除重加
		list = new ArrayList<TextView>();
		
		nextBt.setOnClickListener(this);
	}
	
	public void showAnswerSheet(){
		
		// The same dimension sets both width and height, so every cell is square.
		int sheet_width = getResources().getDimensionPixelOffset(R.dimen.challenge_sheet_height);
		
		for (int index = 0; index < challengeExam.GetTotalNum(); index++) {
			
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(sheet_width, sheet_width);
			
			textView.setLayoutParams(params);
			
			textView.setTextAppearance(getActivity(), R.style.text_mid_white);
			
			textView.setText(String.valueOf(index+1));
			
			// The background is chosen per question by its zero-based index, while the label shows
			// index + 1.
			if (challengeExam.IsRightAnswer(index)) {
				//正确的圆圈
				textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_circle_rightanswer));
			} else {
				//错误的圆圈
				textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_circle_wronganswer));
			} 
			list.add(textView);
		}
		
		// The adapter is attached only after the list is filled, so the grid's first layout
		// already sees every cell.
		answersView.setAdapter(adapter);
	}
	
	/**
	 * getView ignores convertView and returns the stored TextView for the position, so each
	 * question keeps its own view and styling; item ids are the positions.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = list.get(position);
			return textView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			
			return list.get(position);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
	};
	/**
	 * Only the restart and next buttons register this listener; restart sends code 3 and next
	 * sends code 4, and any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.restart://重新挑战
			((BaseActivity)getActivity()).setFragmentResult(3);
			finish();
			break;
		case R.id.next:
			((BaseActivity)getActivity()).setFragmentResult(4);
			finish();
			break;
		}
	}
	/**
	 * Sends the same code 2 as the back arrow, then lets the base class decide the return value.
	 */
	@Override
	public boolean onBackPressed() {
		((BaseActivity)getActivity()).setFragmentResult(2);
		return super.onBackPressed();
	}

}
