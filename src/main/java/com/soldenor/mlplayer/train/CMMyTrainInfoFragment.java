/*
 * Shows the details of one of the user's trainings, read from the item last stored in CMGlobal's
 * train UI data; CMMyTrainListFragment stores it when a row is tapped. onActivityCreated looks up
 * the views and fills them only if that item exists. Tapping the member area pushes a member list
 * for the same training ID, and destroying the view cancels the item's pending work.
 */
package com.soldenor.mlplayer.train;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMMyTrainInfoFragment extends BaseFragment {

	public static CMMyTrainInfoFragment newInstance() {
		CMMyTrainInfoFragment f = new CMMyTrainInfoFragment();
		return f;
	}

	ImageView imageLeft;
	TextView textTitle;
	TextView textTrainTime;
	TextView textTrainAddr;
	TextView textTrainNum;
	TextView textMemberCount;
	TextView textTrainContent;

	LinearLayout imageMemList;

	TextView textAdminName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_train_details, container, false);
		return v;
	}

	private TMyTrainItem item = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(getString(R.string.train_details));
		
		imageLeft = (ImageView) getView().findViewById(R.id.leftimage);
		textTitle = (TextView) getView().findViewById(R.id.train_title);
		textTrainTime = (TextView) getView().findViewById(R.id.train_time);
		textTrainAddr = (TextView) getView().findViewById(R.id.train_address);
		textTrainNum = (TextView) getView().findViewById(R.id.train_num);
		textMemberCount = (TextView) getView().findViewById(R.id.train_membe_count);
		textTrainContent = (TextView) getView().findViewById(R.id.train_content);
		imageMemList = (LinearLayout) getView().findViewById(R.id.layout_member);

		// If no item was stored, the fields keep their layout defaults and no click listener is
		// set.
		item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
		if (item != null)
			updateUi();
	}

	@Override
	public void onDestroyView() {
		// Stops the shared item's pending work when this view goes away.
		if (item != null)
			item.Cancel();
		super.onDestroyView();
	}

	private void updateUi() {
		WebImageCache.getInstance().loadBitmap(imageLeft, item.GetIcon(), R.drawable.image_deftrain_fg);
		textTitle.setText(item.GetTitle());
		textTrainNum.setText(item.GetTrainNumber());
		// Appending an empty string turns the count into text; passing the int directly would make
		// setText treat it as a string resource ID.
		textMemberCount.setText(item.GetUserCount() + "");
		// A null or empty description, address or time shows this one placeholder string.
		String str = this.getString(R.string.justempty);
		textTrainContent.setText(item.GetDesc() != null && item.GetDesc().length() != 0 ? item.GetDesc() : str);
		textTrainAddr.setText(item.GetAddress() != null && item.GetAddress().length() != 0 ? item.GetAddress() : str);
		textTrainTime.setText(item.GetTrainTime() != null && item.GetTrainTime().length() != 0 ? item.GetTrainTime() : str);

		imageMemList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment f = CMMyTrainMemberFragment.newInstance(item.GetID());
				((BaseActivity) getActivity()).PushFragmentToDetails(f);

			}
		});

	}

}
