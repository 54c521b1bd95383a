/*
 * Runs a paged survey: a ViewPager shows one inner fragment per question, while a CMSurvey object
 * loads the questions, keeps its own current-question cursor, stores answers and uploads them,
 * reporting back through OnUpdateDataFinish and OnRequestFinish. onActivityCreated reads the
 * arguments and calls SetSurvey, which disables both buttons and requests the data; a successful
 * load attaches the pager adapter and jumps to the survey's saved index. On each page change the
 * answers of the page being left are saved, a forward move is undone when GetCurIsAchieve is
 * false, and the survey cursor is stepped with Next or Prev so it stays level with
 * mCurCheckPosition. Commit saves the page on screen, asks for confirmation and uploads; onPause
 * saves progress unless an upload has succeeded.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSurvey;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyItem;
import com.soldenor.mlplayer.business.TSurveyOption;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;

public class CMSurveyFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
		IMCommon.IMSimpleResultListener, ViewPager.OnPageChangeListener {

	/**
	 * Built with this fragment as both the data and the result listener; inner pages reach it
	 * through parentFragment.mSurvey, so all pages share one cursor and one answer store.
	 */
	private CMSurvey mSurvey = new CMSurvey(this, this);
	/**
	 * Pager position that the survey cursor currently points at; onPageSelected treats it as the
	 * page being left before overwriting it.
	 */
	private int mCurCheckPosition = 0;
	public static final String cSurveyID = "com.soldenor.mlplayer.CMSurveyFragment.SurveyID";
	public static final String cSurveyTitle = "com.soldenor.mlplayer.CMSurveyFragment.SurveyTitle";
	private Button mButLast = null;
	private Button mButNext = null;
	private MyAdapter mAdapter;
	private ViewPagerCustom mViewPager;
	/**
	 * Set only when the upload succeeds, which stops onPause from saving status afterwards.
	 */
	private boolean mCommit = false;

	public CMSurveyFragment() {
		super();
	}

	/**
	 * The id is required to load anything: onActivityCreated skips SetSurvey when it is null.
	 */
	public static CMSurveyFragment newInstance(String id, String title) {
		CMSurveyFragment f = new CMSurveyFragment();

		// pass the survey id and title as arguments
		Bundle b = new Bundle();
		b.putString(cSurveyID, id);
		b.putString(cSurveyTitle, title);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

		setTitle(R.string.survey);
		setLeftBack();
		setRightNaviNone();

		mButLast = (Button) getView().findViewById(R.id.butlast);
		mButNext = (Button) getView().findViewById(R.id.butnext);
		mButLast.setVisibility(View.VISIBLE);
		mButNext.setVisibility(View.VISIBLE);
		mButLast.setText(R.string.survey_prev);
		mButNext.setText(R.string.survey_next);
		// At the first question only a toast is shown; otherwise the pager moves back and
		// onPageSelected saves the page and calls Prev.
		mButLast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSurvey.isFirst()) {
					Toast.makeText(getActivity(), R.string.survey_begin, Toast.LENGTH_SHORT).show();
				} else {
					mViewPager.setCurrentItem(mCurCheckPosition - 1);
				}

			}

		});
		mButNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSurvey.isLast()) {
					Commit();
				} else {
					// The page is saved first so GetCurIsAchieve judges what is on screen; when it
					// is false the pager is set to the page it is already on, and on the last
					// question Commit is used instead.
					CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
					fg.Save();
					if (!mSurvey.GetCurIsAchieve()) {
						Toast.makeText(getActivity(), getString(R.string.survey_noempty), Toast.LENGTH_SHORT).show();
						mViewPager.setCurrentItem(mCurCheckPosition);
					} else {
						mViewPager.setCurrentItem(mCurCheckPosition + 1);
					}
				}
			}
		});

		// get params
		Bundle extras = getArguments();
		if (extras != null) {
			String sTmp = extras.getString(cSurveyTitle);
			setTitle(sTmp);

			sTmp = extras.getString(cSurveyID);
			if (sTmp != null) {
				SetSurvey(sTmp);
			}
		}

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExercise);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		// Clearing the adapter and cancelling the survey request come before super; the survey
		// callbacks also check getView() so a late result does nothing here.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}

		if (mSurvey != null) {
			mSurvey.Cancel();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Progress is kept on every pause until the upload succeeds.
		if (!mCommit) {
			mSurvey.SaveStatus(); // not commited, save.
		}
	}

	/**
	 * One question page. Show reads the item at mIndex, but Save and the option calls take no item
	 * index, so they act on the survey's current item; Save must therefore run while the cursor
	 * still points at this page, which is why onPageSelected saves before Next or Prev.
	 */
	public static class CMSurveyInnerFragment extends PageFragment implements AdapterView.OnItemClickListener {

		/**
		 * Holds the option texts for a question; while mbLoading is true it reports a single row
		 * that shows a progress placeholder.
		 */
		private class SurveyAdapter extends BaseAdapter {

			private ArrayList<String> mLstData = new ArrayList<String>();
			private LayoutInflater mInflater = null;
			public boolean mbLoading = false;

			public SurveyAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			void clear() {
				mLstData.clear();
			}

			void add(String item) {
				mLstData.add(item);
			}

			@Override
			public int getCount() {
				return mbLoading ? 1 : mLstData.size();
			}

			@Override
			public Object getItem(int position) {
				return mbLoading ? null : mLstData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused only if it is the right kind: the loading row is
				// recognised by its tag's class name, a choice row by the root view's id, so
				// switching between multiple and single choice questions inflates a new row.
				Object o = null;
				if (convertView != null) {
					o = convertView.getTag();
				}
				String s = new String();
				if (o != null)
					s = o.getClass().getSimpleName();

				if (mbLoading) {
					if (convertView != null && s.equalsIgnoreCase("ViewFirstLoading")) {
						CMSurveyListFragment.ViewFirstLoading tag = (CMSurveyListFragment.ViewFirstLoading) convertView.getTag();
					} else {
						convertView = mInflater.inflate(R.layout.list_loading, null);
						CMSurveyListFragment.ViewFirstLoading viewLoad = new CMSurveyListFragment.ViewFirstLoading();
						viewLoad.pbar = (ProgressBar) convertView.findViewById(R.id.LoadProgress);
						viewLoad.txt = (TextView) convertView.findViewById(R.id.LoadText);
						convertView.setTag(viewLoad);
					}
				} else {
					CompoundButton v = null;
					// type 2 is multiple choice
					if (mItem.GetType() == 2) {
						if (convertView != null && convertView.getId() == R.id.lstitem_multiple) {
							v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);
						} else {
							convertView = mInflater.inflate(R.layout.li_multiple_choice, parent, false);
							v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);
						}
					} else {
						if (convertView != null && convertView.getId() == R.id.lstitem_single) {
							v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);
						} else {
							convertView = mInflater.inflate(R.layout.li_single_choice, parent, false);
							v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);
						}
					}

					String item = (String) getItem(position);
					v.setText(item);
				}

				return convertView;
			}
		}

		private SurveyAdapter mAdapter = null;
		private TextView mTxtCategory = null;
		private TextView mTxtQuestion = null;
		private ListView mLstAnswer = null;
		private EditText mEdtAnswer = null;
		private TSurveyItem mItem = null;
		/**
		 * mIndex and parentFragment are set by the constructors and set again in
		 * MyAdapter.instantiateItem, since a page recreated by the FragmentManager comes through
		 * the empty constructor.
		 */
		private int mIndex = 0;
		private CMSurveyFragment parentFragment = null;

		public CMSurveyInnerFragment() {
		}

		public CMSurveyInnerFragment(BaseFragment parent) {
			super(parent);

			parentFragment = (CMSurveyFragment) parent;
		}

		public CMSurveyInnerFragment(CMSurveyFragment parent, int position) {
			this(parent);

			mIndex = position;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_survey, container, false);

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			mTxtCategory = (TextView) getView().findViewById(R.id.txtcategory);
			mTxtCategory.setVisibility(View.VISIBLE);
			mTxtQuestion = (TextView) getView().findViewById(R.id.txtquestion);
			mEdtAnswer = (EditText) getView().findViewById(R.id.edtanswer);
			mLstAnswer = (ListView) getView().findViewById(R.id.list);
			mAdapter = new SurveyAdapter(getActivity());
			mLstAnswer.setAdapter(mAdapter);
			mLstAnswer.setOnItemClickListener(this);
		}

		@Override
		protected void onSelected() {

			// mAdapter exists only after onActivityCreated, so a selection before the views are
			// built shows nothing.
			if (mAdapter != null) {
				Show();
			}
		}

		void Save() {
			if (mItem == null)
				return;

			int index;
			String str;
			// types 1 and 3 take one option, 2 several options, 4 free text
			switch (mItem.GetType()) {
			case 1:
			case 3:
				// getCheckedItemPosition gives a negative value when no row is checked, and then
				// no answer is written.
				index = mLstAnswer.getCheckedItemPosition();
				if (index >= 0) {
					parentFragment.mSurvey.SetAnswer(index, true);
				}
				break;
			case 2:
				// Every option is written, true or false, so unchecking clears an earlier choice;
				// with three options and rows 0 and 2 checked the calls are (0,true), (1,false),
				// (2,true).
				SparseBooleanArray array = mLstAnswer.getCheckedItemPositions();
				int nCount = parentFragment.mSurvey.GetItemOptionCount();
				for (int i = 0; i < nCount; i++) {
					if (array.get(i)) {
						parentFragment.mSurvey.SetAnswer(i, true);
					} else {
						parentFragment.mSurvey.SetAnswer(i, false);
					}
				}
				break;
			case 4:
				// An empty field is stored as an empty string.
				str = mEdtAnswer.getText().toString();
				if (str != null && str.length() > 0) {
					parentFragment.mSurvey.SetAnswer(str);
				} else {
					parentFragment.mSurvey.SetAnswer("");
				}
				break;
			}
		}

		void Show() {

			// The item is fetched fresh on each selection, so edits made on another visit are
			// reflected.
			mItem = new TSurveyItem();
			parentFragment.mSurvey.GetItem(mIndex, mItem);
			mTxtCategory.setText(mItem.GetCategory());
			mTxtQuestion.setText(mItem.GetQuestion());

			if (mItem.GetType() == 4) {
				mLstAnswer.setVisibility(View.GONE);
				mEdtAnswer.setVisibility(View.VISIBLE);
				// Earlier answers are restored only when the current item counts as answered;
				// onSelected runs after Next or Prev, so the survey's current item is this page's
				// question.
				if (parentFragment.mSurvey.GetCurIsAchieve()) {
					mEdtAnswer.setText(mItem.GetAnswer() == null ? "" : mItem.GetAnswer());
				}

			} else {
				// The list and its checked rows are cleared before refilling so options of a
				// previous question do not linger.
				mAdapter.clear();
				mLstAnswer.clearChoices();
				mEdtAnswer.setVisibility(View.GONE);
				mLstAnswer.setVisibility(View.VISIBLE);
				if (mItem.GetType() == 2) {
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				} else {
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}

				int nOptionCount = parentFragment.mSurvey.GetItemOptionCount();
				for (int i = 0; i < nOptionCount; i++) {
					TSurveyOption option = new TSurveyOption();
					parentFragment.mSurvey.GetItemOption(i, option);
					mAdapter.add(option.GetText());
					if (parentFragment.mSurvey.GetCurIsAchieve() && option.GetCheck()) {
						mLstAnswer.setItemChecked(i, true);
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			getView().invalidate();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping an option in a single-answer question moves on at once, and the page change
			// saves the answer; on the last question Commit saves and asks for confirmation.
			// Multiple-choice questions stay put so more options can be picked.
			if (mItem.GetType() != 2) {
				if (parentFragment.mSurvey.isLast()) {
					parentFragment.Commit();
				} else {
					parentFragment.mViewPager.setCurrentItem(parentFragment.mCurCheckPosition + 1);
				}
			}
		}

	}

	/**
	 * Caches each page by position so the outer fragment's getItem calls return the same instance
	 * the pager shows, rather than a new one with no views.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment newItem(int position) {
			Fragment fg = new CMSurveyInnerFragment(CMSurveyFragment.this, position);
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}
			// Pads with nulls so set works for any position; with two cached pages and position 4,
			// three nulls are added and slot 4 is filled.
			while (mFragments.size() <= position) { // 在对应的位置添加不存在的fragment
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager may hand back a page the FragmentManager restored instead of the one from
			// getItem, so that instance is rebound and put in the cache.
			CMSurveyInnerFragment f = (CMSurveyInnerFragment) super.instantiateItem(container, position);
			f.parentFragment = CMSurveyFragment.this;
			f.mIndex = position;
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// Zero until the survey has loaded, so the pager shows no pages before that.
			return mSurvey.GetItemCount();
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
		// move from position to curposition
		CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
		fg.Save();

		if (position > mCurCheckPosition) {
			if (!mSurvey.GetCurIsAchieve()) {
				Toast.makeText(getActivity(), getString(R.string.survey_noempty), Toast.LENGTH_SHORT).show();
				// Moves back to the page just left; that re-enters this method with the same
				// position as mCurCheckPosition, so it saves again and re-shows the page without
				// stepping the cursor. Leaving page 3 for 4 unanswered gives setCurrentItem(3).
				mViewPager.setCurrentItem(position - 1);
				return;// setCurrentItem -> return , if not set
				// mCurCheckPosition is updated
			} else {
				mSurvey.Next();
			}
		} else if (position < mCurCheckPosition) {
			mSurvey.Prev();
		}

		// On the last question the next button becomes the commit button.
		if (mSurvey.isLast()) {
			mButNext.setText(R.string.commit);
		} else {
			mButNext.setText(R.string.survey_next);
		}

		mCurCheckPosition = position;

		fg = (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
		fg.onSelected();
	}

	void Commit() {
		// The last page is saved before the dialog so the upload includes what is on screen.
		CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter.getItem(mCurCheckPosition);
		fg.Save();

		mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.comfirmuploadsurvey)).setContentText(null)
				.setCancelText(getString(R.string.cancel)).setConfirmText(getString(R.string.commit))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						// While uploading, cancelling the dialog also cancels the survey request.
						sweetAlertDialog.setCancelable(true);
						sweetAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (mSurvey != null) {
									mSurvey.Cancel();
								}
							}
						});

						sweetAlertDialog.setTitleText(getString(R.string.committing)).changeAlertType(
								SweetAlertDialog.PROGRESS_TYPE);

						// The result arrives in OnRequestFinish, which turns this dialog into a
						// success or error dialog.
						mSurvey.CommitAnswer();
					}
				});

		mAlertDialog.show();
	}

	void SetSurvey(String sID) {
		startWait();

		// The buttons stay disabled until a successful load in OnUpdateDataFinish.
		mButLast.setEnabled(false);
		mButNext.setEnabled(false);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		mSurvey.GetSurvey(sID);
	}

	/******** survey callback *********/

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		if (getView() != null) {
			// Result 0 is a successful load, 4 means the survey has no questions, and anything
			// else is a failure.
			if (Result == 0) {
				mAdapter.notifyDataSetChanged();
				mViewPager.setAdapter(mAdapter);

				int index = mSurvey.GetCurIndex();
				// mCurCheckPosition is set before setCurrentItem, so the resulting onPageSelected
				// sees no movement and does not step a cursor that is already at the saved index.
				mCurCheckPosition = index;
				if (mViewPager != null) {
					mViewPager.setCurrentItem(mCurCheckPosition);
				}
				// Selecting page 0 on a freshly attached pager fires no page change, so
				// onPageSelected is called directly to show the first question and set the button
				// text.
				if (mCurCheckPosition == 0) {
					onPageSelected(mCurCheckPosition);
				}

				if (mButLast != null) {
					mButLast.setEnabled(true);
				}
				if (mButNext != null) {
					mButNext.setEnabled(true);
				}

			} else if (Result == 4) {
				// the survey has no questions
				Toast.makeText(getActivity(), getString(R.string.no_question), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getActivity(), getString(R.string.getsurveyfailed), Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Results are ignored once the view is gone.
		if (getView() != null) {
			cancelWait();
			if (Result == 0) {
				((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
				mCommit = true;
				if (mAlertDialog != null) {
					mAlertDialog.setTitleText(getString(R.string.commit_success)).setContentText(null)
							.setConfirmText(getString(R.string.OK))

							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									finish();
								}
							}).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
				}
				// Dismissing the success dialog by cancelling it also closes the survey.
				mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

			} else {
				// On failure the dialog offers only a dismiss, leaving the survey open so the
				// upload can be tried again.
				if (mAlertDialog != null) {
					mAlertDialog.setTitleText(getString(R.string.commit_fail))
							.setContentText(getString(R.string.networkerr)).setConfirmText(getString(R.string.OK))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
								}
							}).changeAlertType(SweetAlertDialog.ERROR_TYPE);
				} else {
					Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
				}
			}// end commit fail
		}
	}
}
