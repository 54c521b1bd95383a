/*
 * Shows the detail page for one survey, exercise or exam, chosen by the type argument (1, 2 or 3),
 * and launches the matching answering screen from its button. onActivityCreated reads the
 * newInstance arguments. With mode 0 it renders at once from the item cached in CMGlobal's
 * mExamExeciseUIData. Any other mode asks the matching list object to load the item by id and
 * waits for OnUpdateDataFinish, which caches the first loaded item back into CMGlobal and then
 * renders. updateView fills the views and wires the button. The mback flag is set before leaving
 * for a child screen so that onResume knows to refresh counts, progress and scores from CMGlobal
 * on return.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TSurveyListItem;

import java.text.NumberFormat;

public class CMSurveyMedelFragment extends BaseFragment implements
		BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener {

	private TextView title = null;
	private TextView needText = null;
	private TextView categoryText = null;
	private TextView datetext = null;
	private TextView mWrongText = null;
	private Button button = null;
	private TextView titlenumText = null;
	private TextView timenumText = null;
	private TextView tatolnumText = null;
	private TextView passnumText = null;
	private TextView introText = null;
	/**
	 * 1 means survey, 2 exercise and 3 exam; when a load finishes, 4 is handled the same way as 3.
	 */
	private int nType = 0;
	/**
	 * Question position to resume at, passed to CMExamExerciseFragment; taken from the shown item
	 * in updateView and onResume.
	 */
	private int nIndex = 0;
	/**
	 * Exam time handed to the exam screen: the item's remaining time when an exam was already
	 * started, otherwise the duration times 60.
	 */
	private int time = 0;
	private String strId = "";
	/**
	 * Set just before opening an exercise or exam screen; onResume refreshes only while it is true
	 * and clears it, and exam and wrong-question results also clear it.
	 */
	private boolean mback = false;
	private boolean isFromZX = false;

	/**
	 * Request codes passed to startDialogFragmentForResult and matched again in onFragmentResult.
	 */
	public static final int SURVEY_REQUEST = 1;
	public static final int EXAM_REQYEST = 3;
	public static final int WRONG_REQUEST = 4;
	// 0：使用已缓存的条目，其他：按id加载
	int mode = 0;
	private CMSurveyList mSurveyList = null;
	private CMExamList mExamList = null;
	private CMExerciseList mExerciseList = null;

	/**
	 * Items currently shown; updateView fills one from CMGlobal only while it is still null, and
	 * OnUpdateDataFinish replaces it with the first loaded entry.
	 */
	TSurveyListItem surveyItem = null;
	TExamListItem examItem = null;
	TExerciseListItem exerItem = null;
	private String mTitle = null;

	/**
	 * Keys written here (mode, type, id, isfromzx) must match the ones onActivityCreated reads
	 * back.
	 */
	public static CMSurveyMedelFragment newInstance(int mode, int type,
			String id, String topTitle, boolean isFromZX) {
		CMSurveyMedelFragment f = new CMSurveyMedelFragment();

		Bundle b = new Bundle();
		b.putInt("mode", mode);
		b.putInt("type", type);
		b.putString("id", id);
		b.putString("topTitle", topTitle);
		b.putBoolean("isfromzx", isFromZX);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_my_survey_page, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();

		title = (TextView) getView().findViewById(R.id.title);
		needText = (TextView) getView().findViewById(R.id.need_text);
		categoryText = (TextView) getView().findViewById(R.id.category_text);
		datetext = (TextView) getView().findViewById(R.id.date_text);
		titlenumText = (TextView) getView().findViewById(R.id.title_num);
		timenumText = (TextView) getView().findViewById(R.id.time_num);
		tatolnumText = (TextView) getView().findViewById(R.id.tatol_num);
		passnumText = (TextView) getView().findViewById(R.id.pass_num);
		introText = (TextView) getView().findViewById(R.id.introduce_text);
		button = (Button) getView().findViewById(R.id.button);

		// Arguments are read after the views are looked up, because updateView below writes
		// straight into those views.
		mode = getArguments().getInt("mode");
		strId = getArguments().getString("id");
		nType = getArguments().getInt("type");
		isFromZX = getArguments().getBoolean("isfromzx");

		if (mode == 0) {
			updateView();
		} else {
			// The survey list receives this fragment in its constructor, while the exercise and
			// exam lists receive it through SetListener; the load result arrives in
			// OnUpdateDataFinish.
			if (nType == 1) {// 问卷
				mSurveyList = new CMSurveyList(this);
				mSurveyList.GetSurveyById(strId);
			} else if (nType == 2) {// 练习
				mExerciseList = new CMExerciseList();
				mExerciseList.SetListener(this);
				mExerciseList.GetExerciseById(strId);
			} else if (nType == 3) {// 考试
				mExamList = new CMExamList();
				mExamList.SetListener(this);
				mExamList.GetExamById(strId, isFromZX);
			}
			// The waiting state started here is ended by cancelWait in OnUpdateDataFinish.
			startWait();
		}
	}

	/**
	 * Renders whichever item matches nType and rebinds the main button. It runs on first show,
	 * after a load, after an exam result and on return from an exam.
	 */
	private void updateView() {
		CMExercise handler = new CMExercise();

		if (nType == 1) {// 问卷
			if (surveyItem == null) {
				surveyItem = CMGlobal.getInstance().mExamExeciseUIData.surveyitem;
			}
			setTitle(R.string.survey);
			setRightNaviNone();
			title.setText(surveyItem.GetTitle());
			needText.setText(Html.fromHtml(getString(R.string.survey_detail,
					surveyItem.GetInvitecount(), surveyItem.GetCompletecount())));
			datetext.setVisibility(View.GONE);
			categoryText.setText(getString(R.string.survey_stop_date) + "  "
					+ surveyItem.GetExpiredate());
			introText
					.setText(surveyItem.GetDesc() != null
							&& !surveyItem.GetDesc().equals("") ? getString(R.string.description)
							+ " " + surveyItem.GetDesc() : "");
			button.setText(getString(R.string.startsurvey));
		} else if (nType == 2) {// 练习
			if (exerItem == null) {
				exerItem = CMGlobal.getInstance().mExamExeciseUIData.exciseitem;
			}
			nIndex = exerItem.GetCurIndex();
			// The wrong-question badge is looked up only on the exercise path; onResume and the
			// wrong-question result both rely on it having been set here.
			mWrongText = (TextView) getView().findViewById(R.id.wrongtext);

			setTitle(R.string.excisedetail);

			// Counts wrong answers stored for this exercise id; zero hides the badge and leaves no
			// right navigation text.
			int count = handler.GetWrongCountExcise(strId);
			if (count == 0) {
				mWrongText.setVisibility(View.GONE);
			} else {
				setRightNaviTxt(getString(R.string.wrongquestions));
				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(count));
			}

			// The right navigation opens the wrong-question review (mode 2) only while the badge
			// is showing, otherwise it shows a toast.
			setRightOnClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mWrongText.isShown()) {
						mback = true;
						CMExamExerciseFragment fragment = CMExamExerciseFragment
								.newInstance(2, strId, exerItem.GetTitle(),
										nIndex, 0, isFromZX);

						((BaseActivity) getActivity()).startDialogFragmentForResult(
								fragment, WRONG_REQUEST,
								CMSurveyMedelFragment.this);
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.no_questioncategory),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			title.setText(exerItem.GetTitle());
			// Answered questions are total minus uncompleted, e.g. 10 questions with 4 uncompleted
			// gives 6.
			int nCcount = exerItem.GetQuestioncount()
					- exerItem.GetUncompletecount();
			String string = String.format(
					getString(R.string.exam_exercise_detail), nCcount,
					exerItem.GetQuestioncount());

			String right = "";
			// The zero check avoids dividing by zero. The rate is right answers over answered
			// questions, e.g. 3 right of 6 gives 0.5, which the percent formatter with two
			// fraction digits prints like 50.00%.
			if (nCcount != 0) {
				double mRcount = (double) handler.GetRightCountExcise(strId);
				mRcount = (double) mRcount * 1.0 / (double) (nCcount * 1.0);

				java.text.NumberFormat number = java.text.NumberFormat
						.getPercentInstance();
				number.setMinimumFractionDigits(2);
				String str = number.format(mRcount);
				right = getString(R.string.exciseright, str);
			} else {
				String str = "0.00%";
				right = getString(R.string.exciseright, str);
			}
			string += "，" + right;

			needText.setText(Html.fromHtml(string));
			categoryText.setText(getString(R.string.surveycategory) + " "
					+ exerItem.GetCategory());
			datetext.setText(getString(R.string.publishdate) + " "
					+ exerItem.GetPubdate());
			introText
					.setText(exerItem.GetDesc() != null
							&& !exerItem.GetDesc().equals("") ? getString(R.string.description)
							+ " " + exerItem.GetDesc() : "");

			// Nothing answered yet shows the start text, otherwise the start-again text.
			if (nCcount == 0) {
				button.setText(getString(R.string.startexcise));
			} else {
				button.setText(getString(R.string.startexciseagain));
			}
		} else if (nType == 3) {// 考试
			if (examItem == null) {
				examItem = CMGlobal.getInstance().mExamExeciseUIData.examitem;
			}

			nIndex = examItem.GetCurrIndex();
			setTitle(R.string.examdetail);
			setRightNaviNone();
			LinearLayout timeLinear = (LinearLayout) getView().findViewById(
					R.id.time_linear);
			LinearLayout passLinear = (LinearLayout) getView().findViewById(
					R.id.pass_linear);
			timeLinear.setVisibility(View.VISIBLE);
			passLinear.setVisibility(View.VISIBLE);
			title.setText(examItem.GetTitle());

			// A completed exam shows a view-answers button only when answers may be viewed;
			// otherwise the button is hidden and the R.id.view element is shown in its place.
			if (examItem.GetIsComplete()) {
				if (examItem.GetViewAnswer()) {
					button.setVisibility(View.VISIBLE);
					button.setText(getString(R.string.checkexam));
				} else {
					button.setVisibility(View.GONE);
					getView().findViewById(R.id.view).setVisibility(View.VISIBLE);
				}
			} else {
				// Duration is scaled by 60 before comparing with the remaining time. For example,
				// duration 30 gives 1800; a remaining time of 1200 is less, so the button reads
				// continue and time becomes 1200, while 1800 or more starts afresh with 1800.
				if (examItem.GetRemainTime() < (examItem.GetDuration() * 60)) {
					button.setText(getString(R.string.continueexam));
					time = examItem.GetRemainTime();
				} else {
					button.setText(getString(R.string.startexam));
					time = examItem.GetDuration() * 60;
				}
			}

			// A null or empty score leaves credit at 0; a negative score later shows the detail4
			// text instead of a number.
			float credit = 0;
			String s = examItem.GetTestscores();
			if (s != null && s.length() > 0)
				credit = Float.parseFloat(s);

			String string = "";
			if (examItem.GetIsComplete()) {
				// An empty completion time is shown as the just-now string.
				if (examItem.GetCompletetime().equals("")) {
					string = "，"
							+ getString(R.string.exam_examlist_detail3,
									getString(R.string.examjustnow));
				} else {
					string = "，"
							+ getString(R.string.exam_examlist_detail3,
									examItem.GetCompletetime());
				}
				if (credit < 0) {
					string = getString(R.string.exam_examlist_detail4) + string;
				} else {
					string = getString(R.string.exam_examlist_detail2, credit
							+ "")
							+ string;
				}
			}

			needText.setText(Html.fromHtml(string));
			needText.setVisibility(View.VISIBLE);
			categoryText.setText(getString(R.string.surveycategory) + " "
					+ examItem.GetCategory());
			datetext.setText(getString(R.string.publishdate) + " "
					+ examItem.GetPubdate());

			titlenumText.setText(getString(R.string.titletotal) + " "
					+ examItem.GetQuestioncount());
			int time = examItem.GetDuration();
			// A duration of -1 shows the max-time text instead of a number of minutes.
			timenumText.setText(time == -1 ? getString(R.string.timelong1)
					+ getString(R.string.maxtime) : String.format(
					getString(R.string.timelong), time));
			tatolnumText.setText(getString(R.string.totalcredit) + " "
					+ examItem.GetFullmark());
			introText
					.setText(examItem.GetDesc() != null
							&& !examItem.GetDesc().equals("") ? getString(R.string.description)
							+ " " + examItem.GetDesc()
							: "");
		}

		// For a survey, the click opens CMSurveyFragment for a result, and for an exercise it
		// pushes the answering screen in mode 1. A finished exam opens the answer review in mode
		// 5; an unfinished one opens the exam in mode 4 for a result with the current index and
		// time, but only while online.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (nType == 1) {// 问卷调查界面
					CMSurveyFragment fragment = CMSurveyFragment.newInstance(
							strId, surveyItem.GetTitle());

					((BaseActivity) getActivity()).startDialogFragmentForResult(
							fragment, SURVEY_REQUEST,
							CMSurveyMedelFragment.this);
				} else if (nType == 2) {// 练习
					mback = true;
					CMExamExerciseFragment fragment = CMExamExerciseFragment
							.newInstance(1, strId, exerItem.GetTitle(),
									nIndex, 0);

					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);

				} else if (nType == 3) {// 考试
					if (examItem.GetIsComplete()) {
						// 查看答案
						mback = true;
						CMExamExerciseFragment fragment = CMExamExerciseFragment
								.newInstance(5, strId, examItem.GetTitle(),
										nIndex, 0, isFromZX);

						((BaseActivity) getActivity())
								.PushFragmentToDetailsWithPopAll(fragment);
					} else {// 考试
						CMGeneral gl = new CMGeneral();
						if (gl.IsOffline()) {
							Toast.makeText(getActivity(),
									getString(R.string.networkerr),
									Toast.LENGTH_SHORT).show();
						} else {
							mback = true;
							CMExamExerciseFragment fragment = CMExamExerciseFragment
									.newInstance(4, strId, examItem.GetTitle(),
											nIndex, time, isFromZX);
							((BaseActivity) getActivity())
									.startDialogFragmentForResult(fragment,
											EXAM_REQYEST,
											CMSurveyMedelFragment.this);
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Only OK results of the survey and exam requests are acted on, while a wrong-question result
	 * refreshes the badge whatever its result code.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SURVEY_REQUEST) {
				((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
				finish();
			} else if (requestCode == EXAM_REQYEST) {
				mback = false;
				// Marks the cached exam as finished locally (one more completion, score set to the
				// pass mark, remaining time back to the full duration, index 0) and writes it into
				// the list cached in CMGlobal.
				CMGlobal gl = CMGlobal.getInstance();
				mExamList = new CMExamList();
				mExamList = gl.mExamExeciseUIData.examelist;
				examItem.SetIsComplete(true);
				int count = examItem.GetUsercompletecount();
				examItem.SetUsercompletecount(count + 1);
				examItem.SetTestscores("" + examItem.GetPassmark());
				examItem.SetRemainTime(examItem.GetDuration() * 60);
				examItem.SetCurrIndex(0);
				mExamList.Update(examItem);

				if (examItem.GetIsComplete()) {
					if (examItem.GetViewAnswer()) {
						button.setVisibility(View.VISIBLE);
						button.setText(getString(R.string.checkexam));
					} else {
						button.setVisibility(View.GONE);
						getView().findViewById(R.id.view)
								.setVisibility(View.VISIBLE);
					}
				}

				String string = "";
				String s = examItem.GetTestscores();
				if (s == null || s.length() == 0) {
					s = "0";
				}
				if (examItem.GetIsComplete()) {
					if (examItem.GetCompletetime().equals("")) {
						string = "，"
								+ getString(R.string.exam_examlist_detail3,
										getString(R.string.examjustnow));
					} else {
						string = "，"
								+ getString(R.string.exam_examlist_detail3,
										examItem.GetCompletetime());
					}
					string = getString(R.string.exam_examlist_detail2, s)
							+ string;
				}
				needText.setText(Html.fromHtml(string));
				needText.setVisibility(View.VISIBLE);

				// A fresh list then reloads the exam by id; the wait indicator is shown only when
				// GetExamById returns true, and OnUpdateDataFinish redraws with the loaded data.
				mExamList = new CMExamList();
				mExamList.SetListener(this);
				updateView();

				if (mExamList.GetExamById(strId, isFromZX)) {
					startWait();
				}
			}
			// Personal info data is refreshed after either OK result.
			CMMyInfo.GetInstance().UpdateData();

		}
		if (requestCode == WRONG_REQUEST) {
			mback = false;
			CMExercise exercise = new CMExercise();
			int count = exercise.GetWrongCountExcise(strId);
			if (count == 0) {
				mWrongText.setVisibility(View.GONE);
				setRightNaviNone();
			} else {
				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(count));
			}
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	/**
	 * Ends a load started in onActivityCreated or onFragmentResult; the view check skips all UI
	 * work once the view is gone. On result 0 the first list entry is published to CMGlobal (with
	 * its list for exercises and exams) so later screens and onResume read the same objects.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		if (getView() != null) {
			if (Result == 0) {
				if (nType == 1) {
					surveyItem = mSurveyList.get(0);
					CMGlobal.getInstance().mExamExeciseUIData.surveyitem = surveyItem;
				} else if (nType == 2) {
					exerItem = mExerciseList.get(0);
					CMGlobal.getInstance().mExamExeciseUIData.exciseitem = exerItem;
					CMGlobal.getInstance().mExamExeciseUIData.exexiselist = mExerciseList;
				} else if (nType == 3 || nType == 4) {
					examItem = mExamList.get(0);
					CMGlobal.getInstance().mExamExeciseUIData.examitem = examItem;
					CMGlobal.getInstance().mExamExeciseUIData.examelist = mExamList;
				}
				updateView();
			} else if (Result == -17 && nType == 2) {
				toastStr = getString(R.string.nopowerexercise);
			}

			showCallbackMsg(Result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from an exercise screen: refreshes exerItem through the cached list, or through a
		// new list when none is cached. It then recomputes the badge, the button text and the same
		// answered and right-rate line as updateView.
		if (mback && nType == 2) {
			CMGlobal gl = CMGlobal.getInstance();
			mback = false;
			int nQuestioncount = exerItem.GetQuestioncount();
			CMExerciseList mExecise = gl.mExamExeciseUIData.exexiselist;
			if (mExecise == null)
				mExecise = new CMExerciseList();
			mExecise.Refresh(exerItem);
			nIndex = exerItem.GetCurIndex();

			CMExercise handlerp = new CMExercise();

			int mWrongCount = handlerp.GetWrongCountExcise(strId);

			if (mWrongCount == 0) {
				setRightNaviNone();
				mWrongText.setVisibility(View.GONE);
			} else {
				setRightNaviTxt(getString(R.string.wrongquestions));
				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(mWrongCount));
			}

			int nCcount = exerItem.GetQuestioncount()
					- exerItem.GetUncompletecount();
			if (nCcount > 0)
				button.setText(getString(R.string.startexciseagain));
			else
				button.setText(getString(R.string.startexcise));

			String string = String.format(
					getString(R.string.exam_exercise_detail), nCcount,
					nQuestioncount);

			String right = "";
			if (nCcount != 0) {
				double mRcount = (double) handlerp.GetRightCountExcise(strId);
				mRcount = (double) mRcount * 1.0 / (double) (nCcount * 1.0);

				java.text.NumberFormat number = java.text.NumberFormat
						.getPercentInstance();
				number.setMinimumFractionDigits(2);
				String str = number.format(mRcount);
				right = getString(R.string.exciseright, str);
			} else {
				String str = "0.00%";
				right = getString(R.string.exciseright, str);
			}
			string += "，" + right;
			needText.setText(Html.fromHtml(string));
		}
		// Back from an exam screen: copies the question index stored in CMGlobal into the item. An
		// unfinished exam also takes the stored remaining time, is written to the cached list and
		// switches the button to continue; updateView then redraws.
		if (nType == 3 && mback) {
			mback = false;
			CMGlobal gl = CMGlobal.getInstance();
			CMExamList mExam = new CMExamList();
			mExam = gl.mExamExeciseUIData.examelist;
			if (!examItem.GetIsComplete()) {
				button.setText(getString(R.string.continueexam));
				int count = gl.mExamExeciseUIData.examcount;
				int nTime = gl.mExamExeciseUIData.examduration;
				examItem.SetCurrIndex(count);
				examItem.SetRemainTime(nTime);

				mExam.Update(examItem);
				nIndex = examItem.GetCurrIndex();
				time = examItem.GetRemainTime();
			} else {
				int count = gl.mExamExeciseUIData.examcount;
				examItem.SetCurrIndex(count);
				nIndex = examItem.GetCurrIndex();
			}
			updateView();
		}
	}
}
