/*
 * Builds a tabbed content-browsing screen. The outer fragment reads index, childIndex and string
 * from its arguments and looks up a category item in the CMCategory singleton. It then connects a
 * ViewPager and tab strip to a FragmentPagerAdapter that creates each page the first time it is
 * needed. An index of -2 selects single-page mode, which hides the search box and tabs and uses
 * the string argument as the title. Each page is a CMBrowserInnerFragment with a pull-to-refresh
 * XListView backed by BrowserAdapter; the page's CMBrowser is stored in the adapter's
 * mContenthandler, so requests and list rows share one data source. For news pages the adapter
 * also runs a header image carousel whose selected position is reduced modulo the head item count.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.ui.PagerSlidingTabStrip;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMBrowserNewFragment extends BaseFragment {

    /**
     * Each inner page assigns itself here from setUserVisibleHint when it becomes visible, so this
     * holds the page most recently shown to the user, or null before any page is shown.
     */
    public BaseFragment currentInnerFragment = null;
    private MyAdapter mAdapter = null;

    /**
     * Stays null when index is -2, which is why the code below tests index before using it.
     */
    CMCategoryItem mItem = null;   //当前item对应index的对象
    /**
     * Nothing in this class changes it, so the pager always opens on page 0.
     */
    private int mCurCheckPosition = 0;  //ViewPager初始显示的页
    /**
     * In -2 mode this is the screen title; onResume also checks whether it contains "course"
     * before starting shake detection.
     */
    private String string = "";
    private ViewPagerCustom mViewPager = null;
    private PagerSlidingTabStrip rbgTab = null;
    /**
     * The value -2 is a special mode with one page and no category item.
     */
    private int index = 0;   //切换的顶部选项卡index
    /**
     * -1 means a top-level category. It is also the value used when the argument is missing.
     */
    int childIndex = -1;

    /**
     * Leaves childIndex out of the arguments, so onCreate reads the default of -1 and uses the
     * top-level item itself.
     */
    public static CMBrowserNewFragment newInstance(int index, String string) {
        CMBrowserNewFragment f = new CMBrowserNewFragment();
        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putString("string", string);
        f.setArguments(bd);
        return f;
    }

    /**
     * Opens one child category under the top item at index, so its children become the tabs.
     */
    public static CMBrowserNewFragment newInstance(int index, int childIndex,
            String string) {
        CMBrowserNewFragment f = new CMBrowserNewFragment();
        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putInt("childIndex", childIndex);
        bd.putString("string", string);
        f.setArguments(bd);
        return f;
    }

    /**
     * Resolves mItem from the arguments. With childIndex -1 and index -2, mItem stays null. With a
     * childIndex, the child is taken from the top item at index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMCategory pCat = CMCategory.GetInstance();

        Bundle bd = getArguments();
        if (bd != null) {
            string = bd.getString("string");
            index = bd.getInt("index");
            childIndex = bd.getInt("childIndex", -1);
        }

        if (childIndex == -1) {
            if (index != -2) {
                mItem = pCat.GetTopItem(index);
                if (null == mItem) {
                    return;
                }
            }
        } else {
            // 取大类下对应的子分类
            mItem = pCat.GetTopItem(index).GetChildItem(childIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_browser, container, false);

        return v;
    }

    /**
     * Resolves mItem again because onCreate may have found nothing, then wires the views. The
     * adapter must be set on the pager before rbgTab.setViewPager, because the strip builds its
     * tabs from the adapter's count and titles.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the top item still cannot be found, it returns before the title, search box or pager
        // are set up, so the screen stays empty.
        if (index != -2) {
            if (childIndex == -1 && mItem == null) {
                mItem = CMCategory.GetInstance().GetTopItem(index);
                if (null == mItem) {
                    return;
                }
            }
        }

        // A child category is looked up again here even if onCreate already set it.
        if (childIndex != -1) {
            mItem = CMCategory.GetInstance().GetTopItem(index)
                    .GetChildItem(childIndex);
        }
        
        // The adapter survives view recreation, so its cached page fragments are reused instead of
        // being created again.
        if (mAdapter == null) {
            mAdapter = new MyAdapter(getChildFragmentManager());
        }
        
        // The -2 mode has no category, so it takes its title from the string argument and has no
        // search entry.
        if (index == -2) {
            this.setTitle(string);
            this.getView().findViewById(R.id.course_search_container)
                    .setVisibility(View.GONE);
        } else {
            this.setTitle(mItem.GetTitle());
        }

        // 判断当前Activity
        if (getActivity() instanceof CMMainUI) {
            this.setLeftNavNone();
        } else {
            this.setLeftBack();
        }
        // mSearchListener reads mItem, so it can only run when the container is visible, that is,
        // when index is not -2.
        getView().findViewById(R.id.course_search_container)
                .setOnClickListener(mSearchListener);
        mViewPager = (ViewPagerCustom) getView().findViewById(
                R.id.contentViewPagerCourse);

        mViewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        rbgTab = (PagerSlidingTabStrip) getView().findViewById(
                R.id.radiogroup);

        // This runs after setAdapter so the strip can read getCount and getPageTitle from the
        // adapter.
        rbgTab.setViewPager(mViewPager);

        mViewPager.setCurrentItem(mCurCheckPosition);

        rbgTab.setIndicatorColor(getResources().getColor(R.color.titlebar_background));

        // A single page needs no tabs.
        if (index == -2) {
            rbgTab.setVisibility(View.GONE);
        }
        // Normal mode clears the right navigation button. In -2 mode setLeftBack is called a
        // second time, after the activity check above.
        if (index != -2) {
            setRightNaviNone();
        } else {
            setLeftBack();
        }
    }

    /**
     * Detaching the adapter before the view is destroyed releases the pager's link to the adapter.
     * The adapter is kept, so its cached pages come back with the next view.
     */
    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        super.onDestroyView();
    }

    /**
     * Creates the page fragments on demand and keeps each one by position in mFragments.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Picks the fragment for a tab. In -2 mode it is a single course list. Child ID "11" gets
         * a training list. A course category gets one page per sort order; for example, position 2
         * gives order "star". Any other type gets one page per child, filtered by that child's ID.
         */
        private Fragment newItem(int position) {

            BaseFragment fragment = null;
            if (index == -2) {
                fragment = CMBrowserInnerFragment.newInstance(
                        CMBrowserNewFragment.this, "course", "", index);
            } else {
                CMCategoryItem pChild = mItem.GetChildItem(position); // 顶部的选项卡
                // This child ID shows the training list in place of a browser list. A course
                // category can have fewer children than its four order pages.
                if (pChild != null && pChild.GetID().equals("11")) {
                    CMMyTrainListFragment f = CMMyTrainListFragment.newInstance(1);
                    fragment = f;
                } else {
                    if (mItem.GetType().equals("course")) {

                        String order = sortCourseByOrder(position); // 课程按排序方式分页
                        
                        fragment = CMBrowserInnerFragment.newInstance(
                                CMBrowserNewFragment.this, mItem.GetType(), "",
                                index, order);
                    } else {
                        // For non-course types pChild supplies the ID, so the child count must
                        // cover every position that getCount reports.
                        fragment = CMBrowserInnerFragment.newInstance(
                                CMBrowserNewFragment.this, mItem.GetType(), pChild.GetID(), index);
                    }
                }
            }
            return fragment;
        }

        /**
         * Course tabs use four fixed string resources in the same order as sortCourseByOrder.
         * Other types use the child titles. In -2 mode the title is an empty string because the
         * tab strip is hidden.
         */
        @Override
        public CharSequence getPageTitle(int position) { // 顶部的选项卡标题
            String s = "";
            if (index == -2) {
                return s;
            }

            if (mItem.GetType().equals("course")) {
                switch (position) {
                    case 0:
                        s = getResources().getString(
                                R.string.course_page_title_all);
                        break;
                    case 1:
                        s = getResources().getString(
                                R.string.course_page_title_view);
                        break;
                    case 2:
                        s = getResources().getString(
                                R.string.course_page_title_star);
                        break;
                    case 3:
                        s = getResources().getString(
                                R.string.course_page_title_like);
                        break;
                    default:
                        break;
                }
            } else {
                CMCategoryItem pChild = mItem.GetChildItem(position); // 顶部的选项卡
                s = pChild.GetTitle();
            }

            return s;
        }

        /**
         * Returns the cached fragment for a position, creating it only when the slot is empty. For
         * example, with two cached pages and position 3, the list is padded with nulls to four
         * entries and slot 3 is filled by newItem.
         */
        @Override
        public Fragment getItem(int position) {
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

        /**
         * Returns 1 page in -2 mode, 4 sort pages for a course, and otherwise the number of front
         * child items.
         */
        @Override
        public int getCount() {
            if (index == -2) {
                return 1;
            }
            if (mItem.GetType().equals("course")) {
                // 课程固定四种排序页
                return 4;
            }
            {
                return mItem.FrontChildItemCount(); // 顶部的选项卡的数量。
            }
        }

        /**
         * Only the base behaviour runs here. The fragment stays in mFragments, so getItem later
         * returns the same instance.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Maps a page position to the order key passed to RequestByOrder. Positions outside 0 to 3
         * give an empty string.
         */
        public String sortCourseByOrder(int position) {
            String order = "";
            switch (position) {
                case 0:
                    order = "all";
                    break;
                case 1:
                    order = "view";
                    break;
                case 2:
                    order = "star";
                    break;
                case 3:
                    order = "like";
                    break;
            }
            return order;
        }
    }

    /**
     * A single list page. It loads through CMBrowser, shows rows through BrowserAdapter and reacts
     * to data callbacks through IMUpdateDataListener.
     */
    public static class CMBrowserInnerFragment extends PageFragment implements
            IMCommon.IMUpdateDataListener {

        private XListView mlistView = null;
        private BrowserAdapter mAdapter = null;
        private String mType = new String();
        private String mID = new String();
        private CMBrowser mBrowser = null;
        private LinearLayout mImage = null;
        /**
         * When true, the first load starts by itself as soon as the view is ready and the list is
         * empty.
         */
        boolean mNeedLoad = false;
        /**
         * Records that onPause stopped the carousel, so onResume restarts it only in that case.
         */
        private boolean isBack = false;
        private String order = "";
        int index = 0;
        /**
         * Despite its name, true makes onActivityCreated show this page's own title bar.
         */
        private boolean hideBar = false;

        /**
         * 1 sends LoadData to the train request; 0 uses the order, recommend or position requests.
         */
        private int mMode = 0;

        public CMBrowserInnerFragment() {
            super();
        }

        public CMBrowserInnerFragment(BaseFragment parent) {
            super(parent);
        }

        /**
         * Adds the isRecommand flag to the standalone arguments. LoadData then calls
         * RequestRecommand, and the search box stays hidden.
         */
        public static CMBrowserInnerFragment newInstance(String sType,
                String sID, int index, String title, Boolean isRecommand) {
            CMBrowserInnerFragment THIS = newInstance(sType, sID, index, title);
            THIS.getArguments().putBoolean("isRecommand", isRecommand);
            return THIS;
        }

        /**
         * Standalone page with no parent. needload and hideBar are both true, so it shows its own
         * title bar and starts loading on its own.
         */
        public static CMBrowserInnerFragment newInstance(String sType,
                String sID, int index, String title) {
            CMBrowserInnerFragment THIS = new CMBrowserInnerFragment();
            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putInt("mode", 0);
            bd.putString("order", "");
            bd.putBoolean("needload", true);
            bd.putBoolean("hideBar", true);
            bd.putInt("index", index);
            bd.putString("title", title);
            THIS.setArguments(bd);
            return THIS;
        }

        /**
         * Page created by the outer pager. needload and hideBar are left out, so both read as
         * false and loading waits for onSelected or a pull.
         */
        public static CMBrowserInnerFragment newInstance(BaseFragment parent,
                String sType, String sID, int index) {
            CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putInt("mode", 0);
            bd.putString("order", "");
            bd.putInt("index", index);
            THIS.setArguments(bd);
            return THIS;
        }

        /**
         * Same as the parent constructor above, but also stores a sort order for course pages.
         */
        public static CMBrowserInnerFragment newInstance(BaseFragment parent,
                String type, String id, int index, String order) {
            CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
            Bundle bd = new Bundle();
            bd.putString("type", type);
            bd.putString("id", id);
            bd.putString("order", order);
            bd.putInt("mode", 0);
            bd.putInt("index", index);
            THIS.setArguments(bd);
            return THIS;
        }

        /**
         * Stores mode 1, which makes LoadData reset the request type to 0 and call RequestTrain.
         */
        public static CMBrowserInnerFragment newInstance(BaseFragment parent,
                String sType, String sID, int index, int mode) {
            CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putString("order", "");
            bd.putInt("mode", 1);
            bd.putInt("index", index);
            THIS.setArguments(bd);
            return THIS;
        }

        /**
         * Copies the arguments into fields; flags that are not present default to false.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bd = getArguments();
            if (bd != null) {
                mType = bd.getString("type");
                mID = bd.getString("id");
                index = bd.getInt("index");
                order = bd.getString("order"); //有时候是空的
                hideBar = bd.getBoolean("hideBar", false);
                mNeedLoad = getArguments().getBoolean("needload", false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.ui_list, container, false);

            return v;
        }

        /**
         * The pager calls this when pages change. Only the visible page registers as current in
         * the parent, and only the visible page keeps its header carousel scrolling.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                if (getParentFragment() != null
                        && getParentFragment() instanceof CMBrowserNewFragment) {
                    ((CMBrowserNewFragment) getParentFragment()).currentInnerFragment = this;
                }
                if (mAdapter != null && mAdapter.mFlipper != null) {
                    mAdapter.mFlipper.startAutoScroll();

                }
            } else {
                if (mAdapter != null && mAdapter.mFlipper != null) {
                    mAdapter.mFlipper.stopAutoScroll();
                }
            }
        }

        @Override
        public void selectFirstOfList() {
            super.selectFirstOfList();
            // The check avoids calling setSelection on an empty list.
            if (mlistView != null && mlistView.getAdapter().getCount() > 0) {
                mlistView.setSelection(0);
            }
        }

        /**
         * Cancels pending requests and releases the header views, which belong to the view being
         * destroyed. The adapter object is kept, so loaded data survives until the view is created
         * again.
         */
        @Override
        public void onDestroyView() {
            if (mBrowser != null) {
                mBrowser.Cancel();
            }
            if (mAdapter.mContenthandler != null) {
                mAdapter.mContenthandler.Cancel();
            }
            if (mlistView != null) {
                mlistView.setAdapter(null);
                mlistView = null;
            }
            mAdapter.SetHeadView(null);
            super.onDestroyView();
        }

        /**
         * Refreshes the rows and restarts the carousel only if onPause stopped it, then clears the
         * flag.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                if (mAdapter.mFlipper != null && isBack) {
                    mAdapter.mFlipper.startAutoScroll();
                    isBack = false;
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mAdapter != null && mAdapter.mFlipper != null) {
                isBack = true;
                mAdapter.mFlipper.stopAutoScroll();
            }
        }

        /**
         * Sets up the title bar, the empty view, the list and the adapter, then decides whether to
         * load. Header views are added before setAdapter, which ListView required on older
         * platform versions.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            mMode = this.getArguments().getInt("mode", 0);

            View v = getView().findViewById(R.id.titlebar);
            getView().findViewById(R.id.course_search_container)
                    .setVisibility(View.GONE);
            if (hideBar) {
                v.setVisibility(View.VISIBLE);
                this.setLeftBack();
                // Recommend pages keep the search box hidden.
                if (!this.getArguments().getBoolean("isRecommand", false)) {
                    getView().findViewById(R.id.course_search_container)
                            .setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.course_search_container)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            BaseFragment fragment = CMSearchCourseAndNewsFragment
                                                    .newInstance(3);
                                            ((BaseActivity) getActivity())
                                                    .PushFragmentToDetailsWithPopAll(fragment);
                                        }
                                    });
                }
                // An empty title falls back to the news string resource.
                String title = this.getArguments().getString("title");
                if (TextUtils.isEmpty(title)) {
                    setTitle(R.string.news);
                } else {
                    setTitle(title);
                }
            } else {
                v.setVisibility(View.GONE);
                getView().findViewById(R.id.course_search_container)
                        .setVisibility(View.GONE);
            }

            mImage = getEmptyLayout(1);

            mlistView = (XListView) getView().findViewById(R.id.list);
            mlistView.setOnItemClickListener(mClicklistener);
            mlistView.setPullLoadEnable(true);
            mlistView.setPullRefreshEnable(true);
            // The adapter is reused when the view is recreated, so any loaded data is shown again
            // without a new request.
            if (mAdapter == null) {
                mAdapter = new BrowserAdapter(getActivity(), mType, this);

            }
            // Only news lists get the header carousel, with auto-scroll turned on.
            if (mType.equals("news")) {
                View mHead = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_header_browser, mlistView, false);
                mlistView.addHeaderView(mHead);
                mAdapter.SetHeadView(mHead);
                mAdapter.UpdateHeadView();
                mAdapter.setAutoScroll(true);
            }
            mlistView.setAdapter(mAdapter);
            mlistView.setXListViewListener(mAdapter);

            // The load is posted to the view's queue so it runs after layout. The adapter is the
            // list's listener, and its onRefresh passes isRefresh to LoadData; with index -2 that
            // value is true, so LoadData(true) skips SetRequestType(1).
            if (mAdapter.getTotalCount() == 0 && mNeedLoad) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {

                        if (index == -2) {
                            mAdapter.isRefresh = true;
                        } else {
                            mAdapter.isRefresh = false;
                        }
                        mImage.setVisibility(View.GONE);
                        if (mlistView != null) {
                            mlistView.showHeadViewForRefresh();
                        }
                    }
                });

            } else if (mAdapter.getTotalCount() == 0) {
                mImage.setVisibility(View.VISIBLE);

            }
        }

        @Override
        protected void emptyRefresh() {
            super.emptyRefresh();

            mlistView.showHeadViewForRefresh();
        }

        /**
         * The row is taken from the list's own adapter, so the position already accounts for any
         * header views.
         */
        private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                if (mAdapter == null) {
                    return;
                }
                mAdapter.SelectItem((TBrowserItem) mlistView.getAdapter()
                        .getItem(position));
            }
        };

        /**
         * Creates the CMBrowser once and stores it in the adapter, so the rows shown and the
         * requests sent use the same object. A non-refresh load sets request type 1 and notifies
         * the list right away. Mode 1 always uses request type 0.
         */
        public void LoadData(boolean bRefresh) {
            if (mAdapter.mContenthandler == null) {
                mAdapter.mContenthandler = new CMBrowser(this);
            }
            mAdapter.mContenthandler.SetListener(this, null);
            mBrowser = (CMBrowser) mAdapter.mContenthandler;

            if (!bRefresh) {
                mBrowser.SetRequestType(1);
            }
            if (mMode == 1) {
                mBrowser.SetRequestType(0);
                mBrowser.RequestTrain(mType, mID);

            } else {
                // In -2 mode with no ID, the position-course request is used instead of an
                // order-based one.
                if (index == -2 && mID.equals("")) {
                    mBrowser.RequestPisitionCourse();
                } else {
                    if (!this.getArguments().getBoolean("isRecommand", false)) {
                        mBrowser.RequestByOrder(mType, mID, order);
                    } else {
                        mBrowser.RequestRecommand(mType, mID);// 用推荐的方法获取。
                    }
                }
            }
            if (!bRefresh) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        /**
         * A result of 100 leaves the wait state and the refresh and load-more indicators running;
         * any other result stops them. Every call refreshes rows, the carousel and the empty view,
         * and passes the result to showCallbackMsg.
         */
        @Override
        public void OnUpdateDataFinish(int Result) {
            if (getView() != null) // 这个函数在不在界面中也会调用。 所以加上这个。
            {
                if (Result != 100) {
                    cancelWait();
                    mlistView.stopLoadMore();
                    mlistView.stopRefresh();
                }
                mAdapter.notifyDataSetChanged();
                mAdapter.startScroll();
                mAdapter.UpdateHeadView();
                // Non-course lists get a 1-pixel divider once data has arrived.
                if (!mType.equals("course")) {
                    mlistView.setDividerHeight(1);
                }
                mNeedLoad = false;

                if (mAdapter != null && mAdapter.getTotalCount() <= 0) {
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    mImage.setVisibility(View.GONE);
                }

                showCallbackMsg(Result);
            }
        }

        /**
         * When the page is selected with a view but no data, the first load is posted now.
         * Otherwise, if the view does not exist yet or data is already there, mNeedLoad is set to
         * true.
         */
        @Override
        protected void onSelected() {
            if (getView() != null && mAdapter.getTotalCount() == 0) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (index == -2) {
                            mAdapter.isRefresh = true;

                        } else {
                            mAdapter.isRefresh = false;
                        }
                        mImage.setVisibility(View.GONE);
                        if (mlistView != null) {
                            mlistView.showHeadViewForRefresh();
                        }
                    }
                });
            } else {
                mNeedLoad = true;
            }
        }
    }

    /**
     * Course categories open the combined course-and-news search with argument 2; other types open
     * CMSearchFragment with argument 2.
     */
    private View.OnClickListener mSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { 

            if (mItem.GetType().equals("course")) {
                BaseFragment fragment = CMSearchCourseAndNewsFragment.newInstance(2);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else {
                CMSearchFragment fragment = CMSearchFragment.newInstance(2);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        }
    };

    /**
     * Starts the shared shake listener only when string contains "course", the app is not offline,
     * and shake is enabled in settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        CMGeneral general = new CMGeneral();
        if (string.contains("course")
                && !general.IsOffline()) {
            // 更新摇一摇状态
            if (CMMainUI.mShakeListerner != null
                    && CMSettings.GetInstance().GetShake()) {
                CMMainUI.mShakeListerner.start();
            }
        }
    }

    /**
     * Stops the listener every time, whatever onResume decided.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (CMMainUI.mShakeListerner != null) {
            CMMainUI.mShakeListerner.stop();
        }
    }

    /**
     * List adapter for one page. It also handles pull-to-refresh and load-more for the XListView
     * and page changes in the header carousel.
     */
    public static class BrowserAdapter extends ItemAdapter implements
            ViewPager.OnPageChangeListener, XListView.IXListViewListener {
        /**
         * Only the two accessors below read or write this field.
         */
        private int mCurPos = -1;

        View mHead = null;
        ViewPagerCustom mFlipper = null;
        TextView mHeadTitle = null;
        RadioGroup mHeadRadio = null;
        String mStype = new String();
        boolean autoScroll = false;
        /**
         * The raw carousel pager position. With auto-scroll it can be far larger than the item
         * count, so every use takes it modulo the head count.
         */
        int mHeadIndex = 0;
        /**
         * Loaded in the constructor in this order: slide in right, slide out left, slide in left,
         * slide out right.
         */
        Animation[] mAnims = new Animation[4];
        /**
         * A weak reference, so the adapter does not keep a destroyed fragment alive.
         */
        WeakReference<CMBrowserInnerFragment> fragWeak = null;
        /**
         * onRefresh passes this to LoadData and then sets it to true, so only the first pull can
         * be a non-refresh load.
         */
        public boolean isRefresh = false;

        public BrowserAdapter(Context c, String str,
                CMBrowserInnerFragment fragment) {
            super(c, str);

            mStype = str;
            fragWeak = new WeakReference<CMBrowserNewFragment.CMBrowserInnerFragment>(
                    fragment);
            mAnims[0] = AnimationUtils.loadAnimation(mContext,
                    R.anim.slide_in_right);
            mAnims[1] = AnimationUtils.loadAnimation(mContext,
                    R.anim.slide_out_left);
            mAnims[2] = AnimationUtils.loadAnimation(mContext,
                    R.anim.slide_in_left);
            mAnims[3] = AnimationUtils.loadAnimation(mContext,
                    R.anim.slide_out_right);
        }

        public void startScroll() {
            if (mFlipper != null) {
                mFlipper.startAutoScroll();
            }
        }

        public void SetCurPos(int npos) {
            mCurPos = npos;
        }

        public int GetCurPos() {
            return mCurPos;
        }

        public void setAutoScroll(boolean autoScroll) {
            this.autoScroll = autoScroll;
        }

        /**
         * Counts list rows plus head items; for example, 10 rows and 3 heads give 13. Returns 0
         * before any request has created the handler.
         */
        public int getTotalCount() {
            return (mContenthandler == null) ? 0 : mContenthandler.size() + mContenthandler.head_size();
        }

        /**
         * Carousel pages built from image URLs. It lets auto-scroll use a very large virtual page
         * range.
         */
        class MyAdapter extends PagerAdapter {

            private ArrayList<String> mList = new ArrayList<String>();

            public void clearItem() {
                if (mList != null) {
                    mList.clear();
                }
            }

            public void addItem(String v) {
                mList.add(v);
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                    Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Wraps virtual positions onto real images; for example, with 3 images, position
                // 301 maps to image 1.
                String v = mList.get(position % mList.size());
                ImageView imgView = (ImageView) mInflater.inflate(
                        R.layout.list_header_image, null);

                WebImageCache.getInstance().loadBitmap(imgView, v,

                        R.drawable.image_defpicbig);

                ((ViewPager) container).addView(imgView);
                imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses mHeadIndex, the selected page, rather than the instantiated
                        // position. A "course" flag opens course info; any other item goes to
                        // NavgateItem.
                        TBrowserItem item = mContenthandler.head_get(mHeadIndex
                                % mList.size());
                        if (item.GetFlag().equals("course")) {
                            CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
                            CMGlobal.getInstance().mBrowserUIData.item = item;
                            CMCourseInfoFragment fragment = CMCourseInfoFragment
                                    .newInstance(-1, item.GetID(), item.GetModel());
                            ((BaseActivity) mInflater.getContext())
                                    .PushFragmentToDetails(fragment);
                        } else {
                            CMGlobal.getInstance().NavgateItem(
                                    mInflater.getContext(), item, -1);
                        }
                    }
                });
                return imgView;
            }

            /**
             * With 0 or 1 image the real size is returned. With more images and auto-scroll,
             * Integer.MAX_VALUE virtual pages are returned, so the carousel can keep moving
             * forward.
             */
            @Override
            public int getCount() {
                return mList.size() <= 1 ? mList.size() : (autoScroll ? Integer.MAX_VALUE
                        : mList.size()); // 头条自动滚动时页数不设上限
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        }

        /**
         * Finds the carousel parts inside the given header, or clears them when passed null. The
         * carousel height is set to half the screen width, and the head stays hidden until
         * UpdateHeadView finds head items.
         */
        public void SetHeadView(View head) {
            if (head != null) {
                mHead = head.findViewById(R.id.head);
                if (mHead != null) {
                    mFlipper = (ViewPagerCustom) mHead
                            .findViewById(R.id.headfliper);

                    mFlipper.canAutoScroll(autoScroll); // 是否可自动滚动

                    FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) mFlipper
                            .getLayoutParams();
                    old.height = CMGlobal.mWidth / 2;
                    mFlipper.setLayoutParams(old);

                    mHeadTitle = (TextView) (mHead.findViewById(R.id.headtitle));
                    mHeadRadio = (RadioGroup) mHead.findViewById(R.id.headradio);
                } else {
                    mFlipper = null;
                    mHeadTitle = null;
                    mHeadRadio = null;
                }

                mHead.setVisibility(View.GONE);

            } else {
                mHead = null;
                mFlipper = null;
                mHeadTitle = null;
                mHeadRadio = null;

            }
        }

        /**
         * Rebuilds the carousel adapter and radio dots from the current head items each time it is
         * called. Without head items or a header, the head is hidden.
         */
        public void UpdateHeadView() {
            if (mContenthandler == null) {
                if (mHead != null) {
                    mHead.setVisibility(View.GONE);
                }
                return;
            }

            int count = mContenthandler.head_size();
            if (count > 0 && mHead != null) {
                int i;
                mHead.setVisibility(View.VISIBLE);

                MyAdapter adapter = new MyAdapter();
                mHeadRadio.removeAllViews();
                for (i = 0; i < count; i++) {
                    TBrowserItem item = mContenthandler.head_get(i);
                    adapter.addItem(item.GetLargeimage()); // 网络图片
                    RadioButton radio = (RadioButton) mInflater.inflate(
                            R.layout.homepage_radio_head, null);
                    mHeadRadio.addView(radio, i);
                    // 设置当前项的标题
                    if (mHeadIndex == i) {
                        mHeadTitle.setText(item.GetTitle());
                    }
                }

                // A single image cannot be swiped.
                if (count == 1) {
                    mFlipper.setSwipable(false);
                } else {
                    mFlipper.setSwipable(true);
                }
                mFlipper.setAdapter(adapter);
                mFlipper.setOnPageChangeListener(this);

                if (autoScroll) {
                    mFlipper.setPagerNum(count);
                    // Starts deep inside the virtual range so the user can swipe backward; for
                    // example, with count 3 and mHeadIndex 4, the start is 4 % 3 + 300 = 301.
                    mFlipper.setCurrentItem(mHeadIndex % count + count * 100);
                } else {
                    mFlipper.setCurrentItem(mHeadIndex % count);
                }

                // Clicking the matching radio button marks the dot for the current image.
                mHeadRadio.getChildAt(mHeadIndex % count).performClick();

            } else {
                if (mHead != null) {
                    mHead.setVisibility(View.GONE);
                }
                return;
            }

        }

        /**
         * Forwards scroll state changes to the custom pager, which handles auto-scroll timing.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            mFlipper.setAutoScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // 页面焦点移动触发
        @Override
        public void onPageSelected(int position) {

            // Stores the raw position, then uses the position modulo the head count to pick the
            // dot and title. Nothing happens when there are no head items.
            mHeadIndex = position;
            int count = mContenthandler.head_size();

            if (count != 0) {

                mHeadRadio.getChildAt(mHeadIndex % count).performClick();

                TBrowserItem item = mContenthandler.head_get(mHeadIndex % count);
                mHeadTitle.setText(item.GetTitle());
            }

        }

        /**
         * A result of 0 rebuilds the carousel after the base handling.
         */
        @Override
        public void OnFinish(int Result, int nID) {
            super.OnFinish(Result, nID);
            if (Result == 0) {
                UpdateHeadView();
            }
        }

        /**
         * Stores the handler in the global browser data before navigating. A course item with
         * model 0 opens course info; anything else goes to NavgateItem. A null item does nothing.
         */
        @Override
        public void SelectItem(TBrowserItem item) {

            CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
            if (item != null) {
                if (item.GetFlag().equals("course") && item.GetModel() == 0) {
                    CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
                    CMGlobal.getInstance().mBrowserUIData.item = item;
                    CMCourseInfoFragment fragment = CMCourseInfoFragment
                            .newInstance(-1, item.GetID(), item.GetModel());
                    ((BaseActivity) mInflater.getContext())
                            .PushFragmentToDetails(fragment);
                } else {
                    CMGlobal.getInstance().NavgateItem(mInflater.getContext(),
                            item, -1);
                }
            }
        }

        /**
         * Reloads through the owning fragment, hides its empty view and clears pending carousel
         * messages.
         */
        @Override
        public void onRefresh() {
            fragWeak.get().LoadData(isRefresh);
            fragWeak.get().mImage.setVisibility(View.GONE);
            isRefresh = true;
            if (mFlipper != null) {
                mFlipper.removeMessage();
            }
        }

        /**
         * Requests the next page only if a handler already exists from an earlier load.
         */
        @Override
        public void onLoadMore() {
            if (mContenthandler != null) {
                CMBrowser mBrowser = (CMBrowser) mContenthandler;
                mBrowser.RequestMore();
            }
        }

        /**
         * Reports more data until the handler reports the end; it is false when no handler exists.
         */
        @Override
        public boolean hasMore() {

            if (mContenthandler != null) {
                return !mContenthandler.IsEnd();
            } else {
                return false;
            }
        }

    }

}
