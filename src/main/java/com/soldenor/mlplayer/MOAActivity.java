/*
 * Opens a course or news page from a "type;id" string in the EXTRA_DATA extra. If the user is
 * logged in, it pushes the matching fragment and closes. If not, it stores the type and id in the
 * global MOA data and restarts the launch screen in a fresh task. A missing or malformed extra
 * shows an error toast and closes.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

public class MOAActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		String param = intent.getStringExtra("EXTRA_DATA");

		// expected format: "<type>;<id>"
		String[] paramArr = param == null ? new String[0] : param.split(";");

		// Exactly two parts are needed; "course;" splits to one part, and "a;b;c" to three, so
		// both are rejected.
		if (paramArr.length != 2) {
			Toast.makeText(this, R.string.moa_error, Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

		Log.e("MOAActivity", "the login:" + CMGlobal.getInstance().mLoginUIData.mblogin);

		if (CMGlobal.getInstance().mLoginUIData.mblogin) {

			// The pending target is cleared because it is being opened now.
			CMGlobal.getInstance().mMoaData.type = null;
			CMGlobal.getInstance().mMoaData.id = null;
			BaseFragment fragment = null;
			if ("course".equalsIgnoreCase(paramArr[0])) {
				// The selected browser item is cleared before the course fragment is created from
				// the id alone.
				CMGlobal.getInstance().mBrowserUIData.item = null;
				fragment = CMCourseInfoFragment.newInstance(-1, paramArr[1], 0);

				PushFragmentToDetails(fragment);
				this.finish();
			} else if ("news".equalsIgnoreCase(paramArr[0])) {
				fragment = CMWmlFragment
						.newInstance(paramArr[1], null, "", "news");
				PushFragmentToDetails(fragment);
				this.finish();
			}

		} else {

			// remember the target so it can be opened after login
			CMGlobal.getInstance().mMoaData.type = paramArr[0];
			CMGlobal.getInstance().mMoaData.id = paramArr[1];

			Intent i = new Intent();
			i.setClass(MOAActivity.this, CMLaunchUI.class);
			// NEW_TASK together with CLEAR_TASK drops the existing task, so the launch screen
			// becomes its new root.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			this.finish();
		}
	}

}
