/*
 * Shows a search screen whose idle state is a pager of hot-key words scattered at random over each
 * page, and whose input box opens a search list. onCreate reads the search type from the
 * arguments. onActivityCreated wires the input, the button and the pager, and asks the hot-key
 * singleton for data. AddHotKey fills MyAdapter with the words for that type, rebuilds the
 * page-indicator radio buttons and lays out page 0. The search button, the keyboard action, a
 * recent-key suggestion and a tapped hot word all push a list fragment built from the trimmed
 * text, and two result adapters handle browser items and questions with paging, a loading flag and
 * result toasts.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMSearch;
import com.soldenor.mlplayer.business.CMSearchHotKey;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import me.maxwin.view.XListView;

/**
 * Serves as the listener passed to the CMSearch built in onResume; its callbacks do nothing, since
 * that instance is only read for recent keys.
 */
public class CMSearchFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    private Button mButSearch = null;
    private AutoCompleteTextView mEditKey = null;
    private XListView mListSearch = null;
    private CMSearchHotKey mHotKey;
    private ViewPagerCustom mViewPager = null;
    private MyAdapter mAdapter = null;
    /**
     * Selects which hot-key list is shown and which list fragment type a search opens; stays
     * TYPE_COURSE when no arguments are set.
     */
    private int mType = CMSearchFragment.TYPE_COURSE;

    /**
     * Margin in pixels kept between a hot word and each edge of the page in createTextView. The
     * page must be wider and taller than the word plus twice this value, because the leftover
     * space is passed to nextInt, which needs a positive bound.
     */
    private static final int PADDING = 50;

    /**
     * Number of random spots tried for one word before createTextView gives up and returns null.
     */
    private static final int MAX_TRIES = 100;

    /**
     * Text styles, one picked at random per hot word.
     */
    private static final int[] sFonts = new int[]{
            R.style.text_small,
            R.style.text_mid,
            R.style.text_large
    };

    /**
     * Colours, one picked at random per hot word, independently of the style pick.
     */
    private static final int[] sColors = new int[]{
            R.color.blue_light,
            R.color.green_light,
            R.color.red_light,

            R.color.blue_dark,
            R.color.green_dark,
            R.color.red_dark,
            R.color.purple,
            R.color.orange_light,
            R.color.orange_dark,
            R.color.blue_bright,
    };

    /**
     * Hot words per pager page; MyAdapter.getCount and onPageSelected both slice the word list by
     * it.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * Search kinds passed to newInstance. TYPE_QA opens list type 3, and the other two open list
     * type 2.
     */
    public static final int TYPE_COURSE = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_QA = 3;

    static public CMSearchFragment newInstance(int type) {
        CMSearchFragment f = new CMSearchFragment();

        // Supply the search type as an argument.
        Bundle bd = new Bundle();
        bd.putInt("type", type);

        f.setArguments(bd);

        return f;
    }

    public CMSearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With arguments but no "type" key, getInt returns 0, which matches no case in AddHotKey,
        // so no hot words are shown.
        Bundle bd = getArguments();
        if (bd != null) {
            mType = bd.getInt("type");
        }

        // Created once per fragment instance, not once per view.
        mAdapter = new MyAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_search, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CMGeneral genral = new CMGeneral();
        // When offline the fragment closes itself and shows the network error toast formatted with
        // the search label.
        if (genral.IsOffline()) {
            finish();
            Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)), Toast.LENGTH_SHORT).show();
        }


        // Shares the hot-key singleton. Its listener redraws the words when a fetch ends with
        // result 0, and GetHotKey starts that fetch.
        mHotKey = CMSearchHotKey.GetInstance();
        mHotKey.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {
            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                if (Result == 0) {
                    AddHotKey();
                }
            }
        });
        mHotKey.GetHotKey();

        setTitle(R.string.search);
        setLeftBack();
        setRightNaviNone();

        // The radio group is looked up in the fragment's own view, while the button, list and
        // input are looked up through the activity.
        RadioGroup botomRadio = (RadioGroup) getView().findViewById(R.id.botomradio);

        mButSearch = (Button) getActivity().findViewById(R.id.Btnsearch);
        mButSearch.setOnClickListener(mSearchListener);

        mListSearch = (XListView) getActivity().findViewById(R.id.listSearch);
        // Pull-to-refresh off, load-more on.
        mListSearch.setPullRefreshEnable(false);
        mListSearch.setPullLoadEnable(true);
        mEditKey = (AutoCompleteTextView) getActivity().findViewById(R.id.EditSearch);
        // Keyboard action: hides the IME, rejects blank input with a toast, else pushes the list
        // fragment and clears the box; returning true consumes the action in every case.
        mEditKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CMGlobal.HideIME(getActivity(), mEditKey);
                if (mEditKey.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
                } else {
                    CMSearchListFragment fragment;
                    if (mType == CMSearchFragment.TYPE_QA) {
                        fragment = CMSearchListFragment.newInstance(3,
                                mEditKey.getText().toString().trim(), "");
                        // Clearing the text fires afterTextChanged below, which brings the hot-key
                        // pager back.
                        mEditKey.setText("");
                    } else {
                        fragment = CMSearchListFragment.newInstance(2,
                                mEditKey.getText().toString().trim(), "");
                        mEditKey.setText("");
                    }
                    ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                }
                return true;
            }
        });
        mEditKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the change to empty text matters: the pager reappears and the result list
                // hides. Non-empty text changes nothing here.
                if (s.toString().length() == 0) {

                    mViewPager.setVisibility(View.VISIBLE);

                    mListSearch.setVisibility(View.GONE);

                    mAdapter.notifyDataSetChanged();
                }
            }
        });


        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerSearch);
        mViewPager.setAdapter(mAdapter);

        // MyAdapter doubles as the page-change listener, so each page is laid out when it is
        // selected.
        mViewPager.setOnPageChangeListener(mAdapter);

        // Delayed by 300 ms; createTextView depends on the pager's visible size, which a view only
        // has once it has been laid out.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                AddHotKey();
            }
        }, 300);


        // One radio button per hot-key page present when the view is created. AddHotKey builds
        // them again once the hot keys are in.
        botomRadio.removeAllViews();
        // getCount counts pages, not words, so this adds one button per eight words, rounding up.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            /** 创建子layout **/
            RadioButton radio = (RadioButton) LayoutInflater.from(
                    getActivity()).inflate(R.layout.radio_head, null);
            /** 添加到radiogroup中去 **/
            botomRadio.addView(radio, i);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new CMSearch is built on each resume to read the stored recent keys into the dropdown.
        CMSearch mSearch = new CMSearch(this);
        ArrayList<String> mList = new ArrayList<String>();

        int count = mSearch.GetRecentKeyCount();
        for (int i = 0; i < count; i++) {
            mList.add(mSearch.GetRecentKeyItem(i));
        }

        MyArrayAdapter<String> adapter = new MyArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mList);
        mEditKey.setAdapter(adapter);

        // By the time this runs AutoCompleteTextView has written the chosen suggestion into the
        // box, so the trimmed text is that suggestion.
        mEditKey.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                CMSearchListFragment fragment;
                if (mType == CMSearchFragment.TYPE_QA) {
                    fragment = CMSearchListFragment.newInstance(3,
                            mEditKey.getText().toString().trim(), "");
                    mEditKey.setText("");
                } else {
                    fragment = CMSearchListFragment.newInstance(2,
                            mEditKey.getText().toString().trim(), "");
                    mEditKey.setText("");
                }
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and drops the list reference before the view is torn down.
        if (mListSearch != null) {
            mListSearch.setAdapter(null);
            mListSearch = null;
        }
        super.onDestroyView();
    }


    /**
     * Shared by the search button and by mTextClicker, which fills the box and then clicks the
     * button; it branches the same way as the editor action.
     */
    private View.OnClickListener mSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CMGlobal.HideIME(getActivity(), mEditKey);
            if (mEditKey.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
            } else {
                CMSearchListFragment fragment;
                if (mType == CMSearchFragment.TYPE_QA) {
                    fragment = CMSearchListFragment.newInstance(3,
                            mEditKey.getText().toString().trim(), "");
                    mEditKey.setText("");
                } else {
                    fragment = CMSearchListFragment.newInstance(2,
                            mEditKey.getText().toString().trim(), "");
                    mEditKey.setText("");
                }
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        }
    };

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
    }


    /**
     * Rebuilds the pager from scratch: clears the word list, copies every hot key of the current
     * type in order, refreshes the page count, rebuilds one radio button per page and lays out
     * page 0. Example: 19 course keys give pages of 8, 8 and 3 words and three radio buttons.
     */
    private void AddHotKey() {
        mAdapter.clear();

        int count;
        switch (mType) {
            case CMSearchFragment.TYPE_COURSE:
                count = mHotKey.GetCourseHotKeyItemCount();
                for (int i = 0; i < count; i++) {
                    mAdapter.addItem(mHotKey.GetCourseHotKeyItem(i));
                }
                break;
            case CMSearchFragment.TYPE_NEWS:
                count = mHotKey.GetNewsHotKeyItemCount();
                for (int i = 0; i < count; i++) {
                    mAdapter.addItem(mHotKey.GetNewsHotKeyItem(i));
                }
                break;
            case CMSearchFragment.TYPE_QA:
                count = mHotKey.GetQaHotKeyItemCount();
                for (int i = 0; i < count; i++) {
                    mAdapter.addItem(mHotKey.GetQaHotKeyItem(i));
                }
                break;
            // Any other type leaves the list empty, giving zero pages.
            default:
                break;
        }

        mAdapter.notifyDataSetChanged();

        // One radio button per hot-key page, rebuilt now that the pages are known.
        View root = getView();
        // getView returns null once the view is gone, and this method can run from the delayed
        // runnable or from the hot-key callback.
        if (root != null) {
            RadioGroup botomRadio = (RadioGroup) root.findViewById(R.id.botomradio);
            botomRadio.removeAllViews();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                RadioButton radio = (RadioButton) LayoutInflater.from(
                        getActivity()).inflate(R.layout.radio_head, null);
                botomRadio.addView(radio, i);
            }
        }

        // Lays out the first page now; onPageSelected does nothing if frame 0 has not been
        // instantiated yet.
        mAdapter.onPageSelected(0);
    }

    /**
     * Result adapter for browser items. It keeps CMSearch as the content handler of ItemAdapter
     * and tracks a loading flag so that only one search runs at a time.
     */
    private class SearchAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {
        public SearchAdapter(CMSearchFragment c)
        {
            super(c.getActivity(), "");
        }

        private boolean mbLoading = false;
        private CMSearch mSearch = new CMSearch(this);

        /**
         * Ignored while a search is loading, when the key is null or when the global browser flag
         * is unset. The handler is attached on first use, and mbLoading takes Search's return
         * value, so a search that fails to start leaves the adapter idle.
         */
        void SearchData(String sKey) {
            if (!mbLoading) {
                CMGlobal gl = CMGlobal.getInstance();
                if (sKey != null && gl.mBrowserUIData.sFlag != null) {
                    if (mContenthandler == null) {
                        mContenthandler = mSearch;
                    }
                    mbLoading = mSearch.Search(gl.mBrowserUIData.sFlag, sKey);
                    notifyDataSetChanged();
                }
            }
        }

        CMSearch GetSearch() {
            return mSearch;
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Clears loading before the toasts, so the next SearchData call is accepted even if
            // the activity is gone.
            mbLoading = false;
            notifyDataSetChanged();

            if (getActivity() != null) {
                // 0 and 4 both count as done, and 4 also shows the empty-result toast. 8 shows the
                // network error formatted with the search label, and any other code shows the
                // plain network error.
                if (Result == 0 || Result == 4) {
                    if (Result == 4) {
                        Toast.makeText(getActivity(), getString(R.string.searchempty), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (Result == 8) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),
                                getString(R.string.search)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the row through the list's current adapter and hands the cast TBrowserItem to
            // SelectItem.
            TBrowserItem item = (TBrowserItem) mListSearch.getAdapter().getItem(position);
            SelectItem(item);
        }
    }


    /**
     * Result adapter for questions. It owns a CMQAList created on the first search, adds one
     * footer row for paging or loading, and opens the question detail on tap.
     */
    private class QASearchAdapter extends MoreAdapter implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {
        public QASearchAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Null until the first SearchData, and getCount reports 0 until then.
         */
        private CMQAList mContenthandler = null;

        /**
         * Items plus one footer row while more pages exist or a load is running. Example: 10
         * questions with more to fetch give 11 rows, and the last one is the footer.
         */
        @Override
        public int getCount() {
            if (mContenthandler == null) {
                return 0;
            } else {
                int n = mContenthandler.size();
                if (hasMoredata() || mbLoading) {
                    n++;
                }
                return n;
            }
        }

        @Override
        public Object getItem(int position) {
            // Null marks rows that are not questions: the lone row while the first load runs, and
            // the footer when more data exists.
            if (mContenthandler == null || (mbLoading && getCount() == 1)) {
                return null;
            } else if (hasMoredata() && position == getCount() - 1) {
                return null;
            } else {
                return mContenthandler.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Requires mContenthandler to be set; getCount tests for null before it calls this.
         */
        @Override
        public boolean hasMoredata() {
            return !mContenthandler.IsEnd();
        }

        @Override
        public void RequestMore() {
            // Loading is flagged only when the list accepted the request; a refused request leaves
            // the state unchanged.
            if (hasMoredata()) {
                if (mContenthandler.RequestMore()) {
                    mbLoading = true;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Cache of row widgets, stored as the tag of each inflated question row.
         */
        class ViewHolder {
            ImageView leftimage;
            TextView name;
            TextView question;
            TextView pv;
            TextView answer;
            TextView value;

            TextView pubdate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = null;
            // A recycled view is reused only when its tag is a ViewHolder; any other view is
            // inflated anew.
            if (convertView != null) {
                o = convertView.getTag();
            }
            String s = new String();
            if (o != null) {
                s = o.getClass().getSimpleName();
            }

            // The footer row and the loading-only row are drawn by MoreAdapter's getView; these
            // are the same rows for which getItem returns null.
            if ((hasMoredata() && position == getCount() - 1) || (mbLoading && getCount() == 1)) {
                View vv = super.getView(position, convertView, parent);
                return vv;
            } else {
                ViewHolder holder = null;

                if (convertView == null || !s.equalsIgnoreCase("ViewHolder")) {
                    convertView = mInflater.inflate(R.layout.li_qalist, null);
                    holder = new ViewHolder();
                    holder.leftimage = (ImageView) convertView.findViewById(R.id.leftimage);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.question = (TextView) convertView.findViewById(R.id.question);
                    holder.pv = (TextView) convertView.findViewById(R.id.pv);
                    holder.answer = (TextView) convertView.findViewById(R.id.answer);
                    holder.value = (TextView) convertView.findViewById(R.id.value);
                    holder.pubdate = (TextView) convertView.findViewById(R.id.pubdate);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                TQAItem item = mContenthandler.get(position);

                // The questioner avatar loads through the shared image cache, with a default
                // picture.
                WebImageCache.getInstance().loadBitmap(holder.leftimage, item.GetQuestioner_icon(), R.drawable.image_defuser);

                holder.name.setText(item.GetQuestioner_fullname());
                holder.question.setText(item.GetQuestion());
                // Each label is built as the localized prefix, a space, then the number.
                String str = new String();
                str = getString(R.string.qapv);
                str += " ";
                str += item.GetPV();
                holder.pv.setText(str);

                str = getString(R.string.answqa);
                str += " ";
                str += item.GetAnswercount();
                holder.answer.setText(str);

                // A value of zero or less hides the value view.
                if (item.GetValue() > 0) {
                    holder.value.setText(String.valueOf(item.GetValue()));
                    holder.value.setVisibility(View.VISIBLE);
                } else {
                    holder.value.setVisibility(View.GONE);
                }
                holder.pubdate.setText(item.GetPubdate());

                return convertView;
            }
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Same result handling as SearchAdapter, except that unknown codes show the
            // search-failure toast, and there is no activity null check here.
            mbLoading = false;
            notifyDataSetChanged();

            if (Result == 0 || Result == 4) {
                if (Result == 4) {
                    Toast.makeText(getActivity(), getString(R.string.searchempty), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (Result == 8) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getString(R.string.search)), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.searchfail), Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * Passes the flag "all" and an empty second argument. The list and its listener are
         * created once and reused for later searches.
         */
        public void SearchData(String sKey) {
            if (!mbLoading) {
                String sFlag = "all";

                if (mContenthandler == null) {
                    mContenthandler = new CMQAList();
                    mContenthandler.SetListener(this, null, null);
                }
                mbLoading = mContenthandler.Search(sFlag, "", sKey);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Copies the tapped question's fields into the detail bundle, and sets this list as
            // the global mQAList before pushing the detail fragment.
            if (mContenthandler != null) {
                TQAItem item = (TQAItem) mListSearch.getAdapter().getItem(position);

                Bundle bd = new Bundle();
                bd.putString("questionid", item.GetID());
                bd.putString("questioner", item.GetQuestioner_username());
                bd.putString("icon", item.GetQuestioner_icon());
                bd.putString("name", item.GetQuestioner_fullname());
                bd.putString("question", item.GetQuestion());
                bd.putInt("pv", item.GetPV());
                bd.putInt("count", item.GetAnswercount());
                bd.putInt("value", item.GetValue());
                bd.putString("pubdate", item.GetPubdate());

                BaseFragment fragment = CMQDetailFragment.newInstance(bd, 0);

                CMGlobal gl = CMGlobal.getInstance();
                gl.mQAList = mContenthandler;

                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }
        }
    }

    /**
     * Tapping a hot word puts it in the box with the cursor at the end, then runs the search
     * button's handler.
     */
    private View.OnClickListener mTextClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tv = (TextView) view;
            if (tv != null) {
                mEditKey.setText(tv.getText());
                int pos = mEditKey.length();
                mEditKey.setSelection(pos);
                mButSearch.performClick();
            }
        }
    };


    /**
     * Builds one hot-word view with a random style and colour, places it at a random spot clear of
     * the boxes already in rects, records its box under key position and animates it in from the
     * page centre. Returns null when the algorithm is unavailable or when no free spot turns up in
     * MAX_TRIES attempts.
     */
    private TextView createTextView(String text, int position, SparseArray<Rect> rects) {
        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // Seeded with the current time plus a fixed offset; a new generator is made for each word.
        secureRandom.setSeed(System.currentTimeMillis() + 123456L);

        Rect rall = new Rect();
        // The pager's visible rect gives the page size used for centring and placement.
        mViewPager.getLocalVisibleRect(rall);

        Rect rtext = new Rect();
        final TextView view = new TextView(getActivity());

        view.setPadding(10, 10, 10, 10);

        view.setTextAppearance(getActivity(), sFonts[secureRandom.nextInt(sFonts.length)]);
        view.setTextColor(getResources().getColor(sColors[secureRandom.nextInt(sColors.length)]));
        view.setText(text);
        // Text bounds come from the paint, so the 10 px padding is not part of the measured box.
        view.getPaint().getTextBounds(text, 0, text.length(), rtext);

        // Centre offset: a page 720 wide and a word 120 wide give sx = 300.
        int sx = (rall.width() - rtext.width()) / 2;
        int sy = (rall.height() - rtext.height()) / 2;

        // Pick random positions until the text does not overlap any placed so far
        int dx = 0;
        int dy = 0;
        boolean bFound = true;
        int tries = 0;
        // Retries until the new box meets none of the boxes already placed on this page. After
        // MAX_TRIES attempts without a free spot the word is left out of the page.
        while (bFound) {
            if (tries++ >= MAX_TRIES) {
                return null;
            }
            // Offsets fall in [PADDING, size - text - PADDING). Example: page 720 and word 120
            // give nextInt(500) + 50, so dx is 50 to 549 and the word's right edge stays at or
            // below 669.
            dx = secureRandom.nextInt(rall.width() - rtext.width() - PADDING * 2) + PADDING;
            dy = secureRandom.nextInt(rall.height() - rtext.height() - PADDING * 2) + PADDING;
            bFound = false;
            for (int i = 0; i < rects.size(); i++) {
                Rect r = rects.get(i);
                if (r.intersects(dx, dy, dx + rtext.width(), dy + rtext.height())) {
                    bFound = true;
                    break;
                }
            }
        }

        Rect rtext1 = new Rect(dx, dy, dx + rtext.width(), dy + rtext.height());
        // Stored under the word's page-local index, so later words avoid it.
        rects.append(position, rtext1);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins from the top-left corner place the view at the chosen spot inside the
        // FrameLayout.
        lp.setMargins(dx, dy, 10, 10);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(lp);
        // The start offset is centre minus spot, so the word begins at the page centre and slides
        // to its place; with sx 300 and dx 450 it starts 150 px to the left of its spot.
        Animation a = getAnimation(sx - dx, sy - dy);
        view.setAnimation(a);

        return view;
    }

    /**
     * Translates from an absolute offset to the view's own position over one second, easing in and
     * out.
     */
    private static Animation getAnimation(float posFromX, float posFromY) {
        Animation anim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, posFromX, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.ABSOLUTE, posFromY, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(1000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    /**
     * Pager of hot words. It holds the flat word list, counts pages of PAGE_SIZE, gives each page
     * an empty FrameLayout tagged with its index, and fills a page only when it is selected.
     */
    class MyAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ArrayList<String> mList = new ArrayList<String>();
        int index = 0;

        public void addItem(String v) {
            mList.add(v);
        }

        public void clear() {
            mList.clear();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Empty when created; the tag lets onPageSelected find this frame with
            // findViewWithTag.
            FrameLayout frame = new FrameLayout(getActivity());
            frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frame.setTag(position);

            ((ViewPager) container).addView(frame);

            return frame;

        }

        @Override
        public int getCount() {
            // Ceiling of size / PAGE_SIZE: 16 words give 2 pages, 17 give 3, and none give 0.
            int n = mList.size() / PAGE_SIZE;
            n += (mList.size() % PAGE_SIZE > 0) ? 1 : 0;
            return n;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(final int pos) {
            // The frame for pos exists only if the pager has instantiated that page; otherwise
            // nothing is drawn.
            final FrameLayout frame = (FrameLayout) mViewPager.findViewWithTag(pos);
            if (frame != null) {
                // The layout work is posted to the frame rather than done inline.
                frame.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each selection clears and redraws the page, so the words get new spots,
                        // styles and colours every time.
                        frame.removeAllViews();

                        SparseArray<Rect> rects = new SparseArray<Rect>();

                        int j = 0;
                        int self = pos * PAGE_SIZE;
                        // End of this page's slice. With 19 words, page 0 takes words 0 to 7 and
                        // page 2 takes 16 to 18.
                        int max = (mList.size() - self) > PAGE_SIZE ? self + PAGE_SIZE : mList.size();
                        while (self < max) {
                            // j counts the words offered on this page, including those that
                            // createTextView drops.
                            TextView v = createTextView(mList.get(self), j++, rects);
                            if (v != null) {
                                frame.addView(v);
                                v.setOnClickListener(mTextClicker);
                            }
                            self++;

                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }


    }

}
