package com.soldenor.mlplayer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

/**
 * 关于：应用名称、版本号、简介、版权及服务电话。
 */
public class CMAboutFragment extends BaseFragment {

	public static CMAboutFragment newInstance() {
		CMAboutFragment f = new CMAboutFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_about, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.about);
		setLeftBack();
		setRightNaviNone();

		String version = "";
		try {
			// Asks the package manager about this app itself; on failure the version stays empty.
			PackageInfo info = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView textVersion = (TextView) getView().findViewById(R.id.version);
		// Reads as the app name, a space and the version. A null versionName leaves only the name
		// and the trailing space.
		textVersion.setText(getString(R.string.app_name) + " " + version);

		TextView textTel = (TextView) getView().findViewById(R.id.text_phone);
		textTel.setText(R.string.about_tel);
		TextView textCopyright = (TextView) getView().findViewById(R.id.about);
		textCopyright.setText(R.string.about_copyright);
	}
}
