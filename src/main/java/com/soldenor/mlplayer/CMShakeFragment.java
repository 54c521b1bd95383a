/*
 * Shake entry page: shaking while online plays a sound, runs a two-phase split animation and, 1.5
 * seconds later, pushes a CMShakeCourseFragment to show course results. The title comes from the
 * "title" argument. The fragment is also the update listener of its own CMShake request, and on a
 * successful result it opens that request's first item, or shows a toast when there is none. Shake
 * detection is started in onResume and stopped in onPause and onStop.
 */
package com.soldenor.mlplayer;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMShake;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.ShakeListener;

public class CMShakeFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {

	private ShakeListener mShakeListerner;
	/**
	 * Request handler built with this fragment as its listener; onPause cancels it.
	 */
	CMShake cmshake = new CMShake(this);

	/**
	 * The bundle may carry a "title" string, which onActivityCreated reads.
	 */
	public static CMShakeFragment newInstance(Bundle bd) {
		CMShakeFragment f = new CMShakeFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_mcmshake, container, false);

		return v;
	}

	private LinearLayout animone;
	private LinearLayout animtwo;

	private Animation mAnimation_down;
	private Animation mAnimation_one;
	private Animation mAnimation_two;
	private Animation mAnimation_up;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
		// A missing or empty title falls back to the ymove string resource.
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.ymove);
		} else {
			setTitle(mTitle);
		}
		setLeftBack();
		setRightNaviNone();

		mAnimation_down = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_down);
		mAnimation_down.setFillAfter(false);
		mAnimation_up = AnimationUtils
				.loadAnimation(getActivity(), R.anim.y_translate_up);
		mAnimation_up.setFillAfter(false);
		mAnimation_one = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_one);
		// The end of this animation hides both layouts.
		mAnimation_one.setAnimationListener(animListener);
		mAnimation_one.setFillAfter(false);
		mAnimation_two = AnimationUtils.loadAnimation(getActivity(),
				R.anim.y_translate_two);
		mAnimation_two.setFillAfter(false);

		// Here the layouts come from this fragment's own view.
		animone = (LinearLayout) getView().findViewById(R.id.animation_one);
		animtwo = (LinearLayout) getView().findViewById(R.id.animation_two);
		new CMGeneral();
		mShakeListerner = new ShakeListener(getActivity());
		mShakeListerner.setOnShakeListener(new Shake());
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
	public void onResume() {
		super.onResume();
		if (null != mShakeListerner) {
			mShakeListerner.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != mShakeListerner) {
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

	class Shake implements ShakeListener.OnShakeListener {
		SoundPool pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 6);
		int sourceid = pool.load(getActivity(), R.raw.glass, 0);

		@Override
		public boolean onShake() {
			boolean b = false;
			CMGeneral gl = new CMGeneral();
			// When offline, the shake is ignored and false is returned.
			if (!gl.IsOffline()) {
				mShakeListerner.stop();
				pool.play(sourceid, (float) 0.1, (float) 0.1, 0, 0, 1);
				mShakeListerner.stop();
				pool.play(sourceid, (float) 0.1, (float) 0.1, 0, 0, 1);
				animone.clearAnimation();
				animtwo.clearAnimation();
				animone.setVisibility(LinearLayout.VISIBLE);
				animtwo.setVisibility(LinearLayout.VISIBLE);
				animone.startAnimation(mAnimation_down);
				animtwo.startAnimation(mAnimation_up);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Both delayed runnables check getView, because the view can be destroyed
						// during the 1000 ms or 500 ms wait.
						if (getView() == null)
							return;
						animone.clearAnimation();
						animtwo.clearAnimation();
						animone.startAnimation(mAnimation_one);
						animtwo.startAnimation(mAnimation_two);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (getView() == null)
									return;
								// At 1500 ms after the shake, the course result page opens; shake
								// detection stays stopped until onResume runs again.
								CMShakeCourseFragment f = CMShakeCourseFragment
										.newInstance();
								BaseActivity a = (BaseActivity) getActivity();
								a.PushFragmentToDetails(f);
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
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Results 0 and 4 count as success, and other results are ignored. The first item is
		// opened with the argument -2, or the courseyaop toast is shown when there is no item.
		if (Result == 0 || Result == 4) {

			TBrowserItem item = cmshake.get(0);
			mShakeListerner.stop();
			if (item != null) {
				CMGlobal.getInstance().NavgateItem(getActivity(), item,
						-2);
			} else
				Toast.makeText(getActivity(),
						getString(R.string.courseyaop), Toast.LENGTH_SHORT)
						.show();
		}
	}
}
