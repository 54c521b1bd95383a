/*
 * Shows a one-to-one or group chat built on a CMChat taken from CMChatList, and lets the user send
 * text, pictures and content shared in through the arguments. onActivityCreated reads the mode,
 * resolves the chat, registers this fragment as its chat and page-up listener, wires the input bar
 * and list, and then calls loadChat. CMChat reports back through onChatLoaded, onMessageChanged
 * and pageUpFinish, and each of them refreshes the nested MyListAdapter, which reads its rows
 * straight from the same CMChat. onPause stores the unsent draft in the chat. onDestroy detaches
 * the listener and removes the chat from the list when it has neither messages nor a draft.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMCourseInfoFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMQdeletImageFragement;
import com.soldenor.mlplayer.CMWmlFragment;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.mlplayer.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Acts as the listener for chat events, for the picture and face buttons, for dialog-fragment
 * results and for paging back through older messages, so every callback comes back to this one
 * fragment.
 */
public class CMChatFragment extends BaseFragment implements CMChat.IMChatListener,
        CMChatAddUtils.ChatAddListener, BaseActivity.OnFragmentResultListener,
        GetPictureUtils.OnSelectPicFinishListener, CMChat.IMPageUpListener {
    /**
     * Read from the "mode" argument: 0 is a one-to-one chat keyed by the "to" user id, and 1 is a
     * group chat described by infoWrap.
     */
    private int mode = 0;
    CMChat mChat = null;
    MyListAdapter mAdapter = null;
    XListView mListView = null;
    LinearLayout layout = null;
    ImageButton mFace;
    LinearLayout faceLayout = null;
    EditText mEditText;
    ImageButton mAdd;
    /** 为 1 时隐藏标题栏 */
    private int mflag=0;

    Button mBtnCmt;
    View titlelayout;
    CMChatAddUtils addUtils;
    /**
     * Set only in mode 1. It supplies the room id for the group info screen and for the result
     * returned to the caller.
     */
    private RoomInfoWrap infoWrap;
    /**
     * Handles the right navigation button. In mode 0 it opens the partner's profile unless the
     * device is offline. In mode 1 it opens group info as a dialog fragment with request code 0,
     * and onFragmentResult handles what comes back.
     */
    private View.OnClickListener newMessageClicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mode == 0) {
                CMGeneral gl = new CMGeneral();
                if (gl.IsOffline()) {
                    Toast.makeText(getActivity(), getString(R.string.networkerr),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BaseFragment baseFragment = CMPersonInfoFragment.newInstance(
                            getArguments().getString("to"), true, null);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(baseFragment);
                }
            } else if (mode == 1) {
                CMGroupInfoFragment gcf = CMGroupInfoFragment.newInstance(infoWrap.getRoomID());
                ((BaseActivity) getActivity()).startDialogFragmentForResult(gcf, 0,
                        CMChatFragment.this);

            }
        }
    };
    /**
     * Empty image-loading callbacks, passed to the adapter and handed to every loadBitmap call it
     * makes.
     */
    private WebImageCache.ImageLoadingCancellListener listener = new WebImageCache.ImageLoadingCancellListener() {
        @Override
        public void cancelLoading() {
        }

        @Override
        public void LoadingCachefinish() {
        }
    };

    /**
     * Set when onChatLoaded sends a share from the arguments. onMessageChanged clears it on the
     * first outgoing share that reaches isSend 2, so the success toast and finish happen only
     * once.
     */
    boolean isShare = false;

    /**
     * Stores mflag 0, which keeps the title bar. "to" is stored only for mode 0 and infoWrap only
     * for mode 1, which matches what onActivityCreated reads for each mode.
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap infoWrap) {
        CMChatFragment f = new CMChatFragment();

        Bundle b = new Bundle();
        b.putInt("mflag", 0);
        b.putInt("mode", mode);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", infoWrap);
        }
        f.setArguments(b);

        return f;
    }
    /**
     * Same arguments as the plain variant, except that mflag is stored as 1, so onActivityCreated
     * hides the title bar.
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap infoWrap,int flag) {
        CMChatFragment f = new CMChatFragment();

        Bundle b = new Bundle();
        b.putInt("mflag", 1);
        b.putInt("mode", mode);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", infoWrap);
        }
        f.setArguments(b);

        return f;
    }
    /**
     * @param trainId 班级Id
     */
    public static CMChatFragment newInstance(int mode, String to, RoomInfoWrap infoWrap,int flag ,String trainId) {
        // Also stores trainId. onActivityCreated copies it onto the group chat in mode 1 when it
        // is non-empty.
        CMChatFragment f = new CMChatFragment();

        Bundle b = new Bundle();
        b.putInt("mflag", 1);
        b.putInt("mode", mode);
        b.putString("trainId", trainId);
        if (mode == 0) {
            b.putString("to", to);
        } else if (mode == 1) {
            b.putParcelable("infoWrap", infoWrap);
        }
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_chatmessage, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setLeftBack();

        // mflag defaults to 0 when the argument is absent.
        mode = getArguments().getInt("mode");
        mflag=getArguments().getInt("mflag",0);

        if (mode == 0) {
            // The user is loaded from the database or created there, and the chat is looked up by
            // that user's jid, so reopening the same partner reuses the same CMChat.
            CMUser user = CMUser.getOrCreateFromDB(getArguments().getString("to"));
            mChat = CMChatList.getInstance().getOrCreateChat(user.jid);
            mChat.addChatListener(this);
            setTitle(user.name);

            setRightNaviImg(R.drawable.top_but_personinfo);
        } else if (mode == 1) {
            infoWrap = getArguments().getParcelable("infoWrap");
            mChat = CMChatList.getInstance().getGroupChat(infoWrap);
            mChat.addChatListener(this);

            String trainId = getArguments().getString("trainId");
            // A null or empty trainId leaves the chat's current trainId untouched.
            if(trainId!=null&&trainId.length()>0){
                mChat.trainId = trainId;
            }

            setTitle(infoWrap.getRoomName());

            setRightNaviImg(R.drawable.top_but_groupinfo);
        }
        // Registered in both modes. Pull-to-refresh paging reports back through pageUpFinish.
        mChat.setmPageUpListener(this);

        setRightOnClick(newMessageClicker);

        titlelayout=getView().findViewById(R.id.titlebar);
        if (mflag==1){
            titlelayout.setVisibility(View.GONE);
        }

        mListView = (XListView) getView().findViewById(R.id.list);
        // Pulling down goes through the adapter's onRefresh to mChat.pageUp and loads older
        // messages. Load-more stays off, which matches the adapter's hasMore returning false.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setHeadViewState();
        layout = (LinearLayout) getView().findViewById(R.id.commitrepaly);
        layout.setVisibility(View.VISIBLE);
        mFace = (ImageButton) getView().findViewById(R.id.face);
        mEditText = (EditText) getView().findViewById(R.id.edit);
        faceLayout = (LinearLayout) getView().findViewById(R.id.faceLayout);
        FaceUtils.getInstance(getActivity()).registFace(getActivity(), faceLayout, mEditText,
                mFace, 1);
        mAdd = (ImageButton) getView().findViewById(R.id.add);
        // The add panel calls chatPhotograph or chatPhotoalbum on this fragment when the user
        // picks a picture source.
        addUtils = new CMChatAddUtils(getActivity(), faceLayout, mAdd, mEditText, this);
        // Keeps the send button enabled only while the input has text. mBtnCmt is assigned just
        // below, before loadChat can restore a draft and fire this watcher.
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mBtnCmt.setEnabled(false);
                } else {
                    mBtnCmt.setEnabled(true);
                }

            }
        });
        mBtnCmt = (Button) getView().findViewById(R.id.replaycomit);
        // Starts disabled because the input is still empty at this point.
        mBtnCmt.setEnabled(false);
        mBtnCmt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        // The adapter shares mChat with the fragment and also serves as the XListView listener for
        // pull-to-refresh.
        mAdapter = new MyListAdapter(this, mChat, listener);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(mAdapter);
        // Treats a touch whose up point lies less than 1 pixel from its down point as a tap. A tap
        // hides the face and add panels and the keyboard. Returning false lets the list still
        // scroll and handle clicks as usual.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            float ydown = 0;
            float yup = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ydown = event.getY();
                        v.requestFocusFromTouch();//如果有EditText编辑，加上此句获取焦点
                        break;
                    case MotionEvent.ACTION_UP:
                        yup = event.getY();
                        // For example, down at y=300.2 and up at y=300.8 differ by 0.6, which
                        // counts as a tap. An up at y=305 is a scroll, and the panels stay as they
                        // are.
                        if (Math.abs(ydown - yup) < 1) {
                           
                            for (int i = 0; i < faceLayout.getChildCount(); i++) {
                                faceLayout.getChildAt(i).setVisibility(View.GONE);
                            }
                           
                            CMGlobal.HideIME(getActivity(), mEditText);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

        });
        // Runs last, so the adapter and listeners already exist when onChatLoaded refreshes the
        // list.
        loadChat();
    }

    /**
     * Hides the keyboard first. Empty text only shows a toast. If SendTextMessage returns false,
     * the text stays in the box so the user can try again.
     */
    private void sendMsg() {
        CMGlobal.HideIME(getActivity(), mEditText);
        if (mEditText.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT)
                    .show();
        } else if (mChat.SendTextMessage(mEditText.getText().toString())) {
            mEditText.setText("");
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < faceLayout.getChildCount(); i++) {
                faceLayout.getChildAt(i).setVisibility(View.GONE);
            }
           
        }
    }

    /**
     * When Load returns true, a wait indicator is shown until onChatLoaded or onMessageChanged
     * cancels it. Otherwise onChatLoaded runs at once.
     */
    private void loadChat() {
        if (mChat.Load()) {
            startWait();
        } else {
            onChatLoaded();
        }
    }

    /**
     * Keeps the typed text as the chat's draft and saves the chat. setFlag(false) here pairs with
     * setFlag(true) in onResume. A group chat that has a non-empty draft is added to CMChatList.
     */
    @Override
    public void onPause() {
        String str = mEditText.getText().toString();
        if (mChat != null) {
            mChat.preparedMsg = str;
            mChat.Save(false);
            mChat.setFlag(false);

            if (mChat.isGroupChat()) {
                if (str != null && !str.equals("")) {
                    CMChatList.getInstance().add(mChat);
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mChat.setFlag(true);
        super.onResume();
    }

    /**
     * Drops the picture helper and detaches the adapter. Runnables posted earlier check mListView
     * for null before touching it.
     */
    @Override
    public void onDestroyView() {
        if (mGetPic != null) {
            mGetPic = null;
        }
        if (mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }
        super.onDestroyView();
    }
    /**
     * The chat leaves CMChatList only when it holds zero messages and no draft. The listener is
     * always removed, so CMChat no longer calls back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mChat != null) {
            if(mChat.GetItemCount() == 0) {
                if (mChat.preparedMsg == null || mChat.preparedMsg.equals("")) {
                    CMChatList.getInstance().remove(mChat);
                }
            }
            mChat.removeChatListener(this);
            mChat = null;
        }

        if (mAdapter != null) {
            mAdapter = null;
        }
    }

    /**
     * Returns early if the view is already gone. Otherwise it restores the draft with face icons
     * rendered as spans, sends any pending share, and scrolls to the newest message.
     */
    @Override
    public void onChatLoaded() {
        if (getView() == null)
            return;
        cancelWait();
        if (mChat.preparedMsg != null) {
            mEditText.setText(FaceUtils.getInstance(getActivity()).addSpan(getActivity(),
                    mChat.preparedMsg));
        }
        // Share content arrives through the arguments. Its content key is removed after sending
        // so a later reload of the chat does not send the same share again.
        if (getArguments().containsKey("content")) {
            // Sends the share message built from the fragment's arguments.
            mChat.SendShareMessage(getArguments());
            getArguments().remove("content");
            isShare = true;
        }
        mAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    /**
     * Posted so the selection happens after the list has taken in the new count. The second null
     * check covers a view destroyed before the runnable runs.
     */
    private void scrollMyListViewToBottom() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    if (mListView != null) {
                        // Select the last row so it will scroll into view...
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * BeLeave and NotExist each show an error dialog instead of refreshing. For BeLeave, both
     * confirming and cancelling close the fragment. For NotExist, only cancelling is wired to
     * finish.
     */
    @Override
    public void onMessageChanged(CMChat.MsgType type, List<CMMessage> messages) {
        if (getView() == null)
            return;
        cancelWait();
        if (type != null && type.equals(CMChat.MsgType.BeLeave)) {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.chat_group_beleave))
                    .setContentText(null)
                    .setConfirmText(getString(R.string.OK))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finish();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else if (type != null && type.equals(CMChat.MsgType.NotExist)) {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.chat_group_notexist)).setContentText(null)
                    .setConfirmText(getString(R.string.OK)).setConfirmClickListener(null);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else {
            // Looks for a course share or QA share that this user sent and that has reached isSend
            // 2. If a share from the arguments is pending, this shows the success toast and closes
            // the chat.
            if (messages != null) {
                for (CMMessage msg : messages) {
                    if (msg.share != null || msg.shareQA != null) {
                        if (msg.isSend == 2 && msg.who.equals(mChat.me)) {
                            if (isShare) {
                                Toast.makeText(getActivity(),getString(R.string.share_success), Toast.LENGTH_SHORT).show();
                                isShare = false;
                                finish();
                            }

                        }
                    }
                }
            }

            // The refresh is posted to the view's queue, and the view is checked again because it
            // may be destroyed before the runnable runs.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null)
                        return;
                    mAdapter.notifyDataSetChanged();
                    scrollMyListViewToBottom();
                }
            });
        }
    }

    /**
     * Holds the fragment through a WeakReference and fetches every row from CMChat on demand. Each
     * row is inflated from li_chatmy or li_chatother depending on whether the sender is this user.
     */
    public static class MyListAdapter extends BaseAdapter implements XListView.IXListViewListener {
        static class ContentHolder {
            TextView time;
            ImageView headImg;
            TextView name;

            LinearLayout chatLayout;
            ImageView img;
            TextView title;
            TextView content;
            ImageView imgError;
            ProgressBar loading;
        }

        private WeakReference<Fragment> mWeakCxt = null;
        private CMChat mChat = null;
        private WebImageCache.ImageLoadingCancellListener listener = null;
        /**
         * 3 minutes, that is 180000 ms. This is the smallest gap between consecutive messages that
         * shows a new time header.
         */
        private static final long subTime = 3 * 60 * 1000;
        
        CMBrowser mBrowser;

        public MyListAdapter(Fragment f, CMChat chat, WebImageCache.ImageLoadingCancellListener imgListener) {
            mWeakCxt = new WeakReference<>(f);
            mChat = chat;
            listener = imgListener;
        }

        @Override
        public int getCount() {
            return mChat.GetItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mChat.GetItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CMMessage item = (CMMessage) getItem(position);
            // Replaces the message's sender with the CMUserList entry when one exists, so the name
            // and portrait reflect the latest user data.
            CMUser user = CMUserList.getInstance().getItem(item.who.jid);
            if (user != null) {
                item.who = user;
            }
            ContentHolder holder = null;

            // A message is outgoing when the sender's jid matches the connection's own id,
            // ignoring case. A recycled view is reused only when its root id matches the layout
            // needed. Otherwise a new one is inflated, so a left-side bubble is never filled into
            // a right-side row.
            if (item.who.jid.equalsIgnoreCase(XmppConnection.getInstance().getMe())) {
                if (convertView == null || convertView.getId() != R.id.myLayout) {
                    convertView = LayoutInflater.from(mWeakCxt.get().getActivity()).inflate(
                            R.layout.li_chatmy, null);

                    holder = new ContentHolder();
                    initHolder(holder, convertView);
                } else {
                    holder = (ContentHolder) convertView.getTag();
                }
                
                holder.name.setVisibility(View.GONE);
            } else {
                if (convertView == null || convertView.getId() != R.id.otherLayout) {
                    convertView = LayoutInflater.from(mWeakCxt.get().getActivity()).inflate(
                            R.layout.li_chatother, null);

                    holder = new ContentHolder();
                    initHolder(holder, convertView);

                } else {
                    holder = (ContentHolder) convertView.getTag();
                }
                // In group chats, others' names are shown, and tapping an avatar opens that
                // member's profile. The jid goes into the view's tag because the listener reads it
                // from there.
                if (mChat.isGroupChat()) {
                    holder.name.setVisibility(View.VISIBLE);

                    holder.headImg.setTag(item.who.jid);
                    holder.headImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseFragment f = CMPersonInfoFragment.newInstance((String) v.getTag(),
                                    false, null);
                            ((BaseActivity) (mWeakCxt.get()).getActivity()).PushFragmentToDetails(f);
                        }
                    });
                } else {
                    holder.name.setVisibility(View.GONE);
                    holder.headImg.setClickable(false);
                }
            }

            holder.name.setText(item.who.name);

            // Each message is handled as exactly one kind, checked in this order: course share, QA
            // share, picture, plain text. Each branch sets the visibility of img, title and
            // content itself because the holder may come from a recycled row.
            if (item.share != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A share whose model is 0 opens course info with -1 as the first
                        // argument. Any other model opens a CMWmlFragment through
                        // PushFragmentToDetailsWithPopAll.
                        if (item.share.model == 0) {
                            CMCourseInfoFragment f = CMCourseInfoFragment.newInstance(
                                    -1, item.share.sid,
                                    item.share.model);
                            ((BaseActivity) (mWeakCxt.get()).getActivity())
                                    .PushFragmentToDetails(f);
                        } else {
                            CMWmlFragment fragment = CMWmlFragment.newInstance(item.share.sid, null,
                                    null, "course");
                            ((BaseActivity) (mWeakCxt.get()).getActivity())
                                    .PushFragmentToDetailsWithPopAll(fragment);
                        }
                    }
                });

                holder.img.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);

                holder.title.setText(item.share.title);
                holder.title.setSingleLine(true);
                holder.content.setText(item.share.desc);

                WebImageCache.getInstance().loadBitmap(holder.img, item.share.image,
                        R.drawable.image_defcoursebig_fg, listener);
            } else if (item.shareQA != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Packs the shared question's fields into the bundle that
                        // CMQDetailFragment is created from. The questioner is stored under both
                        // "questioner" and "name".
                        Bundle bd = new Bundle();
                        bd.putString("qaimage", item.shareQA.qaimage);
                        bd.putString("questionid", item.shareQA.qaid);
                        bd.putString("questioner", item.shareQA.questioner);
                        bd.putString("question", item.shareQA.question);
                        bd.putString("name", item.shareQA.questioner);
                        BaseFragment fragment = CMQDetailFragment.newInstance(bd, 1);
                        ((BaseActivity) (mWeakCxt.get()).getActivity())
                                .PushFragmentToDetails(fragment);
                    }
                });

                holder.img.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);

                holder.title.setText(String.format(mWeakCxt.get().getString(R.string.questioner),
                        item.shareQA.questioner));
                holder.title.setSingleLine(true);
                holder.content.setText(item.shareQA.question);

                // QA shares always show the fixed QA-share drawable as their image.
                WebImageCache.getInstance().loadBitmap(holder.img, "", R.drawable.image_chatqashare_fg, listener);
            } else if (item.send != null) {
                holder.chatLayout.setEnabled(true);
                holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseFragment fragment = CMQdeletImageFragement.newInstance(item.send.url, null);
                        ((BaseActivity) (mWeakCxt.get()).getActivity()).PushFragmentToDetails(fragment);
                    }
                });

                holder.img.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);

                WebImageCache.getInstance().loadBitmap(holder.img, item.send.thumbUrl,
                        R.drawable.image_defcoursebig_fg, listener);
            } else {
                // A plain text bubble is not clickable. Its body is shown in title with face
                // spans, and title is hidden when the body is null or empty.
                holder.chatLayout.setEnabled(false);
                holder.chatLayout.setOnClickListener(null);

                holder.img.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setSingleLine(false);
                holder.content.setVisibility(View.GONE);

                if (item.body == null || item.body.equals("")) {
                    holder.title.setVisibility(View.GONE);

                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(FaceUtils.getInstance(mWeakCxt.get().getActivity())
                            .addSpan(mWeakCxt.get().getActivity(), item.body));
                }
            }

            // Picture messages have no margin around the image. Other kinds get a right margin
            // from invi_pic_marginright.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.img.getLayoutParams();
            if (item.send != null) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, 0, mWeakCxt.get().getResources()
                        .getDimensionPixelOffset(R.dimen.invi_pic_marginright), 0);
            }
            holder.img.setLayoutParams(params);

            WebImageCache.getInstance().loadBitmap(holder.headImg, item.who.portrait,
                    R.drawable.image_defchatperson_fg, listener);
            // Send-state views are used only when the inflated layout has imgSendError. With
            // isSend 0, the error icon shows and a tap asks whether to resend. This replaces any
            // click listener set above on chatLayout. With isSend 1, a spinner shows. Any other
            // value hides both.
            if (holder.imgError != null) {
                if (item.isSend == 0) {
                    holder.imgError.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                    holder.chatLayout.setEnabled(true);
                    holder.chatLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            new SweetAlertDialog(mWeakCxt.get().getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(mWeakCxt.get().getString(R.string.msg_send_again))
                                    .setContentText(null)
                                    .setCancelText(mWeakCxt.get().getString(R.string.cancel))
                                    .setConfirmText(mWeakCxt.get().getString(R.string.OK))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            ((CMChatFragment) mWeakCxt.get()).mChat
                                                    .resendMessage(item);
                                            notifyDataSetChanged();
                                            sweetAlertDialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                } else if (item.isSend == 1) {
                    holder.imgError.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.VISIBLE);
                } else {
                    holder.imgError.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                }
            }

            // The first row shows its time whenever it has a timestamp. Later rows show it when
            // the previous row has no timestamp or the gap is at least subTime. For example, a
            // previous message at 0 ms and this one at 179000 ms gives a gap of 179000 < 180000,
            // so the time is hidden; at 180000 ms it is shown.
            if (position == 0) {
                if (item.timestamp != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText(Utils.showTimeCompareNow(item.timestamp, mWeakCxt.get()
                            .getActivity()));
                }
            } else {
                CMMessage prev = (CMMessage) getItem(position - 1);
                if (item.timestamp != null) {
                    if (prev.timestamp != null) {
                        long time = item.timestamp.getTime();
                        long prevTime = prev.timestamp.getTime();

                        if (Math.abs(time - prevTime) >= subTime) {
                            holder.time.setVisibility(View.VISIBLE);
                        } else {
                            holder.time.setVisibility(View.GONE);
                        }
                    } else {
                        holder.time.setVisibility(View.VISIBLE);
                    }

                    holder.time.setText(Utils.showTimeCompareNow(item.timestamp, mWeakCxt.get()
                            .getActivity()));
                } else {
                    holder.time.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Stores the holder as the view's tag. getView reads it back when reusing a view whose id
         * matches.
         */
        private void initHolder(ContentHolder holder, View convertView) {
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            holder.chatLayout = (LinearLayout) convertView.findViewById(R.id.chat);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.imgError = (ImageView) convertView.findViewById(R.id.imgSendError);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.sending);

            convertView.setTag(holder);
        }

        /**
         * Asks the chat for an older page of messages. The result arrives in the fragment's
         * pageUpFinish.
         */
        @Override
        public void onRefresh() {
            mChat.pageUp();
        }

        @Override
        public void onLoadMore() {
            
        }

        /**
         * Always false, in line with load-more being disabled on the list.
         */
        @Override
        public boolean hasMore() {
            return false;
        }
    }

    /**
     * Creates the picture helper on first use. The chosen file comes back through selectPicFinish.
     */
    @Override
    public void chatPhotograph() {
        if (mGetPic == null) {
            mGetPic = new GetPictureUtils(getActivity(), this);
        }
        mGetPic.getPicWithPhotograph(false);
    }

    @Override
    public void chatPhotoalbum() {
        if (mGetPic == null) {
            mGetPic = new GetPictureUtils(getActivity(), this);
        }
        mGetPic.getPicWithAlbum(false);
    }

    /**
     * Created lazily by the two picture callbacks and released in onDestroyView.
     */
    private GetPictureUtils mGetPic = null;

    /**
     * An OK result for request 0 in group mode passes the room id up as "groupId" and closes the
     * chat. Any OK result hides the face and add panels. A cancelled result whose data carries
     * roomName replaces the title with it.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && mode == 1) {
                Intent intent = new Intent();
                intent.putExtra("groupId", infoWrap.getRoomID());
                ((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
                finish();
            }
            for (int i = 0; i < faceLayout.getChildCount(); i++) {
                faceLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String title = data.getStringExtra("roomName");
            if (title != null) {
                setTitle(title);
            }
        }
    }

    /**
     * The panels are hidden even when no picture was chosen. A null or empty path sends nothing.
     */
    @Override
    public void selectPicFinish(int code, String file) {
        for (int i = 0; i < faceLayout.getChildCount(); i++) {
            faceLayout.getChildAt(i).setVisibility(View.GONE);
        }
        if (file == null || file.length() == 0) {
            return;
        }
        mChat.SendPicMessage(code, file);
    }

    /**
     * A Result of -1 or at least 20 keeps pull-to-refresh enabled, and 0 to 19 disables it. For
     * example, 20 keeps it on and 7 turns it off. Transcript mode is disabled so the refresh does
     * not jump to the bottom, then restored after the selection is set.
     */
    @Override
    public void pageUpFinish(int Result) {
        if (getView() == null)
            return;

        mListView.stopRefresh();

        if (Result == -1 || Result >= 20) {
        } else {
            mListView.setPullRefreshEnable(false);
        }
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        mAdapter.notifyDataSetChanged();
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView != null) {
                    // Selects row Result+1 when that index exists, and otherwise row Result. For
                    // example, Result 7 with 30 rows selects 8. Result 7 with 8 rows selects 7.
                    // Result -1 with 5 rows selects 0.
                    mListView.setSelection(Result + (Result + 1 < mAdapter.getCount() ? 1 : 0));
                    mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });
    }
}
