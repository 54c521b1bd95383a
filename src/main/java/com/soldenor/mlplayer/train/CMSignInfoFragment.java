/*
 * Shows one training sign-in record and lets the user sign in, either with a button or by scanning
 * a QR code. The arguments from newInstance carry the record id, a mode and a list index. In mode
 * 0 the fragment reuses the item the list stored in CMGlobal's train UI data; otherwise it fetches
 * the item by id. The item reports back through OnUpdateDataFinish when details load, which calls
 * updateUi, and through OnRequestFinish when a sign-in completes, which reloads the details. Scan
 * results arrive in onFragmentResult because the fragment registers itself with the host
 * BaseActivity before starting CaptureActivity.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.zxing.CaptureActivity;

public class CMSignInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener{
    /**
     * Root of the detail views; it stays hidden until updateUi has data to show.
     */
    View content;
    TextView textTitle;
    TextView textSignTime;
    TextView textSignAddr;
    TextView textMySignTime;
    LinearLayout btnSignIn;
    TextView textMsg;

    /**
     * 0 means the item comes from shared UI data set by the list; any other value, such as 1 when
     * opened from a scan, makes the fragment load by id.
     */
    private int mode = 0;
    /**
     * Record shown here and the target of both load and sign-in callbacks; its requests are
     * cancelled in onDestroyView.
     */
    private TTrainSignInItem item = null;

    /**
     * Packs the arguments read later: id for loading, mode as described on the field, and index,
     * which is echoed back in the activity result (-1 when there is no list row).
     */
    public static CMSignInfoFragment newInstance(String id, int mode, int index){
        CMSignInfoFragment f = new CMSignInfoFragment();
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putInt("mode", mode);
        bd.putInt("index", index);
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_train_signin_info, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mode = getArguments().getInt("mode", 0);
        setLeftBack();
        setTitle(getString(R.string.train_signin_info));

        textTitle = (TextView) getView().findViewById(R.id.title);
        textSignTime = (TextView) getView().findViewById(R.id.signtime);
        textSignAddr = (TextView) getView().findViewById(R.id.singaddress);
        btnSignIn = (LinearLayout) getView().findViewById(R.id.btn_singin);
        textMySignTime = (TextView) getView().findViewById(R.id.my_signin_time);
        textMsg = (TextView) getView().findViewById(R.id.text_msg);
        content = getView().findViewById(R.id.content);

        // Hidden until a load succeeds so that empty fields are never shown.
        content.setVisibility(View.GONE);

        // The title-bar scan button is wired here, but its image is only set in updateUi. The
        // click reads item, which is assigned later in this method, so it is non-null by the time
        // a click is handled.
        setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                Bundle bd = new Bundle();
                // The scanner gets mode 0 and this record's id; its result returns through
                // onFragmentResult because this fragment is set as the activity's fragment
                // listener.
                bd.putInt("mode", 0);
                bd.putString("id", item.GetID());
                intent.putExtras(bd);
                ((BaseActivity)getActivity()).setmFragListener(CMSignInfoFragment.this);
                ((BaseActivity)getActivity()).startActivityForResult(intent, SCAN_CODE);
            }
        });

        // In mode 0 the list stored the tapped item in CMGlobal before opening this fragment, so
        // no request is needed.
        if(mode == 0){
            item = CMGlobal.getInstance().mTrainUIData.signinItem;
        }
        // With no shared item, build an empty one and request its details by id. With a null or
        // empty id nothing is requested and the content stays hidden.
        if(item == null){
            item = new TTrainSignInItem();
            String id = getArguments().getString("id");
            if(null != id && id.length() != 0){
                item.SetID(id);
                // Listeners are set before the request so that its result reaches this fragment.
                item.SetListener(this, this);
                loadTrainInfo();
            }
        }else{
            // Rebind the shared item to this fragment so later sign-in results arrive here, then
            // show it at once.
            item.SetListener(this, this);
            updateUi();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels pending requests so callbacks stop once the view is gone; both callbacks also
        // return early when the view is null.
        if(null != item)
            item.Cancel();

        super.onDestroyView();
    }

    private void loadTrainInfo(){
        // The wait indicator is shown only if the request was actually issued; cancelWait runs in
        // the finish callbacks.
        if(item.RequestInfo()) {
            startWait();
        }
    }

    /**
     * Fills the views from item and picks one of three states by GetFlag. "nosignin" enables the
     * button, "signin" shows success and the user's sign-in time, and any other flag shows the
     * sign-in-ended message with the button disabled.
     */
    private void updateUi(){
        content.setVisibility(View.VISIBLE);

        setRightNaviImg(R.drawable.top_button_scan);
        textTitle.setText(item.GetTitle());
        textSignTime.setText(item.GetTime());
        textSignAddr.setText(item.GetAddress());

        if(item.GetFlag().equals("nosignin")){
            textMySignTime.setVisibility(View.GONE);
            int signMode = item.GetMode();
            // Second part of the button label: the sign-in count, drawn in the small-less text
            // size over its whole length and appended after the action text.
            SpannableStringBuilder twoStyle = new SpannableStringBuilder(getString(R.string.train_signin_num, item.GetSignInNum()));
            twoStyle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_small_less)),0,twoStyle.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Sign-in mode 0 signs in with a direct request from the button. Any other mode only
            // accepts a scan, so the button opens the scanner and a QR icon is shown.
            if(signMode == 0){
                SpannableStringBuilder oneStyle = new SpannableStringBuilder(getString(R.string.signin) + " ");
                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result of SignInTrain arrives in OnRequestFinish.
                        if(item.SignInTrain()) {
                            startWait();
                        }
                    }
                });
                // Clears any icon left over from an earlier state.
                textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                oneStyle.append(twoStyle);
                textMsg.setText(oneStyle);

            }else{
                SpannableStringBuilder oneStyle = new SpannableStringBuilder(getString(R.string.train_signin_onlyscan) + " ");
                textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qrcode, 0, 0, 0);

                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        Bundle bd = new Bundle();
                        bd.putInt("mode", 0);
                        bd.putString("id", item.GetID());
                        intent.putExtras(bd);
                        ((BaseActivity)getActivity()).setmFragListener(CMSignInfoFragment.this);
                        ((BaseActivity)getActivity()).startActivityForResult(intent, SCAN_CODE);
                    }
                });

                oneStyle.append(twoStyle);
                textMsg.setText(oneStyle);
            }

            textMsg.setTextColor(getResources().getColor(R.color.white));
            btnSignIn.setEnabled(true);
        }else if(item.GetFlag().equals("signin")){
            btnSignIn.setEnabled(false);
            textMsg.setTextColor(getResources().getColor(R.color.state_success));
            textMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_success, 0, 0, 0);
            textMsg.setText(R.string.train_signin_success);
            textMySignTime.setVisibility(View.VISIBLE);
            textMySignTime.setText(getString(R.string.train_signin_time) + item.GetSignInTime());
        }else{
            btnSignIn.setEnabled(false);
            textMsg.setTextColor(getResources().getColor(R.color.text_light));
            textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textMsg.setText(R.string.train_signin_end);
        }
    }

    /**
     * Request code for CaptureActivity launches, shared with the list fragment.
     */
    public static final int SCAN_CODE = 2;

    @Override
    public void OnRequestFinish(int Result) {
        // The request can finish after the view is destroyed; UI work is skipped then.
        if(getView() == null)
            return;
        cancelWait();

        // On success, tell the caller which list index was signed in, then reload the details so
        // the view switches to the signed-in state.
        if(Result == 0) {
            Toast.makeText(getActivity(), getString(R.string.train_signin_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("index", getArguments().getInt("index"));
            ((BaseActivity)getActivity()).setResult(Activity.RESULT_OK, intent);
            loadTrainInfo();
        }
        else if(Result == -30){
            toastStr = getString(R.string.train_signin_nostart);
        }else if(Result == -31){
            toastStr = getString(R.string.train_signin_end);
        }else if(Result == -32) {
            toastStr = getString(R.string.train_signin_cancel);
        }else if(Result == -33){
            toastStr = getString(R.string.train_not_belong);
        }else if(Result == -26) {
            toastStr = getString(R.string.train_not_exist);
        }else if(Result == -14){
            toastStr = getString(R.string.train_signin_repet);
        }

        // Runs for every result, success included.
        showCallbackMsg(Result);
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if(getView() == null)
            return;
        cancelWait();

        // When the details load, they are shown. Codes 4, -33 and -26 all get the not-exist
        // message.
        if(Result == 0) {
            updateUi();
        }else if (Result == 4 || Result == -33 || Result == -26) {
            toastStr = getString(R.string.train_not_exist);
        }

        showCallbackMsg(Result);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to a completed scan.
        if(requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK){
            String id = data.getStringExtra("signId");
            // A scanned id that matches this record means it was signed in, so report the index
            // and reload. For example, opened from row 3, scanning this record's code sets result
            // index 3.
            if(item.GetID().equals(id)){
                Intent intent = new Intent();
                intent.putExtra("index", getArguments().getInt("index"));
                ((BaseActivity)getActivity()).setResult(Activity.RESULT_OK, intent);

                item.SetListener(this, this);
                loadTrainInfo();
            }else{
                // scanned code belongs to another sign-in: index -2 asks the list to refresh
                Intent intent = new Intent();
                intent.putExtra("index", -2);
                ((BaseActivity)getActivity()).setResult(Activity.RESULT_OK, intent);

                // A different record opens in mode 1 with index -1, so it loads by id and reports
                // no list row of its own.
                CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1);
                ((BaseActivity)getActivity()).PushFragmentToDetails(f);
            }
        }
    }
}
