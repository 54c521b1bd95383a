package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBroadcastInfo;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBroadcastInfo;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

public class CMBroadcastFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener {
	private WebView                    webview       = null;
	ViewGroup                          titleLayout   = null;
	private String                     sId           = null;
	private String                     sUrl          = null;
	String                             sTitle        = null;
	private CMBroadcastInfo            mBroadcastInfo;
	private boolean                    isLoad        = false;
	private ProgressBar                proOpenWeb    = null;
	
	/**
	 * Chrome client shared by the fragment; myView and myCallback hold the full-screen view
	 * currently swapped in for the WebView, and both are null when none is showing.
	 */
	private WebChromeClient            mChromeClient = new WebChromeClient() {

														private View                         myView      = null;
														private WebChromeClient.CustomViewCallback myCallback  = null;

														@Override
														public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
															Activity activity = getActivity();
															if (activity == null || activity.isFinishing()) {
																callback.invoke(origin, false, false);
																return;
															}
															new AlertDialog.Builder(activity)
																	.setMessage(origin + " : location?")
																	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			callback.invoke(origin, true, false);
																		}
																	})
																	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			callback.invoke(origin, false, false);
																		}
																	})
																	.setOnCancelListener(new DialogInterface.OnCancelListener() {
																		@Override
																		public void onCancel(DialogInterface dialog) {
																			callback.invoke(origin, false, false);
																		}
																	})
																	.show();
														}

														@Override
														public void onShowCustomView(View view, CustomViewCallback callback) {

															// A request that arrives while a custom view is
															// active is answered by telling the pending callback
															// to hide and then returning, so the new view is not
															// shown; the request after that succeeds because
															// myCallback is null again.
															if (myCallback != null) {
																myCallback.onCustomViewHidden();
																myCallback = null;
																return;
															}

															// The WebView and the custom view trade places in
															// the same parent; onHideCustomView reverses this
															// swap.
															ViewGroup parent = (ViewGroup) webview.getParent();
															parent.removeView(webview);
															parent.addView(view);
															myView = view;
															myCallback = callback;
															mChromeClient = this;
														}
														@Override
														public void onProgressChanged(WebView view, int newProgress){

															
															// The bar is hidden only on reaching 100;
															// onPageStarted in WDWebViewClient makes it visible
															// again for the next load.
															proOpenWeb.setProgress(newProgress);
															if(newProgress == 100)
															{
																proOpenWeb.setVisibility(View.GONE);
															}
															super.onProgressChanged(view,newProgress);
														}
														@Override
														public void onHideCustomView() {
															// Acts only while a custom view is showing, and puts
															// the WebView back into whichever parent held that
															// view.
															if (myView != null) {
																if (myCallback != null) {
																	myCallback.onCustomViewHidden();
																	myCallback = null;
																}

																ViewGroup parent = (ViewGroup) myView.getParent();
																parent.removeView(myView);
																parent.addView(webview);
																myView = null;
															}
														}
													};

	/**
	 * Public no-argument constructor; the id, URL and title arrive through newInstance arguments.
	 */
	public CMBroadcastFragment(){	
		
	}

	public final static String TYPE_COURSE = "course"; // 课程
	public final static String TYPE_NEWS   = "news";   // 新闻

	/**
	 * Stores the three values under the keys that onCreate reads back; sId is used only when sUrl
	 * is null or empty.
	 */
	public static CMBroadcastFragment newInstance(String sId, String sUrl, String sTitle) {
		CMBroadcastFragment f = new CMBroadcastFragment();
		Bundle bd = new Bundle();
		bd.putString("sId", sId);
		bd.putString("sUrl", sUrl);
		bd.putString("sTitle", sTitle);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments all three fields stay null, so onActivityCreated takes the lookup path
		// with a null id.
		Bundle bd = getArguments();
		if (bd != null) {
			sId = getArguments().getString("sId");
			sUrl = getArguments().getString("sUrl");
			sTitle = getArguments().getString("sTitle");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
										     ViewGroup container, 
										     Bundle savedInstanceState) {
		
		View v = null;
		// DetailLandActivity hosts get the wmlparse_land layout with isLoad set to true;
		// updateView applies the same host test to decide whether taps on the title area toggle
		// the title bar.
		if (getActivity() instanceof DetailLandActivity) {
			v = inflater.inflate(R.layout.wmlparse_land, container, false);
			isLoad = true;
		} else {
			v = inflater.inflate(R.layout.broadcast_wmlparse, container, false);
			isLoad = false;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		setTitle(sTitle);
		// Found through the activity rather than through getView(), so the WebView must be part of
		// the activity's view hierarchy by the time this runs.
		webview = (WebView) getActivity().findViewById(R.id.webview);
		// Returning true consumes every long press, so the WebView's own long-press handling does
		// not run.
		webview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});
		titleLayout = (ViewGroup) getView().findViewById(R.id.titlebar);
		proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);
		WebSettings webSeting = webview.getSettings();
		webSeting.setLoadWithOverviewMode(true);
		webSeting.setUseWideViewPort(true);
		webSeting.setJavaScriptEnabled(true);
		webSeting.setBuiltInZoomControls(false);
		webSeting.setSupportZoom(true);
		CMGeneral general = new CMGeneral();
		if (!general.IsOffline()) {
			webSeting.setCacheMode(WebSettings.LOAD_DEFAULT); // 在线时，尽量使用cache
		} else {
			webSeting.setCacheMode(WebSettings.LOAD_CACHE_ONLY); // 离线时，只使用cache
		}

		webview.setWebViewClient(new WDWebViewClient());
		webview.setWebChromeClient(mChromeClient);

		// With no URL the detail record is fetched by id and the wait indicator shown; cancelWait
		// later runs in OnUpdateDataFinish or onPageFinished.
		if (sUrl == null || sUrl.length() == 0) {

			mBroadcastInfo = new CMBroadcastInfo(this);
			mBroadcastInfo.GetDetailByID(sId);
			startWait();
		} else {
			loadUrl(sUrl);
		}
	}

	/**
	 * On a DetailLandActivity host, tapping titlemain flips titleLayout between VISIBLE and GONE;
	 * the final loadUrl does nothing when sUrl is null or empty.
	 */
	private void updateView() {
		if (getActivity() instanceof DetailLandActivity) {

			LinearLayout titleMain = (LinearLayout) getView().findViewById(R.id.titlemain);
			titleMain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (titleLayout.getVisibility() == View.VISIBLE) {
						titleLayout.setVisibility(View.GONE);
					}
					else {
						
						titleLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		loadUrl(sUrl);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Stops loading, detaches the WebView from its parent, destroys it and sets it to null
		// before the base teardown; loadUrl and onBackPressed dereference webview, so they must
		// not run after this.
		if (webview != null) {
			webview.stopLoading();
			webview.removeAllViews();
			ViewGroup viewGroup = ((ViewGroup) webview.getParent());
			if (viewGroup != null) {
				viewGroup.removeView(webview);
			}
			webview.destroy();
			webview = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * Null or empty URLs are ignored; for example a detail item whose GetUrl() returns "" leaves
	 * the current page unchanged.
	 */
	public void loadUrl(String surl) {
		if (surl != null && surl.length() > 0) {
			webview.loadUrl(surl);
		}
	}
	/**
	 * Repeats the choice made in onActivityCreated between the id lookup and a direct load, so a
	 * retry from the empty layout follows the same path as the first load.
	 */
	@Override
	protected void emptyRefresh() {
		if (sUrl == null || sUrl.length() == 0) {
			mBroadcastInfo = new CMBroadcastInfo(this);
			mBroadcastInfo.GetDetailByID(sId);
			startWait();
		} else {
			loadUrl(sUrl);
		}
		super.emptyRefresh();
	}

	public class WDWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			
			cancelWait();
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Replaces the failed page with about:blank, then shows empty layout 0 and resets the
			// progress bar.
			webview.loadUrl("about:blank");
			getEmptyLayout(0).setVisibility(View.VISIBLE);
			proOpenWeb.setVisibility(View.GONE);
			proOpenWeb.setProgress(0);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			proOpenWeb.setVisibility(View.VISIBLE);
			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean override = false;
			if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoclass")) {
				String newStr = "";
				if (!url.contains("&")) {
					newStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					newStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}
				// Clears the shared browser item before opening course info for the parsed id;
				// this branch pushes with PushFragmentToDetails, while the other branches use
				// PushFragmentToDetailsWithPopAll.
				CMGlobal.getInstance().mBrowserUIData.item = null;
				BaseFragment cfragment = CMCourseInfoFragment.newInstance(-1, newStr, 1);
				((BaseActivity) getActivity()).PushFragmentToDetails(cfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotocourseware")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}

				// Courseware and news ids both open another CMBroadcastFragment with a null URL,
				// so the new fragment looks up its detail by that id.
				BaseFragment hfragment = CMBroadcastFragment.newInstance(wareStr, null, null);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotonews")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}

				BaseFragment hfragment = CMBroadcastFragment.newInstance(wareStr, null, null);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotosurvey")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}
				// Survey, exam and exercise links all open CMSurveyMedelFragment and differ only
				// in the second argument: 1, 3 and 2 respectively.
				BaseFragment hfragment = CMSurveyMedelFragment.newInstance(1, 1, wareStr, null, false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoexam")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}
				BaseFragment hfragment = CMSurveyMedelFragment.newInstance(1, 3, wareStr, null, false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoexercise")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}
				BaseFragment hfragment = CMSurveyMedelFragment.newInstance(1, 2, wareStr, null, false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} else if (url.toLowerCase().contains("ulp://") && url.toLowerCase().contains("gotoqa")) {
				String wareStr = "";
				if (!url.contains("&")) {
					wareStr = url.substring(url.indexOf("=") + 1, url.length());
				} else {
					wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
				}
				// A QA link opens the question detail for the parsed id.
				BaseFragment hfragment = CMQDetailFragment.newInstance(wareStr);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(hfragment);
				override = true;
			} 
			return override;
		}
	}

	/**
	 * Does nothing once the view is gone. Results 0 and 4 load the first record's URL and return
	 * early when that record's status is non-zero; an empty result or a first record with status 0
	 * ends in the "nothing" toast, so status 0 both loads the page and shows it. Result -17 shows
	 * an error dialog whose confirm or cancel finishes the fragment, and any other code shows
	 * empty layout 0 and a network toast.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();
		}else{
			return;
		}
			if (Result == 0 || Result == 4) {
				if (mBroadcastInfo.size() > 0) {
					TBroadcastInfo item = mBroadcastInfo.get(0);
					loadUrl(item.GetUrl());
					if (item.GetStatue() != 0) {
						return;
					}
				}
				Toast.makeText(getActivity(), getString(R.string.broadcast_nothing), Toast.LENGTH_SHORT).show();
			} else if (Result == -17) {

				mAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)

				.setContentText(getString(R.string.nopowercourseware)).setConfirmText(getString(R.string.OK))

				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {

						finish();
					}
				});

				mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						finish();

					}

				});
				mAlertDialog.show();

			} else {
				getEmptyLayout(0).setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			int commentCount = data.getIntExtra("commentCount", 0);
		}
	}
	@Override
	public boolean onBackPressed() { 
	    //如果返回键按下,而且当前WebView可以后退  
	    //则后退到上一浏览页面  
	    if (webview.canGoBack()) {  
	    	webview.goBack();  
	        return true;  
	    } 
	    return false;
	}  
}
