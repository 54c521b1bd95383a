/*
 * Shows one training application, lets the user pick at most one address from a list, and sends an
 * apply or cancel request through a TTrainApplyItem. The item is either the shared applyItem from
 * CMGlobal (mode 0) or a new one loaded by the "id" argument. Loading finishes in
 * OnUpdateDataFinish, and apply or cancel finishes in OnRequestFinish; both redraw through
 * updateUi. mflag records which request was sent last, and defFlag keeps the first flag seen, so a
 * result intent can report whether the state changed.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CMApplyInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {
    /**
     * 0 means use CMGlobal's shared applyItem when it exists; any other value always loads the
     * item by its id.
     */
    private int mode = 0;
    private TTrainApplyItem item = null;
    /**
     * True after an apply request starts and false after a cancel request starts; OnRequestFinish
     * uses it to choose the new flag and message.
     */
    private boolean mflag = true;
    /**
     * Flag of the item when first shown; it stays empty until a successful load or a cached item
     * fills it.
     */
    private String defFlag = "";
    /**
     * ID of the selected address, or empty for none; updateUi resets it to the server's choice and
     * onItemClick changes it.
     */
    private String addressID = "";
    /**
     * Adapter index of the checked row, or -1; ApplyAdapter.add recomputes it and onItemClick
     * toggles it.
     */
    int checkPosition = -1;
    LinearLayout addressContain;
    ApplyAdapter appAdapter;
    ListView addrList;
    View content;
    LinearLayout btnApply;
    TextView textTitle;
    TextView textDesc;
    TextView textTrainTime;
    TextView textAddr;
    TextView textApplyTime;
    TextView textPlanNum;
    TextView textMsg;
    Button button;

    /**
     * "index" is not used for display; OnRequestFinish returns it to the calling activity when the
     * flag changes.
     */
    public static CMApplyInfoFragment newInstance(String id, int mode, int index) {
        CMApplyInfoFragment f = new CMApplyInfoFragment();
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putInt("mode", mode);
        bd.putInt("index", index);
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_train_apply_info, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mode = getArguments().getInt("mode", 0);
        setLeftBack();
        setTitle(getString(R.string.train_apply_info));
        setRightNaviNone();
        // This button cancels an application; updateUi hides it on every redraw and shows it again
        // only in the applied state.
        button = (Button) getView().findViewById(R.id.rightbuttonexecise);
        button.setText(getString(R.string.msg_train_cancel_apply_enter));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.msg_train_cancel_apply_title))
                        .setContentText(null)
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmText(getString(R.string.OK1))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // CancelApply returns true only when the request started; only
                                // then does the dialog turn into a progress dialog, which
                                // OnRequestFinish dismisses through mAlertDialog.
                                if (item.CancelApply()) {
                                    // Marks the pending request as a cancel for OnRequestFinish.
                                    mflag = false;
                                    getView().setTag(sDialog);
                                    sDialog.setCancelable(true);
                                    // Cancelling the progress dialog with back aborts the running
                                    // request.
                                    sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (item != null) {
                                                item.Cancel();
                                            }
                                        }
                                    });
                                    sDialog.setTitleText(getString(R.string.msg_train_cancel_appling)).changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                                }
                            }
                        });
                mAlertDialog.show();
            }
        });

        textTitle = (TextView) getView().findViewById(R.id.title);
        textDesc = (TextView) getView().findViewById(R.id.desc);
        textTrainTime = (TextView) getView().findViewById(R.id.traintime);
        textAddr = (TextView) getView().findViewById(R.id.train_address);
        addrList = (ListView) getView().findViewById(R.id.address);
        // The empty footer stub adds one extra row to the list. Through the ListView's wrapped
        // adapter that row has null data, which onItemClick skips.
        ViewStub stub = new ViewStub(getActivity());
        addrList.addFooterView(stub);
        addrList.clearChoices();
        // Single choice mode makes setItemChecked uncheck any other row.
        addrList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        appAdapter = new ApplyAdapter();
        // The adapter also handles clicks, so it keeps checkPosition and addressID in step with
        // the rows.
        addrList.setOnItemClickListener(appAdapter);
        addrList.setAdapter(appAdapter);
        textApplyTime = (TextView) getView().findViewById(R.id.applytime);
        textPlanNum = (TextView) getView().findViewById(R.id.plan_num);
        btnApply = (LinearLayout) getView().findViewById(R.id.btn_apply);
        addressContain = (LinearLayout) getView().findViewById(R.id.addresscontain);
        textMsg = (TextView) getView().findViewById(R.id.text_msg);


        content = getView().findViewById(R.id.content);
        // Hidden until updateUi fills it, so a failed or missing load shows no stale fields.
        content.setVisibility(View.GONE);
        if (mode == 0) {
            item = CMGlobal.getInstance().mTrainUIData.applyItem;
        }
        // Also reached in mode 0 when the shared applyItem is null.
        if (item == null) {
            item = new TTrainApplyItem();
            String id = getArguments().getString("id");
            // With no id, nothing is requested, no listener is set, and the content stays hidden.
            if ((id == null) || (id.length() == 0)) {
                return;
            }
            item.SetID(id);
            // The listener must be set before the request so its callbacks reach this fragment.
            item.SetListener(this, this);
            loadTrainInfo();
        } else {
            item.SetListener(this, this);
            // A cached item already has its flag, so defFlag is set here; on the load path
            // OnUpdateDataFinish sets it.
            defFlag = item.GetFlag();
            updateUi();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops any pending request when the views go away; the callbacks also return early once
        // getView() is null.
        if (item != null) {
            item.Cancel();
        }
        super.onDestroyView();
    }

    private void loadTrainInfo() {
        // The wait indicator starts only if the request actually started.
        if (item.RequestInfo()) {
            startWait();
        }
    }

    private void updateUi() {

        content.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        textTitle.setText(item.GetTitle());
        textDesc.setText(item.GetDesc());
        textTrainTime.setText(item.GetTrainTime());
        textAddr.setText(item.GetAddress());

        // add must run before the check state below, because it rebuilds the rows and recomputes
        // checkPosition from the item's chosen address.
        appAdapter.add(item);
        if (!appAdapter.isEmpty()) {
            // Takes the server's chosen address, which replaces any local selection not yet sent.
            addressID = item.GetChoosedAddressID();
            addressContain.setVisibility(View.VISIBLE);
            appAdapter.notifyDataSetChanged();
            if (checkPosition >= 0) {
                addrList.setItemChecked(checkPosition, true);
            } else {
                addrList.clearChoices();
            }
        } else {
            addressContain.setVisibility(View.GONE);
        }
        textApplyTime.setText(item.GetApplyTime());
        textPlanNum.setText(item.GetPlanPerson());

        // Three states: "noapply" allows applying, "applied" shows the audit result, and any other
        // flag shows that applying has ended.
        if (item.GetFlag().equals("noapply")) {


            // Reattached on every redraw; a null addressID is sent as an empty string.
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.Apply((addressID == null) ? "" : addressID)) {
                        mflag = true;
                        startWait();
                    }
                }
            });


            // 0 means places are open and 1 means full; other values leave the list, message and
            // button as they were.
            if (item.GetEnableApply() == 0) {
                addrList.setEnabled(true);
                // The prompt and a trailing space come first, then the applied count, shrunk by an
                // AbsoluteSizeSpan that covers the whole second part.
                SpannableStringBuilder oneStyle = new SpannableStringBuilder(getString(R.string.train_want_apply) + " ");
                SpannableStringBuilder twoStyle = new SpannableStringBuilder(getString(R.string.train_applied_num, item.GetAppliedNum()));
                twoStyle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_small_less)), 0, twoStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                oneStyle.append(twoStyle);
                textMsg.setText(oneStyle);
                textMsg.setTextColor(getResources().getColor(R.color.white));
                btnApply.setEnabled(true);
            } else if (item.GetEnableApply() == 1) {
                addrList.setEnabled(false);
                textMsg.setText(getString(R.string.train_apply_outnum));
                textMsg.setTextColor(getResources().getColor(R.color.text_light));
                btnApply.setEnabled(false);
            }
            // The same TextView also shows icons in the other states, so any earlier icon is
            // cleared here.
            textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (item.GetFlag().equals("applied")) {
            addrList.setEnabled(false);
            String auditMsg = "";
            int draw = 0;
            int color = 0;
            // 0 is under review with no icon, 1 is passed, and 2 is not passed; any other value
            // leaves an empty message, color 0 and no icon.
            switch (item.GetIsPass()) {
                case 0:
                    draw = 0;
                    auditMsg = getString(R.string.train_applied_auditing1);
                    color = getResources().getColor(R.color.text_light);
                    break;
                case 1:
                    auditMsg = getString(R.string.train_applied_success);
                    draw = R.drawable.ic_success;
                    color = getResources().getColor(R.color.state_success);
                    break;
                case 2:
                    auditMsg = getString(R.string.train_applied_nopass);
                    color = getResources().getColor(R.color.text_light);
                    draw = R.drawable.ic_warn;
                    break;
                default:
                    break;
            }
            // The cancel button appears only when cancelling is allowed, meaning a nonzero value.
            if (item.GetEnableCancelApply() != 0) {
                button.setVisibility(View.VISIBLE);
            }
            btnApply.setEnabled(false);
            textMsg.setTextColor(color);
            textMsg.setCompoundDrawablesWithIntrinsicBounds(draw, 0, 0, 0);
            textMsg.setText(auditMsg);
        } else {
            addrList.setEnabled(false);
            textMsg.setText(R.string.train_apply_end);
            btnApply.setEnabled(false);
            textMsg.setTextColor(getResources().getColor(R.color.state_warn));
            textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warn, 0, 0, 0);
        }

    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getView() == null)
            return;
        // Cleared first and set only in the branches below, so an unlisted error code leaves it
        // null.
        toastStr = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        // On success the new flag is set locally from mflag, and the item is then reloaded to
        // refresh the other fields.
        if (Result == 0) {
            Intent intent = new Intent();
            if (mflag) {
                item.SetFlag("applied");
                toastStr = getString(R.string.train_applied_success);
            } else {
                item.SetFlag("noapply");
                toastStr = getString(R.string.train_cancel_applied_success);
            }
            // For example, with defFlag "noapply", a successful apply gives "applied", which
            // differs, so "index" is added. An apply followed by a cancel returns to "noapply", so
            // the result is OK with no index.
            if (!defFlag.equals(item.GetFlag()))
                intent.putExtra("index", getArguments().getInt("index"));
            ((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
            // The reload ends in OnUpdateDataFinish, which redraws the screen.
            loadTrainInfo();
        } else {
            cancelWait();
            if (Result == -30) {
                toastStr = getString(R.string.train_apply_nostart);
            } else if (Result == -31) {
                toastStr = getString(R.string.train_apply_end);
            } else if (Result == -32) {
                toastStr = getString(R.string.train_apply_cancel);
            } else if (Result == -14) {
                toastStr = getString(R.string.train_apply_repet);
            } else if (Result == -26) {
                toastStr = getString(R.string.train_apply_nothing);
            } else if (Result == -33) {
                toastStr = getString(R.string.train_apply_nothing);
            } else if (Result == -34) {
                toastStr = getString(R.string.train_apply_outnum);
                item.SetEnableApply(1);
                updateUi();
            }
        }
        showCallbackMsg(Result);
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() == null)
            return;
        cancelWait();
        if (Result == 0) {
            updateUi();
            // Only the first successful load sets defFlag, so later reloads keep the original flag
            // for the comparison in OnRequestFinish.
            if (defFlag.equals("")) {
                defFlag = item.GetFlag();
            }
        } else if (Result == 4 || Result == -33 || Result == -26) {
            toastStr = getString(R.string.train_apply_nothing);
        }
        showCallbackMsg(Result);
    }


    /**
     * One address option: an ID and its display name, taken from matching positions of two comma
     * lists.
     */
    private class ApplyContain {
        String addressID;
        String addressName;
    }

    private class ApplyAdapter extends BaseAdapter implements ListView.OnItemClickListener {
        private List<ApplyContain> holders = new ArrayList<>();

        public void add(TTrainApplyItem item) {
            // Always starts from an empty list with checkPosition at -1, so a string that fails to
            // parse leaves no rows and updateUi hides the address section.
            if (!holders.isEmpty()) holders.clear();
            checkPosition = -1;
            // Format: "id1,id2,...|name1,name2,..."
            String[] parts = item.GetApplyAddress().split("\\|");
            // A string must contain exactly one "|". For example, "a,b|North,South" gives two
            // rows: a/North and b/South.
            if ((parts == null) || (parts.length != 2)) return;
            String[] ids = parts[0].split(",");
            String[] adds = parts[1].split(",");

            for (int num = 0; num < ids.length; num++) {
                ApplyContain contain = new ApplyContain();
                contain.addressID = ids[num];
                contain.addressName = adds[num];
                holders.add(contain);
                // checkPosition is reset at the start of add() and set here only when the new
                // data has a chosen address.
                if (!TextUtils.isEmpty(item.GetChoosedAddressID())) {
                    // The match ignores case, so a chosen ID "B" with ids "a,b" gives
                    // checkPosition 1.
                    if (item.GetChoosedAddressID().equalsIgnoreCase(ids[num])) {
                        checkPosition = num;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return holders.size();
        }

        @Override
        public Object getItem(int position) {
            return holders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; only the label is set for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_applyaddress, parent, false);
            }

            final ApplyContain contain = (ApplyContain) getItem(position);
            if (contain == null) {
                convertView = null;
            } else {
                CheckBox checkBox = (CheckBox) WebImageCache.get(convertView, R.id.address_choice);
                checkBox.setText(contain.addressName);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Read through the ListView's own adapter, which includes the footer row, so a footer
            // click gives null and is ignored.
            ApplyContain contain = (ApplyContain) addrList.getAdapter().getItem(position);
            if (contain != null) {
                // Tapping the checked row again clears the choice and addressID. Any other row
                // becomes the choice, and single choice mode checks it.
                if (checkPosition == position) {
                    checkPosition = -1;
                    addressID = "";
                    addrList.setItemChecked(position, false);
                } else {
                    checkPosition = position;
                    addressID = contain.addressID;
                }
            }
        }
    }
}
