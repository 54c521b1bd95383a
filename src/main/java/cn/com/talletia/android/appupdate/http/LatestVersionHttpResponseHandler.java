/*
 * Reacts to the answer of a latest-version query and drives the update flow. On the failure path
 * it compares the installed version from AppUpdateManager with the server's latest version. When
 * the server's version is higher, it shows a dialog offering an optional or forced update; the
 * success path goes straight to the no-new-version hook. Choosing to update downloads the APK into
 * an update_apps folder under the app storage and hands the finished file to AppUpdateManager for
 * installation. setAppUpdateManager must be called before any response arrives, because every step
 * reads the context, resources and storage from it.
 */
package cn.com.talletia.android.appupdate.http;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.android.appupdate.AppUpdateManager;
import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.http.HttpManager;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;
import cn.com.talletia.android.http.handler.BaseFileHttpResponseHandler;
import cn.com.talletia.android.widget.dialog.CustomDialog;
import cn.com.talletia.android.widget.dialog.DialogManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class LatestVersionHttpResponseHandler<T extends LatestVersionHttpResponse> extends BaseAsyncHttpResponseHandler<T>{
    
	private static final String TAG = LatestVersionHttpResponseHandler.class.getSimpleName();
	
	protected AppUpdateManager appUpdateManager;
	protected CustomDialog updateVersionInfoDialog;
	protected LatestVersionHttpRequest latestVersionHttpRequest;
	
	public LatestVersionHttpResponseHandler() {
	}

	public LatestVersionHttpResponseHandler(boolean isShowDialogFlag) {
		super(isShowDialogFlag);
	}
	
	
	@Override
	public void onSuccessTrans(T responseModelVO) {
		// After the base handling, success always counts as no new version; no version comparison
		// happens on this path.
		super.onSuccessTrans(responseModelVO);
		
		//无最新版本
		this.onNotHasNewVersion(responseModelVO);
	}
	
	
	/**
	 * 响应结果出错处理：比较当前版本与最新版本，判断是否有最新版本
	 */
	@Override
	public void onFailureTrans(T responseModelVO) {
		// A null or unparsable version makes isHasNewVersion return false, so such a response ends
		// in onNotHasNewVersion.
		boolean bHasNewVerison = this.isHasNewVersion(appUpdateManager.getAppCurrentVersion(), responseModelVO.getLatestVersion());
		
		if(bHasNewVerison){				//有最新版本
			onHasNewVersion(responseModelVO);
		}else{						//无最新版本
			onNotHasNewVersion(responseModelVO);
		}
	}
	
	@Override
	public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg) {
		super.onPopUpErrorDialog(strTitle, strCode, strMsg);
	}

	/**
	 * 有新的版本处理：  提示下载升级
	 * @param responseModelVO
	 */
	protected void onHasNewVersion(T responseModelVO) {
		
		// A result code of 2 switches the dialog to its forced-update buttons.
		boolean ifMustUpdate = responseModelVO.checkIfMustUpdate();
		popUpUpdateVersionInfoDialog(responseModelVO, ifMustUpdate);
		
	}
	
	/**
	 * 无新的版本处理
	 * @param responseModelVO
	 */
	protected void onNotHasNewVersion(T responseModelVO){ 
	}
	
	/**
	 * 取消下载新的可选版本
	 * @param responseModelVO
	 */
	protected void onCancelNewOptionVersion(T responseModelVO){
		
	}
	
	/**
	 * 存在必须更新的新版本时退出当前页面
	 * @param responseModelVO
	 */
	protected void onExistNewMustUpdateVersion(T responseModelVO){
		appUpdateManager.getContext().finish();
	}
	
	
	/**
	 * 是否有新的版本可用
	 * @param appCurrentVersion
	 * @param latestVersion
	 * @return
	 */
	protected boolean isHasNewVersion(String appCurrentVersion, String latestVersion){
		// Stays false when either version is null, has a non-numeric part, or is not higher,
		// because every exception is caught and logged.
		boolean hasNewVersion = false;
		
		try{
		
			String strLocalVer = appCurrentVersion;
			String strRemoteVer = latestVersion;
			Log.d(TAG, "strLocalVer: " + strLocalVer + ", strRemoteVer: " + strRemoteVer);
			
			// Splits on literal dots; the escape is needed because a bare dot in a regex matches
			// any character.
			String[] arrayLocalVer = strLocalVer.split("\\.");
			String[] arrayRemoteVer = strRemoteVer.split("\\.");
			int iLocalVerNum = computeVersionNum(arrayLocalVer);
			int iRemoteVerNum = computeVersionNum(arrayRemoteVer);
			Log.d(TAG, "iLocalVerNum: " + iLocalVerNum + ", iRemoteVerNum: " + iRemoteVerNum);
			
			if(iRemoteVerNum > iLocalVerNum){
				hasNewVersion = true;
			}else{
				hasNewVersion = false;
			}
		}catch(NumberFormatException e){
			Log.w(TAG, "check new version NumberFormatException", e);
		}catch(Exception e){
			Log.w(TAG, "check new version error", e);
		}
		
		return hasNewVersion;
	}
	
	/**
	 * Weights the first three parts by 100 cubed, 100 squared and 100, so 1.2.3 gives 1000000 +
	 * 20000 + 300 = 1020300. Parts after the third are ignored, and a non-numeric part throws
	 * NumberFormatException.
	 */
	protected int computeVersionNum(String[] strVersionArray){
		Integer computeNumber = 0;
		for(int i = 0; i < strVersionArray.length; i++){
			if(i < 3){			//最多三位版本号
				String strTemp = strVersionArray[i];
				Integer iTemp = Integer.valueOf( strTemp );
				double dTemp = iTemp * Math.pow(100.0, (3-i));
				int iPowTemp = (int)dTemp;
				computeNumber += iPowTemp;
			}
		}
		return computeNumber;
	}
	
	/**
	 * 弹出信息更新对话框
	 */
	protected void popUpUpdateVersionInfoDialog(T resp, boolean ifMustUpdate){
		
		// A dialog that is showing is dismissed and then reused with its existing view. In every
		// other case, including a dialog that exists but is hidden, a new one is built from the
		// dialog_client_version_update_info layout.
		if(updateVersionInfoDialog != null && updateVersionInfoDialog.isShowing()){
			updateVersionInfoDialog.dismiss();
		}else{
			updateVersionInfoDialog = DialogManager.createCustomDialog(appUpdateManager.getContext());
			updateVersionInfoDialog.initContentView(appUpdateManager.getResourceUtil().getLayoutResourceId("dialog_client_version_update_info"));
		}
		
		View dialogView = updateVersionInfoDialog.getContentView();
		
		//最新版本号 
		TextView tvNewVersionNumber = (TextView) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("tv_new_version_number"));
		tvNewVersionNumber.setText(resp.getLatestVersion());
		
		//升级说明
		TextView contentWebView = (TextView) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("tv_update_msg"));
		String strLateVerDesc = resp.getLateVerDesc();
		if(strLateVerDesc != null){
			// The server text may carry backslash-n as two literal characters; this turns each
			// pair into a real line break.
			strLateVerDesc = strLateVerDesc.replaceAll("\\\\n", "\n");
		}
		
		contentWebView.setText(strLateVerDesc);
		
		//事件响应对象
		View.OnClickListener userOprListener = new UpdateVersionInfoOnClickListener(resp);
		LinearLayout llUpdate = (LinearLayout) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("ll_update_menu"));
		LinearLayout llForceUpdate = (LinearLayout) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("ll_force_update_menu"));
		
		//更新
		Button btnUpdate = (Button) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("btn_update"));
		btnUpdate.setOnClickListener(userOprListener);
		
		//取消
		Button btnCancel = (Button) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("btn_cancel"));
		btnCancel.setOnClickListener(userOprListener);
		
		//强制更新
		Button btnForceUpdate = (Button) dialogView.findViewById(appUpdateManager.getResourceUtil().getIDResourceId("btn_force_update"));
		btnForceUpdate.setOnClickListener(userOprListener);
		
		// Only one button row is visible; forced mode hides the row with cancel, so updating is
		// the only choice.
		if(ifMustUpdate){		//强制更新
			llUpdate.setVisibility(View.GONE);
			llForceUpdate.setVisibility(View.VISIBLE);
		}else{					//非强制更新， 可取消操作
			llUpdate.setVisibility(View.VISIBLE);
			llForceUpdate.setVisibility(View.GONE);
		}
		
		updateVersionInfoDialog.show();
	}
	
	class UpdateVersionInfoOnClickListener implements View.OnClickListener{
		
		private T resp;
		
		public UpdateVersionInfoOnClickListener(T resp) {
			this.resp = resp;
		}
		
		@Override
		public void onClick(View view) {
			
			int vId = view.getId();

			// Update and forced update act the same way: close the dialog and start the download.
			if(vId == appUpdateManager.getResourceUtil().getIDResourceId("btn_update")){
				updateVersionInfoDialog.dismiss();				
				downloadAndInstallApk(resp);
			}
			
			if(vId == appUpdateManager.getResourceUtil().getIDResourceId("btn_force_update")){
				updateVersionInfoDialog.dismiss();				
				downloadAndInstallApk(resp);
			}
			
			if(vId == appUpdateManager.getResourceUtil().getIDResourceId("btn_cancel")){
				updateVersionInfoDialog.dismiss();
				// Cancel only closes the dialog and calls the hook, which does nothing in this
				// class.
				onCancelNewOptionVersion(resp);
			}
		}
		
	}
	
	
	public void downloadAndInstallApk(final T appInfoVO){

		File dir = this.appUpdateManager.getAppStorage();
		File appsDir = new File(dir, "update_apps");
		 // Creates the folder and any missing parents; an existing folder is left as it is.
		 appsDir.mkdirs(); 
		 // The name is built from server fields, e.g. package com.x and version 1.2.3 give
		 // com.x_1.2.3.apk.
		 final File apkFileName = new File(appsDir, appInfoVO.getPKNM() + "_" + appInfoVO.getLatestVersion() + ".apk");
		// Rejects names whose package or version text would resolve outside update_apps or into a
		// subfolder, for example through path separators. The user then sees a generic error and
		// nothing is downloaded.
		if(!isFileDirectlyInDir(appsDir, apkFileName)){
			Log.d(TAG, "apk file name out of update dir: " + apkFileName.getPath());
			onPopUpErrorDialog(null, null, "Error");
			return;
		}
		
		// Given the APK path; on success it passes the file to AppUpdateManager for installation,
		// and its error dialogs are routed to this handler's onPopUpErrorDialog.
		BaseFileHttpResponseHandler fileHttpResponseHandler = new BaseFileHttpResponseHandler(apkFileName.getAbsolutePath()){
			
			@Override
			public void onSuccess(File file) {
				super.onSuccess(file);
				appUpdateManager.installApk(file);
			}
			
			@Override
			public String getProgressInfo() {
				
				String extInfo = "";
				
				try{
					// A null or non-numeric package size throws and is caught, leaving only the
					// base progress text.
					float fPKSize = Float.valueOf(appInfoVO.getPackageSize());
					extInfo += ("\n" + appUpdateManager.getResourceUtil().getResourceString("common_downloading_file_size_text_lable") + String.format("%.2f", fPKSize) + "M");
				}catch(Exception e){
					Log.w(TAG, "getProgressInfo  extInfo error", e);
				}
				
				return super.getProgressInfo() + extInfo;
			}
			
			@Override
			protected void onSuccessProgress(int progress) {
				
				try{
					// The message is rebuilt only when progress exceeds the dialog's value read
					// before super.onSuccessProgress runs. For example, a size of 12.5 at 40
					// percent shows 5.00 M downloaded.
					if(progress > progressDialog.getProgress()){
						float fPKSize = Float.valueOf(appInfoVO.getPackageSize());
						float fDownloadedSite = (fPKSize * progress) / 100.0f;
						String downloadedSite = String.format("%.2f", fDownloadedSite);
						
						String newMsg = super.getProgressInfo() +  "\n" +
								appUpdateManager.getResourceUtil().getResourceString("common_downloading_file_size_text_lable") + appInfoVO.getPackageSize() + " M \n" +
								appUpdateManager.getResourceUtil().getResourceString("common_downloading_downloaded_file_size_text_lable") + downloadedSite + " M";
						progressDialog.setMessage(newMsg);
					}
				}catch(Exception e){
					Log.w(TAG, "onSuccessProgress setMessage error", e);
				}
									
				super.onSuccessProgress(progress);
			}
			
			@Override
			public void loadProgressDialogIcon(ProgressDialog progressDialog) {
				super.loadProgressDialogIcon(progressDialog);
			}

			@Override
			public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg) {
				Log.w(TAG, "onPopUpErrorDialog: strCode: " + strCode + ",  strMsg: " + strMsg);

				// Forwards to the outer handler, so download errors use the same dialog as
				// version-check errors.
				LatestVersionHttpResponseHandler.this.onPopUpErrorDialog(strTitle, strCode, strMsg);
			}
			
		};
		
		try{
			String strAppDL = appInfoVO.getAppDL();
			String strFullDL = this.appUpdateManager.getFullApkDownloadUrl(strAppDL);
			// Throws IllegalArgumentException for a malformed address, which the catch turns into
			// the error dialog before any request is made.
			URI.create(strFullDL);
			
			HttpManager.getFile(appUpdateManager.getContext(), strFullDL, null, fileHttpResponseHandler);
		}catch(Exception e){
			Log.e(TAG, "getFile error", e);
			onPopUpErrorDialog(null, null, "Error");
		}

	}

	private static boolean isFileDirectlyInDir(File dir, File file){
		try{
			// True only when the file's canonical parent is exactly the canonical folder; an
			// IOException while resolving counts as outside.
			return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
		}catch(IOException e){
			Log.w(TAG, "resolve apk file path error", e);
			return false;
		}
	}

	public AppUpdateManager getAppUpdateManager() {
		return appUpdateManager;
	}

	public void setAppUpdateManager(AppUpdateManager appUpdateManager) {
		this.appUpdateManager = appUpdateManager;
	}

	public CustomDialog getUpdateVersionInfoDialog() {
		return updateVersionInfoDialog;
	}

	public void setUpdateVersionInfoDialog(CustomDialog updateVersionInfoDialog) {
		this.updateVersionInfoDialog = updateVersionInfoDialog;
	}

	public LatestVersionHttpRequest getLatestVersionHttpRequest() {
		return latestVersionHttpRequest;
	}

	public void setLatestVersionHttpRequest(LatestVersionHttpRequest latestVersionHttpRequest) {
		this.latestVersionHttpRequest = latestVersionHttpRequest;
	}

}
