/*
 * Base activity that manages a title bar and a fragment navigation scheme that branches on
 * CMGlobal's IsPad flag. On a pad, fragments are swapped into a container or shown as a dialog
 * inside this activity's back stack. On a phone, the fragment is stored in CMGlobal's
 * mDetailFragment and a host activity is started with the fragment's hashCode as the "hash" extra.
 * Results follow the same split: on a pad, setFragmentResult stores the code and data until
 * onBackStackChanged finds the dialog gone, while on a phone setResult and onActivityResult carry
 * them to mFragListener.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.phone.DialogActivity;
import com.soldenor.mlplayer.phone.ForbidAccelerationActivity;
import com.soldenor.mlplayer.utils.ScreenManager;

/**
 * 用于所有Activity的基类，主要包括以下功能
 * 1. 管理Fragment, 管理Fragment Push/Pop
 * 2. 管理标题及导航按钮点击
 */
public class BaseActivity extends FragmentActivity implements OnBackStackChangedListener {
	
	private static final String TAG = "BaseActivity";
	
	// 以下变量用于实现对标题、导航按钮的管理
	private TextView mTitleView = null;
	private Button mLeftNav = null;
	private Button mRightNav = null;
	
	// 关闭本Activity时回调结果的Listener
	OnFragmentResultListener mFragListener = null;
	
	// 关闭Fragment时的Result Code
	int mFragResult = 0;
	
	// 接收Fragment回调时的RequestCode
	int mRequestCode = 0;
	
	// 返回时传递的数据
	Intent mData = null;
	
	// 设置标题
	public void setTitle(CharSequence title) {
		// The title view is found on first use and cached; while the layout has none, each call
		// looks it up again and sets nothing.
		if(null == mTitleView) {
			mTitleView = (TextView)findViewById(R.id.titletext);
		}
		if(mTitleView != null) {
			mTitleView.setText(title);
		}
	}
	
	public void setLeftBack()
	{
		// Uses the back-arrow image and makes a click close this activity.
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				BaseActivity.this.finish();
				
			}
		});
	}
	
	// 隐藏标题左导航键
	public void setLeftNavNone() {
		if(null == mLeftNav) {
			mLeftNav = (Button)findViewById(R.id.leftbutton);
		}
		// Like the other left-button setters, this finds and caches the button on first use;
		// INVISIBLE keeps its space in the bar.
		mLeftNav.setVisibility(View.INVISIBLE);
	}
	
	public void setLeftNaviTxt(CharSequence text) {
		if(null == mLeftNav) {
			mLeftNav = (Button)findViewById(R.id.leftbutton);
		}
		mLeftNav.setText(text);
		// Text mode swaps in the text-style background, while the image setters clear the text and
		// use the image as the background.
		mLeftNav.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_button_text_left));
		mLeftNav.setVisibility(View.VISIBLE);
	}
	
	// 设置左导航键为图片，图片引用资源Id为resid
	public void setLeftNaviImg(int resid) {
		if(null == mLeftNav) {
			mLeftNav = (Button)findViewById(R.id.leftbutton);
		}
		mLeftNav.setText(null);
		mLeftNav.setBackgroundDrawable(getResources().getDrawable(resid));
		mLeftNav.setVisibility(View.VISIBLE);
	}
	
	public void setLeftOnClick(View.OnClickListener listener) {
		if(null == mLeftNav) {
			mLeftNav = (Button)findViewById(R.id.leftbutton);
		}
		mLeftNav.setOnClickListener(listener);
	}
	
	/////////////////////////////////// 以上为左导航部分 ////////////////////////////////////
	
	// 隐藏标题右导航键
	public void setRightNaviNone() {
		if(null == mRightNav) {
			mRightNav = (Button)findViewById(R.id.rightbutton);
		}
		// The right-button setters mirror the left ones, with their own cached button and a
		// right-side text background.
		mRightNav.setVisibility(View.INVISIBLE);
	}
	
	public void setRightNaviTxt(CharSequence text) {
		if(null == mRightNav) {
			mRightNav = (Button)findViewById(R.id.rightbutton);
		}
		mRightNav.setText(text);
		mRightNav.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_button_text_right));
		mRightNav.setVisibility(View.VISIBLE);
	}
	
	// 设置右导航键为图片，图片引用资源Id为resid
	public void setRightNaviImg(int resid) {
		if(null == mRightNav) {
			mRightNav = (Button)findViewById(R.id.rightbutton);
		}
		mRightNav.setText(null);
		mRightNav.setBackgroundDrawable(getResources().getDrawable(resid));
		mRightNav.setVisibility(View.VISIBLE);
	}
	
	public void setRightOnClick(View.OnClickListener listener) {
		if(null == mRightNav) {
			mRightNav = (Button)findViewById(R.id.rightbutton);
		}
		mRightNav.setOnClickListener(listener);
	}
	
	////////////////////////////////////////// 以上为右导航管理 ///////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration with ScreenManager and CMGlobal here is undone in onDestroy.
		ScreenManager.getScreenManager().pushActivity(this);
		// requestWindowFeature must come before any content is added, so subclasses have to call
		// setContentView only after this super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CMGlobal.getInstance().AddCurContext(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		CMGlobal.getInstance().DelCurContext(this);
		CMGlobal.RecycleBmp(mLeftNav);
		CMGlobal.RecycleBmp(mRightNav);
		ScreenManager.getScreenManager().popActivity(this);
		super.onDestroy();
	}
	
	/////////////////////////////// 以下为Fragment Manager ///////////////////////////
	
	// 清除所有Fragment
	public void PopFragments() {
		FragmentManager mgr = getSupportFragmentManager();
		
		int nCount = mgr.getBackStackEntryCount();
		// Calls popBackStack once per entry: with 3 entries, nCount runs 2, 1, 0, giving three
		// pops.
		for(--nCount; nCount >= 0; --nCount) {
			mgr.popBackStack();
		}
	}
	
	// 弹出一个Fragment
	public void PopOneFragment() {
		FragmentManager mgr = getSupportFragmentManager();
		if(mgr.getBackStackEntryCount() > 0) {
			mgr.popBackStack();
		}
	}
	
	public void PushFragmentToDetails(BaseFragment frag, String tag) {
		// Passes container id 0 to the general push.
		PushFragmentTo(frag, tag, 0);
	}
	
	// 通用的Push Fragment过程, id为Fragment所要加到的容器ID
	@SuppressLint("NewApi")
	public synchronized void PushFragmentTo(BaseFragment frag, String tag, int id) {
		// On a pad, the fragment replaces the container's content with a fade and is added to the
		// back stack under tag, so popping returns to the previous fragment. On a phone, it is
		// handed to DetailActivity through CMGlobal's mDetailFragment, with its hashCode in the
		// intent.
		if(CMGlobal.getInstance().IsPad()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(id, frag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(tag);
			ft.commit();
		} else {
			Intent intent = new Intent();
			intent.setClass(this,DetailActivity.class);
			intent.putExtra("hash", frag.hashCode());
			CMGlobal.getInstance().mDetailFragment = frag;
			startActivity(intent);
		}
	}
	
	public synchronized void PushFragmentTo(BaseFragment frag, String tag, int id, String Orientation) {
		if(CMGlobal.getInstance().IsPad()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(id, frag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(tag);
			ft.commit();
		} else {
			Intent intent = new Intent();
			// Any orientation string containing "L", such as "L", picks the landscape host; null
			// or any other value gives DetailActivity.
			if(Orientation != null && Orientation.contains("L")) {
				intent.setClass(this,DetailLandActivity.class);
			}
			else
			{
				intent.setClass(this,DetailActivity.class);
			}
			intent.putExtra("hash", frag.hashCode());
			CMGlobal.getInstance().mDetailFragment = frag;
			startActivity(intent);
		}
	}

	// 清除所有Fragment, 非Pad时向禁止加速的界面推出Fragment
	@SuppressLint("NewApi")
	public void PushFragmentToForbidAcce(BaseFragment frag) {
		// Clears the back stack first; the fragment is then shown only on a phone, in
		// ForbidAccelerationActivity, so on a pad the call only pops.
		PopFragments();
		if(!CMGlobal.getInstance().IsPad()) {
			Intent intent = new Intent();
			intent.setClass(this,ForbidAccelerationActivity.class);
			intent.putExtra("hash", frag.hashCode());
			CMGlobal.getInstance().mDetailFragment = frag;
			startActivity(intent);
		}
	}
	
	// 向详情界面推出Fragment
	public void PushFragmentToDetails(BaseFragment frag) {
		PushFragmentToDetails(frag, null);
	}
	
	// Pop所有界面，并向详情界面推出Fragment
	public void PushFragmentToDetailsWithPopAll(BaseFragment frag) {
		PopFragments();
		// Clears the back stack, then pushes into container 0 on a pad or into DetailActivity on a
		// phone.
		PushFragmentToDetails(frag);
	}
	
	// 向对话框推出Fragment
	public void PushFragmentToDialogs(BaseFragment frag) {
		// Unlike the other pushes, this one does not check IsPad and always starts DialogActivity.
		Intent intent = new Intent();
		intent.setClass(this,DialogActivity.class);
		intent.putExtra("hash", frag.hashCode());
		CMGlobal.getInstance().mDetailFragment = frag;
		startActivity(intent);
	}

	/////////////////////////////// 以上为Fragment Manager ///////////////////////////
	
	/////////////////////////////// 以下为Fragment运行时支持 /////////////////////////
	
	public void ShowDialogFragment(BaseFragment frag)
	{
		if(CMGlobal.getInstance().IsPad()) {
			FragmentManager fg = this.getSupportFragmentManager();
	        FragmentTransaction ft = fg.beginTransaction();
	        // Any fragment already tagged "dialog" is removed in the same transaction, so a second
	        // call replaces the first dialog. The transaction goes on the back stack, so popping
	        // it fires onBackStackChanged.
	        Fragment prev = fg.findFragmentByTag("dialog");
	        
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);
	        frag.show(ft, "dialog");
		} else {
			Intent intent = new Intent();
			intent.setClass(this,DetailActivity.class);
			intent.putExtra("hash", frag.hashCode());
			CMGlobal.getInstance().mDetailFragment = frag;
			startActivity(intent);
		}
	}
	
	// 启动一个Fragment, 通过onFragmentResult接收关闭后的返回数据
	public void startDialogFragmentForResult(BaseFragment fragment, int requestCode, OnFragmentResultListener listener) {
		if(CMGlobal.getInstance().IsPad()) {
			// On a pad, the listener and request code are stored, the result code and data are
			// reset to 0 and null, and this activity listens for back stack changes;
			// onBackStackChanged delivers them once the dialog is gone.
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;
			this.getSupportFragmentManager().addOnBackStackChangedListener(this);
			
			ShowDialogFragment(fragment);
		} else {
			// On a phone, the host's result arrives in onActivityResult with requestCode, which
			// forwards it to this listener.
			mFragListener = listener;
			Intent intent = new Intent();
			intent.setClass(this,DetailActivity.class);
			intent.putExtra("hash", fragment.hashCode());
			CMGlobal.getInstance().mDetailFragment = fragment;
			startActivityForResult(intent, requestCode);
		}
	}
	
	// 启动一个Fragment, 通过onFragmentResult接收关闭后的返回数据
	public void startDialogFragmentForResult(BaseFragment fragment, int requestCode, OnFragmentResultListener listener, String Orientation) {
		if(CMGlobal.getInstance().IsPad()) {
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;
			this.getSupportFragmentManager().addOnBackStackChangedListener(this);
			
			ShowDialogFragment(fragment);
		} else {
			mFragListener = listener;
			Intent intent = new Intent();
			if(Orientation != null && Orientation.contains("L")) {
				intent.setClass(this,DetailLandActivity.class);
			}
			else
			{
				intent.setClass(this,DetailActivity.class);
			}
			intent.putExtra("hash", fragment.hashCode());
			CMGlobal.getInstance().mDetailFragment = fragment;
			startActivityForResult(intent, requestCode);
		}
	}
	
	// 启动一个Fragment, 通过onFragmentResult接收关闭后的返回数据
	public void startFragmentForResultToDialogs(BaseFragment fragment, int requestCode, OnFragmentResultListener listener) {
		if(CMGlobal.getInstance().IsPad()) {
			mFragListener = listener;
			mFragResult = 0;
			mData = null;
			mRequestCode = requestCode;
			this.getSupportFragmentManager().addOnBackStackChangedListener(this);
			
			ShowDialogFragment(fragment);
		} else {
			mFragListener = listener;
			Intent intent = new Intent();
			// Same as startDialogFragmentForResult, except that the phone host is DialogActivity.
			intent.setClass(this,DialogActivity.class);
			intent.putExtra("hash", fragment.hashCode());
			CMGlobal.getInstance().mDetailFragment = fragment;
			startActivityForResult(intent, requestCode);
		}
	}
	
	// Fragment调用该函数传递返回值
	public void setFragmentResult(int resultCode) {
		if(CMGlobal.getInstance().IsPad()) {
			// On a pad, the code waits in fields for onBackStackChanged, with the data reset to
			// null. On a phone, it becomes this activity's result and is returned to whichever
			// activity started it for a result.
			mFragResult = resultCode;
			mData = null;
		} else {
			setResult(resultCode);
		}
	}
	
	public void setFragmentResult(int resultCode, Intent data) {
		if(CMGlobal.getInstance().IsPad()) {
			mFragResult = resultCode;
			mData = data;
		} else {
			setResult(resultCode, data);
		}
	}
	
	/**
	 * 调用BaseActivity的onActivityResult都一律转为回调OnFragmentResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Does not call super: every activity result goes to mFragListener, which is kept
		// afterwards, so later results reach the same listener until it is replaced.
		if(mFragListener != null) {
			mFragListener.onFragmentResult(requestCode, resultCode, data);
		}
	}
	
	/* 实现了OnBackStackChangedListener接口，用于辅助onFragmentResult的回调
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentManager.OnBackStackChangedListener#onBackStackChanged()
	 */
	@Override
	public void onBackStackChanged() {
		// Runs on every back stack change while registered. The stored result is delivered, and
		// this listener unregistered, only when no "dialog" fragment is found.
		FragmentManager fg = getSupportFragmentManager();
        Fragment prev = fg.findFragmentByTag("dialog");
        if (prev == null) {
			if(mFragListener != null) {
				mFragListener.onFragmentResult(mRequestCode, mFragResult, mData);
			}
			fg.removeOnBackStackChangedListener(this);
        }
	}
	
	public void startFragmentForResult(Intent intent, int requestCode, OnFragmentResultListener mFragListener) {
		// Stores the listener that onActivityResult will call with this intent's result.
		this.mFragListener = mFragListener;
		startActivityForResult(intent, requestCode);
	}
	
	public void setmFragListener(OnFragmentResultListener mFragListener) {
		this.mFragListener = mFragListener;
	}
	
	// 接口用于返回
	public interface OnFragmentResultListener {
		
		/**
		 * Receives the request code given at start, the result code set through setFragmentResult
		 * or setResult, and optional data, which may be null.
		 */
		void onFragmentResult(int requestCode, int resultCode, Intent data);
		
	}
	
}
