/*
 * Shows a form for creating a group: a name, an introduction with a live count of characters left
 * out of 150, and a verification mode picked from a bottom dialog. Tapping save checks the inputs,
 * opens a cancelable progress dialog and starts the request through a new CMGroup, which reports
 * back through OnRequestFinish. The field flag carries the chosen mode's index from the picker to
 * the request. The fragment registers itself with the CMAdminMessageList singleton once its
 * activity is created and clears that registration when its view is destroyed.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMGroup;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.EmojiFilter;

public class CMGroupCreateFragment extends BaseFragment implements View.OnClickListener,IMCommon.IMSimpleResultListener,CMAdminMessageList.IMNotifyGroupCreated {
	
	private LinearLayout layout;
	private EditText groupName;
	private EditText groupIntroduction;
	private TextView verifyText;
	private Button createButton;
	/**
	 * Index into mVerfyStrs of the selected verification mode; it starts at 2, so the third entry
	 * is shown and sent until the user picks another.
	 */
	private int flag = 2;
	/**
	 * Built on the first tap of the verification row and reused after that.
	 */
	Dialog mVerfySelect = null;
	String [] mVerfyStrs = null;
	/**
	 * Holds the request in flight so the progress dialog's cancel can reach it; replaced on every
	 * save.
	 */
	CMGroup mGroup = null;
	TextView textGroupInfo;
	private static final int MAX_GROUPDESC_LENGTH = 150;

	public static CMGroupCreateFragment newInstance() {
		final CMGroupCreateFragment fragment = new CMGroupCreateFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.ui_creategroup, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.creategroup);
		setLeftBack();
		// Paired with the null reset in onDestroyView.
		CMAdminMessageList.getInstance().setNotifyGroupCreated(this);
		
		mVerfyStrs = getResources().getStringArray(R.array.verify);
		
		layout = (LinearLayout) getView().findViewById(R.id.linearlayout);
		layout.setOnClickListener(this);
		groupName = (EditText) getView().findViewById(R.id.groupname);

		groupIntroduction=(EditText) getView().findViewById(R.id.groupintroduction);
		textGroupInfo = (TextView) getView().findViewById(R.id.descInfo);
		// Starts the counter at the full limit; mEditWatcher lowers it as the text grows.
		textGroupInfo.setText(String.format(getString(R.string.content_continue), MAX_GROUPDESC_LENGTH));
		groupIntroduction.addTextChangedListener(mEditWatcher);
		
		verifyText = (TextView) getView().findViewById(R.id.verify);
		verifyText.setText(mVerfyStrs[flag]);
		
		createButton=(Button) getView().findViewById(R.id.save);
		createButton.setOnClickListener(this);
	}
	private TextWatcher mEditWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the limit minus the current length, e.g. 40 characters typed leaves 110.
			textGroupInfo.setText(String.format(getString(R.string.content_continue), MAX_GROUPDESC_LENGTH - s.length()));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	/**
	 * Builds a full-width dialog at the screen bottom listing the verification strings; choosing
	 * row n stores n in flag, updates the label and closes the dialog.
	 */
	private void initVerfySelect(){
		mVerfySelect = new Dialog(getActivity(),R.style.FullHeightDialog);
		ListView view = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.pop_verfy_select, null);
		mVerfySelect.setCanceledOnTouchOutside(true);
		mVerfySelect.setContentView(view);
		Window window = mVerfySelect.getWindow();
		window.setGravity(Gravity.BOTTOM);
		mVerfySelect.setCanceledOnTouchOutside(true);
		mVerfySelect.setContentView(view);
		WindowManager.LayoutParams lps = window.getAttributes();
		lps.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lps.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lps);
		view.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.li_textview, R.id.itemtextview, mVerfyStrs));
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				flag = position; 
				verifyText.setText(mVerfyStrs[position]);
				mVerfySelect.dismiss();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearlayout:
			if(mVerfySelect == null)
				initVerfySelect();
			mVerfySelect.show();
			break;

		case R.id.save:
			String name = groupName.getText().toString().trim();
			String desc = groupIntroduction.getText().toString();
			// Only the first failing check is reported: an empty trimmed name, then an empty
			// introduction, then a flag of -1. The introduction is not trimmed, so one made only
			// of spaces passes.
			if (name.length() == 0 || desc.length() == 0 || flag == -1) {
				if (name.length() == 0) {
					Toast.makeText(getActivity(),getString(R.string.groupnameempty),
							Toast.LENGTH_SHORT).show();
				} else if (desc.length() == 0) {
					Toast.makeText(getActivity(),getString(R.string.groupintroductionempty),
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getActivity(),getString(R.string.idverifyempty),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A name with emoji is rejected before any dialog opens or request starts.
				if(EmojiFilter.containsEmoji(name)){
					Toast.makeText(getActivity(),getString(R.string.groupname_error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				mAlertDialog = new SweetAlertDialog(getActivity(),
						SweetAlertDialog.PROGRESS_TYPE)
						.setTitleText(getString(R.string.groupcreating));
				mAlertDialog.setCancelable(true);
				mAlertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// mGroup is read when the cancel fires; by then the assignment
								// below has run, because this click handler finishes on the UI
								// thread first.
								mGroup.Cancel();
							}
						});
				mAlertDialog.show();
				mGroup=new CMGroup();
				// The fragment is passed as the second argument; OnRequestFinish is its result
				// callback.
				mGroup.SetListener(null, this);
				mGroup.CreateNewGroup(name, desc, "",flag);
			}

		default:
			break;
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		// The result may arrive after the view is gone; nothing is touched then.
		if (getView() == null)
			return;
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		// A result of 0 is success: the my-groups list is flagged for refresh, and the dismissed
		// progress dialog is turned into a success dialog and shown again, whose confirm button
		// closes this screen.
		if (Result == 0) {
			cancelWait();
			CMMyGroup.getInstance().setShouldBeRefresh(true);
			 if (mAlertDialog != null) {
				mAlertDialog.setTitleText(getString(R.string.create_success_send))
						.setConfirmText(getString(R.string.OK))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(
											SweetAlertDialog sweetAlertDialog) {
										finish();
		
									}
								}).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
					mAlertDialog.show();
			}
		}
		// Runs for every result, success included.
		showCallbackMsg(Result);
	}

	@Override
	public void onGroupCreated(AdminMessage am) {
		if (getView() == null)
			return;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the registration made in onActivityCreated.
		CMAdminMessageList.getInstance().setNotifyGroupCreated(null);
	}
	
}
