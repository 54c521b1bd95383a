/*
 * Edits one field of a group, the name in mode 0 and the description in mode 1, and sends the
 * change through a TGroupInfoItem whose id comes from the "sid" argument. The text box is capped
 * at 20 characters for names and 150 otherwise, and a counter shows how many characters remain as
 * the user types. The right navigation button checks that the text is not blank and has no emoji,
 * starts the update and shows a wait indicator. OnUpdateDataFinish then closes the page with
 * RESULT_OK on success, or shows a network-error toast.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.EmojiFilter;

public class CMUpdateGroupInfoFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	private static final int MAX_NAME_LENGTH = 20;
	private static final int MAX_DESC_LENGTH = 150;

	/**
	 * Only the id and listener are set on this item; the update methods send the edited value
	 * using that id.
	 */
	private TGroupInfoItem infoItem;

	private TextView textInfo;
	private EditText editText;
	private int mode;

	public static CMUpdateGroupInfoFragment newInstance(String title, String update, int mode, String id) {
		CMUpdateGroupInfoFragment f = new CMUpdateGroupInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("update", update);
		bundle.putInt("mode", mode);
		bundle.putString("sid", id);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_groupinfo_update, container, false);
		return v;
	}

	/**
	 * Set in onActivityCreated before the watcher is attached; the watcher reads it on every
	 * change.
	 */
	private int maxLength = 0;
	private TextWatcher mEditWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Remaining characters equal the cap minus the current length. For example, in mode 0
			// with 7 characters typed, it shows 20 - 7 = 13.
			textInfo.setText(String.format(getString(R.string.content_continue), maxLength - s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getArguments().getString("title"));
		setLeftBack();
		setRightNaviTxt(getString(R.string.succefulldelete));
		this.mode = getArguments().getInt("mode");

		// The item is reused if it already exists; its id and listener are set again on each call.
		if (this.infoItem == null) {
			this.infoItem = new TGroupInfoItem();
		}
		this.infoItem.SetID(getArguments().getString("sid"));
		this.infoItem.SetListener(this, null);

		// The handler uses editText, which is assigned further down. This works because a click
		// can only happen after this method returns.
		setRightOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming before the length check rejects text made only of spaces. The toast
				// puts the page title into its message.
				if (editText.getText() == null || editText.getText().toString().trim().length() == 0) {
					Toast.makeText(getActivity(),
							String.format(getString(R.string.updategroupinfo), getArguments().getString("title")),
							Toast.LENGTH_SHORT).show();
				} else {
					// Trimming removes only surrounding whitespace, so any emoji inside the text
					// is rejected in either mode.
					if (EmojiFilter.containsEmoji(editText.getText().toString().trim())) {
						Toast.makeText(getActivity(), getString(R.string.groupname_error), Toast.LENGTH_SHORT).show();
					} else if (mode == 0
							&& EmojiFilter.containsEmoji(editText.getText().toString())) {
						Toast.makeText(getActivity(), getString(R.string.groupname_error), Toast.LENGTH_SHORT).show();
					} else {
						// 去掉前后的空格再保存
						if (mode == 0) {
							infoItem.updateGruopInfoWithName(editText.getText().toString().trim());
						} else if (mode == 1) {
							infoItem.updateGruopInfoWithDesc(editText.getText().toString().trim());
						}
						startWait();
					}
				}
			}
		});
		// Any mode other than 0 gets the description cap of 150.
		if (mode == 0) {
			maxLength = MAX_NAME_LENGTH;
		} else {
			maxLength = MAX_DESC_LENGTH;
		}
		editText = (EditText) getView().findViewById(R.id.edit);
		textInfo = (TextView) getView().findViewById(R.id.descInfo);
		// The length filter cuts off input beyond maxLength, and this also applies to the preset
		// value passed to setText below.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		editText.addTextChangedListener(mEditWatcher);
		// This sets the counter to the full cap. The setText call that follows fires
		// onTextChanged, which replaces it with the count left after the preset text.
		textInfo.setText(String.format(getString(R.string.content_continue), maxLength));
		editText.setText(getArguments().getString("update"));

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// After detachment there is no activity for toasts or results, so the callback is ignored.
		if (this.getActivity() != null) {
			this.cancelWait();

			if (Result == 0) {
				String s = getString(R.string.succefullupdate);
				Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();

				((BaseActivity) getActivity()).setResult(Activity.RESULT_OK);
				finish();
			} else {
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}

	}

}
