/*
 * Shows a search bar above a list of recent search terms and opens a result screen for each
 * search. The mode from the arguments picks the hint and a flag passed on to the result screen.
 * History lives in one list shared with the adapter, which shows it newest first, and it is saved
 * as a comma-joined string in preferences. onActivityCreated must run before the click, pause and
 * resume handlers use that list, adapter and preferences. Searches from the button or from a
 * history row both go through updataDataList, which reorders the list and pushes the result
 * fragment.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索框的界面
 */
public class CMSearchCourseAndNewsFragment extends BaseFragment implements View.OnClickListener{
    private ListView mListView;
    private HistoryAdapter historyAdapter;
    //存储搜索记录的数据
    private SharedPreferences preferences;
    //搜索历史记录
    private List<String> dataList;
    //搜索记录的最近10条记录
    private LinearLayout historyLayout;

    //搜索模式：1全部 2课程 3资讯 4问答
    private int nMode = -1;
    private String flag = null;

    /**
     * The mode is stored under "mode" and read back in onActivityCreated, whose getArguments()
     * call expects the fragment to have been built through this factory.
     */
    public static CMSearchCourseAndNewsFragment newInstance(int nMode) {
        CMSearchCourseAndNewsFragment fragment = new CMSearchCourseAndNewsFragment();
        Bundle args = new Bundle();
        args.putInt("mode", nMode);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_search_course, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nMode = getArguments().getInt("mode");

        setLeftBack();
        setMidSearch();

        // A mode outside 1 to 4 sets no hint and leaves flag null, so the result screen then
        // receives a null flag.
        switch (nMode) {
            case 1:
                this.setSearchHint(getString(R.string.search_course_and_news));
                flag = "all";
                break;
            case 2:
                this.setSearchHint(getString(R.string.search_course));
                flag = "course";
                break;
            case 3:
                this.setSearchHint(getString(R.string.search_news));
                flag = "news";
                break;
            case 4:
                this.setSearchHint(getString(R.string.search_qa));
                flag = "qa";
                break;
        }

        setRightNaviTxt(getString(R.string.search));
        this.setRightOnClick(this);

        historyLayout = (LinearLayout)getView().findViewById(R.id.history_container);

        mListView = (ListView) getView().findViewById(R.id.list);
        // The footer holds the clear button and is added before setAdapter. It sits after the
        // history rows, so its position equals getCount(), and onItemClick ignores clicks on it.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.search_history_bottom, mListView, false);
        Button clearBt = (Button)footer.findViewById(R.id.clear_history);
        clearBt.setOnClickListener(this);
        mListView.addFooterView(footer);
        //获取存储的数据
        preferences = getActivity().getSharedPreferences("search_history", Context.MODE_PRIVATE);
        // Saved history is a comma-joined string, oldest first: "a,b,c" becomes [a, b, c]. A
        // missing value gives an empty list.
        String listStr = preferences.getString("data","");
        //处理数据
        if(TextUtils.isEmpty(listStr)) {
            dataList = new ArrayList<String>();
        } else {
            dataList = new ArrayList<String>(Arrays.asList(listStr.split(",")));
        }
        // The adapter holds this same list object, so changes from updataDataList and the clear
        // button appear after notifyDataSetChanged.
        historyAdapter = new HistoryAdapter(dataList);
        mListView.setAdapter(historyAdapter);
        //设置点击事件
        mListView.setOnItemClickListener(historyAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightbutton://搜索按钮
                String text = getSearchKey();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // Empty input only shows a toast and neither updates history nor navigates.
                    updataDataList(text);
                }
                break;
            case R.id.clear_history://清除历史数据
                dataList.clear();
                // Clearing the preferences removes the saved string, and onPause writes nothing
                // back while the list stays empty.
                preferences.edit().clear().apply();
                historyAdapter.notifyDataSetChanged();
                historyLayout.setVisibility(View.GONE);
                break;
        }
    }


    public void updataDataList(String text) {
        //写入搜索文字
        setSearchText(text);
        // indexOf returns the first, oldest match. If that match is among the last 10 entries, it
        // moves to the end while later entries shift left. Otherwise the term is appended, which
        // can leave an older copy further back. Example: searching "a" in [a, b, c] gives havePos
        // 0 and 3 - 0 = 3, so the loop yields [b, c, a].
        int havePos = dataList.indexOf(text);
        int listSize = dataList.size();
        if(havePos == -1 || listSize - havePos > 10){//没有搜索过或不在最近10条内
            dataList.add(text);
        } else {//有历史记录需要更新位置
            for (int i = havePos; i < listSize; i++) {
                if (i == listSize-1){
                    dataList.set(i, text);//待搜索文本
                } else{
                    dataList.set(i, dataList.get(i + 1));
                }
            }
        }
        //加载搜索结果FRAGMENT
        Bundle bd = new Bundle();
        // The result fragment gets the mode flag, type 1, and the term as both edit text and
        // title. The history list has already been updated by this point.
        bd.putString("flag", flag);
        bd.putInt("type", 1);
        bd.putString("stredit", text);
        bd.putString("title", text);
        BaseFragment fragment = CMSearchListFragment.newInstance(bd);
        ((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history area is shown only when it has at least one entry. Otherwise it is
        // INVISIBLE, which keeps its space, unlike the GONE set by the clear button.
        if(historyAdapter != null && historyAdapter.getCount() > 0){
            historyAdapter.notifyDataSetChanged();
            historyLayout.setVisibility(View.VISIBLE);
        } else{
            historyLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(dataList != null && dataList.size() > 0) {
            StringBuilder str = new StringBuilder();
            // Only the newest 10 entries are saved: with 13 entries the loop starts at index 3 and
            // writes indices 3 to 12.
            for(int i = (dataList.size()-10 < 0) ? 0 : (dataList.size()-10); i < dataList.size(); i++) {
                str.append(dataList.get(i)+",");
            }

            // Drops the trailing comma. The list is non-empty here, so the loop appended at least
            // one item.
            str.deleteCharAt(str.length()-1);

            preferences.edit().putString("data", str.toString()).apply();
        }
    }

    //适配器
    private class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<String> dataList;
        public HistoryAdapter(List<String> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            // Shows at most 10 rows, the same number that onPause keeps.
            return dataList == null ? 0 : dataList.size()>10 ? 10 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Reverses the order so position 0 is the last, most recent entry: with [b, c, a], the
            // rows read a, c, b.
            return (dataList != null && dataList.size() > 0) ? dataList.get(dataList.size()-1-position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.search_history_item, parent, false);
                holder = new HistoryHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
                convertView.setTag(holder);
            } else{
                holder = (HistoryHolder) convertView.getTag();
            }
            holder.titleView.setText((String)getItem(position));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Footer clicks also arrive here and are ignored, and an empty text is skipped.
            if (position >= getCount()) {
                return;
            }
            String text = (String)getItem(position);
            if(!TextUtils.isEmpty(text)){//更新搜索数据+后续处理
                updataDataList(text);
            }
        }

        class HistoryHolder{
            TextView titleView;
        }
    }
}
