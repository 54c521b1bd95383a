/*
 * Loading screen started by CMLaunchUI for a result. It logs in, refreshes categories when needed,
 * and finishes with RESULT_OK, possibly carrying an advert image, or with no result after an error
 * toast. onCreate picks offline login, password login, sign-on login or straight category loading.
 * CMLogin reports back through OnLogin and CMCategory through OnUpdateDataFinish, both with this
 * activity as listener. A successful login always forces a category refresh, while the no-login
 * path reuses cached categories if they were updated today for the current version string.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMEnterpriseInfo;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMUpdate;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TADImages;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CMLoadingUI extends BaseActivity implements IMCommon.IMLoginListener, IMCommon.IMUpdateDataListener {

	private CMCategory mCategory = null;
	private CMLogin mLogin = null;
	private CMUpdate mUpdate = null;
	private TextView textView = null;
	/**
	 * Defaults to true. CMLaunchUI sends false when a session exists for the same user, and then
	 * no login call is made.
	 */
	boolean isLogin = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_loading);
		if (mLogin == null) {
			mLogin = new CMLogin(CMLoadingUI.this);
		}
		CMEnterpriseInfo item = new CMEnterpriseInfo();
		item.SetID(CMGlobal.getInstance().mLoginUIData.mEid);
		// Enterprise info is requested with the eid that StartLogin placed in the shared login
		// data.
		mLogin.GetEnterpriseInfo(item);
		textView = (TextView)findViewById(R.id.textviewLogin);		
		isLogin = getIntent().getBooleanExtra("isLogin", true);
		if (mUpdate == null) {
			mUpdate = new CMUpdate(CMLoadingUI.this);
		}
		
		// 0 表示离线模式
		if (CMGlobal.getInstance().CurrentType() == 0) {
			textView.setText(R.string.loadingmsg);
			textView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// onDestroy may have cleared mLogin during the 500 ms delay, so the offline
					// login is dropped in that case.
					if (mLogin == null) {
						return;
					}
					final CMGlobal.CMLoginUIData data = CMGlobal.getInstance().mLoginUIData;
					mLogin.LoginOffline(data.mEid, data.mUserName, 
							data.mPassWord == null ? "" : data.mPassWord, data.mAutoLogin);		
				}
			}, 500);
		} else if (isLogin) {
			//判断是用密码登录还是sso登录
			final CMGlobal.CMLoginUIData data = CMGlobal.getInstance().mLoginUIData;
			// With "isSingleLoginFail" the password login is used; otherwise the sign-on login
			// with token data runs. A null password or crypto password is sent as an empty string.
			boolean isSingleLoginFail = getIntent().getBooleanExtra("isSingleLoginFail", false);
			if (isSingleLoginFail) {
				mLogin.Login(data.mEid, data.mUserName, data.mPassWord == null ? "" : data.mPassWord, "", false);
			}else {
				mLogin.SingleLogin(data.mEid, 
						data.mUserName, 
						data.mPassWord == null ? "" : data.mPassWord,
						data.mUID,
						data.mToken,
						data.mCryptoPassword == null ? "" : data.mCryptoPassword,
						data.mtimestamp,
						"", false);
			}
		} else {
			getMainCategory(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
       
		// Each helper is cancelled and nulled; GoMain and the delayed runnable check mLogin for
		// null after this.
		if(mLogin != null) {
			mLogin.CancelLogin();
			mLogin = null;    
		}
		
		if(mCategory != null) {
			mCategory.Cancel();
			mCategory = null;
		}
		
		if(mUpdate != null) {
			mUpdate.Cancel();
			mUpdate = null;
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	public void onResume(){
		super.onResume();

	}
	
	@Override
	public void onPause(){
		super.onPause();

	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	public void OnLogin(int Result, int HasNewVersion) {
		String sInfo = null;

		// Negative codes and 1 or 2 map to an error message and 0 is success. Any other value
		// shows nothing and leaves the screen open.
		switch(Result) {
		case -13:
			sInfo = getText(R.string.userdisabled).toString();
			break;
		case -12:
			sInfo = getText(R.string.userusing).toString();
			break;
		case -10:
			sInfo = getText(R.string.userorpasserror).toString();
			break;
		case 1:
			sInfo = getText(R.string.networkerr).toString();
			break;
		case 2:
			sInfo = getText(R.string.nettimeout).toString();
			break;
		case -3:
			sInfo = getText(R.string.versionerror).toString();
			break;
		case -1:
			sInfo = getText(R.string.unknownerror).toString();
			break;			
		case 0:			
			// Passing true forces a fresh category list after login, whatever the cache holds.
			getMainCategory(true);
			SharedPreferences mySharedPreferences = getSharedPreferences(CMLaunchUI.RECORD_USERINFO, Activity.MODE_PRIVATE);  
			final CMGlobal.CMLoginUIData data = CMGlobal.getInstance().mLoginUIData;
			/*登录后，记录本次登录人员*/
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			// Stores mUserName under the key CMLaunchUI compares with the next sign-on UID; on the
			// sign-on path StartLogin set mUserName to that UID.
			editor.putString(CMLaunchUI.KEY_UID, data.mUserName);
			editor.commit();
			break;
		}
		
		if(sInfo != null) {
			Toast.makeText(this, sInfo, Toast.LENGTH_SHORT).show();
			// Finishing without setResult gives CMLaunchUI RESULT_CANCELED, which sends it to the
			// login screen.
			finish();
		}
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	
	@Override
	public void OnUpdateDataFinish(int Result) {
		// A successful update stamps today's date and the abouttext string so isTodayUpdated can
		// skip the next refresh. A failed update still proceeds if cached items exist.
		if(Result == 0) {
			SharedPreferences spf = getSharedPreferences("cat_info", Activity.MODE_PRIVATE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String newDate = sdf.format(new Date());		
			spf.edit().putString("update_date", newDate).commit();
			spf.edit().putString("update_ver", getString(R.string.abouttext)).commit();
			GoMain();
		} else if(mCategory.GetItemCount() != 0){
			GoMain();
		} else {
			Toast.makeText(this, getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private void GoMain() {
		if(mLogin != null) {
			mLogin.LoadFromDbs();
			// RESULT_OK is set only while mLogin exists, and the first stored image, if any, is
			// passed as "advert_image". After onDestroy the screen just finishes with no result.
			if(mLogin.GetImagesItemCount() > 0) {
				Intent intent = new Intent();
				//设置广告
				TADImages image = new TADImages();
				mLogin.GetImagesItem(0, image);
				intent.putExtra("advert_image", image.GetImage());
				setResult(RESULT_OK, intent);
			} else {				
				setResult(RESULT_OK);
			}
		}
		
		finish();
	}
	
	private void getMainCategory(boolean retLogin) {
		mCategory = CMCategory.GetInstance();
		mCategory.SetListener(this);

		boolean isUpdated = isTodayUpdated();
		// Refreshes when forced, when not updated today for this version, when GetCacheData
		// returns false, or when the cache holds no items. Otherwise GoMain runs after 500 ms.
		if(retLogin || !isUpdated || !mCategory.GetCacheData() || mCategory.GetItemCount() == 0) {
			mCategory.UpdateCategoryList();			
		} else {
			textView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					GoMain();				
				}
			}, 500);
		}
		
		textView.setText(R.string.loadingmsg);
	}

	/*
	 * 判断当前是否更新过
	 */
	private boolean isTodayUpdated() {
		SharedPreferences spf = getSharedPreferences("cat_info", Activity.MODE_PRIVATE);
		String catDate = spf.getString("update_date", "");		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String newDate = sdf.format(new Date());

		String catVer = spf.getString("update_ver", "");
		// True only if the stored version string equals abouttext and the stored yyyyMMdd day
		// equals today's. Missing values read as empty strings and so never match.
		return (catVer.equals(getString(R.string.abouttext)) && newDate.equals(catDate));
	}
	
}
