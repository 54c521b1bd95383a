/*
 * Shows a list of course items fetched by a shake request, and lets the phone be shaken again to
 * fetch a new batch. onActivityCreated builds the adapter, the list, the animations and the shake
 * listener. A shake plays a sound and a two-phase split animation, then after 1.5 seconds either
 * cancels a running request or starts a new one through ShakeAdapter.LoadData. The adapter owns
 * the CMShake request and receives its finish callback, which hides the progress views, restarts
 * shake detection and reports errors. The shared cmshake field lets the lifecycle methods cancel a
 * pending request.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMShake;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.ListViewCustom;
import com.soldenor.mlplayer.ui.ShakeListener;

/**
 * 课表摇一摇
 */

public class CMShakeCourseFragment extends BaseFragment {
	/**
	 * Kept in the field for the life of the fragment instance, so items already loaded are shown
	 * again when the view is rebuilt, without a new request.
	 */
	private ShakeAdapter mShakeAdapter = null;
	private ListViewCustom mlistView = null;
	/**
	 * Set by LoadData from the adapter's content handler; it is null until the first load, which
	 * is why every use checks it first.
	 */
	private CMShake cmshake = null;

	private ShakeListener mShakeListerner;
	private Animation mAnimation_down;
	private Animation mAnimation_one;
	private Animation mAnimation_two;
	private Animation mAnimation_up;
	private LinearLayout animone = null;
	private LinearLayout animtwo = null;
	/**
	 * Progress layout shown from a shake until OnUpdateDataFinish hides it.
	 */
	private LinearLayout vibrater = null;

	public static CMShakeCourseFragment newInstance() {
		CMShakeCourseFragment f = new CMShakeCourseFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_shake_course, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.courseyao);
		setLeftBack();
		setRightNaviNone();
		// Only the first call creates the adapter; LoadData reads this outer field, so it must be
		// assigned before any load.
		if (mShakeAdapter == null)
			mShakeAdapter = new ShakeAdapter(getActivity(), "");
		mlistView = (ListViewCustom) getView().findViewById(R.id.list);
		mlistView.setAdapter(mShakeAdapter);
		mlistView.setOnItemClickListener(mClicklistener);
		mlistView.setEmptyView(getEmptyLayout(1));

		// Requests data only when the list is empty, as on first creation, and shows the wait
		// indicator that OnUpdateDataFinish cancels.
		if (mShakeAdapter.getCount() <= 0) {
			mShakeAdapter.LoadData();
			startWait();
		} 
		
		mAnimation_down = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_down);
		mAnimation_down.setFillAfter(false);
		mAnimation_up = AnimationUtils
				.loadAnimation(getActivity(), R.anim.y_translate_up);
		mAnimation_up.setFillAfter(false);
		mAnimation_one = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_one);
		// Only this second-phase animation carries the listener, and its end hides both layouts.
		mAnimation_one.setAnimationListener(animListener);
		mAnimation_one.setFillAfter(false);
		mAnimation_two = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_two);
		mAnimation_two.setFillAfter(false);

		// These layouts are looked up through the activity rather than this fragment's own view.
		animone = (LinearLayout) getActivity().findViewById(R.id.animation_one);
		animtwo = (LinearLayout) getActivity().findViewById(R.id.animation_two);
		vibrater = (LinearLayout) getActivity().findViewById(R.id.vibrater);
		mShakeListerner = new ShakeListener(getActivity());
		mShakeListerner.setOnShakeListener(new Shake());
		getEmptyLayout(1).setVisibility(View.GONE);
	}

	@Override
	protected void emptyRefresh() {  //空页面点击重新刷新
		// Starts a new request before the base class handles the empty-page refresh.
		mShakeAdapter.LoadData();
		super.emptyRefresh();
	}

	class Shake implements ShakeListener.OnShakeListener {
		/**
		 * Pool with at most 10 streams on the system stream; the glass sound is loaded once, when
		 * this callback object is built in onActivityCreated.
		 */
		SoundPool pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 6);
		int sourceid = pool.load(getActivity(), R.raw.glass, 0);

		@Override
		public boolean onShake() {
			boolean b = false;
			CMGeneral gl = new CMGeneral();
			// When offline, the shake is ignored and false is returned.
			if (!gl.IsOffline()) {

				// Stops detection so the sequence cannot retrigger itself; OnUpdateDataFinish is
				// where it is started again.
				mShakeListerner.stop();
				// Plays at 0.1 volume on both channels, with priority 0, no loop and normal rate.
				pool.play(sourceid, (float) 0.1, (float) 0.1, 0, 0, 1);
				animone.clearAnimation();
				animtwo.clearAnimation();
				vibrater.setVisibility(View.VISIBLE);
				animone.setVisibility(LinearLayout.VISIBLE);
				animtwo.setVisibility(LinearLayout.VISIBLE);
				animone.startAnimation(mAnimation_down);
				animtwo.startAnimation(mAnimation_up);
				// Timeline: down/up start at 0 ms, one/two at 1000 ms, and the request step runs
				// at 1500 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						animone.clearAnimation();
						animtwo.clearAnimation();
						animone.startAnimation(mAnimation_one);
						animtwo.startAnimation(mAnimation_two);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (cmshake != null && mShakeAdapter != null) {

									// A shake while a request is still running cancels that
									// request instead of issuing another.
									if (cmshake.IsRunning()) {
										cmshake.Cancel();
									} else {
										mShakeAdapter.LoadData();
									}
								}

							}
						}, 500);

					}
				}, 1000);
				b = true;
			}
			return b;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShakeListerner != null) {
			mShakeListerner.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mShakeListerner != null) {
			mShakeListerner.stop();
		}
		if (cmshake != null) {
			cmshake.Cancel();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter before the view goes away, because the adapter itself outlives the
		// view in its field.
		if (mlistView != null) {
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
		if (cmshake != null) {
			cmshake.Cancel();
		}
		if (mShakeListerner != null) {
			mShakeListerner.stop();
		}
	}

	Animation.AnimationListener animListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animone.setVisibility(View.GONE);
			animtwo.setVisibility(View.GONE);
		}
	};

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long arg3) {
			if (null != mShakeAdapter) {
				// Stops shaking and pops back to the main shake page, then hands the tapped item,
				// read from the list's adapter at the clicked position, to SelectItem.
				mShakeListerner.stop();
				BaseActivity activity = (BaseActivity) getActivity();
				activity.PopFragments();// 返回摇一摇主页面
				mShakeAdapter.SelectItem((TBrowserItem) mlistView.getAdapter()
						.getItem(position));
			}
		}
	};

	private class ShakeAdapter extends ItemAdapter implements
			IMCommon.IMUpdateDataListener {

		public ShakeAdapter(Context c, String str) {
			super(c, str);
		}

		public void LoadData() {
			// Creates the CMShake once, with this adapter as its update listener, and reuses it
			// for every later load.
			if (mShakeAdapter.mContenthandler == null) {
				mShakeAdapter.mContenthandler = new CMShake(this);
			}
			cmshake = (CMShake) mShakeAdapter.mContenthandler;
			cmshake.Request();
			this.notifyDataSetChanged();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The callback can arrive after the view is destroyed; in that case nothing is
			// touched.
			if (CMShakeCourseFragment.this.getView() == null)
				return;
			cancelWait();
			vibrater.setVisibility(View.GONE);
			mShakeListerner.start();
			mShakeAdapter.notifyDataSetChanged();
			// Results 0 and 4 count as success, and only 4 with an empty list shows the
			// empty-category toast: Result 4 with 0 items shows the toast, while Result 0 with 0
			// items stays silent. Any other result shows the network error toast.
			if (Result == 0 || Result == 4) {
				if (mShakeAdapter != null && mShakeAdapter.getCount() <= 0
						&& Result == 4) {
					Toast.makeText(getActivity(),
							getString(R.string.category_empty),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.networkerr), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

}
