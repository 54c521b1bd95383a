/*
 * Acts as a relaunch entry point: it opens the login screen only when no login is recorded, then
 * closes itself immediately.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;

public class CMBringbackUI extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (CMGlobal.getInstance().mLoginUIData.mblogin == false) {
			Intent intent = new Intent();
			intent.setClass(this, CMLoginUI.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		finish();
	}

}
