/*
 * Hosts the chat list and the group list as two pager pages, kept in step with a two-button title
 * RadioGroup. The mode argument, fixed in onCreate, chooses browsing or sharing. Browsing gets a
 * "+" menu to create a group or search for one to join. Sharing has no menu and closes when the
 * share search returns RESULT_OK. Pages call goSearchAnim to slide the title bar away before
 * opening their search. They also register themselves in currentInnerFragment so selectFirstOfList
 * can reach them.
 */
package com.soldenor.mlplayer.hudong;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.util.ArrayList;

/**
 * 互动：会话列表与群组列表两页。mode 0 为浏览（打开会话、创建/加入群组）；mode 1 为分享，
 * 参数中带有分享内容（image、desc|question、title|name、sid、flag、model...），选中的会话接收分享。
 * 两个列表页从本Fragment的参数中读取mode与分享内容。
 */
public class CMInteractiveFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener {

	/** Request code of the share search (see CMChatListFragment). */
	private static final int REQUEST_SEARCH = 1;

	/** The page shown now; pages set it when they become visible. */
	public BaseFragment currentInnerFragment = null;

	private ViewPagerCustom mViewPager = null;
	private RadioGroup mTitleGroup = null;
	private MyAdapter mAdapter = null;
	private PopupWindow mAddPop = null;
	/**
	 * Read once from the arguments in onCreate; 0 when absent.
	 */
	private int mode = 0;

	/**
	 * Run after the title bar has finished sliding away, or at once when there is no bar.
	 */
	public interface OnSearchClick {
		void searchClick();
	}

	/**
	 * shareArgs (may be null) is copied and "mode" added; mode 1 shares its content.
	 */
	public static CMInteractiveFragment newInstance(int mode, Bundle shareArgs) {
		CMInteractiveFragment f = new CMInteractiveFragment();
		// The caller's bundle is copied, so adding "mode" leaves it unchanged.
		Bundle bd = shareArgs == null ? new Bundle() : new Bundle(shareArgs);
		bd.putInt("mode", mode);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null here; newInstance always sets it.
		mode = getArguments().getInt("mode", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_interaction, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In CMMainUI the left button is hidden; elsewhere it goes back.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

		// Only browse mode gets the "+" button.
		if (mode == 0) {
			setRightNaviImg(R.drawable.top_but_interadd);
			setRightOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddPop(v);
				}
			});
		} else {
			setRightNaviNone();
		}

		// 标题栏为“会话/群组”切换
		setGroupTitle();
		mTitleGroup = (RadioGroup) getView().findViewById(R.id.radiogroupmessage);
		setRadioGroupListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than titleotheradiobutton means page 0. The current-item check
				// stops a pager-driven change from setting the page again.
				int page = checkedId == R.id.titleotheradiobutton ? 1 : 0;
				if (mViewPager != null && mViewPager.getCurrentItem() != page) {
					mViewPager.setCurrentItem(page);
				}
			}
		});

		// The adapter outlives the view and uses the child fragment manager, so both pages belong
		// to this fragment.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(getChildFragmentManager());
		}
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentLayout);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pager to radio sync. setChecked fires onCheckedChanged, which finds the pager
				// already on that page and stops, so the two listeners do not loop.
				int id = position == 1 ? R.id.titleotheradiobutton : R.id.titleradiobutton;
				if (mTitleGroup.getCheckedRadioButtonId() != id) {
					((RadioButton) mTitleGroup.findViewById(id)).setChecked(true);
				}
			}
		});
		((RadioButton) mTitleGroup.findViewById(R.id.titleradiobutton)).setChecked(true);
	}

	@Override
	public void onDestroyView() {
		if (mAddPop != null && mAddPop.isShowing()) {
			// A menu still showing is closed so it does not outlive the view.
			mAddPop.dismiss();
		}
		if (mViewPager != null) {
			// The pager's adapter is detached because the adapter is kept for the next view.
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		super.onDestroyView();
	}

	@Override
	public void selectFirstOfList() {
		// Does nothing until a page has registered itself.
		if (currentInnerFragment != null) {
			currentInnerFragment.selectFirstOfList();
		}
	}

	/**
	 * The "+" menu: create a group, or look for a group to join.
	 */
	private void showAddPop(View anchor) {
		// The menu is built once and reused.
		if (mAddPop == null) {
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop_new_addgroup, null);
			v.findViewById(R.id.createGroupButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each menu action closes the menu before pushing its screen.
					mAddPop.dismiss();
					((BaseActivity) getActivity()).PushFragmentToDetails(CMGroupCreateFragment.newInstance());
				}
			});
			v.findViewById(R.id.joinGroupButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAddPop.dismiss();
					((BaseActivity) getActivity()).PushFragmentToDialogs(CMInteractiveSearchFragment.newInstance(0, null));
				}
			});
			mAddPop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mAddPop.setOutsideTouchable(true);
			// Focusable, so the menu takes key events while it is open.
			mAddPop.setFocusable(true);
			// A background lets outside touches and back close the menu.
			mAddPop.setBackgroundDrawable(new ColorDrawable(0));
		}
		// Shown just below the button that was tapped.
		mAddPop.showAsDropDown(anchor);
	}

	/**
	 * Slides the title bar away, then lets the page open its search screen; the bar is back in
	 * place when the search closes.
	 */
	public void goSearchAnim(final OnSearchClick listener) {
		// Without a view or title bar, the listener runs at once with no animation.
		final View titleBar = getView() == null ? null : getView().findViewById(R.id.titlebar);
		if (titleBar == null) {
			if (listener != null) {
				listener.searchClick();
			}
			return;
		}
		// Example: a 48-pixel bar moves from 0 to -48 over 200 ms. clearAnimation at the end drops
		// the translation, so the bar is back at its laid-out place.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -titleBar.getHeight());
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				titleBar.clearAnimation();
				// The fragment may have been detached during the animation; then no search is
				// opened.
				if (listener != null && getActivity() != null) {
					listener.searchClick();
				}
			}
		});
		titleBar.startAnimation(anim);
	}

	/**
	 * The share search reports RESULT_OK once it handed the content to a chat; this share screen
	 * is then done.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only the share mode closes itself; browse mode ignores the result.
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && mode != 0) {
			finish();
		}
	}

	private class MyAdapter extends FragmentPagerAdapter {
		/**
		 * Caches each page so getItem creates it once and returns the same instance later.
		 */
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Example: if position 1 is asked for first, the list grows to [null, null] and slot 1
			// is filled with the group list.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			Fragment f = mFragments.get(position);
			if (f == null) {
				if (position == 0) {
					f = CMChatListFragment.newInstance();
				} else {
					f = CMGroupListFragment.newInstance();
				}
				mFragments.set(position, f);
			}
			return f;
		}

		@Override
		public int getCount() {
			// Always two pages, matching the two title buttons.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page 0 is titled with the message string and page 1 with the group string.
			return getString(position == 0 ? R.string.message : R.string.group);
		}
	}
}
