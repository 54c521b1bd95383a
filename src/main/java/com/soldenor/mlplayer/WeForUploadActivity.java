/*
 * Compares the sid extra with the stored session, sets result code 3 on a mismatch or RESULT_OK on
 * a match, then finishes at once.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.text.TextUtils;

import com.soldenor.mlplayer.business.CMSettings;

public class WeForUploadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sid = getIntent().getStringExtra("sid");
        // A missing or empty sid sets no result, so the caller receives the default
        // RESULT_CANCELED.
        if (!TextUtils.isEmpty(sid)) {
            if (!sid.equalsIgnoreCase(CMSettings.GetInstance().GetSID())) {
                setResult(3);//帐号不一致拒绝操作
            } else {
                setResult(-1);//resultCode == RESULT_OK
            }
        }
        finish();
    }
}
