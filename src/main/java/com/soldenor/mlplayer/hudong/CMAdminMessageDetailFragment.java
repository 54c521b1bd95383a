/*
 * Shows one admin message, chosen by the "index" argument from CMAdminMessageList: its time, its
 * formatted content and a reason line. Agree starts a TGroupInfoItem request: for an invite (100)
 * the request enters the room, and for an application (101) it accepts the sender. A wait
 * indicator is shown until OnUpdateDataFinish runs. That callback stores status 2 on result 0 or
 * status 1 on -26, then closes the screen. Ignore refuses an application, stores status 3 and
 * closes at once.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.Utils;

public class CMAdminMessageDetailFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    public static String Tag = CMAdminMessageDetailFragment.class.getName();

    /**
     * Create a new instance CMAdminMessageDetailFragment
     */
    public static CMAdminMessageDetailFragment newInstance(int index) {
        CMAdminMessageDetailFragment f = new CMAdminMessageDetailFragment();

        // Supply index input as an argument.
        Bundle b = new Bundle();
        b.putInt("index", index);

        f.setArguments(b);

        return f;
    }

    TextView mTextName;
    TextView mTextTime;
    TextView mTextVInfo;
    Button mBtnAgree;
    Button mBtnIgnore;

    AdminMessage mAdminMsg = null;
    /**
     * Holds the request started by the latest click, so that onDestroyView can cancel it.
     */
    TGroupInfoItem mGItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_adminmsg_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.adminmessage));
        setLeftBack();
        mTextName = (TextView) getView().findViewById(R.id.name);
        mTextTime = (TextView) getView().findViewById(R.id.time);
        mTextVInfo = (TextView) getView().findViewById(R.id.verifyinfo);
        mBtnAgree = (Button) getView().findViewById(R.id.agree);
        mBtnIgnore = (Button) getView().findViewById(R.id.ignore);
        mBtnAgree.setOnClickListener(listener);
        mBtnIgnore.setOnClickListener(listener);

        // Both lookups use the same index, so the timestamp and the message fields come from one
        // list entry.
        CMMessage msg = CMAdminMessageList.getInstance().GetItemMsg(getArguments().getInt("index"));
        mAdminMsg = CMAdminMessageList.getInstance().GetItem(getArguments().getInt("index"));

        mTextTime.setText(Utils.timeShowCompareNowMain(msg.timestamp, getActivity()));
        String msgs = CMAdminMessageList.getMessageContent(mAdminMsg, getActivity());
        // A null content is replaced by an empty string before it reaches Html.fromHtml.
        mTextName.setText(Html.fromHtml(msgs == null ? "" : msgs));

        mTextVInfo.setVisibility(View.VISIBLE);
        // A non-empty reason is shown as it is. An application without one shows a "reason:
        // nothing" label, and every other message hides the line.
        if (mAdminMsg.reason != null && !mAdminMsg.reason.equals("")) {
            mTextVInfo.setText(mAdminMsg.reason);
        } else if (mAdminMsg.no == 101) {
            mTextVInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + getString(R.string.nothing));
        } else {
            mTextVInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the latest request, if any, before the view is torn down. OnUpdateDataFinish
        // also checks getView() for a reply that comes later.
        if (mGItem != null) {
            mGItem.Cancel();
        }
        super.onDestroyView();
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agree:
                    mGItem = new TGroupInfoItem();
                    // Only the agree path registers this fragment as the listener; the ignore path
                    // passes null and closes the screen without waiting.
                    mGItem.SetListener(CMAdminMessageDetailFragment.this, null);
                    mGItem.SetID(mAdminMsg.roomid);
                    // For numbers other than 100 and 101 no request is sent here, but the wait is
                    // still started.
                    if (mAdminMsg.no == 100) {
                        mGItem.RequestEnterGroup("");
                    } else if (mAdminMsg.no == 101) {
                        mGItem.AcceptUserApply(mAdminMsg.fromid);
                    }
                    startWait();
                    // Stops repeated taps while the request runs; OnUpdateDataFinish makes the
                    // agree button clickable again.
                    v.setClickable(false);
                    break;
                case R.id.ignore:
                    mGItem = new TGroupInfoItem();
                    mGItem.SetListener(null, null);
                    mGItem.SetID(mAdminMsg.roomid);
                    // Only an application is refused on the server; an ignored invite is just
                    // marked 3 locally.
                    if (mAdminMsg.no == 101) {
                        mGItem.RefuseUserApply(mAdminMsg.fromid, "");
                    }
                    if (mAdminMsg != null) {
                        mAdminMsg.status = 3;
                        mAdminMsg.Save();
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // A reply that arrives after the view is gone is dropped.
        if (getView() != null) {
            cancelWait();
            mBtnAgree.setEnabled(true);
            mBtnAgree.setClickable(true);

            // Result 0 stores status 2 and sets toastStr by message type. -26 stores status 1 with
            // the room-missing message. Any other code leaves the status unchanged and the screen
            // open, with the agree button usable again.
            if (Result == 0) {
                if (mAdminMsg != null) {
                    mAdminMsg.status = 2;
                    mAdminMsg.Save();
                }
                if (mAdminMsg.no == 101) {
                    toastStr = getString(R.string.group_success);
                } else if (mAdminMsg.no == 100) {
                    toastStr = getString(R.string.addgroup_success);
                }
                finish();
                // Marks the group list for reloading, because a join or an accepted member changes
                // it.
                CMMyGroup.getInstance().setShouldBeRefresh(true);
            } else if (Result == -26) {
                if (mAdminMsg != null) {
                    mAdminMsg.status = 1;
                    mAdminMsg.Save();
                }
                toastStr = getString(R.string.groupinexistence);
                finish();
            }

            // Passes every result code, including the ones not handled above, to showCallbackMsg.
            showCallbackMsg(Result);
        }
    }

}
