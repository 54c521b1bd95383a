/*
 * Splash screen that shows an advert image whose URL arrives in the "advert_image" intent extra,
 * then opens CMMainUI. Without a URL it moves on at once; otherwise it shows the loading layout
 * and loads the image through WebImageCache. On success it posts message 1 to the handler with a 3
 * second delay, and the handler then moves on. A failed or cancelled load shows an error toast and
 * moves on right away.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMAdvertUI extends BaseActivity {
	
	private ImageView advertView = null;
	private LinearLayout loadingLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_advert);
		advertView = (ImageView) findViewById(R.id.advert_image);
		loadingLayout = (LinearLayout) findViewById(R.id.dialog_view);
		// 启动页从服务器下载
		String downLoadUrl = getIntent().getStringExtra("advert_image");
		if(downLoadUrl == null){
			goToMainUi();
		}else{
			startWait();
			WebImageCache.getInstance().loadBitmap(advertView, downLoadUrl, 0,new WebImageCache.ImageLoadingFinishListener() {
				@Override
				public void loadingFinish(View target, Bitmap bitmap) {
					cancelWait();
					if(handler != null){
						// The null check skips the delayed step when onDestroy has already run
						// before the image arrived.
						handler.sendEmptyMessageDelayed(1, 3000);
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View target,FailReason failReason) {
					loadingFailed();
				}
				@Override
				public void cancalLoading(String imageUri, View target) {
					loadingFailed();
				}
			});
		}
	}
	/**
	 * Checking the field here ignores a message that is still delivered after onDestroy has set
	 * the handler to null.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(handler != null && msg.what == 1){
				goToMainUi();
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler != null){
			handler.removeMessages(1);
			handler = null;
		}
	}
	public void goToMainUi(){
		Intent registIntent = new Intent();
		registIntent.setClass(CMAdvertUI.this, CMMainUI.class);
		startActivity(registIntent);
		finish();
	}
	//等待布局
	public void startWait(){
		if(loadingLayout != null){
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}
	//等待布局消失
	public void cancelWait(){
		if(loadingLayout != null){
			loadingLayout.setVisibility(View.GONE);			
		}
	}
	//图片加载失败
	public void loadingFailed(){
		cancelWait();
		Toast.makeText(CMAdvertUI.this,getString(R.string.image_loading_fail),
				Toast.LENGTH_SHORT).show();
		goToMainUi();
	}
	
	
	/**
	 * Removing message 1 first stops the delayed step from opening CMMainUI a second time.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(handler != null){
			handler.removeMessages(1);
		}
		goToMainUi();
	}
	
}
