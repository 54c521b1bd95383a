/*
 * Manages one group, identified by mID, through a short menu taken from the groupmanager string
 * array. The three arguments set by newInstance are the group ID, the user's power and the current
 * verification index (nFlag). When power is 2, the adapter drops the middle entry, so position 1
 * becomes the verification row. An invite opens CMInvitationMembersFragment for result code 1,
 * then calls InviteToGroup and shows a wait indicator that onInvited closes. A verification choice
 * comes from a bottom dialog and is sent by updateGruopInfoWithPermis; OnUpdateDataFinish
 * refreshes the menu and shows the result.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;

public class CMGroupManagerFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener,
        CMAdminMessageList.IMInviteListener, IMCommon.IMUpdateDataListener {

    private ListView listView;
    private MyAdapter adapter;
    private String mID;// 群组ID
    private int mPower;// 人员权限
    /**
     * Index into mVerfyStrs shown on the last row; it starts from the "nFlag" argument and changes
     * when the user picks an option.
     */
    private int flag = -1;
    private TGroupInfoItem mGroup;

    Dialog mVerfySelect = null;
    String[] mVerfyStrs = null;

    public static CMGroupManagerFragment newInstance(String Id, int power, int nFlag) {
        CMGroupManagerFragment fragment = new CMGroupManagerFragment();
        Bundle bd = new Bundle();
        bd.putString("id", Id);
        bd.putInt("power", power);
        bd.putInt("nFlag", nFlag);
        fragment.setArguments(bd);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_groupmanager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        this.setTitle(R.string.groupmanager);
        this.setLeftBack();
        mVerfyStrs = getResources().getStringArray(R.array.verify);
        mID = getArguments().getString("id");
        mPower = getArguments().getInt("power");
        flag = getArguments().getInt("nFlag");
        listView = (ListView) getView().findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow MyAdapter, so with power 2, position 1 is already the
                // verification row and case 2 never occurs.
                switch (position) {
                case 0:// 邀请
                {
                    BaseFragment fragment = CMInvitationMembersFragment.newInstance(
                            2, mPower, mID);
                    ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1,
                            CMGroupManagerFragment.this);
                }
                    break;
                case 1:
                    if (mPower == 2) {
                        if (mVerfySelect == null) {
                            initVerfySelect();
                        }
                        mVerfySelect.show();
                    } else {
                        // Other powers open the member list with request code 2, which
                        // onFragmentResult ignores.
                        CMGroupMemberFragment f = CMGroupMemberFragment.newInstance(2,
                                mPower, mID, 0);
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(f, 2,
                                CMGroupManagerFragment.this);
                    }

                    break;
                case 2:// 身份验证
                    if (mVerfySelect == null) {
                        initVerfySelect();
                    }
                    mVerfySelect.show();
                    break;
                }
            }
        });
        adapter = new MyAdapter();

        listView.setAdapter(adapter);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns the chosen member's id in the "id" extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            String id = data.getStringExtra("id");
            // The listener is registered before the invite is sent, so onInvited can cancel the
            // wait.
            CMAdminMessageList.getInstance().setInviteListener(this);
            // One TGroupInfoItem is reused across invites, and only its ID is set.
            if (mGroup == null) {
                mGroup = new TGroupInfoItem();
            }
            // 此处为“邀请加群”
            mGroup.SetID(mID);
            // The wait indicator is shown only when the invite request reports true.
            if (mGroup.InviteToGroup(id)) {
                startWait();
            }
        }
    }

    @Override
    public void onInvited(AdminMessage msg) {
        cancelWait();
    }

    private class MyAdapter extends BaseAdapter {

        public MyAdapter() {
            // Field initializers run before the constructor body, so str is already loaded here;
            // power 2 keeps only the first and third entries.
            if (mPower == 2) {
                str = new String[] { str[0], str[2] };
            }
        }

        private String[] str = getResources().getStringArray(R.array.groupmanager);

        @Override
        public int getCount() {
            return str.length;
        }

        @Override
        public Object getItem(int position) {
            return str[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentHolder holder;
            if (convertView == null) {
                holder = new ContentHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.li_groupmanager, null);
                holder.textView = (TextView) convertView.findViewById(R.id.textview);
                holder.mTextView = (TextView) convertView.findViewById(R.id.mytextview);
                convertView.setTag(holder);
            } else {
                holder = (ContentHolder) convertView.getTag();
            }

            // Only the last row shows the current verification text.
            if (getCount() == 1 || position == getCount() - 1) {

                // flag must be a valid index into mVerfyStrs.
                holder.mTextView.setText(mVerfyStrs[flag]);
                holder.mTextView.setVisibility(View.VISIBLE);

            } else {
                holder.mTextView.setVisibility(View.GONE);
            }
            holder.textView.setText(getItem(position).toString());
            return convertView;
        }

        private class ContentHolder {
            TextView textView;
            TextView mTextView;
        }

    }

    private void initVerfySelect() {

        // Built on first use and reused after that.
        mVerfySelect = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop_verfy_select, null);
        final ListView lv = (ListView) v;
        mVerfySelect.setCanceledOnTouchOutside(true);
        mVerfySelect.setContentView(lv);
        Window window = mVerfySelect.getWindow();
        window.setGravity(Gravity.BOTTOM);
        mVerfySelect.setCanceledOnTouchOutside(true);
        mVerfySelect.setContentView(lv);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        lv.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.li_textview, R.id.itemtextview, mVerfyStrs));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // flag changes before the server answers; the row is redrawn with it only when the
                // result is 0.
                flag = position;
                changeInGroup(position);
                mVerfySelect.dismiss();
            }
        });
    }

    private void changeInGroup(int position) {
        TGroupInfoItem item = new TGroupInfoItem();
        item.SetID(mID);
        // Passing this routes the update result to OnUpdateDataFinish.
        item.SetListener(this, null);// 将监听设置进去
        // The chosen index is sent as a decimal string, so position 1 becomes "1".
        item.updateGruopInfoWithPermis(position + "");
        startWait();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Result 0 redraws the menu so the new flag appears; the message is shown for any result.
        if (Result == 0) {
            adapter.notifyDataSetChanged();
        }
        showCallbackMsg(Result);
    }

}
