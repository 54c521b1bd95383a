/*
 * Holds the same fragment content as DetailActivity, locked to landscape; the orientation is
 * requested before super.onCreate.
 */
package com.soldenor.mlplayer.phone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * 横屏详情Activity：与DetailActivity相同的Fragment容器，固定横屏显示（横屏课件）
 */
public class DetailLandActivity extends DetailActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
	}
}
