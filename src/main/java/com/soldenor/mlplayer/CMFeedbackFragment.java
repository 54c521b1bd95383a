/*
 * Feedback form. The right title-bar button calls commit, which checks the text, hides the
 * keyboard, shows a wait and sends through one reused CMFeedback. OnRequestFinish ends the wait
 * and closes the screen on success. mSending blocks a second send while one is in flight.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMFeedback;
import com.soldenor.mlplayer.business.IMCommon;

/**
 * 意见反馈：填写建议及联系方式后提交。
 */
public class CMFeedbackFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

	private EditText mEditSuggestion = null;
	private EditText mEditContact = null;
	private CMFeedback mFeedback = null;
	private boolean mSending = false;

	/**
	 * bd may carry a "title"; without one the default feedback title is shown.
	 */
	public static BaseFragment newInstance(Bundle bd) {
		CMFeedbackFragment f = new CMFeedbackFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_feedback, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = getArguments() == null ? null : getArguments().getString("title");
		if (title != null && title.length() > 0) {
			setTitle(title);
		} else {
			setTitle(R.string.feedback);
		}
		setLeftBack();
		setRightNaviTxt(getString(R.string.commit));
		setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});

		mEditSuggestion = (EditText) getView().findViewById(R.id.EditSuggestion);
		mEditContact = (EditText) getView().findViewById(R.id.edit);
	}

	private void commit() {
		if (mSending) {
			return;
		}
		String content = mEditSuggestion.getText().toString().trim();
		String contact = mEditContact.getText().toString().trim();
		// Only the suggestion is required; the contact may be empty.
		if (content.length() == 0) {
			Toast.makeText(getActivity(), R.string.suggestion_isempty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mFeedback == null) {
			// Created on the first send with this fragment as listener, then reused.
			mFeedback = new CMFeedback(this);
		}
		// Set before sending, so taps during the request return at the top of commit.
		mSending = true;
		CMGlobal.HideIME(getActivity(), mEditSuggestion);
		startWait();
		mFeedback.CommitFeedback(content, contact);
	}

	@Override
	public void OnRequestFinish(int dwResult) {
		// Cleared before the view check, so the form is never left locked even when the view is
		// gone.
		mSending = false;
		if (getView() == null) {
			return;
		}
		cancelWait();
		// 0 means success: a toast, then finish closes the screen. Other codes go to
		// showCallbackMsg.
		if (dwResult == 0) {
			Toast.makeText(getActivity(), R.string.suggestion_success, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			showCallbackMsg(dwResult);
		}
	}
}
