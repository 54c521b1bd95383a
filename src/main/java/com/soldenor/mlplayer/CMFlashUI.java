/*
 * Hands a courseware URL from the intent extras to the external Flash player, and closes when the
 * player returns or cannot be started. The title comes from the intent, else from the shared
 * mFlashUIData item, which onDestroy clears.
 */
package com.soldenor.mlplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.TBrowserItem;

/**
 * Flash课件：把课件地址交给已安装的Flash播放器打开，播放器返回后关闭本界面。
 */
public class CMFlashUI extends BaseActivity {

	/** Package of the Flash player app (CMGlobal.IsFlashEnabled checks the same one). */
	private static final String FLASH_PACKAGE = "com.adobe.flashplayer";
	private static final String FLASH_TYPE = "application/x-shockwave-flash";
	private static final int REQUEST_PLAY = 1;

	private String mUrl = null;
	private String mType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_flash);

		Intent intent = getIntent();
		String title = intent.getStringExtra("com.soldenor.mlplayer.CMWmlUI.title");
		mUrl = intent.getStringExtra("com.soldenor.mlplayer.CMWmlUI.url");
		mType = intent.getStringExtra("com.soldenor.mlplayer.CMWmlUI.type");

		TBrowserItem item = CMGlobal.getInstance().mFlashUIData.item;
		if ((title == null || title.length() == 0) && item != null) {
			title = item.GetTitle();
		}
		setTitle(title);
		setLeftBack();
		setRightNaviNone();

		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});

		// Plays automatically only on first creation. After recreation the button replays instead
		// of reopening the player.
		if (savedInstanceState == null) {
			play();
		}
	}

	private void play() {
		if (mUrl == null || mUrl.length() == 0) {
			Toast.makeText(this, R.string.nottype, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Intent player = new Intent(Intent.ACTION_VIEW);
		// An empty or missing type falls back to FLASH_TYPE, and setPackage limits the view intent
		// to FLASH_PACKAGE.
		player.setDataAndType(Uri.parse(mUrl), mType != null && mType.length() > 0 ? mType : FLASH_TYPE);
		player.setPackage(FLASH_PACKAGE);
		try {
			startActivityForResult(player, REQUEST_PLAY);
		} catch (ActivityNotFoundException e) {
			// Reached when no activity in that package accepts the intent.
			Toast.makeText(this, R.string.notflash, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code closes this screen, a cancel included.
		if (requestCode == REQUEST_PLAY) {
			// The courseware was shown by the player; the list the user came from is next.
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		CMGlobal.getInstance().mFlashUIData.item = null;
		super.onDestroy();
	}
}
