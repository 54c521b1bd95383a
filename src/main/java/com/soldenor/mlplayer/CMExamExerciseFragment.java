/*
 * Runs a paged question player for exercises, wrong-question review, exams and exam review. A
 * ViewPager shows one inner fragment per question, and three bottom buttons (previous, action,
 * next) drive navigation and answer checking. SetData picks the mode from the arguments and starts
 * loading through a CMExercise or CMExam object, which reports back through OnUpdateDataFinish;
 * modes 2 and 3 attach the adapter straight away, the others once that callback arrives. The mode,
 * the data object and the action and next buttons are static fields, so the static inner page
 * class reads and changes the same current-question state and buttons. Save pushes answers to the
 * data object before each page change, on pause and before commit; exams also run a countdown
 * whose expiry forces a commit.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TOption;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.TimerCountdown;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;

public class CMExamExerciseFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener,ViewPager.OnPageChangeListener,BaseActivity.OnFragmentResultListener {
	/**
	 * Created in onCreate; keeps its own list of page fragments, so getItem(mCurCheckPosition)
	 * hands back the instance it built for that position.
	 */
	private MyAdapter mAdapter;
	private ViewPagerCustom mViewPager;
	/**
	 * Page the buttons act on; onPageSelected moves it and OnUpdateDataFinish sets the starting
	 * value.
	 */
	private int mCurCheckPosition = 0;
	// 1: exercise, 2/3: wrong questions, 4: exam, 5: exam review
	private static int m_nType;
	/**
	 * Static so the static inner page class can reach it. It is assigned a CMExercise or a CMExam
	 * in SetData, so both must be usable as this declared type.
	 */
	private static CMWrongQuestion m_pExamExercise = null;
	private Button mButLast;
	/**
	 * Static for the same reason; set to null in onDestroyView, which is why Show checks these
	 * buttons for null before touching them.
	 */
	private static Button mButDo;
	private static Button mButNext;
	/**
	 * Set when an exam timer is stopped on pause or when a commit request finishes; onResume
	 * clears it and may resume the timer, and onPause skips persisting status while it is set.
	 */
	private boolean mCommit = false;
	/**
	 * Set when the answer sheet is opened; onResume then re-registers listeners and jumps to the
	 * data object's index, and onPageSelected clears it when that jump skips saving the old page.
	 */
	private boolean mExeciseBack = false;
	/**
	 * Set when the answer sheet returns code 3; in exercise mode each newly selected page at
	 * positions 0 to 2 is then reset to an unanswered look.
	 */
	private boolean mRedoExecise = false;
	/**
	 * Starting page from the "index" argument, applied in OnUpdateDataFinish, which uses 0 instead
	 * in modes 2 and 3.
	 */
	private int  mIndexCurent = 0;
	/**
	 * Read only in mode 4. Below 1 hides the timer, exactly 0 asks to commit at once, otherwise
	 * the countdown starts at mTime * 1000 ms.
	 */
	private int  mTime = 0;
	/**
	 * Cleared when loading ends with a result other than 0 or 4; onPause then only records the
	 * exam duration and skips saving answers.
	 */
	boolean isSuccess = true;
	private  TimerCountdown mTimer ;
	
	public static CMExamExerciseFragment newInstance(int nType,String sID,String sTtitle,int nIndex,int time) {
		// Delegates with isFromZX false.
		return newInstance(nType, sID, sTtitle,nIndex,time, false);
	}
	
	public static CMExamExerciseFragment newInstance(int nType,String sID,String sTtitle,int nIndex,int time, boolean isFromZX) {
		// The Bundle keys written here must match the ones onActivityCreated reads back.
		CMExamExerciseFragment f = new CMExamExerciseFragment();
		Bundle b = new Bundle();
		b.putString("sID", sID);
		b.putInt("nType", nType);
		b.putString("sTitle", sTtitle);
		b.putInt("index", nIndex);
		b.putInt("time", time);
		b.putBoolean("isfromzx", isFromZX);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the child fragment manager so the question pages are nested inside this fragment.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examwrap, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mButLast = (Button)getView().findViewById(R.id.butlast);
		mButDo = (Button)getView().findViewById(R.id.butdo);
		mButNext = (Button)getView().findViewById(R.id.butnext);
		mTimer = (TimerCountdown)getView().findViewById(R.id.time);
		
		
		mButLast.setText(R.string.survey_prev);
		mButLast.setVisibility(View.VISIBLE);
		mButNext.setVisibility(View.VISIBLE);
		mButNext.setText(R.string.survey_next);
		// The action button's tag carries its state: Show sets 1 in modes 1 and 2 (answer not yet
		// shown) and 2 in mode 3; a press sets 3 in mode 1 (answer revealed) and 4 in mode 2
		// (button now toggles the wrong flag).
		mButDo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the cached page for the current position; the button logic below works on
				// that page's views.
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);		
				// Only fill-in questions (type 4) use the text field, so only then is the keyboard
				// hidden.
				if(fg.mItem!=null&&fg.mItem.GetType()==4&&fg.mEdtAnswer!=null){
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}
				if(m_nType==1){
					// tag 3: answer already revealed in exercise mode
					v.setTag(3);
					mButDo.setVisibility(View.INVISIBLE);
				}
				
				// Saving first lets isOptionAnswerRight judge the selection currently on screen.
				fg.Save();
				// Exercise mode locks both inputs and flags a wrong answer; a right answer leaves
				// the flag as it was.
				if(m_nType==1){
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					if(!m_pExamExercise.isOptionAnswerRight()){
						m_pExamExercise.SetWrong(true);
					}
				}
				else if(m_nType==2&&(Integer)mButDo.getTag()==4){
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					if(m_pExamExercise.isWrong()){
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong     , 0, 0);
						mButDo.setText(R.string.addwrong);
						m_pExamExercise.SetWrong(false);
						
					}
					else{
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong    , 0, 0);
						mButDo.setText(R.string.delwrong);
						m_pExamExercise.SetWrong(true);
					}
				
				}else if(m_nType==2){
				
					fg.mChecked = false;
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					// tag 4: button now toggles the wrong-question state
					v.setTag(4);
					if (!fg.mItem.GetsChecked()) {

						if (fg.mItem.GetType() != 4) {
							if (!m_pExamExercise.isOptionAnswerRight()) {
								m_pExamExercise.SetWrong(true);
							}else{
								m_pExamExercise.SetWrong(false);
							}
						}
						if (m_pExamExercise.isWrong() && !fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);

						} else if (!m_pExamExercise.isWrong()
								&& !fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise.SetWrong(false);

						}
					} else {
						if (!m_pExamExercise.isWrong() && fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);

						} else if (m_pExamExercise.isWrong()
								&& fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise.SetWrong(false);

						}
					}
				
				}
				// Every branch ends by marking the question checked and revealing the answer, so
				// ShowRightAnswer reads the flags already updated above.
				m_pExamExercise.SetIsChecked(true);
				fg.ShowRightAnswer();
			}
		});
		
		// On the first question this only shows a notice instead of moving back.
		mButLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
				if(fg.mItem != null&&fg.mItem.GetType()==4&&fg.mEdtAnswer!=null){
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}

				if(m_pExamExercise.isFirst()){
					Toast.makeText(getActivity(), R.string.survey_begin, Toast.LENGTH_SHORT).show();
				} else {
					mViewPager.setCurrentItem(mCurCheckPosition-1);
				}
			}
		});

		// If a multiple-choice selection was made (mChecked), the first press checks the answer
		// instead of moving and a second press moves on. Without a pending selection the pager
		// advances unless this is the last question.
		mButNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
				if(fg.mItem != null&&fg.mItem.GetType()==4&&fg.mEdtAnswer!=null){
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}
				if(fg.mChecked){
					if(m_nType==1){
						fg.Save();
						fg.ShowRightAnswer();
						fg.mChecked = false;
						
						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);

						mButDo.setVisibility(View.INVISIBLE);
						if(!m_pExamExercise.isOptionAnswerRight()){
							m_pExamExercise.SetWrong(true);
						}
						
					}
					else if(m_nType==2){
						fg.Save();
						m_pExamExercise.SetIsChecked(true);
						fg.ShowRightAnswer();
						fg.mChecked = false;
						
						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);

						mButDo.setVisibility(View.VISIBLE);
						if(!m_pExamExercise.isOptionAnswerRight()){
							m_pExamExercise.SetWrong(true);
						}else{
							m_pExamExercise.SetWrong(false);
						}
						if(m_pExamExercise.isWrong()){
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong    , 0, 0);
							mButDo.setText(R.string.delwrong);
						}else{
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong    , 0, 0);
							mButDo.setText(R.string.addwrong);
						}
						
					}					
				}
				else if(!m_pExamExercise.isLast()){
					mViewPager.setCurrentItem(mCurCheckPosition+1);	
				}
				// Checked after the branch above, so a press on the last question shows the end
				// notice even when it only checked the answer.
				if(m_pExamExercise.isLast()){
					Toast.makeText(getActivity(), R.string.survey_end, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The adapter is attached later, in SetData for modes 2 and 3 and in OnUpdateDataFinish
		// otherwise.
		mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExercise);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(mCurCheckPosition);
		Bundle extras = getArguments();
		if(extras != null){
			String sID = extras.getString("sID");
			String sTitle = extras.getString("sTitle");
			boolean isFromZX = extras.getBoolean("isfromzx");
			int nType = extras.getInt("nType", -1);
			mIndexCurent = extras.getInt("index");
			if (nType == 4) {
				mTime = extras.getInt("time");
				// Base 0 marks a timer not yet started; onPause then stores mTime instead of a
				// timer reading.
				mTimer.setBase(0);
			}
			SetData(nType,sID,isFromZX);
			setTitle(sTitle);
			setLeftBack();
		}
		// Called again here, whether or not arguments were present.
		setLeftBack();
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter, cancels any load still in flight and nulls the static buttons, so
		// they do not point at views of a destroyed layout.
		if(mViewPager!=null){
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if(m_pExamExercise.IsRunning()){
			m_pExamExercise.Cancel();
		}

		mButLast = null;
		mButDo = null;
		mButNext = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// After returning from the answer sheet, this fragment is registered again as the data
		// object's listener and the pager jumps to the index the data object holds.
		if(m_pExamExercise!=null&&mExeciseBack){
			m_pExamExercise.SetListener(this,this);
			int index=m_pExamExercise.GetCurIndex();
			if(mViewPager!=null)
				mViewPager.setCurrentItem(index);
		}

		if(mCommit){
			mCommit = false;
			// The exam timer is resumed only if it has a real base (not -1) and time left.
			if (m_nType == 4 ){
				if(mTimer.getBase() != -1 && mTimer.getCurrent() > 0){
					mTimer.resume();
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Two paths. If loading failed, only the exam duration is recorded. Otherwise the current
		// page is saved, exam progress is written to the global UI data, and status is persisted
		// by mode.
		if(!isSuccess){
			if (m_nType == 4){
				// Base 0 means the countdown never started, so the stored duration falls back to
				// mTime. Otherwise it is the remaining milliseconds in whole seconds, e.g. 90500
				// ms becomes 90.
				if(mTimer.getBase() != 0){
					CMGlobal.getInstance().mExamExeciseUIData.examduration = (int) (mTimer.getCurrent()/1000);
				}else{
					CMGlobal.getInstance().mExamExeciseUIData.examduration = mTime;
				}
			}
		}else{
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
			fg.Save();
			
			if(m_nType == 4 || m_nType==5){
				
				// Modes 4 and 5 store the page index; mode 4 also copies it and the remaining
				// seconds into the exam item and updates the exam list.
				CMGlobal.getInstance().mExamExeciseUIData.examcount = mCurCheckPosition;
				if (m_nType == 4){
					
					
					if(mTimer.getBase() != 0){
						CMGlobal.getInstance().mExamExeciseUIData.examduration = (int) (mTimer.getCurrent()/1000);
					}else{
						CMGlobal.getInstance().mExamExeciseUIData.examduration = mTime;
					}
					if(CMGlobal.getInstance().mExamExeciseUIData.examitem != null){
						CMGlobal.getInstance().mExamExeciseUIData.examitem.SetCurrIndex(CMGlobal.getInstance().mExamExeciseUIData.examcount);
						CMGlobal.getInstance().mExamExeciseUIData.examitem.SetRemainTime(CMGlobal.getInstance().mExamExeciseUIData.examduration);
					}
					if(CMGlobal.getInstance().mExamExeciseUIData.examelist != null){
						CMGlobal.getInstance().mExamExeciseUIData.examelist.Update(CMGlobal.getInstance().mExamExeciseUIData.examitem);
					}
				}
				
			}
			
			if(!mCommit){	
				
				// Stopping the timer sets mCommit so the next onResume knows to resume it.
				if (m_nType == 4 && mTimer.getBase() != -1){
					mTimer.stop();
					mCommit = true;
				}
				
				// Exercise mode judges the current question only if one of its options is checked,
				// then saves exercise status; modes 2 and 3 save wrong-question status, the rest
				// use SaveStatus.
				if(m_nType==1){
				    if(!m_pExamExercise.isOptionAnswerRight()&&IsChecked()){
					m_pExamExercise.SetWrong(true);
					}
					if(m_pExamExercise.isOptionAnswerRight()&&IsChecked()){
				    m_pExamExercise.setRight();
					}
				    m_pExamExercise.SaveExerciseStatus();
				}
				else{
					if(m_nType==2|| m_nType==3)
						m_pExamExercise.SaveWrongStatus();
					else
						m_pExamExercise.SaveStatus();
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Redo after the answer sheet: pages at positions 0 to 2 get their answer area and
		// explanation hidden and their list re-enabled.
		if (m_nType == 1 && mRedoExecise) {
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter.getItem(position);
			fg.bool = false;
			if (position < 3) {
				fg.answerLayout.setVisibility(View.GONE);
				fg.mTxtDetail.setVisibility(View.GONE);
				fg.mLstAnswer.setEnabled(true);
			}
		}

		// A jump made by the answer sheet leaves the data cursor away from mCurCheckPosition; the
		// old page is then not saved, and the flag is cleared.
		if (mExeciseBack && m_pExamExercise.GetCurIndex()!=mCurCheckPosition) {
			mExeciseBack=false;
		}else{
			// Save and the judging calls take no question index, so they run while the data cursor
			// still points at the page being left; SetCurIndex comes after.
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter.getItem(mCurCheckPosition);

			fg.Save();
			if (fg.mItem != null && (m_nType == 2 || m_nType==1)) {
				if (m_nType == 2){
					if(!m_pExamExercise.isWrong()){
						m_pExamExercise.SetWrong(false);
					}
				}else{
					// Exercise mode judges the page being left only if an option on it is checked.
					if(!m_pExamExercise.isOptionAnswerRight()&&IsChecked()){
						m_pExamExercise.SetWrong(true);
					}
					if(m_pExamExercise.isOptionAnswerRight()&& IsChecked()){
						m_pExamExercise.setRight();
					}
				}
			}
		}

		m_pExamExercise.SetCurIndex(position);
		mCurCheckPosition = position;

		if (m_nType == 2) {
			// Mode 2 records the visit time as seconds since the epoch.
			m_pExamExercise.UpdateWrongTime((int) (System.currentTimeMillis() / 1000));
		}

		if (m_pExamExercise.isLast()) {
			Toast.makeText(getActivity(), getString(R.string.lastquestion), Toast.LENGTH_SHORT).show();
		}
		// onSelected fills the newly selected page from the data object, whose cursor now points
		// at it.
		CMEaxmExerciseInnerFragment fgh = (CMEaxmExerciseInnerFragment)mAdapter.getItem(mCurCheckPosition);
		fgh.onSelected();
	}

	/**
	 * One question page. Show fills its views from the shared data object for question mIndex,
	 * Save writes the user's input back, and ShowRightAnswer reveals the verdict, right answer and
	 * explanation.
	 */
	public static class CMEaxmExerciseInnerFragment extends PageFragment {
		private TextView mAnswerjudge;
		private TextView   mTxtRightanswer;
		private TextView   mTxtDetail;
		private LinearLayout answerLayout;
		// true once the right answer is shown, so options get highlighted
		private boolean bool = false;
		private ListView mLstAnswer;
		private MyListAdapter mLstAdapter;
		private EditText mEdtAnswer = null;
		private TextView  mTxtQuestion;
		/**
		 * Filled by Show; it stays null until the page has been shown, which Save and the button
		 * handlers check.
		 */
		private TQuestionItem mItem = null;
		/**
		 * Question index taken from the arguments; it equals the pager position the adapter
		 * created the page for.
		 */
		private int mIndex = 0;
		/**
		 * Set by an option tap on a multiple-choice question in modes 1 and 2; the next button
		 * then checks the answer instead of advancing.
		 */
		private boolean mChecked = false;
		private boolean mNeed = false;
		
		public CMEaxmExerciseInnerFragment() {
		}

		public CMEaxmExerciseInnerFragment(BaseFragment parent) {
			super(parent);
		}
		public static CMEaxmExerciseInnerFragment newInstance(BaseFragment parent,int index) {
			// The index goes into the arguments, and onCreate reads it back into mIndex.
			CMEaxmExerciseInnerFragment f = new CMEaxmExerciseInnerFragment(parent);
			Bundle bd = new Bundle();
			bd.putInt("index", index);
			f.setArguments(bd);
			return f;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = getArguments();
			if(bd!=null){
				mIndex = bd.getInt("index");
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_survey, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			mLstAnswer = (ListView)getView().findViewById(R.id.list);
			mLstAdapter = new MyListAdapter(getActivity());
			mLstAnswer.setAdapter(mLstAdapter);
			
			mTxtQuestion = (TextView)getView().findViewById(R.id.txtquestion);
			mEdtAnswer = (EditText)getView().findViewById(R.id.edtanswer);
			mTxtRightanswer = (TextView) getView().findViewById(R.id.rightanswer);
			mAnswerjudge = (TextView) getView().findViewById(R.id.answerjudge);
			mTxtDetail=(TextView) getView().findViewById(R.id.txtdetail);
			answerLayout = (LinearLayout) getView().findViewById(R.id.answer_layout);
		}
		
		@Override
		protected void onSelected() {		
			// mLstAdapter exists only after onActivityCreated, so a page selected before its views
			// are built is not filled here.
			mNeed = true;
			if (mLstAdapter != null) {
				Show();
			}
		}

		void ShowRightAnswer(){

			// Fill-in questions get no verdict badge. Mode 5 shows the wrong flag stored on the
			// item, and other modes ask the data object to judge the current selection.
			if (mItem.GetType() != 4){

				if(m_nType == 5){
					if (mItem.GetsWrong()){
						mAnswerjudge.setBackgroundResource(R.drawable.bg_exercise_wrong_answer);
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
					}else{
						mAnswerjudge.setBackgroundResource(R.drawable.bg_exercise_right_answer);
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
					}				
				}else{
					if (m_pExamExercise.isOptionAnswerRight()){
						mAnswerjudge.setBackgroundResource(R.drawable.bg_exercise_right_answer);
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
					}else{
						mAnswerjudge.setBackgroundResource(R.drawable.bg_exercise_wrong_answer);
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
					}
				}
									
			}else{
				mAnswerjudge.setText("");
				mAnswerjudge.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				
			}
			SpannableStringBuilder  style=new SpannableStringBuilder(getActivity().getString(R.string.rightanswer)+m_pExamExercise.GetRightAnswer());
		    // The colour span covers characters 5 to 5 plus the answer length, which lines up with
		    // the answer only when the rightanswer label is five characters long; e.g. answer "AC"
		    // colours characters 5 to 7.
		    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.state_right)),5,5+m_pExamExercise.GetRightAnswer().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    
		    mTxtRightanswer.setText(style);
		    answerLayout.setVisibility(View.VISIBLE);
			
			String sDes = mItem.GetDescription();
			
			if(sDes.length() == 0)
			{
			    // An empty explanation is shown as the justempty text instead of a bare label.
			    sDes = getString(R.string.justempty);
			    mTxtDetail.setText(getString(R.string.question_description) + sDes);
			}
			else{
				mTxtDetail.setText(getString(R.string.question_description) + mItem.GetDescription());
			}

			mTxtDetail.setVisibility(View.VISIBLE);
			// Setting bool before the refresh makes getView colour the options that belong to the
			// right answer.
			bool=true;
			mLstAdapter.notifyDataSetChanged();

		}
		
		void gone(){
			CMGlobal.HideIME(getActivity(), mEdtAnswer);
		}
		
		void Show(){

			// Show resets the next button, loads question mIndex, sets up the action button for
			// the mode, fills the question and inputs, attaches tap handling, and finally applies
			// the mode 2 button state.
			if(mButNext != null){
				mButNext.setText(R.string.survey_next);
			}
			mItem = new TQuestionItem(); 
			
			// The option calls later in Show take no question index and read the data object's
			// current question, which onPageSelected sets to this page before calling onSelected.
			m_pExamExercise.GetQuestionItem(mIndex, mItem);
			// Practice modes show the action button: modes 1 and 2 start at "see answer" (tag 1),
			// mode 3 offers removing or adding the wrong question (tag 2). Exam and exam review
			// hide it.
			if(m_nType != 4 && m_nType != 5 && mButDo != null){		
				mButDo.setVisibility(View.VISIBLE);
				if(m_nType == 1 || m_nType == 2){
					mButDo.setTag(1);
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_seeanswer_fg, 0, 0);
					if(m_nType == 1)
					  mButDo.setText(R.string.seeanswer);
					

				}
				else{
					mButDo.setTag(2);
					if(m_pExamExercise.isWrong())
					{
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
						mButDo.setText(R.string.delwrong);
					}
					else{
						mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong     , 0, 0);
						mButDo.setText(R.string.addwrong);
						
					}
				}
			}

			else if (m_nType == 5) {
				if (mButDo != null) {
					mButDo.setVisibility(View.INVISIBLE);
				}

			} else if (m_nType == 4) {
				if (mButDo != null) {
					mButDo.setVisibility(View.INVISIBLE);
				}
			}



			mTxtQuestion.setText(mItem.GetQuestion());
			
			// Fill-in question: the list is emptied and hidden. Modes 3 and 5 show the stored own
			// answer and mode 4 the entered one. Modes 1 and 2 also reveal and lock an answered or
			// already checked question; mode 2 keeps the action button, mode 1 hides it.
			if(mItem.GetType() == 4){
				mLstAdapter.clear();
				mLstAnswer.clearChoices();
				mLstAnswer.setVisibility(View.GONE);
				mEdtAnswer.setVisibility(View.VISIBLE);	
				if (m_nType == 3 || m_nType == 5){
					
					mEdtAnswer.setText(mItem.GetMyAnswer() == null ? "" : mItem.GetMyAnswer());
					
				}else
					if ( m_nType == 4){
						mEdtAnswer.setText(mItem.GetAnswer() == null ? "" : mItem.GetAnswer());		
					}
					else{
						if(m_nType==2){
							mEdtAnswer.setText(mItem.GetAnswer() == null ? "" : mItem.GetAnswer());		
							if(!mItem.GetAnswer().equals("")){
								ShowRightAnswer();
								mEdtAnswer.setEnabled(false);
								mButDo.setVisibility(View.VISIBLE);
							}
							if(mItem.GetQuestionItemChecked()&&mItem.GetAnswer().equals("")){
								ShowRightAnswer();
								mEdtAnswer.setEnabled(false);
								mButDo.setVisibility(View.VISIBLE);
							}
						
						}
						if(m_nType==1){
							mEdtAnswer.setText(mItem.GetAnswer() == null ? "" : mItem.GetAnswer());
							if(!mItem.GetAnswer().equals("")){
								ShowRightAnswer();
								mEdtAnswer.setEnabled(false);
								mButDo.setVisibility(View.INVISIBLE);
							}
							if(mItem.GetQuestionItemChecked()&&mItem.GetAnswer().equals("")){
								ShowRightAnswer();
								mEdtAnswer.setEnabled(false);
								mButDo.setVisibility(View.INVISIBLE);
							}

						}
						
						
					}
				
			}else{
				// Choice question: the list is rebuilt, and in modes 1 and 2 an already checked
				// question is revealed and its rows disabled.
				mLstAdapter.clear();
				mLstAdapter.setEnable(true);
				mLstAnswer.clearChoices();
				mEdtAnswer.setVisibility(View.GONE);
				mLstAnswer.setVisibility(View.VISIBLE);
				if((m_nType == 1 || m_nType == 2) && mItem.GetQuestionItemChecked())
					{ 
						ShowRightAnswer();
						mLstAdapter.setEnable(false);
						if(m_nType==1)
						{
							mButDo.setVisibility(View.INVISIBLE);
						}
					}
				
				// Type 2 allows several ticks; single choice and judgement allow one.
				if(mItem.GetType() == 2){
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}
				else{
					mLstAnswer.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
				}

				// Review modes tick the options stored as the user's answer, and mode 3 also
				// writes them back with SetAnswer. Other modes tick options whose check flag is
				// set.
				int nOptionCount = m_pExamExercise.GetItemOptionCount();
				
				for (int i = 0; i < nOptionCount; ++i)
				{

					TOption option = new TOption();
					m_pExamExercise.GetItemOption(i, option);
					
					mLstAdapter.add(option.GetText());
					
					if (m_nType == 3 || m_nType == 5)
					{
						if (option.GetMyAnswer())
						{
							mLstAnswer.setItemChecked(i, true);
							if (m_nType != 5)
								m_pExamExercise.SetAnswer(i, true);
						}
					}
					else{
						if( m_nType == 4){
							if (option.GetCheck())
							{
								mLstAnswer.setItemChecked(i, true);
							}
							
						}
						else{
							if (option.GetCheck()){
								mLstAnswer.setItemChecked(i, true);

							}
							
						}
						
					}
				}
			}

			// Review modes lock all input and always reveal the answer.
			if (m_nType == 3 || m_nType == 5){
				mLstAdapter.setEnable(false);
				mEdtAnswer.setEnabled(false);
				mEdtAnswer.setFocusable(false);
				ShowRightAnswer();
			}
			else if((m_nType == 1 || m_nType == 2) && (mItem.GetType()==1 ||mItem.GetType()==3))
			{
				mLstAnswer.setItemsCanFocus(false);
				
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						if( (Integer)mButDo.getTag()==1){
							m_pExamExercise.SetExerciseAnswer(true);
							mButDo.performClick();
							mLstAnswer.setEnabled(false);
						}

					}

				});

			}else if((m_nType == 4) && (mItem.GetType()==1||mItem.GetType()==3) )
			{
				mLstAnswer.setItemsCanFocus(false);
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						mButNext.performClick();
						bool=false;
					}

				});
			}else if((m_nType==1||m_nType==2) && (mItem.GetType()==2) )
				{
					mLstAnswer.setItemsCanFocus(true);
					mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							mChecked = true;
						}
					});
				}
			else
			{
				// Any other combination removes a listener an earlier Show may have set on this
				// list.
				mLstAnswer.setOnItemClickListener(null);
			}
			// Mode 2 final state: until the right answer is visible the button reads "see answer";
			// afterwards it offers removing or adding according to the wrong flag.
			if(m_nType == 2){
				mButDo.setVisibility(View.VISIBLE);
				if(m_nType==2 && !mTxtRightanswer.isShown()){

					mButDo.setText(R.string.seeanswer);

				}else if(m_nType==2&& m_pExamExercise.isWrong() ){
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_delwrong, 0, 0);
					mButDo.setText(R.string.delwrong);

				}else if(m_nType==2&& !m_pExamExercise.isWrong()){
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bot_but_addwrong     , 0, 0);
					mButDo.setText(R.string.addwrong);
					m_pExamExercise.SetWrong(false);
				}
			}
			
			mLstAdapter.notifyDataSetChanged();
		}
		
		void Save(){
			
			// Nothing is written in review mode 5 or before Show has loaded mItem.
			if(mItem != null && m_nType != 5){

				// question types: 1 single choice, 2 multiple choice, 3 judgement, 4 fill in the blank
				switch(mItem.GetType()){
				case 1:
				case 3:
					{
						// With no row checked the position is negative and no answer is written.
						int pos = mLstAnswer.getCheckedItemPosition();
						if (pos >= 0)
						{
							m_pExamExercise.SetAnswer(pos, true);
						}
					}
					break;
				case 2:
					{
						if ( m_nType == 2)
						{
						// Mode 2: a question not flagged wrong is set right; only a wrong one has
						// its ticks rewritten.
						if(!m_pExamExercise.isWrong()){
							m_pExamExercise.setRight();
							m_pExamExercise.SetWrong(false);
						}
						else
						{
							// Every option is written, ticked or not; e.g. four options with rows
							// 0 and 2 ticked give true, false, true, false, and any tick also
							// marks the question checked.
							SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
							int nCount = m_pExamExercise.GetItemOptionCount();
							for (int i = 0; i < nCount; i++)
							{
								if (array.get(i))
								{
									m_pExamExercise.SetAnswer(i, true);
									m_pExamExercise.SetIsChecked(true);
								}
								else
								{
									m_pExamExercise.SetAnswer(i, false);
								}
							}
						}
						
						}
						else
						{
							SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
							int nCount = m_pExamExercise.GetItemOptionCount();
							for (int i = 0; i < nCount; i++)
							{
								if (array.get(i))
								{
									m_pExamExercise.SetAnswer(i, true);
									m_pExamExercise.SetIsChecked(true);
								}
								else
								{
									m_pExamExercise.SetAnswer(i, false);
								}
							}
						
						}
					}
					break;
				// Fill-in: empty text is stored as "". Mode 1 marks the question right only on
				// exact string equality with the right answer (e.g. "abc " does not match "abc")
				// and marks it wrong only after the answer was revealed (tag 3). Mode 2 re-judges
				// only a question already flagged wrong.
				case 4:
					{
						String str = mEdtAnswer.getText().toString();
						if(m_nType == 1){
							if (str != null && str.length() > 0){	
								m_pExamExercise.SetAnswer(str);
							}
							else{
								m_pExamExercise.SetAnswer("");
							}
							if(m_pExamExercise.GetRightAnswer().equals(str)){
								m_pExamExercise.setRight();
								
								}else
								if((Integer)mButDo.getTag() == 3){
									m_pExamExercise.SetWrong(true);
									m_pExamExercise.SetIsChecked(true);
								}

						}
						else if(m_nType == 2 ){
							
							if(!m_pExamExercise.isWrong()){
								m_pExamExercise.SetWrong(false);
							}
							else{
								if (str != null && str.length() > 0){
									m_pExamExercise.SetAnswer(mEdtAnswer.getText().toString());
								}
								else{
									m_pExamExercise.SetAnswer("");
								}
								if(m_pExamExercise.GetRightAnswer().equals(str)){
									m_pExamExercise.setRight();
									m_pExamExercise.SetWrong(false);
									}else
									{
										m_pExamExercise.SetWrong(true);
									}
							}
							
						}
						else{
							if (str != null && str.length() > 0)
								m_pExamExercise.SetAnswer(str);
							else{
								m_pExamExercise.SetAnswer("");
							}
						}
						
					}	
					break;
				}
			}
		}

		/**
		 * Holds the option texts for one page. While mbLoading is set it shows a single loading
		 * row, and mEnable enables or disables every row at once, which stops taps.
		 */
		private class MyListAdapter extends BaseAdapter{
			public boolean mbLoading = false;
			private LayoutInflater mInflater = null;
			private boolean mEnable = true;

			private ArrayList<String> mLstData = new ArrayList<String>();

			public MyListAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				Object o = null;
                // A recycled row is matched by the class name of its tag, so only a loading row is
                // reused as a loading row.
                if(convertView!=null){
                	o = convertView.getTag();
                }             

                String s = new String();            
                if(o != null){
                	s = o.getClass().getSimpleName();
                }

                if(mbLoading){
            		if (convertView != null && s.equalsIgnoreCase("ViewFirstLoading")) {
            			CMExamCenterFragment.ViewFirstLoading tag = (CMExamCenterFragment.ViewFirstLoading)convertView.getTag();
            		}
            		else{
            			convertView = mInflater.inflate(R.layout.list_loading, null);	
            			CMExamCenterFragment.ViewFirstLoading viewLoad = new CMExamCenterFragment.ViewFirstLoading();
            			viewLoad.pbar = (ProgressBar)convertView.findViewById(R.id.LoadProgress);
            			viewLoad.txt = (TextView)convertView.findViewById(R.id.LoadText);
            			convertView.setTag(viewLoad);
            		}
            	}
            	else{
				// A recycled row is reused only when its root id matches the wanted button type;
				// otherwise a single or multiple choice row is inflated.
				CompoundButton v;
				if (mItem.GetType() == 2){
					if (convertView == null || convertView.getId() != R.id.lstitem_multiple) {
						convertView = mInflater.inflate(R.layout.li_multiple_choice, null);
					}
					v = (CompoundButton)convertView.findViewById(R.id.lstitem_multiple);
				}
				else{
					if (convertView == null || convertView.getId() != R.id.lstitem_single) {
					    convertView = mInflater.inflate(R.layout.li_single_choice, null);
				    }
				     v = (CompoundButton)convertView.findViewById(R.id.lstitem_single);
				}

				String item = (String)getItem(position);
				v.setText(item);
				 // highlight options whose leading letter is part of the right answer
				 if(!item.equals("")&&bool&&(m_pExamExercise.GetRightAnswer().trim()).contains(item.substring(0, 1))){
					 
					 v.setTextColor(getResources().getColor(R.color.titlebar_background));
				 }else{
					 
					 v.setTextColor(getResources().getColor(R.color.text_normal));
				 }
				}
				return convertView;

			}

			@Override
			public boolean isEnabled(int position) {
				return mEnable;
			}

			public void setEnable(boolean value) {
				mEnable = value;
			}

			void clear(){
				mLstData.clear();
			}

			void add(String item){
				mLstData.add(item);
			}

			@Override
			public int getCount() {
			    
				// While loading, the list has exactly one row.
				return  (mbLoading?1:mLstData.size());
				
			}

			@Override
			public Object getItem(int position) {
				
				return (mbLoading? null : mLstData.get(position));
				
			}

			@Override
			public long getItemId(int position) {
				
				return position;
			}

		}
	}
	
	/**
	 * Keeps pages by position. getItem pads the list with nulls so set(position) is valid; e.g. a
	 * first request for position 3 adds four nulls and then fills index 3.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment newItem(int position) {
			CMEaxmExerciseInnerFragment f = CMEaxmExerciseInnerFragment.newInstance(CMExamExerciseFragment.this,position);
			return f;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment f;
			if(mFragments.size()>position){
				f = mFragments.get(position);
				if(f != null){return f;}
			}
			
			while(mFragments.size()<=position){
				mFragments.add(null);
			}
			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// Zero until SetData assigns the data object.
			return m_pExamExercise == null ? 0 : m_pExamExercise.size();
		}
	}
	
	/**
	 * True as soon as any option of the data object's current question has its check flag set;
	 * used so only answered questions are judged.
	 */
	boolean IsChecked(){
		TOption item = new TOption();
		for (int j = 0; j < m_pExamExercise.GetItemOptionCount(); j++) {			
			if(m_pExamExercise.GetItemOption(j, item) && item.GetCheck())
			return true;
		} 
		return false;
	}
	
	

	void SetData(int nType, String sID, boolean isFromZX)
	{
		// Codes outside 1 to 5 are ignored. Buttons stay disabled until loading is done.
		if ((nType >= 1) && (nType <= 5))
		{
			m_nType = nType;
			mButLast.setEnabled(false);
			mButDo.setEnabled(false);
			mButNext.setEnabled(false);
			switch (m_nType)
			{
			case 1:
				// Exercise mode shows a wait indicator and an answer-sheet button that opens the
				// sheet with request code 1.
				startWait();
				setRightNaviNone();
				Button button = (Button) getView().findViewById(R.id.rightbuttonexecise);
				button.setVisibility(View.VISIBLE);
				
				CMExercise pExer = new CMExercise();
				pExer.SetListener(this,this);
				pExer.GetExerciseQuestion(sID);
				m_pExamExercise = pExer;

				mAdapter.notifyDataSetChanged();
				
				button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {								
							mExeciseBack=true;
						    String strId = getArguments().getString("sID");
						    CMAnswerSheetFragment fragment = new CMAnswerSheetFragment(m_pExamExercise,1,strId,0);
						    ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,1, CMExamExerciseFragment.this);
						}
					});
				 
				break;

			case 4:
			case 5:
			case 2:
			case 3:
				// Wrong-question modes attach the adapter and jump to the stored index right after
				// GetWrongQuestion returns, and enable the buttons here instead of in
				// OnUpdateDataFinish.
				if(m_nType == 2 || m_nType == 3){
					setRightNaviNone();
					CMExercise pWrong = new CMExercise();
					pWrong.SetListener(this,this);
					pWrong.GetWrongQuestion(sID);
					m_pExamExercise = pWrong;

					mViewPager.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					int index=m_pExamExercise.GetCurIndex();
					mCurCheckPosition=index;
					if(mViewPager!=null)
						mViewPager.setCurrentItem(mCurCheckPosition);
					
					// Setting the pager to the page it is already on does not fire onPageSelected,
					// so page 0 is filled by calling it directly.
					if (mCurCheckPosition == 0) {
						onPageSelected(mCurCheckPosition);
					}

					if (mButLast != null) {mButLast.setEnabled(true);}
					if (mButDo != null) {mButDo.setEnabled(true);}
					if (mButNext != null) {mButNext.setEnabled(true);}
					
				}else{
					// Mode 4 starts an exam with a commit button in the title bar, and mode 5
					// loads one for viewing.
					startWait();
					CMExam pExam = new CMExam();
					pExam.SetListener(this,this);	
					if (m_nType == 4){
						setRightNaviTxt(getString(R.string.commitexam));
						pExam.StartExam(sID,isFromZX);
					}
					else{
						setRightNaviNone();
						pExam.ViewExamQuestion(sID,isFromZX);
					}
					
				    m_pExamExercise = pExam;
				    mAdapter.notifyDataSetChanged();

					setRightOnClick(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
								// Saves the page and stops the timer before opening the answer
								// sheet (request code 2). The elapsed count for a duration of 30
								// with 600000 ms left is 30*60 - 600 = 1200.
								mExeciseBack = true;
								CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter.getItem(mCurCheckPosition);
								fg.Save();
								mTimer.stop();		
								
								TExamListItem item = new TExamListItem();
								// seconds already spent in the exam
								int count = CMGlobal.getInstance().mExamExeciseUIData.examitem.GetDuration()*60 - (int) (mTimer.getCurrent()/1000);
								String strId = getArguments().getString("sID");

								CMAnswerSheetFragment fragment = new CMAnswerSheetFragment(m_pExamExercise,2,strId,count);
								((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,2, CMExamExerciseFragment.this);
							
						}
					});
				}
				break;
			}	
		}	
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		// If the view is gone nothing is touched. Result 0 attaches the adapter, 4 means no
		// questions and closes, and any other result marks loading failed; showCallbackMsg runs
		// for every result except an empty set.
		if(getView() != null){
			if(Result==0){
				mAdapter.notifyDataSetChanged();
				mViewPager.setAdapter(mAdapter);
				// An empty set closes the page right away, before any page is selected.
				if (mAdapter.getCount() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.no_question), Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}
				mCurCheckPosition = mIndexCurent;
				if (m_nType == 2 || m_nType == 3) {
					mCurCheckPosition = 0;
				}
				if (mViewPager != null) {
					mViewPager.setCurrentItem(mCurCheckPosition);
				}

				if (m_nType == 4) {
					// Negative time only hides the timer, and zero asks for a commit at once.
					// Otherwise, e.g. 1800 gives a base of 1800000 ms, and reaching zero prompts
					// the commit.
					if (mTime < 1) {
						mTimer.setVisibility(View.GONE);
						if (mTime == 0) {
							noticeForUser();
						}
					} else {
						mTimer.setBase(mTime * 1000);
						mTimer.setVisibility(View.VISIBLE);
						mTimer.setOnTickDownListener(new TimerCountdown.OnTickDownListener() {

							@Override
							public void onTickDown(TimerCountdown timer) {
								 noticeForUser();
							}
						});
						mTimer.start();
					}
				}

				// Same reason as in SetData: page 0 is already current, so it must be selected by
				// hand.
				if (mCurCheckPosition == 0) {
					onPageSelected(mCurCheckPosition);
				}

				if (mButLast != null) {
					mButLast.setEnabled(true);
				}
				if (mButDo != null) {
					mButDo.setEnabled(true);
				}
				if (mButNext != null) {
					mButNext.setEnabled(true);
				}
			}
			else if(Result==4){
				Toast.makeText(getActivity(), getString(R.string.no_question), Toast.LENGTH_SHORT).show();
				finish();
			}else{
				isSuccess=false;
				mAdapter.notifyDataSetChanged();
			}
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnRequestFinish(int Result) {
		// Ends a commit request. It dismisses the progress dialog, reports success (also passing
		// -1 to the activity) or a network error, and closes the page either way.
		cancelWait();
		if (getView() != null) {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}

			mAdapter.notifyDataSetChanged();

			String sTitle;
			if (m_nType == 1) {
				sTitle = getString(R.string.exercisecategory);
			}
			else if (m_nType == 2 || m_nType == 3 || m_nType==5) {
				sTitle = getString(R.string.wrongques);
			}
			else {
				sTitle = getString(R.string.exam);
			}

			if (Result == 0) {
				Toast.makeText(getActivity(),
						getString(R.string.commitexamsuccess),
						Toast.LENGTH_SHORT).show();
				((BaseActivity)getActivity()).setFragmentResult(-1);
			} else
			{
				Toast.makeText(getActivity(), getString(R.string.networkerr),
						Toast.LENGTH_SHORT).show();
			}
			// Set before finishing so onResume and onPause treat the exam as committed.
			mCommit = true;
			finish();
		}
	}

	private void noticeForUser(){
		// Saves the page, then shows a dialog that cannot be cancelled and has only a confirm
		// action. That action commits and turns the dialog into a progress view that
		// OnRequestFinish dismisses.
		CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter.getItem(mCurCheckPosition);
		fg.Save();
		mAlertDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE).setCancelText(null).setTitleText(getString(R.string.overcommitexam)).setContentText(null).setConfirmText(getString(R.string.OK)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								m_pExamExercise.Commit();
								sweetAlertDialog.setTitleText(getString(R.string.committing))
												.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
							}
						});
		mAlertDialog.setCancelable(false); 
		mAlertDialog.show();
	}
	
	void Commit() {		
		// Confirmation before commit: cancel resumes the countdown, so the caller is expected to
		// have stopped it, and confirm commits and shows progress.
		mAlertDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.comfirmcommitexam))
				.setContentText(null).setCancelText(getString(R.string.cancel))
				.setConfirmText(getString(R.string.commitexam1))
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						mTimer.resume();
						sweetAlertDialog.dismiss();
					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						
						m_pExamExercise.Commit();
						sweetAlertDialog.setTitleText(getString(R.string.committing))
								.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
					}
				});
		mAlertDialog.show();
	}

	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {

		// Code 3 from the answer sheet starts a redo. The exercise item is refreshed through the
		// global UI data, and page 0 gets its answer area hidden, choices cleared and list
		// re-enabled.
		if(resultCode==3){
			mViewPager.destroyDrawingCache();
			CMGlobal gl = CMGlobal.getInstance();
			CMExerciseList mExecise = new CMExerciseList();
			mExecise = gl.mExamExeciseUIData.exexiselist;
			TExerciseListItem mExeciseitem = new TExerciseListItem();
			mExeciseitem = gl.mExamExeciseUIData.exciseitem;
			mExecise.Refresh(mExeciseitem);
			
			mRedoExecise = true;
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment)mAdapter.getItem(0);
			fg.bool = false;
			mButDo.setVisibility(View.VISIBLE);
            	if( fg.mAnswerjudge !=null && fg.mTxtRightanswer !=null && fg.mTxtDetail !=null){
            		fg.answerLayout.setVisibility(View.GONE);
				    fg.mTxtDetail.setVisibility(View.GONE);

            	}
				if (fg.mLstAnswer!=null) {
					fg.mLstAnswer.clearChoices();
					fg.mLstAnswer.setEnabled(true);
					fg.mLstAdapter.notifyDataSetChanged();
				
				    // After a redo, any tap on page 0 counts as an answer and triggers the action
				    // button at once.
				    fg.mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
									m_pExamExercise.SetExerciseAnswer(true);
									mButDo.performClick();

								}				
						

						});
				}
			
					

		}
		// Code 1 passes -1 up to the activity and closes this page.
		if(resultCode==1){
			((BaseActivity)getActivity()).setFragmentResult(-1);
			finish();
		}
	}

}
