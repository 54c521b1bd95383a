/*
 * Shows contacts and groups fetched through CMMessageFromMOA in a multi-choice list and records
 * which ones the user ticks. onActivityCreated wires the list to a MOASearchAdapter and creates
 * the two selection lists and the loader. If the adapter has no rows yet, it posts a request that
 * shows the wait indicator. When OnUpdateDataFinish reports result 0 or 4, the loaded categories
 * are flattened into a DataPackage and handed to the adapter. Rows with flag 0 are stored by ID in
 * contList and rows with flag 1 in grpList; onItemClick edits those lists and getView reads them
 * back, so checkbox state survives view recycling.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMessageFromMOA;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMOAItem;
import com.soldenor.mlplayer.business.TMOAListItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CMShareMOAFragment extends BaseFragment implements
        View.OnClickListener, IMCommon.IMUpdateDataListener,
        AdapterView.OnItemClickListener, IMCommon.IMSimpleResultListener {

    private FrameLayout searchLayout;
    private ListView mListView;
    private MOASearchAdapter searchAdapter;
    private List<String> contList;
    private List<String> grpList;
    private CMMessageFromMOA mFromMOA;

    /**
     * Flattens every category of the loaded result into one list that the adapter reads.
     * categoryCount keeps the number of categories.
     */
    public class DataPackage {
        int categoryCount;
        List<Object> containList;

        /**
         * When fromMOA is null, categoryCount and containList are left as they were. Otherwise a
         * new list is built and each category's children are appended in category order, so two
         * categories of 3 and 2 children give categoryCount 2 and a containList of 5 TMOAItem
         * objects.
         */
        public void initData(CMMessageFromMOA fromMOA) {
            if (fromMOA != null) {
                categoryCount = fromMOA.size();
                containList = new ArrayList<Object>();
                for (int i = 0; i < categoryCount; i++) {
                    TMOAListItem typleMoaItem = fromMOA.get(i);
                    initList(typleMoaItem, containList);
                }
            }
        }

        /**
         * GetChildItem fills the TMOAItem it is given, so a new instance is made for every child;
         * adding one shared instance would leave every entry pointing at the same object.
         */
        public void initList(TMOAListItem item, List<Object> list) {
            for (int j = 0; j < item.GetItemCount(); j++) {
                TMOAItem moaItem = new TMOAItem();
                item.GetChildItem(j, moaItem);
                list.add(moaItem);
            }
        }
    }

    public class MOASearchAdapter extends BaseAdapter {

        private DataPackage mPackage;

        public DataPackage getDataPackage() {
            return mPackage;
        }

        @Override
        public int getCount() {
            // Reports no rows until addData has supplied a package, so the list stays empty while
            // loading.
            return mPackage == null ? 0 : mPackage.containList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPackage == null ? null : mPackage.containList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // String entries act as section titles and are disabled, so the ListView does not
            // deliver their clicks to onItemClick.
            return mPackage == null ? false : !(mPackage.containList.get(position) instanceof String);
        }

        @Override
        public int getItemViewType(int position) {

            // 这里思想是统一ItemView的数据源类型，判断不同的数据源类型来定义具体的布局
            // 这里只判断了String类型（标题），其余的都作为内容项
            return mPackage == null ? 0 : (mPackage.containList.get(position) instanceof String ? 1
                    : 0);
        }

        @Override
        public int getViewTypeCount() {
            // The count is the number of distinct layouts: content rows and title rows.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view may belong to the other layout. Its tag shows which holder it
            // carries, and a mismatch is replaced by a fresh view, because casting the wrong
            // holder below would throw ClassCastException.
            int layoutID = getItemViewType(position) == 1 ? R.layout.moa_search_title
                    : R.layout.listitem_moa;
            if (convertView == null) {
                convertView = createView(parent, layoutID);
            } else {
                switch (layoutID) {
                case R.layout.listitem_moa:
                    if (convertView.getTag() instanceof TitleHolder) {
                        convertView = createView(parent, layoutID);
                    }
                    break;
                case R.layout.moa_search_title:
                    if (convertView.getTag() instanceof ContentHolder) {
                        convertView = createView(parent, layoutID);
                    }
                    break;
                }
            }

            Object obj = getItem(position);
            switch (layoutID) {
            case R.layout.listitem_moa:
                TMOAItem item = (TMOAItem) obj;
                ContentHolder content = (ContentHolder) convertView.getTag();

                // Flag 0 rows are contacts, checked from contList and shown with the user
                // placeholder; flag 1 rows are groups, checked from grpList with the group
                // placeholder. For any other flag, the image and checkbox keep whatever the
                // recycled view last showed.
                if (item.GetFlag() == 0) {
                    content.choise.setChecked(contList.contains(item.GetID()));
                    WebImageCache.getInstance().loadBitmap(
                            content.leftImage, item.GetImage(),
                            R.drawable.image_defuser_fg);
                } else if (item.GetFlag() == 1) {
                    WebImageCache.getInstance().loadBitmap(
                            content.leftImage, item.GetImage(),
                            R.drawable.image_defgroup_fg);
                    content.choise.setChecked(grpList.contains(item.GetID()));
                }
                content.name.setText(item.GetName());
                break;

            case R.layout.moa_search_title:
                TitleHolder holder = (TitleHolder) convertView.getTag();
                holder.titleView.setText(String.valueOf(obj));
                break;
            }
            return convertView;
        }

        public View createView(ViewGroup parent, int layoutID) {
            View convertView = null;

            switch (layoutID) {

            case R.layout.listitem_moa:
                // The view is inflated against parent for its layout parameters but not attached,
                // since an adapter returns a detached view. The holder saved in the tag lets
                // getView skip findViewById on reuse.
                convertView = LayoutInflater
                        .from(getActivity()).inflate(layoutID, parent,
                                false);
                ContentHolder contentHolder = new ContentHolder();
                contentHolder.leftImage = (ImageView) convertView
                        .findViewById(R.id.leftimage);
                contentHolder.name = (TextView) convertView
                        .findViewById(R.id.name);
                contentHolder.choise = (CheckBox) convertView
                        .findViewById(R.id.checkbox);
                convertView.setTag(contentHolder);
                break;

            case R.layout.moa_search_title:
                convertView = LayoutInflater
                        .from(getActivity()).inflate(layoutID,
                                parent, false);
                TitleHolder titleHolder = new TitleHolder();
                titleHolder.titleView = (TextView) convertView
                        .findViewById(R.id.title);
                convertView.setTag(titleHolder);
                break;
            }
            return convertView;
        }

        /**
         * Only swaps the package; the caller must then call notifyDataSetChanged for the list to
         * redraw, as OnUpdateDataFinish does.
         */
        public void addData(DataPackage mPackage) {
            this.mPackage = mPackage;
        }

        /** 组view */
        class TitleHolder {
            TextView titleView;
        }

        /** 归属某分组的view */
        class ContentHolder {
            ImageView leftImage;
            TextView name;
            CheckBox choise;
        }
    }

    static CMShareMOAFragment newInstance() {
        CMShareMOAFragment f = new CMShareMOAFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_share_moa, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.share_moa);
        setLeftBack();
        setRightNaviTxt(getString(R.string.OK));
        setRightOnClick(this);

        searchLayout = (FrameLayout) getView().findViewById(
                R.id.course_search_container);
        searchLayout.setOnClickListener(this);
        mListView = (ListView) getView().findViewById(R.id.sharemoa);
        // An adapter the fragment already created is reused, so when it still holds rows no new
        // request is sent below.
        if (searchAdapter == null) {
            searchAdapter = new MOASearchAdapter();
        }
        mListView.setAdapter(searchAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Selections start empty each time the view is set up, and getView needs these lists to
        // exist before any row is bound.
        contList = new LinkedList<String>();
        grpList = new LinkedList<String>();
        mFromMOA = new CMMessageFromMOA(this, this);
        if (searchAdapter.getCount() <= 0) {
            // Posting defers the wait indicator and the request until the main message queue runs
            // the task, after this setup has finished.
            mListView.post(new Runnable() {

                @Override
                public void run() {
                    startWait();
                    mFromMOA.GetContAndGrpInfo();
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CMGlobal.getInstance().dataPackage = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CMGlobal.getInstance().dataPackage = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback can arrive after the fragment has left its activity; returning early avoids
        // touching views and resources that are no longer there.
        if (getActivity() == null) {
            return;
        }
        cancelWait();

        // Results 0 and 4 both rebuild the rows from the loader's current data, and every result,
        // including the others, is reported through showCallbackMsg.
        if (Result == 0 || Result == 4) {

            DataPackage mPackage = new DataPackage();
            mPackage.initData(mFromMOA);
            searchAdapter.addData(mPackage);
            searchAdapter.notifyDataSetChanged();
        }
        showCallbackMsg(Result);

    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getActivity() == null) {
            return;
        }
        cancelWait();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // The checkbox is flipped by hand on each row click, and its new state then decides
        // whether the item's ID is added or removed.
        CheckBox chk = ((CheckBox) view.findViewById(R.id.checkbox));
        chk.setChecked(!chk.isChecked());
        Object obj = searchAdapter.getItem(position);

        if (obj != null && obj instanceof TMOAItem) {
            TMOAItem item = (TMOAItem) obj;

            if (chk.isChecked()) {
                // The contains check keeps IDs unique: ticking contact A adds its ID to contList
                // once and unticking removes that entry. grpList works the same way for flag 1
                // rows.
                if (item.GetFlag() == 0 && !contList.contains(item.GetID())) {
                    contList.add(item.GetID());
                } else if (item.GetFlag() == 1 && !grpList.contains(item.GetID())) {
                    grpList.add(item.GetID());
                }
            } else {
                if (item.GetFlag() == 0) {
                    contList.remove(item.GetID());
                } else if (item.GetFlag() == 1) {
                    grpList.remove(item.GetID());
                }
            }
        }
    }
}
