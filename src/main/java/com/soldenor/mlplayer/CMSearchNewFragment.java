/*
 * Shows a search screen with a keyword box and two groups of hot-search buttons, and opens a
 * CMSearchListFragment for whatever the user picks. When the activity is created it wires the
 * views and calls GetCourseKey on a CMSearchCourse that has this fragment as its listener.
 * OnUpdateDataFinish then sorts the loaded items into two lists by type and rebuilds both button
 * groups. Typing a keyword, picking a recent keyword in the dropdown, tapping the search button or
 * tapping a hot-search button all end in PushFragmentToDetailsWithPopAll with search type 1.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.CMSearchCourse;
import com.soldenor.mlplayer.business.CMcourseSeachitem;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class CMSearchNewFragment extends BaseFragment implements IMCommon.IMUpdateDataListener{

    public static CMSearchNewFragment newInstance(String sCourse) {
        CMSearchNewFragment f = new CMSearchNewFragment();

        Bundle args = new Bundle();
        // The course string is kept in the arguments under "sCourse"; nothing else in this class
        // reads it.
        args.putString("sCourse", sCourse);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Holds the items whose type is "1", shown in flowLayout under mCourseCategory.
     */
    private List<CMcourseSeachitem> courseSeachList1 = new ArrayList<>();//搜索热词列表1

    /**
     * Holds the items whose type is "2", shown in flowLayout2 under mCourseCategory2.
     */
    private List<CMcourseSeachitem> courseSeachList2 = new ArrayList<>();//搜索热词列表2

    private Button mButSearch;
    private Button mCourseCategory;//热门搜索的标题按钮
    
    private Button mCourseCategory2 = null;
    private AutoCompleteTextView mEditKey = null;
    
    private CMSearchCourse mSearchCourse = null;
    private CMSearch mSearch = null;
    /**
     * splitList only groups items whose type string matches one of these two values.
     */
    public static final String COURSE_TYPE_1 = "1";//课程搜索热词类型1
    public static final String COURSE_TYPE_2 = "2";//课程搜索热词类型2
    
    private FlowLayout flowLayout = null;
    private FlowLayout flowLayout2 = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_search_new, container, false);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CMGeneral genral = new CMGeneral();
        // The rest of the setup still runs after finish(), so the views are wired and the hot-word
        // request is sent even when offline.
        if (genral.IsOffline()) {
            finish();
            Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)), Toast.LENGTH_SHORT).show();
        }
        setTitle(R.string.search);
        setLeftBack();
        setRightNaviNone();
        mSearchCourse = new CMSearchCourse();
        // This fragment receives the load results, so OnUpdateDataFinish is what fills the
        // hot-word sections.
        mSearchCourse.SetListener(this);
        mButSearch = (Button) getActivity().findViewById(R.id.Btnsearch);
        mCourseCategory = (Button) getActivity().findViewById(R.id.course_category);
        mCourseCategory2 = (Button) getActivity().findViewById(R.id.course_category2);
        flowLayout = (FlowLayout) getView().findViewById(R.id.id_flowlayout);
        flowLayout2 = (FlowLayout) getView().findViewById(R.id.id_flowlayout2);
        
        mButSearch.setOnClickListener(mSearchListener);
        mEditKey = (AutoCompleteTextView) getActivity().findViewById(R.id.EditSearch);
        /** 调用服务获取搜索热词【课程】 */
        mSearchCourse.GetCourseKey();
        
        mEditKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(mEditKey.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Whitespace-only input counts as empty: it shows a toast and opens no list.
                if (mEditKey.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
                } else {
                    CMSearchListFragment fragment = CMSearchListFragment.newInstance(1,mEditKey.getText().toString().trim(),"");
                    // The box is cleared before the list screen is pushed, so it is empty when the
                    // user comes back.
                    mEditKey.setText("");
                    ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                }
                // Returning true consumes every editor action, including the empty case, so no
                // default handling follows.
                return true;
            }
        });
        mEditKey.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                }
            }
        });
   }

    
    @Override
    public void onResume() {
        super.onResume();
        // The recent keywords are read again on every resume, so the dropdown reflects searches
        // made since the screen was last shown.
        mSearch = new CMSearch(this);
        ArrayList<String> mList = new ArrayList<String>();
        int count = mSearch.GetRecentKeyCount();
        // Recent keys are read by index from 0 to count - 1, in the order CMSearch returns them.
        for (int i = 0; i < count; i++) {
            mList.add(mSearch.GetRecentKeyItem(i));
        }
        MyArrayAdapter<String> adapter = new MyArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, mList);
        mEditKey.setAdapter(adapter);
        mEditKey.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                /** 搜索列表【课程】*/
                CMSearchListFragment fragment = CMSearchListFragment.newInstance(1,mEditKey.getText().toString().trim(),"");
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private View.OnClickListener mSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same checks as the keyboard action: the keyboard is hidden first, then an empty or
            // whitespace-only keyword only shows a toast.
            CMGlobal.HideIME(getActivity(), mEditKey);
            if (mEditKey.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
            } else {
                /** 搜索列表【课程】*/
                CMSearchListFragment fragment = CMSearchListFragment.newInstance(1, mEditKey.getText().toString().trim(), "");
                mEditKey.setText("");
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        }
    };

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The result can arrive after the view is destroyed; without this check flowLayout and the
        // header buttons would be used after teardown.
        if(getView()==null)
        {
            return;
        }
        splitList();
        refreshView();
        // Result 0 means success with no toast, 4 shows the empty-category message, and any other
        // value shows the network error; the sections are rebuilt in every case.
        if(Result!=0&&Result!=4)
        {
            Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
        }else if(Result==4){
            Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
        }
    }

    private void splitList(){
        // Clearing the lists and removing the old buttons first means a second finish callback
        // replaces the buttons instead of adding duplicates.
        courseSeachList1.clear();
        courseSeachList2.clear();
        flowLayout.removeAllViews();
        flowLayout2.removeAllViews();
        /** 按类型拆分搜索热词 */
        if(mSearchCourse!=null && mSearchCourse.size()>0)
        {
            int count = mSearchCourse.size();
            for(int i=0;i<count;i++){
                CMcourseSeachitem item = mSearchCourse.get(i);
                // For example, items typed "1", "2", "3" and "" go to list 1, list 2, nowhere and
                // nowhere; empty or unknown types are dropped.
                String type = item.GetType();
                if (!TextUtils.isEmpty(type)) {
                    if ((type).equals(COURSE_TYPE_1)) {
                        courseSeachList1.add(item);
                    }else if((type).equals(COURSE_TYPE_2)){
                        courseSeachList2.add(item);
                    }
                }
            }
        }
    }
    private void addViewToContent(FlowLayout contentLayout,List<CMcourseSeachitem> list){
        // Every spacing is derived from one dimension p: with p = 8 px, each button gets right and
        // bottom margins of 16, left and right padding of 16, and top and bottom padding of 8.
        int padding = getResources().getDimensionPixelOffset(R.dimen.search_course_padding);
        int searchMargin = padding * 2;
        for (CMcourseSeachitem seachitem : list) {
            Button textBtn = new Button(getActivity());
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginLayoutParams.rightMargin = searchMargin;
            marginLayoutParams.bottomMargin = searchMargin;
            textBtn.setLayoutParams(marginLayoutParams);
            textBtn.setText(seachitem.GetTitle());
            // The item ID is stored in the tag so the click handler can pass it on without keeping
            // a reference to the item.
            textBtn.setTag(seachitem.GetID());
            textBtn.setGravity(Gravity.CENTER);
            textBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textBtn.setBackgroundResource(R.drawable.li_searchgrid_bg);
            textBtn.setPadding(searchMargin, padding, searchMargin, padding);
            textBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(v instanceof Button){
                        Button button = (Button)v;
                        int type = 1;
                        // A hot word opens the list with type 1, the item ID from the tag as the
                        // keyword and the button's title as the third argument.
                        CMSearchListFragment fragment = CMSearchListFragment.newInstance(type,(String)button.getTag(),button.getText().toString());
                        ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                    }
                }
            });
            contentLayout.addView(textBtn);
        }
    }

    private void refreshView() {
        // Each section's header button and flow layout are shown or hidden together, so an empty
        // type leaves no blank header.
        if (courseSeachList1.size() > 0) {
            flowLayout.setVisibility(View.VISIBLE);
            mCourseCategory.setVisibility(View.VISIBLE);
            addViewToContent(flowLayout, courseSeachList1);
        }
        else
        {
            mCourseCategory.setVisibility(View.GONE);
            flowLayout.setVisibility(View.GONE);
        }

        if (courseSeachList2.size() > 0) {
            flowLayout2.setVisibility(View.VISIBLE);
            mCourseCategory2.setVisibility(View.VISIBLE);
            addViewToContent(flowLayout2, courseSeachList2);
        }
        else
        {
            mCourseCategory2.setVisibility(View.GONE);
            flowLayout2.setVisibility(View.GONE);
        }
    }
}
