/*
 * Password recovery form. The OK button calls commit, which requires an account, disables the
 * button, shows a wait and sends through a reused CMRetrievePass. OnRequestFinish re-enables the
 * button and shows the server's PMsg: on success in the text under the form, on failure as the
 * toast text.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMRetrievePass;
import com.soldenor.mlplayer.business.IMCommon;

/**
 * 找回密码：输入账号后由服务器向绑定邮箱发送密码，登录前也可打开。
 */
public class CMFindPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

	private EditText mEditAccount = null;
	private Button mBtnNext = null;
	private TextView mTextMsg = null;
	private CMRetrievePass mRetrievePass = null;

	public static CMFindPasswordFragment newInstance() {
		CMFindPasswordFragment f = new CMFindPasswordFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_findpassword, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.findbackpassword);
		setLeftBack();
		setRightNaviNone();

		mEditAccount = (EditText) getView().findViewById(R.id.EditUsername);
		mTextMsg = (TextView) getView().findViewById(R.id.text_msg);
		mBtnNext = (Button) getView().findViewById(R.id.BtnOk);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit() {
		// Trimmed, so an account of only spaces counts as empty and is refused with a toast.
		String account = mEditAccount.getText().toString().trim();
		if (account.length() == 0) {
			Toast.makeText(getActivity(), R.string.error_login_failed_acc_is_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mRetrievePass == null) {
			mRetrievePass = new CMRetrievePass(this);
		}
		CMGlobal.HideIME(getActivity(), mEditAccount);
		// The disabled button stops a second request until OnRequestFinish enables it again.
		mBtnNext.setEnabled(false);
		startWait();
		mRetrievePass.Commit(account);
	}

	@Override
	public void OnRequestFinish(int dwResult) {
		// When the view is gone the old button stays disabled; a new view inflates a fresh,
		// enabled one.
		if (getView() == null) {
			return;
		}
		cancelWait();
		mBtnNext.setEnabled(true);
		// The server's own message says where the password went or why it could not be sent.
		String msg = mRetrievePass.getPMsg();
		if (dwResult == 0) {
			// A success without server text falls back to the passreceive string, shown in the
			// text_msg view.
			mTextMsg.setText(msg != null && msg.length() > 0 ? msg : getString(R.string.passreceive));
			mTextMsg.setVisibility(View.VISIBLE);
		} else {
			if (msg != null && msg.length() > 0) {
				// toastStr gets the server text before showCallbackMsg runs; an empty text leaves
				// toastStr unchanged.
				toastStr = msg;
			}
			showCallbackMsg(dwResult);
		}
	}
}
