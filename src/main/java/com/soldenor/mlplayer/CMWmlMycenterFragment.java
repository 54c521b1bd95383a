/*
 * Hosts a WebView page whose role is chosen from its arguments: the my-center page with a details
 * button, challenge details with a rank button and a start button, a page with a given title, or
 * the points ranking. The factory methods store URLs and IDs under fixed keys, onCreateView reads
 * them back, and onActivityCreated picks the title, the right button and the page to load. A
 * custom WebViewClient and WebChromeClient drive the progress bar and error layout, fullscreen
 * custom views and geolocation prompts.
 */
package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;

public class CMWmlMycenterFragment extends BaseFragment implements View.OnClickListener {

	private WebView webview = null;

	/**
	 * Starts empty but is overwritten from the arguments. Bundle.getString returns null when the
	 * key is absent.
	 */
	private String sDetailUrl = "";

	private String sRankUrl = "";

	private String challengeID = null;

	private String challengeTitle = null;

	int titleID = 0;

	private FrameLayout challengeLayout = null;

	private ProgressBar proOpenWeb = null;

	private Button startButton = null;

	View.OnClickListener mInvalidOnClickListerner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Toast.makeText(getActivity(), getString(R.string.networkerr),
					Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * With an empty detailurl this variant gives the plain ranking page, which the right-hand
	 * button uses.
	 */
	public static CMWmlMycenterFragment newInstance(String detailurl,
			String rankurl) {
		CMWmlMycenterFragment f = new CMWmlMycenterFragment();
		Bundle args = new Bundle();
		args.putString("cdetailurl", detailurl);
		args.putString("cUrl", rankurl);
		f.setArguments(args);
		return f;
	}

	public static CMWmlMycenterFragment newInstance(String challengeId,
			String detailurl, String rankurl, String title) {
		CMWmlMycenterFragment f = new CMWmlMycenterFragment();
		Bundle args = new Bundle();
		args.putString("cdetailurl", detailurl);
		args.putString("challengeid", challengeId);
		args.putString("cUrl", rankurl);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	/**
	 * The URL goes under "cUrl", the rank slot, so it loads as the main page while titleID
	 * supplies the title.
	 */
	public static CMWmlMycenterFragment newInstance(String detailurl,
			int titleID) {
		CMWmlMycenterFragment f = new CMWmlMycenterFragment();
		Bundle args = new Bundle();
		args.putString("cUrl", detailurl);
		args.putInt("titleID", titleID);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bd = this.getArguments();
		if (bd != null) {
			sDetailUrl = bd.getString("cdetailurl");
			sRankUrl = bd.getString("cUrl");
			challengeID = bd.getString("challengeid");
			challengeTitle = bd.getString("title");
			titleID = bd.getInt("titleID", 0);
		}

		View v = inflater.inflate(R.layout.wmlparse, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CMGeneral general = new CMGeneral();
		setLeftBack();
		// Precedence is a detail URL, then a challenge ID, then a non-zero titleID, and otherwise
		// the points-rank title.
		if (!TextUtils.isEmpty(sDetailUrl)) {
			setRightNaviImg(R.drawable.top_but_integraldetail);
			setTitle(getString(R.string.mytitle));
		} else if (!TextUtils.isEmpty(challengeID)) {
			setRightNaviNone();
			setTitle(getString(R.string.challenge_details));
			
			Button button = (Button) getView().findViewById(R.id.rightbuttonexecise);
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.challenge_rank));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMChallengeRankFragment.newInstance();
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
			
		} else if (titleID != 0) {

			setRightNaviNone();
			setTitle(titleID);
		} else {
			setRightNaviNone();
			setTitle(getString(R.string.pointsrank));
		}

		webview = (WebView) getActivity().findViewById(R.id.webview);
		// Returning true consumes every long press, so the WebView's default long-press handling
		// never runs.
		webview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);

		challengeLayout = (FrameLayout) getView().findViewById(
				R.id.challenge_layout);
		startButton = (Button) getView().findViewById(R.id.challenge_start);
		startButton.setOnClickListener(this);

		// Opens a new instance with no detail URL and titleID 0. That instance takes the final
		// branch: the points-rank title, loading sRankUrl.
		setRightOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!sRankUrl.equals("")) {
					BaseFragment mfragment = CMWmlMycenterFragment
							.newInstance("", sRankUrl);
					((BaseActivity) getActivity())
							.PushFragmentToDetails(mfragment);
				}

			}
		});

		WebSettings webSeting = webview.getSettings();
		// When CMGeneral reports offline mode, cached pages are used whenever present, and the
		// network is used only otherwise.
		if (!general.IsOffline()) {
			webSeting.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSeting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		webview.getSettings().setJavaScriptEnabled(true);

		webview.setWebViewClient(new WDWebViewClient());
		webview.setWebChromeClient(mChromeClient);

		// The detail URL wins when both are set. LoadUrl ignores a null or empty URL.
		if (!TextUtils.isEmpty(sDetailUrl)) {
			LoadUrl(sDetailUrl);
		} else {
			LoadUrl(sRankUrl);
		}

	}

	private void LoadUrl(String surl) {
		if (surl == null || surl.length() <= 0)
			return;
		webview.loadUrl(surl);
	}

	/**
	 * Matches an origin to either configured page by scheme and host, ignoring case and path. A
	 * page with the same scheme and host but any path counts as a match. A null or empty origin,
	 * or one without a scheme or host, never matches.
	 */
	private boolean isPageOrigin(String origin) {
		if (TextUtils.isEmpty(origin))
			return false;
		Uri o = Uri.parse(origin);
		String host = o.getHost();
		String scheme = o.getScheme();
		if (host == null || scheme == null)
			return false;
		for (String page : new String[] { sDetailUrl, sRankUrl }) {
			if (TextUtils.isEmpty(page))
				continue;
			Uri p = Uri.parse(page);
			if (host.equalsIgnoreCase(p.getHost())
					&& scheme.equalsIgnoreCase(p.getScheme()))
				return true;
		}
		return false;
	}

	public class WDWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);

			// The challenge start area is shown only after a page finishes loading, and only for
			// challenge pages.
			if (!TextUtils.isEmpty(challengeID)) {
				challengeLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Replaces the error page with a blank one and shows empty layout 0. emptyRefresh
			// hides it again and reloads the page.
			webview.loadUrl("about:blank");

			getEmptyLayout(0).setVisibility(View.VISIBLE);
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			proOpenWeb.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView itself load every link the page follows.
			return false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (webview != null) {
			webview.destroy();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void emptyRefresh() {
		getEmptyLayout(0).setVisibility(View.GONE);
		if (!TextUtils.isEmpty(sDetailUrl)) {
			LoadUrl(sDetailUrl);
		} else {
			LoadUrl(sRankUrl);
		}

		super.emptyRefresh();
	}

	private WebChromeClient mChromeClient = new WebChromeClient() {

		private View myView = null;

		private WebChromeClient.CustomViewCallback myCallback = null;

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {

			// Permission is granted only to origins that match the configured pages, and the final
			// false means the choice is not remembered.
			callback.invoke(origin, isPageOrigin(origin), false);

		}

		// If a custom view is already showing, it is told to hide and nothing new is shown.
		// Otherwise the WebView is swapped out of its parent for the supplied view, and the
		// callback is kept for onHideCustomView.
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}
			ViewGroup parent = (ViewGroup) webview.getParent();
			parent.removeView(webview);
			parent.addView(view);
			myView = view;
			myCallback = callback;
			mChromeClient = this;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			proOpenWeb.setProgress(newProgress);

			super.onProgressChanged(view, newProgress);
		}

		// Undoes onShowCustomView: notifies and clears the callback, then puts the WebView back in
		// place of the custom view.
		public void onHideCustomView() {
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
	 * Reports true only when the WebView had history to step back through.
	 */
	public boolean onBackPressed() {
		boolean ret = false;
		if (this.webview.canGoBack()) {
			webview.goBack();
			ret = true;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.challenge_start:
			// 开始考试
			BaseFragment examFragment = CMChallengeExamFragment.newInstance(
					challengeID, challengeTitle);

			((BaseActivity) getActivity())
					.PushFragmentToDetailsWithPopAll(examFragment);
			// The exam fragment has already replaced the stack through
			// PushFragmentToDetailsWithPopAll, so this fragment closes itself.
			this.finish();
			break;
		default:
			break;
		}
	}

}
