/*
 * Shows one comment as a header (avatar, name, time, text, like count, reply count) from the
 * fragment arguments, lists its replies below it, and lets the user post a reply and like the
 * comment. onActivityCreated fills the header and reads the ids (msFlag, msID, msClasswareId,
 * mReplyID) that later requests use. It wires the input box and posts ReplayAdapter.LoaData, which
 * creates cRepalyment with the adapter as both its listeners, so list updates and reply results
 * come back to the adapter. Likes go through mComment, which has the fragment as a listener;
 * OnRating undoes the on-screen like on failure. onDestroyView cancels both request objects before
 * the views go away.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMRepalycomment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TRepalymentItem;
import com.soldenor.mlplayer.ui.WebImageCache;

/********************************************************************
 Filename:    	CMCommentRepalyListFragment.java
 Description: 	CMCommentRepalyListFragment 回复详情页
 ********************************************************************/
public class CMCommentRepalyListFragment extends BaseFragment implements IMCommon.IMSimpleResultListener, IMCommon.IMRatingListener
{
    /**
     * Upper bound on the trimmed reply length checked in the commit click handler; it is also the
     * format argument of the content_over message.
     */
    private static final int COMMENT_MAX = 500;
    // --------------------------------------------------------------------------------------------
    // c-3. 私有成员变量
    private EditText mEditComment = null;	        // 回复输入框

    private String msFlag = null;         			// 类型标识
    private String msID = null;         			// 课件ID
    private String mReplyID = null;         	        // 回复id

    private String msClasswareId = null;            // 班级ID

    private LinearLayout cReplay = null;         	// 评论内容
    private ListView mListView = null;          		// 回复列表
    private ReplayAdapter mAdapter = null;            // 回复适配器

    private LinearLayout rCommit = null;              // 回复输入区

    private LinearLayout rPlaylinear = null;          // 回复列表区域

    private CMRepalycomment cRepalyment = null;       // 回复对象

    /**
     * Like count from the "pv" argument; it is assigned only from the arguments, so the like click
     * shows pvcount + 1 and a failed OnRating puts pvcount back.
     */
    private int pvcount;                    // 赞的数量
    private CMComment mComment = new CMComment();
    /**
     * Defaults to true and is replaced by the "enableComment" argument; when false the title bar
     * gets no reply button, so the input area can't be toggled from there.
     */
    boolean mEnableComment = true;

    // --------------------------------------------------------------------------------------------
    // c-3. 工厂模式创建对象，传递的参数作为Arguments传递保存（当Fragment需要恢复时，比如旋转屏幕，该Arguments重新传递）
    public static CMCommentRepalyListFragment newInstance(Bundle args)
    {
        // Callers put the keys read in onActivityCreated into args: "enableComment", "content",
        // "image", "name", "time", "bool", "pv", "replay", "sid", "sClasswareId", "sflag" and
        // "mid".
        CMCommentRepalyListFragment f = new CMCommentRepalyListFragment();
        f.setArguments(args);
        return f;
    }

    // --------------------------------------------------------------------------------------------
    // c-4. 创建界面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.ui_comentrepaly, container, false);
        return v;
    }

    // --------------------------------------------------------------------------------------------
    // c-5. 数据初始化
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // 设置标题栏
        setLeftBack();

        // 传递的的参数
        Bundle args = getArguments();
        // Read before the null check on args below, so the fragment must be created with
        // arguments, as newInstance does.
        mEnableComment = args.getBoolean("enableComment", true);
        if(mEnableComment) {
            setRightNaviTxt(getString(R.string.replay));
            setRightOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap calls CMGlobal.HideIME on the edit box and flips the reply input
                    // area between shown and gone.
                    CMGlobal.HideIME(getActivity(), mEditComment);
                    if (rCommit != null) {
                        if (rCommit.isShown()) {
                            rCommit.setVisibility(View.GONE);
                        } else {
                            rCommit.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }else{
            setRightNaviNone();
        }

        // cReplay is the header holding the parent comment, rCommit holds the edit box and send
        // button, and rPlaylinear wraps the reply list whose visibility the adapter sets after
        // loads.
        cReplay = (LinearLayout)getView().findViewById(R.id.questionitem);
        rCommit = (LinearLayout)getView().findViewById(R.id.commitrepaly);
        rPlaylinear = (LinearLayout)getView().findViewById(R.id.listreplayt);

        if (args != null) {

            // The comment text doubles as the title. When "bool" is true the disabled pvp button
            // shows the count, otherwise the clickable pv button does, so only one of the two is
            // visible.
            setTitle(args.getString("content"));
            // 头像
            WebImageCache.getInstance().loadBitmap((ImageView)cReplay.findViewById(R.id.leftimage), args.getString("image"), R.drawable.image_defuser);
            // 姓名
            ((TextView)cReplay.findViewById(R.id.name)).setText(args.getString("name"));
            ((TextView)cReplay.findViewById(R.id.datatime)).setText(args.getString("time"));
            // 内容
            ((TextView)cReplay.findViewById(R.id.comment)).setText(args.getString("content"));
            // 赞
            if (args.getBoolean("bool"))
            {
                // 已赞
                ((Button)cReplay.findViewById(R.id.pv)).setVisibility(View.GONE);
                ((Button)cReplay.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
                ((Button)cReplay.findViewById(R.id.pvp)).setText(String.valueOf(args.getInt("pv")));
                ((Button)cReplay.findViewById(R.id.pvp)).setEnabled(false);

            }
            else
            {
                // 未赞
                ((Button)cReplay.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
                ((Button)cReplay.findViewById(R.id.pv)).setText(String.valueOf(args.getInt("pv")));
                ((Button)cReplay.findViewById(R.id.pvp)).setVisibility(View.GONE);
            }

            // These ids feed the reply, list and like requests; a missing or empty sClasswareId is
            // sent to those calls as "".
            msID = args.getString("sid");
            msClasswareId = args.getString("sClasswareId");
            msFlag = args.getString("sflag");
            mReplyID = args.getString("mid");
            pvcount = args.getInt("pv");

            // The initial reply count comes from the "replay" argument and is replaced once a list
            // load succeeds.
            int count = args.getInt("replay");
            ((TextView)cReplay.findViewById(R.id.replaylistcount)).setText(String.format(getString(R.string.countrepaly), String.valueOf(count)));
        }

        mEditComment = (EditText)rCommit.findViewById(R.id.edit) ;
        mEditComment.setHint(getString(R.string.addrepaly));

        mBtnCommit = (Button)rCommit.findViewById(R.id.replaycomit);
        mBtnCommit.setOnClickListener(mCommentListener);
        // Starts disabled because the box starts empty; the watcher below enables it once any text
        // is present.
        mBtnCommit.setEnabled(false);
        mEditComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Whitespace-only text still enables the button; the click handler's trim check
                // then rejects it with the content_isempty message.
                if (s.length() == 0) {
                    mBtnCommit.setEnabled(false);
                } else {
                    mBtnCommit.setEnabled(true);
                }

            }
        });

        mListView = (ListView)getView().findViewById(R.id.list);
        mAdapter = new ReplayAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // new Handler() binds to the looper of the thread running onActivityCreated, so LoaData
        // runs only after this method returns and the rest of the setup, including mComment's
        // listener, is done.
        Handler handler = new Handler();
        handler.post(new Runnable() {        // 投递到主线程执行
            @Override
            public void run() {
                mAdapter.LoaData();
            }
        });
        // The fragment implements both IMSimpleResultListener and IMRatingListener and is passed
        // for two listener slots; the first slot is left null.
        mComment.setListener(null, this, this);
        ((Button)cReplay.findViewById(R.id.pv)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request is sent and the header switches at once to the disabled pvp button
                // with one more like, e.g. pvcount 7 shows 8; OnRating restores pv showing 7 if
                // the request fails with any code other than -14.
                if(mComment != null) {
                    // A null or empty classware id is sent as "", the same as the reply request
                    // does.
                    if (msClasswareId != null && !msClasswareId.equals("")) {
                        mComment.CommentLike(msFlag, msID, msClasswareId, mReplyID);
                    } else {
                        mComment.CommentLike(msFlag, msID, "", mReplyID);
                    }
                }
                ((Button)cReplay.findViewById(R.id.pv)).setVisibility(View.GONE);
                ((Button)cReplay.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
                ((Button)cReplay.findViewById(R.id.pvp)).setText(String.valueOf(pvcount + 1));
                ((Button)cReplay.findViewById(R.id.pvp)).setEnabled(false);
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // c-6. 释放对象（必须在此停止加载）
    @Override
    public void onDestroyView()
    {
        // Pending like and reply requests are cancelled before the views are released, since their
        // callbacks write to these views; the adapter callbacks and OnRating also check getView()
        // for null.
        if (mComment != null)
        {
            mComment.Cancel();
        }
        if (cRepalyment != null)
        {
            cRepalyment.Cancel();
        }

        // Detaching the adapter drops the list's reference to it before the view is torn down.
        if (mListView != null)
        {
            mListView.setAdapter(null);
            mListView = null;
        }

        super.onDestroyView();
    }

    // --------------------------------------------------------------------------------------------
    // c-7. View.OnClickListener回调函数
    private Button mBtnCommit = null;
    /**
     * Validates the trimmed input, then sends it through cRepalyment, which holds the adapter as
     * its listeners; a true return clears the box, while false shows the sendcommenting message
     * and keeps the text.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CMGlobal.HideIME(getActivity(), mEditComment);

            // Checks run in order: empty after trim, longer than COMMENT_MAX (501 characters is
            // refused, 500 is sent), then the ids; if any id is missing or mReplyID is empty
            // nothing is sent and no message is shown.
            if(mEditComment.getText().toString().trim().length() == 0){
                Toast.makeText(getActivity(), getString(R.string.content_isempty),
                        Toast.LENGTH_SHORT).show();
            }else if(mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
                Toast.makeText(getActivity(), getString(R.string.content_over, COMMENT_MAX),
                        Toast.LENGTH_SHORT).show();
            }
            else if ((msFlag != null) && (msID != null) && (mReplyID != null) && (mReplyID.length() > 0))
            {
                // 班级非空
                if (msClasswareId != null && !msClasswareId.equals(""))
                {
                    // 设置班级课件
                    if (cRepalyment.ReplyComment(msFlag, msID, msClasswareId, mReplyID, mEditComment.getText().toString().trim()))
                    {
                        // cRepalyment is created only by ReplayAdapter.LoaData, posted from
                        // onActivityCreated, so it exists once that posted call has run.
                        mEditComment.setText("");
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    if (cRepalyment.ReplyComment(msFlag, msID, "", mReplyID, mEditComment.getText().toString().trim()))
                    {
                        mEditComment.setText("");
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.sendcommenting),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    // --------------------------------------------------------------------------------------------
    // c-8. 回复列表数据加载适配器
    private class ReplayAdapter extends MoreAdapter implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener
    {
        /**
         * mInflater is not declared here, so it comes from MoreAdapter.
         */
        public ReplayAdapter(Context c)
        {
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Creates cRepalyment on the first call, with this adapter as both listeners, and requests
         * the reply list for msFlag and mReplyID; later calls reuse the same object.
         */
        public void LoaData()
        {
            if (cRepalyment == null)
            {
                cRepalyment = new CMRepalycomment(this, this);
            }
            cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
        }

        /**
         * Row count is the loaded replies plus one footer row while more remain, e.g. 10 replies
         * with more to load gives 11 and position 10 is the footer; before LoaData runs it is 0.
         */
        @Override
        public int getCount()
        {
            int nCount = 0;
            if (cRepalyment == null)
            {
                nCount = 0;
            }
            else
            {
                nCount = cRepalyment.GetItemCount();
                if (hasMoredata())
                {
                    nCount++;
                }
            }
            return nCount;
        }

        @Override
        public Object getItem(int position)
        {
            // Null is returned for the footer row and for the lone row shown while loading with no
            // replies, since neither maps to a reply; otherwise a new TRepalymentItem is filled
            // from cRepalyment at that position.
            if (cRepalyment == null || (mbLoading && getCount() == 1) || (hasMoredata() && position == getCount() - 1))
            {
                return null;
            }
            TRepalymentItem item = new TRepalymentItem();
            cRepalyment.GetItem(position, item);
            return item;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Cached child views of one reply row, stored as the row's tag so a recycled row skips
         * findViewById.
         */
        class ViewHolder
        {
            TextView name;
            ImageView image;
            TextView datetime;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View v = null;

            // The tag's class name tells a recycled reply row from a recycled footer view; with no
            // tag, s stays as created, matches nothing, and a new row is inflated.
            String s = new String();
            Object object = null;
            if (convertView != null)
            {
                object = convertView.getTag();
            }
            if (object != null)
            {
                s = object.getClass().getSimpleName();
            }
            // Same footer test as getItem: the last row while more remain, or the only row while a
            // load runs, is drawn by MoreAdapter.
            if ((hasMoredata() && (position == getCount() - 1)) || (mbLoading && getCount() == 1))
            {
                // 最后一个，加载更多控件
                v = super.getView(position, convertView, parent);
            }
            else
            {
                // Only a view tagged with a ViewHolder is reused; a footer view passed in as
                // convertView is not, and a new reply row is inflated instead.
                if (convertView != null && s.equalsIgnoreCase("ViewHolder"))
                {
                    holder = (ViewHolder)convertView.getTag();
                }
                else
                {
                    convertView = mInflater.inflate(R.layout.li_coment_repaly, null);
                    holder = new ViewHolder();
                    holder.name = (TextView)convertView.findViewById(R.id.replayname);
                    holder.image = (ImageView)convertView.findViewById(R.id.leftimage);
                    holder.datetime = (TextView)convertView.findViewById(R.id.replaytime);
                    convertView.setTag(holder);
                }

                // 获取指定位置数据
                TRepalymentItem item = new TRepalymentItem();
                // getView is reached only when getCount() is above 0, which needs cRepalyment to
                // exist, so it is not checked here.
                cRepalyment.GetItem(position, item);

                // 加载头像
                WebImageCache.getInstance().loadBitmap(holder.image, item.GetHeadImage(), R.drawable.image_defuser);
                // Name and trimmed reply text share one line, separated by ": ".
                holder.name.setText(item.GetFullName() + ": " + item.GetComment().trim());
                holder.datetime.setText(item.GetDatetime());

                v = convertView;
            }

            return v;
        }

        @Override
        public void OnUpdateDataProgress(int nPercent)
        {
        }

        /**
         * Runs when a list load ends; the getView() check skips all work after onDestroyView, when
         * the header and list container are gone.
         */
        @Override
        public void OnUpdateDataFinish(int Result)
        {
            // 界面仍存在时才刷新
            if (CMCommentRepalyListFragment.this.getView() != null)
            {
                notifyDataSetChanged();

                // Codes 0 and 4 are both handled as success and update the header count from
                // getCount(); any other code shows networkerr and leaves the count unchanged.
                if (Result != 0 && Result != 4)
                {
                    Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ((TextView)cReplay.findViewById(R.id.replaylistcount)).setText(getString(R.string.countrepaly, getCount()));
                }

                // The list area is hidden when the adapter has no rows, so an empty reply list
                // takes no space.
                if(mAdapter.getCount() != 0) {
                    rPlaylinear.setVisibility(View.VISIBLE);
                }else {
                    rPlaylinear.setVisibility(View.GONE);
                }

            }
        }

        // --------------------------------------------------------------------------------------------
        // 加载更多
        @Override
        public boolean hasMoredata()
        {
            // cRepalyment must exist here; getCount and getItem call this only after their own
            // null checks.
            return !cRepalyment.IsEnd();
        }

        @Override
        public void RequestMore()
        {
            // mbLoading is set only when more remain and cRepalyment accepts the request; the
            // refresh then lets getView draw the loading footer.
            if (hasMoredata() && cRepalyment.RequestMore())
            {
                mbLoading = true;
                notifyDataSetChanged();
            }
        }

        /**
         * Result of a posted reply. The box is cleared on both outcomes; a failure also reports -1
         * through setFragmentResult, which needs the host activity to be a BaseActivity.
         */
        @Override
        public void OnRequestFinish(int Result)
        {
            // 界面仍存在时才处理
            if (CMCommentRepalyListFragment.this.getView() != null)
            {
                mEditComment.setText("");
                // 发布失败
                if (Result != 0)
                {
                    Toast.makeText(getActivity(), getActivity().getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
                    ((BaseActivity)getActivity()).setFragmentResult(-1);
                }
                else
                {
                    // On success the input area is closed and the whole reply list is requested
                    // again, so the new reply appears when OnUpdateDataFinish fires.
                    if (rCommit.isShown())
                    {
                        rCommit.setVisibility(View.GONE);
                    }
                    // 刷新列表
                    if (cRepalyment != null)
                    {
                        cRepalyment.RequestRepalyCommentList(msFlag, mReplyID);
                        rPlaylinear.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                    }
                    Toast.makeText(getActivity(), getActivity().getText(R.string.commentrepalysucess).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Only failures are handled, and nothing once the view is gone; result 0 keeps the like shown
     * by the pv click handler.
     */
    @Override
    public void OnRating(int nNewRating, int Result)
    {
        if (getView() == null) {
            return;
        }
        if(Result != 0) {
            // -14 gets the commentlikdupli message and keeps the liked state; any other failure
            // swaps back to the pv button with the original pvcount and shows networkerr.
            if(Result == -14) {
                //已赞
                Toast.makeText(getActivity(), getString(R.string
                        .commentlikdupli), Toast.LENGTH_SHORT).show();
            }else{
                //未赞
                ((Button)cReplay.findViewById(R.id.pvp)).setVisibility(View.GONE);
                ((Button)cReplay.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
                ((Button)cReplay.findViewById(R.id.pv)).setText(String.valueOf(pvcount));
                Toast.makeText(getActivity(), getString(R.string
                        .networkerr), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The fragment is registered as a listener only on mComment; on success this hides the input
     * area, asks cRepalyment for the reply list again and shows the success message.
     */
    @Override
    public void OnRequestFinish(int Result)
    {
        if (Result != 0)
        {
            Toast.makeText(getActivity(), getActivity().getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (rCommit.isShown())
            {
                rCommit.setVisibility(View.GONE);
            }
            // 刷新列表
            if (cRepalyment.RequestRepalyCommentList(msFlag, mReplyID));
            Toast.makeText(getActivity(), getActivity().getText(R.string.commentrepalysucess).toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
