package com.soldenor.mlplayer.phone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMFindPasswordFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMServiceAndSupportFragment;
import com.soldenor.mlplayer.ui.FrameLayoutCustom;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.OnFlingListener;

/**
 * 横屏详情Activity：与DetailActivity相同的Fragment容器，固定横屏显示（横屏课件）
 **/
public class DetailLandActivity extends BaseActivity implements OnFlingListener
{
	private boolean mCheckFlingView = false;	//TODO 是否已注册滑动关闭事件
	private BaseFragment fragment;				//TODO 要放的Fragment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The fragment arrives through a global field, not the intent. The intent only carries its
		// hash code, so a stale global fragment is rejected.
		Intent intent = getIntent();
		fragment = CMGlobal.getInstance().mDetailFragment;
		
		//TODO 判断是否已经登入
		if(fragment != null && (CMGlobal.getInstance().mLoginUIData.mblogin || 
				fragment.getClass().getName().equals(CMServiceAndSupportFragment.class.getName()) || 
    			fragment.getClass().getName().equals(CMFindPasswordFragment.class.getName())))
		{
			//TODO Savedinstance为空
			if(savedInstanceState == null)
			{
				//TODO 判断hash是否与传入的一致
				if(fragment.hashCode() != intent.getIntExtra("hash", 0))
					finish();
				else
					//TODO 将fragment显示到页面
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
			else
			{
				//TODO Savedinstance不为空
				Toast.makeText(this, "DetailLandActivity no branch ", Toast.LENGTH_LONG).show();
				// After recreation the global fragment may not match this activity, so it closes
				// instead of restoring.
				finish();
			}
		}
		else
		{
			//TODO 未登入要重新登入
			CMGlobal.getInstance().BackToLogin(this);
			// Without login, only the service-and-support and find-password fragments may be
			// shown.
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		//TODO 注册滑动关闭事件
		if(!mCheckFlingView)
		{
			View vp = getWindow().getDecorView().findViewById(R.id.flingcontainer);
			if(vp!=null)
			{
				if(vp instanceof LinearLayoutCustom){
					LinearLayoutCustom lv = (LinearLayoutCustom)vp;
					lv.setOnFlingListener(this);
	            }
	            else if(vp instanceof FrameLayoutCustom){
	            	FrameLayoutCustom fv = (FrameLayoutCustom)vp;
	            	fv.setOnFlingListener(this);
	            }
			}
			// Set even when no fling container exists, so the lookup runs only on the first
			// resume.
			mCheckFlingView = true;
		}
	}

	/**
	 * Only direction 2 closes the activity. Other values are ignored.
	 */
	@Override
	public void OnFling(int direction) {
		//TODO 收到UI的滑动事件，实现返回功能
		if(2 == direction)
			finish();
	}
	
	/**
	 * Returning false leaves touch events to other handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//TODO 不消费触摸事件
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * fragment is null here if onCreate found no global fragment.
	 */
	@Override
    public void onBackPressed() {
		//TODO 点击后退时，先交给fragment处理
		if(fragment==null || !fragment.onBackPressed())
			super.onBackPressed();
    }
}
