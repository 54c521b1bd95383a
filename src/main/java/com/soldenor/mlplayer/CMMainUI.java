/*
 * Main screen: one pager page per top category, chosen from a hand-built tab bar, plus a side
 * drawer menu. initTabs fills the parallel lists mTabs and mTypes, and the pager, tab clicks and
 * back handling all index pages by that tab position. It wires shared singletons to this screen:
 * the static shake listener, the side-menu data sources and the chat list listener. mDestroyed,
 * set in onDestroy, keeps late callbacks away from a closed screen. Setup ends by passing any
 * stored MOA link or push command to openSavedTarget.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.ui.DrawerLayoutCustom;
import com.soldenor.mlplayer.ui.ShakeListener;
import com.soldenor.mlplayer.ui.ViewPagerCustom;

import java.util.ArrayList;

/**
 * 主界面：底部选项卡来自顶级分类（CMCategory.GetTopItem），每个选项卡是分类类型对应的Fragment；
 * 左侧抽屉为个人菜单（MainMenuFragment）。登录后的启动工作（新内容服务、保存的推送、MOA跳转、
 * 摇一摇监听、聊天连接）也在这里完成。
 */
public class CMMainUI extends BaseActivity implements CMChatList.IMChatListListener {

	/**
	 * Shared shake listener. The course browser starts it while its tab shows and the settings
	 * screen starts or stops it with the shake option; a shake opens the shake-course screen.
	 */
	public static ShakeListener mShakeListerner = null;

	/** Two back presses within this many ms leave the app. */
	private static final long EXIT_INTERVAL = 2000;

	private DrawerLayoutCustom mDrawer = null;
	private ViewPagerCustom mViewPager = null;
	private LinearLayout mTabBar = null;
	private TextView mUnreadView = null;		// 互动选项卡上的未读消息数
	private MainMenuFragment mMenuFragment = null;
	private MainAdapter mAdapter = null;
	/**
	 * mTabs and mTypes are parallel: index i is tab i, pager page i and the type read by
	 * newTabFragment(i).
	 */
	private final ArrayList<RadioButton> mTabs = new ArrayList<RadioButton>();
	private final ArrayList<String> mTypes = new ArrayList<String>();	// 每个选项卡对应的顶级分类类型
	/**
	 * Page of the last selectTab call; onBackPressed asks that page first.
	 */
	private int mCurTab = 0;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always toast.
	 */
	private long mExitTime = 0;
	private boolean mDestroyed = false;
	/**
	 * Kept so onShake and onDestroy reach this screen's listener even after the static field
	 * changes.
	 */
	private ShakeListener mOwnShake = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_main);

		CMGlobal.getScreenSize();
		CMGlobal.getCurrLang();

		mDrawer = (DrawerLayoutCustom) findViewById(R.id.mainLayout);
		mViewPager = (ViewPagerCustom) findViewById(R.id.container);
		mTabBar = (LinearLayout) findViewById(R.id.botomradio);

		// 左侧个人菜单
		mMenuFragment = new MainMenuFragment();
		// The menu fragment is added here; onDrawerOpened and mMenuUpdater refresh it only once
		// its view exists.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu, mMenuFragment).commit();
		mDrawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Counts may have changed while the menu was closed (downloads, favourites).
				if (mMenuFragment.getView() != null) {
					mMenuFragment.updateView();
					mMenuFragment.updateUndo();
				}
			}
		});

		// Must run before the adapter is built, because getCount reads mTypes and the offscreen
		// limit comes from it.
		initTabs();

		mAdapter = new MainAdapter(getSupportFragmentManager());
		// Swipe paging is off, so pages change only through the tab bar.
		mViewPager.setSwipable(false);
		// A limit equal to the page count keeps every page alive once created, so switching tabs
		// never destroys one.
		mViewPager.setOffscreenPageLimit(mAdapter.getCount());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// onPageSelected does not fire for the starting page, so tab 0 is checked by hand.
		selectTab(0);

		// 摇一摇：打开摇课程界面
		mOwnShake = new ShakeListener(this);
		mShakeListerner = mOwnShake;
		mShakeListerner.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public boolean onShake() {
				// Returning false leaves the shake unhandled when offline or when the shake
				// setting is off.
				if (new CMGeneral().IsOffline() || !CMSettings.GetInstance().GetShake()) {
					return false;
				}
				// Stopped before the push, so a continued shake opens only one shake screen.
				mOwnShake.stop();
				PushFragmentToDetails(CMShakeCourseFragment.newInstance());
				return true;
			}
		});

		// 新内容提示服务
		if (CMSettings.GetInstance().GetNewContent()) {
			Intent service = new Intent();
			service.setClass(this, CMBackService.class);
			startService(service);
		}

		// 个人菜单：资料和待办来自服务器，收藏来自本地
		CMMyInfo.GetInstance().SetListener(mMenuUpdater, null);
		// Both requests report to mMenuUpdater, which refreshes the side menu when they finish.
		CMMyInfo.GetInstance().UpdateData();
		CMUnDone.GetInstance().SetListener(mMenuUpdater);
		CMUnDone.GetInstance().GetUnDone();
		CMFavorites.GetInstance().LoadFromDB();

		// 聊天：本界面显示未读数，连接在后台进行
		setInfoListener();
		// The listener is set first so the result of Load reaches onLoaded here.
		CMChatList.getInstance().Load();

		// Runs last, after the tabs and listeners exist, since it may open a details screen at
		// once.
		openSavedTarget();
	}

	/**
	 * Builds one tab per top category. The category type decides the page and the icon.
	 */
	private void initTabs() {
		CMCategory pCat = CMCategory.GetInstance();
		int count = pCat.TopItemCount();
		// Null items are skipped, so the tab index is mTypes.size() and can lag behind i. Example:
		// items home, null, course give tabs 0 and 1, with course on tab 1.
		for (int i = 0; i < count; i++) {
			CMCategoryItem item = pCat.GetTopItem(i);
			if (item == null) {
				continue;
			}
			String type = item.GetType() == null ? "" : item.GetType();
			final int tab = mTypes.size();
			mTypes.add(type);

			FrameLayout cell = new FrameLayout(this);
			// Width 0 with weight 1 splits the bar evenly between the tabs.
			cell.setLayoutParams(new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

			RadioButton button = new RadioButton(this);
			// The radio circle is hidden, leaving the text, icon and background.
			button.setButtonDrawable(android.R.color.transparent);
			button.setBackgroundResource(R.drawable.image_tab_bg);
			button.setGravity(Gravity.CENTER);
			button.setText(item.GetTitle());
			button.setTextSize(11);
			button.setCompoundDrawablesWithIntrinsicBounds(0, getTabIcon(type), 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewPager.getCurrentItem() == tab) {
						// 再次点击当前选项卡：回到列表顶部
						reselectTab(tab);
						selectTab(tab);
					} else {
						// Without animation; onPageSelected then runs selectTab.
						mViewPager.setCurrentItem(tab, false);
					}
				}
			});
			cell.addView(button, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Only one badge view is kept, so if several types contain interaction, the last such
			// tab gets it.
			if (type.contains("interaction")) {
				mUnreadView = new TextView(this);
				mUnreadView.setBackgroundResource(R.drawable.image_unreadmsg_bg);
				mUnreadView.setGravity(Gravity.CENTER);
				mUnreadView.setTextColor(getResources().getColor(R.color.white));
				mUnreadView.setTextSize(10);
				mUnreadView.setVisibility(View.GONE);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.padding_20);
				cell.addView(mUnreadView, lp);
			}

			mTabBar.addView(cell);
			mTabs.add(button);

			// The search screens search in the flag of the content shown, course first.
			if (CMGlobal.getInstance().mBrowserUIData.sFlag == null && isContentType(type)) {
				// Only the first content tab in tab order sets it, and only while it is still
				// null; selectTab later replaces it.
				CMGlobal.getInstance().mBrowserUIData.sFlag = type;
			}
		}
	}

	/** Shows the profile and the counts in the side menu once they arrive. */
	private final IMCommon.IMUpdateDataListener mMenuUpdater = new IMCommon.IMUpdateDataListener() {
		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Replies can come after onDestroy or before the menu view exists.
			if (!mDestroyed && mMenuFragment.getView() != null) {
				mMenuFragment.updateView();
				mMenuFragment.updateUndo();
			}
		}
	};

	private static boolean isContentType(String type) {
		// Substring tests, so a type such as mycourse also counts as content.
		return type.contains("course") || type.contains("news");
	}

	private static int getTabIcon(String type) {
		// Same order as newTabFragment, so each tab's icon matches its page; the first matching
		// substring wins.
		if (type.contains("home")) {
			return R.drawable.bot_menu_home;
		} else if (type.contains("course")) {
			return R.drawable.bot_menu_course;
		} else if (type.contains("news")) {
			return R.drawable.bot_menu_news;
		} else if (type.contains("exam")) {
			return R.drawable.bot_menu_exam;
		} else if (type.contains("interaction")) {
			return R.drawable.bot_menu_interaction;
		} else if (type.contains("challenge")) {
			return R.drawable.bot_menu_challenge;
		} else if (type.contains("train")) {
			return R.drawable.bot_menu_train;
		} else if (type.contains("my")) {
			return R.drawable.bot_menu_myself;
		}
		// Types matching none of the names get the application icon and CMApplicationFragment.
		return R.drawable.bot_menu_app;
	}

	/**
	 * The page for top category index, by its type; any other type lists the category's
	 * children as applications.
	 */
	private BaseFragment newTabFragment(int index) {
		String type = mTypes.get(index);
		if (type.contains("home")) {
			return CMHomePageFragment.newInstance();
		} else if (type.contains("course") || type.contains("news")) {
			// The tab index, not the category index, is passed on; the two differ once a null item
			// was skipped.
			return CMBrowserNewFragment.newInstance(index, type);
		} else if (type.contains("exam")) {
			return CMExamCenterFragment.newInstance(index, new Bundle());
		} else if (type.contains("interaction")) {
			return CMInteractiveFragment.newInstance(0, null);
		} else if (type.contains("challenge")) {
			return CMChallengeListFragment.newInstance();
		} else if (type.contains("train")) {
			return CMMyTrainListFragment.newInstance();
		} else if (type.contains("my")) {
			return CMMyCenterNewFragment.newInstance();
		}
		return CMApplicationFragment.newInstance(index);
	}

	private void selectTab(int position) {
		if (position < 0 || position >= mTabs.size()) {
			return;
		}
		mCurTab = position;
		// The buttons sit in separate FrameLayouts, not a RadioGroup, so exclusive checking is
		// done here.
		for (int i = 0; i < mTabs.size(); i++) {
			mTabs.get(i).setChecked(i == position);
		}
		String type = mTypes.get(position);
		// Non-content tabs leave sFlag at the last content type selected.
		if (isContentType(type)) {
			CMGlobal.getInstance().mBrowserUIData.sFlag = type;
		}
	}

	private void reselectTab(int position) {
		Fragment f = mAdapter.getFragment(position);
		// The page's own list is reset first, then the inner page of a browser or interaction
		// page.
		if (f instanceof BaseFragment) {
			((BaseFragment) f).selectFirstOfList();
			if (f instanceof CMBrowserNewFragment
					&& ((CMBrowserNewFragment) f).currentInnerFragment != null) {
				((CMBrowserNewFragment) f).currentInnerFragment.selectFirstOfList();
			} else if (f instanceof CMInteractiveFragment
					&& ((CMInteractiveFragment) f).currentInnerFragment != null) {
				((CMInteractiveFragment) f).currentInnerFragment.selectFirstOfList();
			}
		}
	}

	/**
	 * Opens what was asked for before login: a MOA link (course or news) first, else the push
	 * message saved by the launcher. Each is cleared once used.
	 */
	private void openSavedTarget() {
		CMGlobal gl = CMGlobal.getInstance();
		String type = gl.mMoaData.type;
		String id = gl.mMoaData.id;
		// Both fields are needed. They are cleared before navigating so the target opens once. A
		// type that is neither course nor news is cleared too and falls through to the push check.
		if (type != null && id != null) {
			gl.mMoaData.type = null;
			gl.mMoaData.id = null;
			if ("course".equalsIgnoreCase(type)) {
				gl.mBrowserUIData.item = null;
				PushFragmentToDetails(CMCourseInfoFragment.newInstance(-1, id, 0));
				return;
			} else if ("news".equalsIgnoreCase(type)) {
				PushFragmentToDetails(CMWmlFragment.newInstance(id, null, "", "news"));
				return;
			}
		}

		CMGetNewContent content = CMGetNewContent.GetInstance();
		if (content.Get_isPush()) {
			Bundle bundle = new Bundle();
			bundle.putString("cmdtype", content.Get_cmdtype());
			bundle.putString("cmdkeys", content.Get_cmdID());
			// The push flag is cleared before HandleCommand so the command runs once.
			content.Set_isPush(false);
			PushMessageUtils.HandleCommand(bundle, this);
		}
	}

	/**
	 * Shows the unread chat count on the interaction tab.
	 */
	public void updateInfoCount() {
		if (mUnreadView == null) {
			return;
		}
		int count = CMChatList.getInstance().getUnreadCount();
		if (count > 0) {
			// Example: 150 unread shows 99+, and 0 hides the badge.
			mUnreadView.setText(count > 99 ? "99+" : String.valueOf(count));
			mUnreadView.setVisibility(View.VISIBLE);
		} else {
			mUnreadView.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the chat list events back when the chat list page no longer listens.
	 */
	public void setInfoListener() {
		// Pages destroyed with this screen must not hand the events back to it.
		if (mDestroyed) {
			return;
		}
		CMChatList.getInstance().SetListener(this);
	}

	@Override
	public void onLoaded(int status) {
		updateInfoCount();
	}

	@Override
	public void onMessageChanged(int status) {
		updateInfoCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateInfoCount();
	}

	@Override
	protected void onDestroy() {
		// Set first so mMenuUpdater and setInfoListener ignore calls from here on.
		mDestroyed = true;
		// A newer main screen may already have put its own listener here.
		if (mShakeListerner != null && mShakeListerner == mOwnShake) {
			mShakeListerner.stop();
			mShakeListerner = null;
		}
		CMChatList.getInstance().SetListener(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
			return;
		}
		// Order: the open drawer first, then the current page's own back handling, then the
		// two-press exit.
		Fragment f = mAdapter.getFragment(mCurTab);
		if (f instanceof BaseFragment && ((BaseFragment) f).onBackPressed()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Example: a press at 10000 ms toasts; a press at 11500 then exits, while one at 12500
		// would toast again.
		if (now - mExitTime > EXIT_INTERVAL) {
			mExitTime = now;
			Toast.makeText(this, R.string.backpressagain, Toast.LENGTH_SHORT).show();
		} else {
			CMGlobal.getInstance().Exit(this);
			finish();
		}
	}

	/**
	 * One page per top category; pages are kept so a re-selected tab can be reached.
	 */
	private class MainAdapter extends FragmentPagerAdapter {
		/**
		 * The index matches the tab; an entry stays null until that page is first made or
		 * restored.
		 */
		private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MainAdapter(FragmentManager fm) {
			super(fm);
		}

		Fragment getFragment(int position) {
			// Null for pages not made yet, so callers check with instanceof.
			return position < mFragments.size() ? mFragments.get(position) : null;
		}

		@Override
		public Fragment getItem(int position) {
			// Pads with nulls so set works for any position, even when pages arrive out of order.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			Fragment f = mFragments.get(position);
			if (f == null) {
				// FragmentPagerAdapter calls getItem only when the manager holds no fragment for
				// this page.
				f = newTabFragment(position);
				mFragments.set(position, f);
			}
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A restored pager hands back the fragment the manager kept, not a new one.
			Object o = super.instantiateItem(container, position);
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			mFragments.set(position, (Fragment) o);
			return o;
		}

		@Override
		public int getCount() {
			return mTypes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles are the tab labels, so mTabs must already hold the button.
			return mTabs.get(position).getText();
		}
	}
}
