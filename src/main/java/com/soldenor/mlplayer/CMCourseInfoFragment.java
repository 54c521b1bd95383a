/*
 * Shows one course's detail screen: a header with title, view count, comment count and thumbnail,
 * and buttons for favorite, share, like, star rating and download, above a two-kind tab pager of a
 * course-info page and comment pages. onActivityCreated builds the share and star dialogs and the
 * pager, shows the cached browser item at once, then asks CMCourseInfo for the full course by id.
 * When that request ends, OnUpdateDataFinish copies the class data into the shared item, refreshes
 * the header and hands the course to the info page, which holds it until its view exists. Like
 * requests go through CMContenthandler and come back to this fragment's OnRating. Star results
 * come back to the pager adapter's OnRating, which reloads the header.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMShareYX;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.ListViewNoScroll;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Course detail fragment; the shared field item holds the course shown in the header and is read
 * by the dialogs, the click listeners and the pager pages.
 */
public class CMCourseInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMRatingListener, BaseActivity.OnFragmentResultListener, View.OnClickListener, IMCommon.IMSimpleResultListener {

	TClassItem item;
		
	private Button mButFavorite;
	private Button mButshare;
	private Button starBt = null;
	
	private CMContenthandler mHandler = null;
	/**
	 * Course id from the arguments; stays empty when no arguments were set, and is sent with every
	 * request and share.
	 */
	private String sId = "";
	/**
	 * Model flag from the arguments; loadUPdata only checks it for 0 and 1.
	 */
	private int sModel = 0;
	private CMCourseInfo mCourseInfo = null;
	private SweetAlertDialog shareDialog = null;
	private SweetAlertDialog starDialog = null;
	private ViewPagerCustom mViewPager = null;
	private PagerSlidingTabStrip rbgTab = null; 
	
	private MyAdapter mAdapter = null;
	private CMShareYX shareYX;
	/**
	 * The id and model are read back in onCreate, so they must be set as arguments here rather
	 * than through setters.
	 */
	public static CMCourseInfoFragment newInstance(int index, String sId, int model) {
		CMCourseInfoFragment f = new CMCourseInfoFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("id", sId);
		bd.putInt("model", model);
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extral = getArguments();
		if (extral != null) {
			sModel = extral.getInt("model");
			sId = extral.getString("id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_courseinfo, container,false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		
		item = new TClassItem();

		// Views are looked up here rather than in onCreateView, so every later method that touches
		// them depends on this method having run.
		mButFavorite =(Button)getView().findViewById(R.id.favorite);
		mButshare = (Button)getView().findViewById(R.id.share);
		starBt = (Button) getView().findViewById(R.id.starbt);
		// The click can only come after this method returns, so starDialog, created further down,
		// is set by then.
		starBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(starDialog != null && !starDialog.isShowing())
					starDialog.setTitleText(R.string.setstar);
				starDialog.show();
			}
		});
		
		// The share options layout is inflated without attaching it, then added to the share
		// dialog; each of its three targets goes to this fragment's onClick.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.ui_courseinfo_share, (ViewGroup) getView(), false);
		view.findViewById(R.id.yixiu).setOnClickListener(this);
		view.findViewById(R.id.moa_group).setOnClickListener(this);
		view.findViewById(R.id.interaction).setOnClickListener(this);
		shareDialog = new SweetAlertDialog(getActivity())
			.setConfirmText(getString(R.string.cancel));
		shareDialog.setTitleText(R.string.shareto)
				.setBackgroundColor(getResources().getColor(R.color.white));
		shareDialog.setCancelable(true);
		// The confirm button is labelled as cancel, so confirming only closes the dialog.
		shareDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				if (sweetAlertDialog.isShowing()) {
					sweetAlertDialog.dismiss();
				}
			}
		});
		shareDialog.addView(view);
		
		
		//评分对话框
		View starView = LayoutInflater.from(getActivity()).inflate(R.layout.courseinfo_ratingbar_star, (ViewGroup) getView(), false);
		// A user change stores the chosen level in myStar and puts the matching label in the
		// title; a rating of 3.0 gives myStar 3 and STAR_LEVELS[2]. The float is cut to an int, so
		// 2.5 would give 2, and 0 leaves the title as it is.
		RatingBar ratingBar = (RatingBar) starView.findViewById(R.id.star_rb);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if(fromUser) {
					myStar = (int) rating;
					if(myStar > 0)
						starDialog.setTitleText(STAR_LEVELS[myStar-1]);
				}
			}
		});
		starDialog = new SweetAlertDialog(getActivity())
			.setConfirmText(getString(R.string.OK))
			.setCancelText(getString(R.string.cancel));
		starDialog.setTitleText(R.string.setstar);
		starDialog.setCancelable(true);
		// Three cases: if the course already has the user's star the dialog just closes; with no
		// old star and none picked, a hint toast shows and the dialog stays open; otherwise the
		// star is sent, and the dialog closes and the wait starts only if the request was
		// accepted.
		starDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				if(item.GetMyStar()>0){
					sweetAlertDialog.dismiss();
				} else if (item.GetMyStar() <= 0 && myStar <= 0) {
					Toast.makeText(getActivity(), getString(R.string.course_star_hint), Toast.LENGTH_SHORT).show();
				} else {
					if(mCourseInfo.StarCourseinfo(sId, myStar)) {
						if (sweetAlertDialog.isShowing()) {
							sweetAlertDialog.dismiss();
						}
						startWait();
					}
				}
			}
		});
		starDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				if (sweetAlertDialog.isShowing()) {
					sweetAlertDialog.dismiss();
				}
			}
		});
		
		// Runs when the dialog refreshes its content: the pending pick is reset to 0, and if the
		// item already has a star the bar shows it read-only with its label, else it is cleared
		// and editable. The local myStar declared here is separate from the field reset just
		// above.
		starDialog.setOnUpdateUIListener(new SweetAlertDialog.UpdateUIListener() {
			
			@Override
			public void updateUI(View container) {
				myStar = 0;
				RatingBar ratingBar = (RatingBar) container.findViewById(R.id.star_rb);
				int myStar = item.GetMyStar();
				if(myStar > 0) {
					ratingBar.setProgress(myStar);
					ratingBar.setIsIndicator(true);
					starDialog.setTitleText(STAR_LEVELS[item.GetMyStar()-1]);
				} else {
					ratingBar.setProgress(0);
					ratingBar.setIsIndicator(false);
				}
			}
		});
		starDialog.addView(starView);
		
		// The adapter is kept if one already exists, so pages cached in it survive a view rebuild.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(getChildFragmentManager());
		}

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		rbgTab = (PagerSlidingTabStrip) getView().findViewById(R.id.radiogroup);
		rbgTab.setViewPager(mViewPager);
		mViewPager.setCurrentItem(0);
		rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));
		
		shareYX = new CMShareYX(this);
		
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
		// for this property hides the share button's whole parent container.
		boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if(!canShare){
			((ViewGroup)mButshare.getParent()).setVisibility(View.GONE);
		}
		
		// download button.
		mButDown = (Button) getView().findViewById(R.id.download);
		// The download button is looked up above this line and must be set before updateView runs
		// further down, since updateView sets its visibility and listener.
		CMGeneral general  = new CMGeneral();
		if (general.IsOffline()) {
			mButDown.setVisibility(View.GONE);
		}
		
		// handler.
		if (mHandler == null) {
			// The handler carries like requests; its results come back to this fragment's
			// OnRating.
			mHandler = new CMContenthandler();
		}
		mHandler.SetListener(null, this);

		if (mCourseInfo == null) {
			mCourseInfo = new CMCourseInfo();
		}

		// This fragment gets the data callbacks and the pager adapter is also registered, which is
		// where star results are handled.
		mCourseInfo.SetListener(this, mAdapter);
		mCourseInfo.SetRequestType(1);
		// When the previous screen left a browsed item, its data is shown at once without the
		// share button, and the average star text is blanked until the network data arrives.
		if (CMGlobal.getInstance().mBrowserUIData.item != null) {
			item.CopyFromTBrowserItem(CMGlobal.getInstance().mBrowserUIData.item);
			item.SetAvgstar("");
			updateView(false);
		}
		
		// request course info.
		if (mCourseInfo.RequestCourseAndClass(sId)) {
			// The wait ends in OnUpdateDataFinish; loading the adapter here only reaches the info
			// page if both pages already exist.
			startWait();
			mAdapter.LoadCourseInfo(mCourseInfo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Cancelling the handler stops a pending like request from calling back into a fragment
		// with no view.
		super.onDestroyView();
		if (mHandler != null) {
			mHandler.Cancel();
		}
	}

	
	@Override
    public void OnRequestFinish(int Result) {
		// Callbacks can arrive after the view is gone; the early return keeps cancelWait and the
		// toast from touching it.
		if (getView() == null) return;
		cancelWait();
		if(Result == 0){
			toastStr = getString(R.string.share_success);
		}
		
		showCallbackMsg(Result);
    }
	
	@Override
	public void onClick(View v) {
		// Each of the three share targets falls through to the dismiss below, so the share dialog
		// always closes after a pick.
		switch (v.getId()) {
		case R.id.yixiu:
			// The wait is started only when the share call returns true; its result comes back
			// through OnRequestFinish.
			boolean b = shareYX.ShareToYX(getString(R.string.yx_summary_course, item.GetTitle()), "", item.GetImage(), false, false, "0");
			if (b) {
				startWait();
			}
			break;
		case R.id.moa_group: {
			// The course is packed for the group share page; with sId "123" the sid is
			// "course;123" and reserve2 is "type=course&id=123".
			Bundle shareBundle = new Bundle();
			shareBundle.putInt("type", 2);
			shareBundle.putString("sid", "course;" + sId);
			shareBundle.putString("img", item.GetImage());
			shareBundle.putString("title", item.GetTitle());
			shareBundle.putString("summary", item.GetDescription());
			shareBundle.putString("reserve2", "type=course&id="+sId);

			CMShareCourseAndNewsToMOAFragment moaFragment = CMShareCourseAndNewsToMOAFragment.newInstance(shareBundle);
			((BaseActivity)getActivity()).PushFragmentToDetails(moaFragment);
			break;
		}
		case R.id.interaction:{
			// Opens the interactive page for this course with selectmode 4 and the item's model,
			// flag, title, description, thumbnail and id.
			Bundle bundle = new Bundle();
			bundle.putInt("selectmode", 4);
			bundle.putInt("model", item.GetModel());
			bundle.putString("flag", item.GetFlag());
			bundle.putString("title", item.GetTitle());
			bundle.putString("desc", item.GetDescription());
			bundle.putString("image", item.GetThumbs());
			bundle.putString("sid", item.GetID());
			CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(1, bundle);
			((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			break;
		}
		}
		
		if(shareDialog.isShowing())
			shareDialog.dismiss();
	}
	
	/**
	 * Copies the loaded class data into item and rebuilds the header. When called after a star
	 * result, the star just sent is written into item so the dialog shows it read-only. updateView
	 * must run before the like button is used here, because it is what assigns mButPv.
	 */
	private void loadUPdata(boolean isRating) {
		
		if (mCourseInfo.GetClassItem(item)) {
			if(isRating) {
				item.SetMyStar(myStar);
			}
			updateView(true);
			
			CMGeneral general = new CMGeneral();
			// For model 0 or 1, a course the user has already liked shows the like button selected
			// and disabled.
			if(sModel == 0 && mCourseInfo != null) {
				if(item.GetIsRated()) {
					mButPv.setSelected(true);
					mButPv.setEnabled(false);
				}
			}
			
			if (sModel == 1 && mCourseInfo != null) {
				if(item.GetIsRated()){
					mButPv.setSelected(true);
					mButPv.setEnabled(false);
				}
			}
			
			// When offline the like button stays visible but gets no click listener.
			if (general.IsOffline()) {
				mButPv.setOnClickListener(null);
			}
		}
	}

	/**
	 * Refreshes header views from item. fromNet is false for the cached browser item and true once
	 * the server data is loaded; only the share button depends on it. Listeners are set again on
	 * each call, so calling twice is harmless.
	 */
	private void updateView(boolean fromNet) {
		mButDown.setVisibility(item.GetEnabledownload() ? View.VISIBLE : View.GONE);
		mButDown.setOnClickListener(mDownAllListener);
		starBt.setText(item.GetAvgstar());
		// IsAdded returns the favorite's position, or a negative value when the course is not a
		// favorite.
		if (CMFavorites.GetInstance().IsAdded(item.GetFlag(), item.GetID()) >= 0) {
			mButFavorite.setSelected(true);
		} else {
			mButFavorite.setSelected(false);
		}
		mButFavorite.setOnClickListener(mFavoriteListener);
		
		mButshare.setVisibility(fromNet ? View.VISIBLE : View.GONE);
		mButshare.setOnClickListener(mShareListener);
		
		TextView text = (TextView) getView().findViewById(R.id.course_title);
		text.setText(item.GetTitle());

        String sTmp=new String();
		TextView tv=(TextView)getView().findViewById(R.id.vc);
		// The view count is formatted into the pvl template as a string.
		tv.setText(String.format(getString(R.string.pvl), item.GetVC()+""));

		TextView tv2=(TextView)getView().findViewById(R.id.credit);
		sTmp = getString(R.string.credit) + item.GetCommentcount();
		tv2.setText(sTmp);
		
		ImageView bk=(ImageView)getView().findViewById(R.id.leftimage);
		WebImageCache.getInstance().loadBitmap(bk,item.GetThumbs(), R.drawable.image_defcoursebig);
		
		// mButPv is assigned only here, so the like callbacks and loadUPdata rely on updateView
		// having run at least once.
		mButPv = (Button) getView().findViewById(R.id.like);
		int visiable = item.GetEnablerating() ? View.VISIBLE : View.GONE;
		mButPv.setVisibility(visiable);
		mButPv.setOnClickListener(mValueListener);
	}

	/**
	 * Marks the first coursewareCount entries for download with flag 1, then queues the whole
	 * course; an Append result of -1 means the queue refused it.
	 */
	public void startDownload(int coursewareCount) {
		CMCourseDownload downloader = CMCourseDownload.GetInstance();
		for(int i=0; i< coursewareCount; i++){
			mCourseInfo.SetCoursewareFlag(i, 1);
		}
		int nTaskID = downloader.Append(mCourseInfo);
		if (-1 == nTaskID){		
			Toast.makeText(getActivity(), getText(R.string.adddownfail).toString(), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getActivity(), getText(R.string.adddownsucc).toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private Button mButPv;
	private Button mButDown;
	/**
	 * Only acts when the course has courseware and a current courseware index (>= 0) is set; pos
	 * ends equal to count when no id matches, and then nothing is opened.
	 */
	View.OnClickListener mCurPlayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCourseInfo != null) {
				int count = mCourseInfo.size();
				if (count > 0) {
					TCoursewareItem item = new TCoursewareItem();
					// location in current courseware index file or not
					if (mCourseInfo.GetCurrentCoursewareIndex() >= 0) {
						int pos = 0;
						for (pos = 0; pos < count; pos++) {
							TCoursewareItem tmpitem = mCourseInfo.get(pos);
							if (tmpitem.GetID().equalsIgnoreCase(item.GetID())) {
								break;
							}
						}

						if (pos != count) {
							CMGlobal gl = CMGlobal.getInstance();
							gl.NavgateItem(getActivity(), item, pos);
						}
					}
				}
			}
		}
	};

	@Override
	public void OnRating(int nNewRating, int Result) {
		if (getView() == null) return;
		if(Result == 0){
			toastStr = getString(R.string.ratingsuccess);
		}else if(Result == -14){
			toastStr = getString(R.string.duplicaterating);
		} else if(Result == 8){
			toastStr = String.format(getString(R.string.networkerr), getString(R.string.like));
			mButPv.setSelected(false);
			mButPv.setEnabled(true);
		}else {
			mButPv.setSelected(false);
			mButPv.setEnabled(true);
		}
		
		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null) return;
		cancelWait();
		if (Result == 0 ||
				Result == 4) {
			toastStr = null;
			loadUPdata(false);
			
			// getItem creates the page if it does not exist yet, so this call can add the comment
			// page to the cache.
			Fragment fragment = mAdapter.getItem(1);
			if(fragment != null && fragment instanceof CMCommentFragment){
				if(fragment.getArguments() != null)
					((CMCommentFragment)fragment).updateStatue(item.GetID(), item.GetFlag(), item.GetEnablecomment());
			}
			
			mAdapter.LoadCourseInfo(mCourseInfo);
		} else if (Result == -17) {
			
			mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
			.setContentText(getString(R.string.nopowercourse))
			.setConfirmText(getString(R.string.OK))
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					finish();
				}
			});
			mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			mAlertDialog.show();
		}
		
		showCallbackMsg(Result);
	}

	/**
	 * Labels for star levels 1 to 5, indexed by level minus one.
	 */
	private static final int[] STAR_LEVELS = {R.string.star_msg_1, R.string.star_msg_2, R.string.star_msg_3, 
		R.string.star_msg_4, R.string.star_msg_5};
	/**
	 * Star picked in the dialog but not yet confirmed; reset to 0 each time the dialog refreshes.
	 */
	private int myStar;
	
	View.OnClickListener mFavoriteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A position of 0 or more means the course is saved, so the click removes it;
			// otherwise it is added, and AddFavorite's 0, 1 and 2 map to failed, added and already
			// present. Only a successful add or remove changes the button state.
			int pos = CMFavorites.GetInstance().IsAdded(item.GetFlag(), item.GetID());
			if (pos >= 0) {
				if (CMFavorites.GetInstance().RemoveItem(pos) == true) {
					Toast.makeText(getActivity(), getString(R.string.unfavoritesuccess), Toast.LENGTH_SHORT).show();
					mButFavorite.setSelected(false);
				} else {
					Toast.makeText(getActivity(), getString(R.string.unfavoritefailed), Toast.LENGTH_SHORT).show();
				}
			} else {
				int state = CMFavorites.GetInstance().AddFavorite(item);
				if(state == 0){
					Toast.makeText(getActivity(), getString(R.string.favoritefail), Toast.LENGTH_SHORT).show();
				}else if(state == 1){
					Toast.makeText(getActivity(), getString(R.string.favoritesuccess), Toast.LENGTH_SHORT).show();
					mButFavorite.setSelected(true);
				}else if(state == 2){
					Toast.makeText(getActivity(), getString(R.string.favoritehave), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	View.OnClickListener mValueListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is selected and disabled before the request so it cannot be pressed
			// twice; OnRating enables it again on failure. When offline a network-error toast is
			// also shown.
			CMGeneral general = new CMGeneral();
			if (general.IsOffline()) {
				Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.like)), Toast.LENGTH_SHORT).show();
			}
			mButPv.setSelected(true);
			mButPv.setEnabled(false);
			if (mCourseInfo != null) {
				mHandler.Rating(item.GetID());
			}
		}
	};
	
	View.OnClickListener mCommentListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCourseInfo != null) {
				// Request code 1 ties the result to the case handled in onFragmentResult.
				CMCommentFragment comment = CMCommentFragment.newInstance(item.GetTitle(), item.GetID(), item.GetFlag(), "", item.GetEnablecomment());
				((BaseActivity)getActivity()).startDialogFragmentForResult(comment, 1, CMCourseInfoFragment.this);
			}
		}
	};
	
	View.OnClickListener mDownAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Nothing happens for a course with no courseware. CurrentType 3 downloads at once, 0
			// shows a network error, and any other value asks first. The default label comes
			// before case 0, but Java matches case labels by value, so 0 still reaches its own
			// case.
			if(mCourseInfo != null){
				final int count = mCourseInfo.size();
				if (count > 0) {
					switch (CMGlobal.getInstance().CurrentType()) {
						case 3:
						{
							startDownload(count);
						}
						break;
						default:
						{
							SweetAlertDialog sAlertDialog = new SweetAlertDialog(getActivity())
							.setTitleText(R.string.course_download_hint)
							.setContentText(R.string.course_download_hint2)
							.setCancelText(R.string.course_download_waiting_wifi)
							.setConfirmText(getString(R.string.course_download_now))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									if(sweetAlertDialog !=null && sweetAlertDialog.isShowing()){
										sweetAlertDialog.dismiss();
									}
									startDownload(count);
								}
							})
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									if(sweetAlertDialog !=null && sweetAlertDialog.isShowing()){
										sweetAlertDialog.dismiss();
									}
								}
							});
							sAlertDialog.show();
						}
						break;
						case 0:
							Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
							break;
					}
				} 
			}
		}
	};

	View.OnClickListener mShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The check keeps a second show call off a dialog that is already open.
			if(!shareDialog.isShowing()){
				shareDialog.show();
			}
		}
	};

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 1:
			if(resultCode == Activity.RESULT_OK && data != null) {
				int count = data.getIntExtra("commentCount", 0);
				
				item.SetCommentcount(item.GetCommentcount()+count);
				item.Update();
			}
		break;
		}		
	}

	/**
	 * Pager adapter for the course tabs. Tab count and titles come from a string-resource array;
	 * position 0 is the course-info page and every other position a comment page. It is also the
	 * listener for star rating results.
	 */
	class MyAdapter extends FragmentPagerAdapter implements IMCommon.IMRatingListener {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private List<Integer> list = new ArrayList<Integer>();
		public MyAdapter(FragmentManager fm) {
			super(fm);
			// Each array entry is a string resource id, read with 0 as the fallback, and the
			// TypedArray is recycled once read.
			TypedArray array = getResources().obtainTypedArray(R.array.courseinfo_detail_comment);
			for (int num=0; num<array.length();num++){
				list.add(array.getResourceId(num, 0));
			}
			array.recycle();
		}

		public void LoadCourseInfo(CMCourseInfo mCourseInfo) {
			// The size check means the info page is loaded only once the list has at least two
			// slots; getItem(0) then creates the info page if that slot is still empty.
			if (mFragments.size()>1) {
				((CMCourseInfoInnerFragment)getItem(0)).LoadCourseInfo(mCourseInfo, item.GetDescription(), item.GetExerciseID());
			}
		}

		/**
		 * Builds a page from the current item, so a comment page made before the course loads gets
		 * the cached item's id and flag until OnUpdateDataFinish updates it.
		 */
		private Fragment newItem(int position) {
			Fragment fg = null;
			if (position == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("desc", item.GetDescription());
				fg = CMCourseInfoInnerFragment.newInstance();
			} else {
				fg = CMCommentFragment.newInstance("", item.GetID(), item.GetFlag(), "", item.GetEnablecomment(), false);
			}
			return fg;
		}

		// Pages are created once and cached by position.
		@Override
		public Fragment getItem(int position) {
			// Missing slots are padded with null first, so set never goes past the end; a first
			// call with position 1 leaves slot 0 null and fills slot 1.
			Fragment f;
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(list.get(position));
		}

		@Override
		public void OnRating(int nNewRating, int Result) {
			if (getView() == null) return;
			cancelWait();
			if(Result == 0){
				toastStr = getString(R.string.addstarsuccess);
				loadUPdata(true);
			}else if(Result == -39){//评星重复不能评星
				toastStr = getString(R.string.readdstarfailed);
			}else if(Result == -14 ){
				toastStr = getString(R.string.duplicaterating);
			} else if(Result == 8){
				toastStr = String.format(getString(R.string.networkerr), getString(R.string.like));
				mButPv.setSelected(false);
				mButPv.setEnabled(true);
			}else {
				mButPv.setSelected(false);
				mButPv.setEnabled(true);
			}
			
			showCallbackMsg(Result);
		}
	}

	/**
	 * Course-info page: description text with an expand button, a start-exercise button, and the
	 * list of courseware that opens an item on tap. Data given before its view exists is kept in
	 * the pending fields and applied in onActivityCreated.
	 */
	public static class CMCourseInfoInnerFragment extends PageFragment implements
			View.OnClickListener {
		private ListViewNoScroll mListCourseware = null;
		private CourseInfoAdapter mCourseInfoAdapter = null;
		private TextView descView = null;
		private Button spreadBt = null;
		private Button startExer = null;
		private FrameLayout spreadLayout;
		/**
		 * Exercise id from the last load; the start button is shown only when it is not empty.
		 */
		private String eid = null;
		private CMCourseInfo mPendingInfo = null;
		private String mPendingDesc = null;
		private String mPendingExerciseID = null;
		
		public static CMCourseInfoInnerFragment newInstance(){
			CMCourseInfoInnerFragment infoInnerFragment = new CMCourseInfoInnerFragment();
			return infoInnerFragment;
		}

		public void LoadCourseInfo(CMCourseInfo mCourseInfo, String desc, String exerciseID) {
			// A course that comes before this page has its view is shown when it has.
			if (getView() == null) {
				// Only the last call before the view exists is kept; an earlier pending course is
				// replaced.
				mPendingInfo = mCourseInfo;
				mPendingDesc = desc;
				mPendingExerciseID = exerciseID;
				return;
			}
			mCourseInfoAdapter.LoadCourseInfo(mCourseInfo);
			descView.setText(desc);
			eid = exerciseID;
			if(TextUtils.isEmpty(eid)){
				startExer.setVisibility(View.GONE);
			}else {
				startExer.setVisibility(View.VISIBLE);
			}
			
			// Line count is only known after the text is laid out, so the check runs in a posted
			// task. More than four lines are clamped to four with an ellipsis and the expand
			// control is shown.
			descView.post(new Runnable() {
				
				@Override
				public void run() {
					if(descView.getLineCount()>4){
						descView.setEllipsize(TextUtils.TruncateAt.END);
						descView.setMaxLines(4);
						spreadLayout.setVisibility(View.VISIBLE);
					}else {
						spreadLayout.setVisibility(View.GONE);
					}
					
				}
			});
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View v = inflater.inflate(R.layout.courseinfo_detail, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			mListCourseware = (ListViewNoScroll) getView().findViewById(R.id.listcourseware);
			descView = (TextView) getView().findViewById(R.id.description);
			spreadLayout = (FrameLayout) getView().findViewById(R.id.spread_contain);
			spreadBt = (Button) getView().findViewById(R.id.spread_bt);
			startExer = (Button) getView().findViewById(R.id.start_exercise);

			startExer.setOnClickListener(this);
			spreadBt.setOnClickListener(this);
			if (mCourseInfoAdapter == null) {
				mCourseInfoAdapter = new CourseInfoAdapter(getActivity());
			}
			mListCourseware.setAdapter(mCourseInfoAdapter);
			mListCourseware.setOnItemClickListener(mCourseInfoAdapter);
			// Applies a course that arrived before the view existed, then clears it so a later
			// view rebuild does not load it again.
			if (mPendingInfo != null) {
				LoadCourseInfo(mPendingInfo, mPendingDesc, mPendingExerciseID);
				mPendingInfo = null;
			}
		}
		

		@Override
		public void onDestroyView() {
			// The adapter is detached from the list before the view goes away, and the list field
			// is cleared.
			if (mListCourseware != null) {
				mListCourseware.setAdapter(null);
				mListCourseware = null;
			}
			super.onDestroyView();
		}
		
		@Override
		protected void onSelected() {
		}
		
		/**
		 * List adapter over the courseware of one CMCourseInfo; it shows no rows until
		 * LoadCourseInfo is called, and it also opens the tapped item.
		 */
		public class CourseInfoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

			private LayoutInflater mInflater = null;
			private CMCourseInfo mCourseInfo = null;
			private Context mContext = null;

			public CourseInfoAdapter(Context c) {
				mContext = c;
				mInflater = LayoutInflater.from(c);
			}

			public void LoadCourseInfo(CMCourseInfo info) {
				mCourseInfo = info;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				// No course yet means an empty list.
				return (mCourseInfo == null) ? 0 : mCourseInfo.size();
			}

			@Override
			public Object getItem(int position) {
				return mCourseInfo.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			class ViewHolder {
				ImageView right;
				ImageView left;
				TextView title;
				TextView textlearned;
				
				TextView time;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CourseInfoAdapter.ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.li_courseinfo, null);
					holder = new CourseInfoAdapter.ViewHolder();
					holder.right = (ImageView) convertView.findViewById(R.id.rightimage);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.textlearned = (TextView) convertView.findViewById(R.id.textlearn);
					holder.left = (ImageView)convertView.findViewById(R.id.leftimage);
					convertView.setTag(holder);
				} else {
					holder = (CourseInfoAdapter.ViewHolder) convertView.getTag();
				}

				// Learned items get a label; the label is cleared otherwise, because recycled rows
				// keep old text.
				TCoursewareItem item = mCourseInfo.get(position);
				if(item.GetIsLearned()){
					holder.textlearned.setText(getString(R.string.courese_learned));
				}else{
					holder.textlearned.setText("");
				}
				// The icon is picked by substring in order, so a type containing both "text" and
				// "audio" gets the text icon, and anything with neither gets the video icon.
				String sType = item.GetType();
				if(sType.contains("text")){
					WebImageCache.getInstance().loadBitmap(holder.right,null, R.drawable.ic_coursetext);
				}else if(sType.contains("audio")){
					WebImageCache.getInstance().loadBitmap(holder.right,null, R.drawable.ic_courseaudio);
				}else{
					WebImageCache.getInstance().loadBitmap(holder.right,null, R.drawable.ic_coursevideo);
				}
				holder.title.setText(item.GetTitle());
				return convertView;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mCourseInfo != null) {
					// Header rows count in the list position, so they are subtracted to get the
					// courseware index.
					int pos = position - ((ListView) parent).getHeaderViewsCount();
					TCoursewareItem item = mCourseInfo.get(pos);
					if (item != null) {
						CMGlobal gl = CMGlobal.getInstance();
						gl.NavgateItem(mContext, item, pos);
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Expanding removes the ellipsis and the line limit and hides the expand control;
				// nothing collapses the text again.
				case R.id.spread_bt: {
					descView.setEllipsize(null);
					descView.setMaxLines(Integer.MAX_VALUE);
					spreadLayout.setVisibility(View.GONE);
				} break;	
				// Opens the exercise page for the exercise id kept by the last load.
				case R.id.start_exercise:{
					BaseFragment fragment = CMSurveyMedelFragment.newInstance(1, 2,
							eid, null, false);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}break;
			}
		}
	}
}
