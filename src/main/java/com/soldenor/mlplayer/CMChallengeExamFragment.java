/*
 * Runs a paged challenge exam: the host fragment loads an exam by ID into a static
 * CMChallengeExam, and once the load callback reports success it attaches a pager adapter that
 * creates one inner page per exam item on demand. Each inner page reads its item from that same
 * static exam, builds its question headings and answer lists the first time it is selected, and
 * writes each tap straight back into the exam. The last, next and commit buttons move the pager
 * and are restyled per page. Commit asks for confirmation, sends the answers and then opens an
 * answer-sheet dialog whose result code decides what the host broadcasts before it closes.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.business.CMChallengeExam;
import com.soldenor.mlplayer.business.CMChallengeExamItem;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TOption;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.ListViewNoScroll;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;

public class CMChallengeExamFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
		IMCommon.IMSimpleResultListener, ViewPager.OnPageChangeListener,BaseActivity.OnFragmentResultListener
{
	/**
	 * Keeps every page it creates, by position, so that onPageSelected can call getItem directly
	 * and get back the same inner fragment the pager shows rather than a new one.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment newItem(int position) {
			Fragment fragment = CMChallengeExamInnerFragment.newInstance(
					CMChallengeExamFragment.this, position);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;

			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null)
					return f;
			}

			// Pads the list with nulls so that set(position) is in range; for example, a first
			// request for position 3 on an empty list adds four nulls and fills slot 3, and slots
			// 0 to 2 are created only when they are asked for.
			while (mFragments.size() <= position)
				mFragments.add(null);

			f = newItem(position);

			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			// The page count follows the static exam, so it is zero until SetData has created one.
			return (challengeExam == null) ? 0 : challengeExam.size();
		}
	}

	/**
	 * Static and shared with the inner pages, which look up their item in it by index in their own
	 * onCreate. SetData replaces it on each load.
	 */
	static public CMChallengeExam challengeExam = null;
	private MyAdapter mAdapter;
	private ViewPagerCustom mViewPager;
	private Button mButLast = null;
	private Button mButNext = null;
	private Button mButCommit = null;
	private TextView examGroup;
	/**
	 * Index of the page now shown. onPageSelected still reads it as the previous page before it
	 * overwrites it.
	 */
	private int mCurCheckPosition = 0;
	private String sTitle = null;

	/**
	 * Stores the exam ID and title as arguments. onActivityCreated reads both back, and the ID is
	 * read again at commit time and when the answer sheet opens.
	 */
	public static CMChallengeExamFragment newInstance(String sID,String sTtitle){
		
		CMChallengeExamFragment f = new CMChallengeExamFragment();
		Bundle b = new Bundle();
		b.putString("sID", sID);
		b.putString("sTitle", sTtitle);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the child fragment manager so that the inner pages belong to this fragment and not
		// to the activity.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	// Called to have the fragment instantiate its user interface view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_challenge_examwrap, container,
				false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		sTitle =  getArguments().getString("sTitle");
		mButLast = (Button) getView().findViewById(R.id.butlast);
		mButNext = (Button) getView().findViewById(R.id.butnext);
		mButCommit = (Button) getView().findViewById(R.id.commitbt);
		examGroup = (TextView) getView().findViewById(R.id.examgroup);
		mButLast.setVisibility(View.VISIBLE);
		mButNext.setVisibility(View.VISIBLE);
		mButLast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the first page the button only shows a toast; otherwise it steps the pager
				// back one page, which in turn calls onPageSelected.
				if (mCurCheckPosition == 0) {
					Toast.makeText(getActivity(), R.string.challenge_first_exam,
							Toast.LENGTH_SHORT).show();
				} else {
					mViewPager.setCurrentItem(mCurCheckPosition - 1);
				}

			}
		});
		mButCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Commit();
			}
		});
		mButNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any index other than the last moves forward one page; the last shows a toast.
				// SetData keeps this button disabled until the load succeeds, so challengeExam is
				// set by the time it can be pressed.
				if ((challengeExam.size() - 1) != mCurCheckPosition) {
					mViewPager.setCurrentItem(mCurCheckPosition + 1);

				} else {
					Toast.makeText(getActivity(), R.string.challenge_last_exam,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Init UI
		mViewPager = (ViewPagerCustom) getView()
				.findViewById(R.id.contentViewPagerExercise);
		// No adapter is attached here. OnUpdateDataFinish attaches it once the questions have
		// arrived.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(mCurCheckPosition);

		// Init Data
		Bundle extras = getArguments();
		if (extras != null) {
			String sID = extras.getString("sID");
			String sTitle = extras.getString("sTitle");
			// Runs after the buttons are found, because SetData disables them.
			SetData(sID);
			setTitle(sTitle);
		}

		setLeftBack();
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter, cancels a load that is still running, and drops the exam that
		// OnRequestFinish placed in the global UI data.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if (challengeExam != null && challengeExam.IsRunning()) {
			challengeExam.Cancel();
		}
		if (CMGlobal.getInstance().mExamExeciseUIData.challengeExam != null) {
			CMGlobal.getInstance().mExamExeciseUIData.challengeExam = null;
		}
		
		mButLast = null;
		mButNext = null;

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		if(!isSuccess){
			
		} 
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Saves the scroll offset of the page being left. It then restyles the buttons while
		// mCurCheckPosition still holds the old page, updates the counter to the current and total
		// count, and lets the new page build its views. On the manual first call from
		// OnUpdateDataFinish, the previous and current pages are both page 0.
		CMChallengeExamInnerFragment previousFragment = (CMChallengeExamInnerFragment)mAdapter.getItem(mCurCheckPosition);
		previousFragment.setScrollY();		
		changePreAndNextBg(mCurCheckPosition,position);
		mCurCheckPosition = position;
		examGroup.setText(String.format(getString(R.string.current_total),mCurCheckPosition+1,challengeExam.size()));	
		CMChallengeExamInnerFragment currentFragment = (CMChallengeExamInnerFragment)mAdapter.getItem(mCurCheckPosition);		
		currentFragment.onSelected();
	}
	
	/**
	 * With one question, commit replaces next. With two, page 0 shows next and page 1 shows
	 * commit. With three or more, the first and last pages set their full state, and a middle page
	 * only undoes what the page being left had changed. For example, moving from 0 to 1 in a
	 * five-question exam swaps the last button's background back, and moving from 4 to 3 restores
	 * next and hides commit. The middle branches read mCurCheckPosition, which equals
	 * currentPosition when this is called.
	 */
	public void changePreAndNextBg(int currentPosition,int position){
		if(challengeExam.size() == 1){// 只有1题的情况
			mButLast.setBackgroundResource(R.drawable.bot_challenge_last);
			mButNext.setBackgroundResource(R.drawable.bot_challenge_last);
			mButCommit.setVisibility(View.VISIBLE);
			mButNext.setVisibility(View.GONE);
		}else if(challengeExam.size() == 2){ //只有2题的情况
			if(position == 0){ // 第一页不显示提交
				mButLast.setBackgroundResource(R.drawable.bot_challenge_last);
				mButNext.setBackgroundResource(R.drawable.bot_challenge_next);
				mButCommit.setVisibility(View.GONE);
				mButNext.setVisibility(View.VISIBLE);
			}else{
				mButLast.setBackgroundResource(R.drawable.bot_challenge_next);
				mButNext.setBackgroundResource(R.drawable.bot_challenge_last);
				mButNext.setVisibility(View.GONE);
				mButCommit.setVisibility(View.VISIBLE);
			}
		}else if(position == 0){	// 第一页不显示提交	
			mButLast.setBackgroundResource(R.drawable.bot_challenge_last);
			mButNext.setBackgroundResource(R.drawable.bot_challenge_next);
			mButCommit.setVisibility(View.GONE);
			mButNext.setVisibility(View.VISIBLE);
		}else if(position == challengeExam.size() - 1){			
			mButNext.setBackgroundResource(R.drawable.bot_challenge_last);
			mButNext.setVisibility(View.GONE);
			mButCommit.setVisibility(View.VISIBLE);
		}else if(mCurCheckPosition == 0){// 之前第1页
			mButLast.setBackgroundResource(R.drawable.bot_challenge_next);
		}else if(mCurCheckPosition == challengeExam.size() - 1){// 之前最后一页
			mButNext.setBackgroundResource(R.drawable.bot_challenge_next);
			mButCommit.setVisibility(View.GONE);
			mButNext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Disables navigation and shows the wait indicator. It then creates a fresh exam, registers
	 * this fragment for both the load and the commit callbacks, and starts loading the given ID;
	 * the answer arrives in OnUpdateDataFinish.
	 */
	void SetData(String sID) {
		// 试题数据详情
		mButLast.setEnabled(false);
		mButNext.setEnabled(false);
		startWait();
		challengeExam = new CMChallengeExam();
		challengeExam.SetListener(this, this);
		setRightNaviNone();
		challengeExam.StartExam(sID);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Ignores a callback that arrives after the view has been destroyed.
		if (getView() == null) {
			return;
		}
		cancelWait();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		// Result 0 attaches the adapter and closes the fragment with a toast if there are no
		// items. Result 4 also means no questions and closes the fragment. Any other result marks
		// the load as failed. showCallbackMsg is reached in every case except the empty-success
		// return.
		if (Result == 0) {
			mAdapter.notifyDataSetChanged();

			mViewPager.setAdapter(mAdapter);
			if (mAdapter.getCount() == 0) {
				Toast.makeText(getActivity(), getString(R.string.no_question),
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (mViewPager != null) {
				mViewPager.setCurrentItem(mCurCheckPosition);
			}
			// This manual call is also what sets the counter text and the button styles for the
			// first page.
			if (mCurCheckPosition == 0) { // 手动选中第一页，不会触发更新selection，所以需要手动添加
				onPageSelected(mCurCheckPosition);
			}

			if (mButLast != null) {
				mButLast.setEnabled(true);
			}

			if (mButNext != null) {
				mButNext.setEnabled(true);
			}
		} else if (Result == 4) {
			Toast.makeText(getActivity(), getString(R.string.no_question),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			isSuccess = false;
			mAdapter.notifyDataSetChanged();
		}

		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	
	/**
	 * Cleared only when a load ends with a result other than 0 or 4.
	 */
	boolean isSuccess = true;
	
	/**
	 * One pager page for one exam item. Its index comes from the arguments, and its item comes
	 * from the static exam, which must already hold at least index + 1 items when onCreate runs.
	 */
	public static class CMChallengeExamInnerFragment extends PageFragment
	{
		private TextView challenge_brief;
		private TextView challenge_title;
		private TextView imageHint = null;
		private boolean showAnswerColor = false;
		private ImageView challenge_image = null;
		private int mIndex = 0;
		private LinearLayout questions_Layout = null;
		private CMChallengeExamItem challengeExamItem = null;
		private ScrollView challengeView = null;
		/**
		 * Scroll offset saved by setScrollY when the host leaves this page, and restored after
		 * Show builds the views.
		 */
		private int scrollY = 0;
		
		/**
		 * The framework needs a public no-argument constructor to re-create a fragment.
		 */
		public CMChallengeExamInnerFragment() {
		}

		public CMChallengeExamInnerFragment(BaseFragment parent) {
			super(parent);
		}

		static public CMChallengeExamInnerFragment newInstance(
				BaseFragment parent, int index) {
			CMChallengeExamInnerFragment f = new CMChallengeExamInnerFragment(
					parent);
			Bundle bd = new Bundle();
			bd.putInt("index", index);
			f.setArguments(bd);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = getArguments();
			if (bd != null) {
				mIndex = bd.getInt("index");
				challengeExamItem = challengeExam.get(mIndex);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_challenge_exam, container,
					false);			

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			challenge_image = (ImageView) getView().findViewById(
					R.id.challenge_image);
			challenge_title = (TextView) getView().findViewById(
					R.id.challenge_title);
			challenge_brief = (TextView) getView().findViewById(
					R.id.challenge_brief);
			questions_Layout = (LinearLayout) getView().findViewById(
					R.id.questions_content);
			challengeView = (ScrollView)getView().findViewById(R.id.challenge_scroll);
			imageHint = (TextView)getView().findViewById(R.id.bigimage_hint);
			challenge_image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the full image only once a drawable has been set; until then it shows
					// a loading toast.
					if(challenge_image.getDrawable() != null){
						BaseFragment fragment = CMChallengeImageFragement.newInstance(challengeExamItem.GetImage());
						((BaseActivity) getActivity()).PushFragmentToForbidAcce(fragment);
					}else{
						Toast.makeText(getActivity(), getString(R.string.image_loading), Toast.LENGTH_SHORT).show();
					}
					
				}
			});

		}
		
		public void setScrollY(){
			if(challengeView != null){
				scrollY = challengeView.getScrollY();
			}
		}

		@Override
		protected void onSelected() {
			// The host selects its first page when the questions arrive, which can be before the
			// pager has built that page's views; the pager selects it again once it is shown.
			if (questions_Layout != null) {
				Show();
			}
		}

		void Show() {
			// Because of this early return, selecting the page again keeps the existing lists and
			// their checked rows.
			if (questions_Layout.getChildCount() > 0) { // 如果已经插入了控件，就不再插入
				return;
			}
			challenge_title.setText(challengeExamItem.GetTitle());
			challenge_brief.setText(challengeExamItem.GetBrief());

			WebImageCache.getInstance().loadBitmap(challenge_image,
					challengeExamItem.GetImage(), 0,
					new WebImageCache.ImageLoadingFinishListener() {

						@Override
						public void loadingFinish(View view, final Bitmap loadedImage) {
							if (getView() != null && loadedImage != null
									&& view instanceof ImageView) {
								final ImageView imageView = (ImageView)view;
								int screenHeight = CMGlobal.getInstance().mHeight;
								int screenWidth = CMGlobal.getInstance().mWidth;
								// Cross-multiplying compares aspect ratios without division. The
								// test is true when the image is narrower for its height than the
								// screen. For example, a 500×1000 image on a 1080×1920 screen
								// gives 960,000 < 1,080,000, so it is cropped; a 600×1000 image
								// gives 1,152,000, which is not less, so it is left as loaded.
								if(loadedImage.getWidth()*screenHeight < loadedImage.getHeight()*screenWidth){
									final int mWidth = loadedImage.getWidth();
									// Posted so that challenge_image has its laid-out height when
									// the scale is computed.
									imageView.post(new Runnable() {
										@Override
										public void run() {
											// Reuses a bitmap already stored in the tag instead of
											// cropping again.
											Bitmap bitmap = (Bitmap)imageView.getTag();
											if(bitmap == null){
												// Keeps a band from the top whose height is three
												// fifths of the width. For example, a 500-wide image
												// becomes 500×300.
												Bitmap output = Bitmap.createBitmap(loadedImage, 0, 0, mWidth, mWidth*3/5);
												Matrix matrix = new Matrix();
												// Scales the band to the view's height. For example,
												// a view 450 px high gives 450/300 = 1.5, so the
												// bitmap becomes 750×450.
												float scaleLevel = (float) (challenge_image.getHeight()/(float)output.getHeight());
												matrix.postScale(scaleLevel, scaleLevel);
												bitmap = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
											}
											imageView.setImageBitmap(bitmap);
											// The tag holds the bitmap so that onDestroy can
											// recycle it. The hint is shown only for images
											// cropped this way.
											imageView.setTag(bitmap);
											imageHint.setVisibility(View.VISIBLE);
											
										}
									});
									
								}
							}
							
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void cancalLoading(String imageUri, View view) {
							
						}

					});
			// Builds one vertical block per question: a heading and then an answer list. Types
			// other than 1, 2 and 3 get a heading with no text.
			for (int index = 0; index < challengeExamItem.GetItemCount(); index++) {
				TQuestionItem mItem = new TQuestionItem();
				challengeExamItem.GetQuestionItem(index, mItem);
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView textView = new TextView(getActivity());
				textView.setTextAppearance(getActivity(), R.style.text_mid);
				textView.setLineSpacing(0, 1.2f);
				switch (mItem.GetType()) {
				case 1:// 单选
				case 3:// 判断
					textView.setText(Html.fromHtml(String.format(
							getString(R.string.challenge_examtitle),
							getString(R.string.challenge_single), index + 1,
							mItem.GetQuestion())));
					break;
				case 2:// 多选
					textView.setText(Html.fromHtml(String.format(
							getString(R.string.challenge_examtitle),
							getString(R.string.challenge_multiple), index + 1,
							mItem.GetQuestion())));
					break;
				default:
				}
				layout.addView(textView);
				ListViewNoScroll mLstAnswer = new ListViewNoScroll(getActivity());
				mLstAnswer.setBackgroundColor(getResources().getColor(
						R.color.common_bg_light));
				mLstAnswer.setSelector(R.drawable.li_selector);
				mLstAnswer.setCacheColorHint(Color.parseColor("#00000000"));
				mLstAnswer.setDivider(getResources().getDrawable(
						R.drawable.li_dividerdotted));
				mLstAnswer.setFooterDividersEnabled(false);
				mLstAnswer.setHeaderDividersEnabled(false);
				mLstAnswer.setOverScrollMode(View.OVER_SCROLL_NEVER);
				// The tag holds the question index, which the click handlers read back to know
				// which question was tapped.
				mLstAnswer.setTag(index);
				MyListAdapter mLstAdapter = new MyListAdapter(getActivity(),
						mItem.GetType());
				mLstAnswer.setAdapter(mLstAdapter);

				mLstAdapter.clear();
				mLstAdapter.setEnable(true);

				mLstAnswer.clearChoices();
				mLstAnswer.setVisibility(View.VISIBLE);

				if (mItem.GetType() == 2) { // 多选
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				} else {
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
				// The option calls take only a question index, so this page's item is made current
				// first.
				challengeExam.SetCurIndex(mIndex);
				int nOptionCount = challengeExam.GetItemOptionCount(index);
				for (int i = 0; i < nOptionCount; i++) {
					TOption option = new TOption();
					challengeExam.GetItemOption(index, i, option);

					mLstAdapter.add(option.GetText());
					// Restores choices already recorded in the exam as checked rows.
					if (option.GetCheck()) {
						mLstAnswer.setItemChecked(i, true);
					}
				}

				if (mItem.GetType() == 1
						|| mItem.GetType() == 3) { // 单选或判断
					mLstAnswer.setItemsCanFocus(false);// 子项是否可获取焦点
					mLstAnswer
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {					
									ListViewNoScroll currListView = (ListViewNoScroll) arg0;
									int curIndex = (Integer) currListView
											.getTag();
									// Makes this page's item current again, since building another
									// page may have changed it, and then records the tapped option
									// as chosen.
									challengeExam.SetCurIndex(mIndex);
									showAnswerColor = false;
									challengeExam.SetAnswer(curIndex, arg2, true);
									int nOptionCount = challengeExam.GetItemOptionCount(curIndex);
									for (int i = 0; i < nOptionCount; i++) {
										TOption option = new TOption();
										challengeExam.GetItemOption(curIndex, i,option);
									}
								}
							});
				} else {
					mLstAnswer.setItemsCanFocus(true);
					mLstAnswer
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									ListViewNoScroll currListView = (ListViewNoScroll) arg0;
									int curIndex = (Integer) currListView
											.getTag();
									challengeExam.SetCurIndex(mIndex);
									showAnswerColor = false;

									// Toggles the tapped option: it reads the option's current
									// check state from the exam and stores the opposite.
									TOption option = new TOption();
									challengeExam.GetItemOption(curIndex, arg2,
											option);
									if (option.GetCheck()) {
										challengeExam.SetAnswer(curIndex,
												arg2, false);
									} else {
										challengeExam.SetAnswer(curIndex,
												arg2, true);
									}
								}
							});
				}

				layout.addView(mLstAnswer);
				mLstAdapter.notifyDataSetChanged();
				questions_Layout.addView(layout);
			}
			
			// Posted so that the saved offset is applied after the new views have been laid out.
			questions_Layout.post(new Runnable() {
			
				@Override
				public void run() {
					if(challengeView != null){
						challengeView.scrollTo(0, scrollY);
					}
					
				}
			});
		}

		public void loadingFailed(){				
			if(getView() != null){
				Toast.makeText(getActivity(), getString(R.string.image_loading_fail), Toast.LENGTH_SHORT).show();							
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Recycles the cropped bitmap kept in the image tag, unless it has already been
			// recycled.
			if (challenge_image != null && challenge_image.getTag() != null
					&& challenge_image.getTag() instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) challenge_image.getTag();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		
		/**
		 * Holds one question's option texts. The row layout depends on the question type, and
		 * while mbLoading is true the adapter reports a single loading row instead of the data.
		 */
		private class MyListAdapter extends BaseAdapter {
			private boolean mEnable = true;
			public boolean mbLoading = false;
			private LayoutInflater mInflater = null;
			private ArrayList<String> mLstData = new ArrayList<String>();
			private int type = 0;
			
			public MyListAdapter(Context context, int type) {
				mInflater = LayoutInflater.from(context); 
				this.type = type;
			}

			@Override
			public boolean isEnabled(int position) {
				return mEnable;
			}

			public void setEnable(boolean value) {
				mEnable = value;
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
				String s = new String();

				if (!mbLoading) { // 数据正常的绘制
					CompoundButton v = null;
					if (type == 2) { // 多选
						// Reuses a recycled row only if its root id matches the layout needed;
						// otherwise it inflates a new one.
						if (convertView == null || convertView.getId() != R.id.lstitem_multiple) {
							convertView = mInflater.inflate(R.layout.li_multiple_choice, null);
						}
						v = (CompoundButton) convertView.findViewById(R.id.lstitem_multiple);
					} else {
						if (convertView == null || convertView.getId() != R.id.lstitem_single) {
							convertView = mInflater.inflate(R.layout.li_single_choice, null);
						}
						v = (CompoundButton) convertView.findViewById(R.id.lstitem_single);
					}
					String item = (String) getItem(position);
					v.setText(item);	
					// Non-empty text is coloured as correct only while showAnswerColor is true,
					// and every tap sets that flag back to false.
					if(!item.equals("") && showAnswerColor){ // 正确答案显示文本为绿色
						v.setTextColor(getResources().getColor(R.color.state_right));
					}else {
						v.setTextColor(getResources().getColor(R.color.text_normal));
					}
					
				} else {
					Object o = null;
					if (convertView != null) {
						o = convertView.getTag();
					}
					if (o != null) {
						s = o.getClass().getSimpleName();
					}
					// Recognises an existing loading row by the simple class name of its tag and
					// keeps it; any other row is replaced by a freshly inflated loading row.
					if (convertView != null && s.equalsIgnoreCase("ViewFirstLoading")) { // 刷新
						CMExamCenterFragment.ViewFirstLoading v = (CMExamCenterFragment.ViewFirstLoading) convertView.getTag();
					} else { // 初次显示item,显示加载图标
						convertView = mInflater.inflate(R.layout.list_loading, null);
						CMExamCenterFragment.ViewFirstLoading viewLoad = new CMExamCenterFragment.ViewFirstLoading();
						viewLoad.pbar = (ProgressBar) convertView.findViewById(R.id.LoadProgress);
						viewLoad.txt = (TextView) convertView.findViewById(R.id.LoadText);
						convertView.setTag(viewLoad);

					}
				}
				return convertView;
			}
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Commit callback. It also dismisses the confirmation dialog, which by now is in its
		// progress state.
		if (getView() == null) {
			return;
		}
		cancelWait();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (Result == 0) {
			// GetGrade must return an integer string, or parseInt throws. Only a positive grade is
			// broadcast.
			if (Integer.parseInt(challengeExam.GetGrade()) > 0){ 
				Intent intent = new Intent("challenge_grade");
				intent.putExtra("map_grade", challengeExam.GetGrade());
				getActivity().sendBroadcast(intent);
			}
			// The answer sheet is opened as a dialog with request code 1, and this fragment
			// receives its result in onFragmentResult.
			CMGlobal.getInstance().mExamExeciseUIData.challengeExam = challengeExam;
			CMChallengeAnswerSheetFragment fragment = CMChallengeAnswerSheetFragment.newInstance(sTitle,getArguments().getString("sID"));
			((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1, this);
		} else {

			Toast.makeText(getActivity(), getString(R.string.networkerr),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for confirmation first. Confirming sends the answers for the argument's exam ID and
	 * turns the same dialog into a progress dialog, which stays open until OnRequestFinish
	 * dismisses it.
	 */
	void Commit() {
		mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
						.setTitleText(getString(R.string.comfirmcommitexam))
						.setContentText(null)
						.setCancelText(getString(R.string.cancel))
						.setConfirmText(
								getString(R.string.OK1))
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
							}
						})
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								if (challengeExam != null) {
									String examID = getArguments().getString("sID");
									challengeExam.Commit(examID);
									// switch the dialog to its progress state while committing
									sweetAlertDialog
											.setTitleText(
													getString(R.string.committing))
											.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
								}
							}
						});
		mAlertDialog.show();
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only the result code matters. 2 closes the fragment; 3 and 4 first broadcast a restart
		// or a next-challenge flag and then close it; any other code leaves the exam open.
		switch (resultCode) {
		case 2:
			finish();
			break;
		case 3:
			Intent intent = new Intent("challenge_grade");
			intent.putExtra("restart", true);
			getActivity().sendBroadcast(intent);
			finish();
			break;
		case 4:
			Intent intent1 = new Intent("challenge_grade");
			intent1.putExtra("next_challenge", true);
			getActivity().sendBroadcast(intent1);
			finish();
			break;
		default:
			break;
		}
	}
}
