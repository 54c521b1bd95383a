/*
 * Shows a second-level course category screen as a grid of subcategories placed in the header of a
 * pull-to-refresh list that has no rows of its own. The fragment reads the title, id and flag from
 * its arguments. One inner adapter feeds the grid, handles grid taps and listens for
 * pull-to-refresh. A refresh asks CMCourseCategoryList, which was built with this fragment as its
 * update listener, to fetch by flag and id. OnUpdateDataFinish then stops the indicator, redraws
 * the grid and toggles the empty view.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCourseCategoryList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TCourseCategoryListItem;

import me.maxwin.view.XListView;

/**
 * 课程分类二级目录
 */
public class CMCourseCategoryNextFragment extends BaseFragment
        implements IMCommon.IMUpdateDataListener {

    /**
     * The grid that actually shows the categories; it lives inside the list header so it scrolls
     * with the pull-to-refresh gesture.
     */
    private GridView mGridView;
    private XListView xListView;
    /**
     * Empty-state view from getEmptyLayout(1), shown after a fetch that leaves no categories.
     */
    private LinearLayout mImage;

    private CMCourseCategoryList categoryList;
    private CategoryAdapter categoryAdapter;
    /**
     * Both id and flag may be null when the arguments lack them; onRefresh then sends empty
     * strings instead.
     */
    private String categoryID;
    private String sFlag;

    /**
     * @return A new instance of fragment CMCourseCategoryNextFragment.
     */
    public static CMCourseCategoryNextFragment newInstance(Bundle args) {
        CMCourseCategoryNextFragment fragment = new CMCourseCategoryNextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CMCourseCategoryNextFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ui_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null bundle leaves the title unset and the id and flag null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            setTitle(bundle.getString("title"));
            categoryID = bundle.getString("id");
            sFlag = bundle.getString("flag");
        }
        setLeftBack();

        // The null checks reuse an existing list and adapter when the view is rebuilt for the same
        // instance, so loaded categories are kept and no refetch is triggered below.
        if (categoryList == null) {
            categoryList = new CMCourseCategoryList(this);
        }

        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter();
        }

        View topview = LayoutInflater.from(getActivity()).inflate(R.layout.ui_category_grid, null);
        mGridView = (GridView) topview.findViewById(R.id.grid);

        mImage = getEmptyLayout(1);

        xListView = (XListView) getView().findViewById(R.id.list);
        xListView.addHeaderView(topview);
        xListView.setPullRefreshEnable(true);
        // Load-more is off, matching hasMore returning false: all categories come from a single
        // refresh.
        xListView.setPullLoadEnable(false);
        xListView.setXListViewListener(categoryAdapter);
        // With a null adapter the list shows only its header, so the grid is the whole visible
        // content.
        xListView.setAdapter(null);

        mGridView.setAdapter(categoryAdapter);
        mGridView.setOnItemClickListener(categoryAdapter);

        // Auto-refresh runs only when nothing is loaded yet; posting defers it to the view's
        // message queue, after this setup finishes.
        if (categoryAdapter.getCount() <= 0) {
            xListView.post(new Runnable() {
                @Override
                public void run() {
                    if (xListView != null)
                        xListView.showHeadViewForRefresh();
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGridView != null) {
            mGridView.setAdapter(null);
            mGridView = null;
        }
        if (categoryAdapter != null)
            categoryAdapter = null;
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback can arrive after the fragment has left its activity; returning here avoids
        // touching views that may be gone.
        if (getActivity() == null) {
            return;
        }
        xListView.stopRefresh();
        categoryAdapter.notifyDataSetChanged();

        if (categoryAdapter.getCount() <= 0) {
            mImage.setVisibility(View.VISIBLE);
        } else {
            mImage.setVisibility(View.GONE);
        }

        showCallbackMsg(Result);
    }

    class CategoryAdapter extends BaseAdapter
            implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

        class CategoryHolder {
            TextView titleView;
            View lineSpace;
        }

        @Override
        public int getCount() {
            // Reports zero while no list exists, which also keeps getView from being asked for
            // items.
            return categoryList == null ? 0 : categoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryList == null ? null : categoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CategoryHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.course_category_next_item, parent, false);
                holder = new CategoryHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.category_title);
                holder.lineSpace = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (CategoryHolder) convertView.getTag();
            }

            // A null item is only possible without a list, and then getCount is zero, so this cast
            // is not reached with null.
            TCourseCategoryListItem item = (TCourseCategoryListItem) getItem(position);
            holder.titleView.setText(item.GetTitle());

            // Hide the separator on the last cell of each three-column row
            if ((position + 1) % 3 == 0) {
                // For example positions 2, 5 and 8 give (position + 1) % 3 == 0.
                holder.lineSpace.setVisibility(View.GONE);
            } else {
                // Visibility is reset explicitly because a recycled cell may still be hidden from
                // an earlier position.
                holder.lineSpace.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void onRefresh() {
            // The flag is passed before the id, each replaced by an empty string when null.
            if (categoryList != null)
                categoryList.GetList(sFlag == null?"":sFlag,categoryID == null?"" : categoryID);
        }

        @Override
        public void onLoadMore() {

        }

        @Override
        public boolean hasMore() {
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position comes from the grid, not the list, so it has no header offset and
            // indexes the category list directly.
            TCourseCategoryListItem item = (TCourseCategoryListItem) mGridView.getAdapter().getItem(position);
            if (item != null) {
                Bundle bundle = new Bundle();
                bundle.putString("title", item.GetTitle());
                bundle.putString("flag",  item.GetFlag());
                bundle.putString("id",  item.GetID());
                // The details area is cleared before this fragment is pushed, as the method name
                // indicates, rather than stacked on earlier details.
                BaseFragment fragment = CMSearchBrowserFragment.newInstance(bundle);
                ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        }
    }

}
