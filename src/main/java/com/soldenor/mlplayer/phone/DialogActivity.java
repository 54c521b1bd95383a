/*
 * Hosts the fragment kept in CMGlobal as a dialog-style page, gated by a fragment class name
 * passed in the intent. The login check uses that name: a logged-out user is sent to login unless
 * the name is the service-and-support or find-password class. Otherwise, on a fresh start the
 * global fragment is shown only if its hash code matches the "hash" extra. A fling of direction 2
 * closes the page with a slide animation.
 */
package com.soldenor.mlplayer.phone;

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
 * 对话框Activity,作为个别Fragment的容器
 **/
public class DialogActivity extends BaseActivity implements OnFlingListener
{
	/**
	 * Intent extra key holding the fully qualified class name of the fragment to show.
	 */
	public static final String NAME = "name";	//TODO Fragment的名字
	private boolean mCheckFlingView = false;	//TODO 是否已注册滑动关闭事件
	private BaseFragment fragment;				//TODO 要放的Fragment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//TODO 获取Fragment的名字
		String name = getIntent().getStringExtra(NAME);
		//TODO 先判断是否登入
		if(!CMGlobal.getInstance().mLoginUIData.mblogin && 
				(!name.equals(CMServiceAndSupportFragment.class.getName()) && 
    			!name.equals(CMFindPasswordFragment.class.getName())))
		{
			//TODO 未登入要重新登入
			CMGlobal.getInstance().BackToLogin(DialogActivity.this);
    	}
		else
		{
			//TODO Savedinstance为空
			if(savedInstanceState == null)
			{
				// The fragment is assigned only on this path, so in every other case it stays null
				// and Back falls straight through to the default handling.
				fragment = CMGlobal.getInstance().mDetailFragment;
				//TODO 判断hash是否与传入的一致
				if(fragment.hashCode() != getIntent().getIntExtra("hash", 0))
					finish();
				else
					//TODO 将fragment显示到页面
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
			else
			{
				//TODO Savedinstance不为空
				Toast.makeText(this, "DetailActivity no branch ", Toast.LENGTH_LONG).show();
				finish();
			}
		}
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
			// Marked done even if no container is found, so the view lookup is tried once per
			// instance.
			mCheckFlingView = true;
		}
	}

	@Override
	public void OnFling(int direction) {
		//TODO 收到UI的滑动事件，实现返回功能
		if(2 == direction)
		{
			finish();
			// Applied right after finish so the closing page uses the slide-in-left and
			// slide-out-right animations.
			CMGlobal.overridePendingTransition(DialogActivity.this, R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//TODO 不消费触摸事件
		return false;
	}

	@Override
    public void onBackPressed() {
		//TODO 点击后退时，先交给fragment处理
		if(fragment==null || !fragment.onBackPressed())
			super.onBackPressed();
    }
}
