package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMShareYX;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.ui.WaterMarkView;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.LocalScormWebServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is itself passed as the listener to CMBrowser, CMComment and the shown item, so
 * network results for fetching, commenting and rating arrive on this object's callback methods.
 */
public class CMWmlFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener,
		IMCommon.IMRatingListener, IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener,OnClickListener {
	/**
	 * Both type constants are matched with contains() against the "type" argument and the item
	 * flag, not with equals().
	 */
	public final static String TYPE_COURSE = "course";
	public final static String TYPE_NEWS = "news";
	private WebView webview = null;
	/**
	 * Item on display; set in onActivityCreated from mWmlUIData or in OnUpdateDataFinish from the
	 * fetched list, and null on the plain-URL path.
	 */
	private TBrowserItem mItem = null;
	private EditText mEditComment = null;
	private LinearLayout rCommit = null;
	Button btnCommit = null;
	private PopupWindow mPopMenu = null;
	private PopupWindow mPopComment = null;
	private Button buttonMore = null;
	ViewGroup titleLayout = null;
	private String sId = null;
	/**
	 * Starts as the argument URL; after a fetch by id it is replaced with the item URL formatted
	 * by CMGeneral.
	 */
	private String sUrl = null;
	CMBrowser mBrowser = null;
	CMShareYX shareYX = null;
	String sTitle = null;
	String sType = null;
	private SweetAlertDialog shareDialog = null;
	/**
	 * True when hosted in DetailLandActivity; it selects the landscape layout and is passed to the
	 * watermark as its text-size switch.
	 */
	private boolean isLoad = false;
	private ProgressBar proOpenWeb = null;
	private WaterMarkView markView;
	private LocalScormWebServer mServer = null;
	private Button applyButton;

	/**
	 * Upper bound on the trimmed comment length; the limit is also passed into the over-limit
	 * message.
	 */
	private static final int COMMENT_MAX = 500;

	public static CMWmlFragment newInstance(String sId, String sUrl,
			String sTitle, String type) {
		CMWmlFragment f = new CMWmlFragment();

		Bundle bd = new Bundle();
		bd.putString("sId", sId);
		bd.putString("sUrl", sUrl);
		bd.putString("sTitle", sTitle);
		bd.putString("type", type);
		f.setArguments(bd);

        return f;
	}
	
	/**
	 * 发表评论
	 */
	private View.OnClickListener mCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CMGlobal.HideIME(getActivity(), mEditComment);
			if (mEditComment.getText().toString().trim().length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
			} else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
				Toast.makeText(getActivity(), getString(R.string.content_over, COMMENT_MAX), Toast.LENGTH_SHORT).show();
			} else {
				if (mItem.GetFlag().equals("course")) {

					if (mItem.SendComment(mEditComment.getText().toString(),false))
						mEditComment.setText("");
					else
						Toast.makeText(getActivity(),
								getString(R.string.sendcommenting), Toast.LENGTH_SHORT)
								.show();
				} else {

					// The CMComment is created on the first non-course send and reused afterwards,
					// with this fragment registered as its listener.
					if (comment == null) {
						comment = new CMComment();
						comment.setListener(null, CMWmlFragment.this, null);
					}

					if (comment.SendComment(mItem.GetFlag(), mItem.GetID(), "",
							mEditComment.getText().toString().trim(),false))
						mEditComment.setText("");
					else
						Toast.makeText(getActivity(),
								getString(R.string.sendcommenting), Toast.LENGTH_SHORT)
								.show();

				}
			}
		}
	};
	private CMComment comment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments all four fields stay null; the no-URL path in onActivityCreated then
		// dereferences sType.
		Bundle bd = getArguments();
		if (bd != null) {
			sId = getArguments().getString("sId");
			sUrl = getArguments().getString("sUrl");
			sTitle = getArguments().getString("sTitle");
			sType = getArguments().getString("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		// Landscape hosting gets its own layout, and isLoad records the choice for the watermark
		// and later checks.
		if (getActivity() instanceof com.soldenor.mlplayer.phone.DetailLandActivity) {
			v = inflater.inflate(R.layout.wmlparse_land, container, false);
			isLoad = true;
		} else {
			v = inflater.inflate(R.layout.wmlparse, container, false);
			isLoad = false;
		}

		return v;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		webview = (WebView) getActivity().findViewById(R.id.webview);
		// Returning true marks every long press as handled, so the WebView's own long-press
		// behaviour does not run.
		webview.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// The watermark shows the current user name; updateView makes it visible only for course
		// or news items.
		markView = (WaterMarkView) getActivity().findViewById(R.id.userid);
		markView.setText_size(isLoad);
		
		markView.setUserId(CMSettings.GetInstance().GetUserName());

        titleLayout = (ViewGroup) getView().findViewById(R.id.titlebar);
		buttonMore = (Button) getView().findViewById(R.id.wmbutton);
		proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);
		applyButton=(Button)getView().findViewById(R.id.start_apply);
		// Overview mode with a wide viewport fits the page to the screen width, and LOAD_NO_CACHE
		// makes every load bypass the cache.
		WebSettings webSeting = webview.getSettings();

		webSeting.setLoadWithOverviewMode(true);
		webSeting.setUseWideViewPort(true);

		webSeting.setJavaScriptEnabled(true);
		webSeting.setBuiltInZoomControls(true);
		webSeting.setSupportZoom(true);
		webSeting.setDomStorageEnabled(true);
		webSeting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.setWebViewClient(new WDWebViewClient());

		webview.setWebChromeClient(mChromeClient);
		// An empty URL means only an id is known, so the item is fetched first. The type argument
		// picks the courseware or news request, and neither request is made if the type contains
		// neither word.
		if (sUrl == null || sUrl.length() == 0) {

			mBrowser = new CMBrowser(this);
			if (sType.contains(TYPE_COURSE)) {
				mBrowser.RequestCoursewareById(sId);
			} else if (sType.contains(TYPE_NEWS)) {
				mBrowser.RequestNewsById(sId);
			}
			// The wait indicator started here is cancelled in OnUpdateDataFinish, or in
			// onPageFinished once a page loads.
			startWait();

		} else if (sId != null) {
			// This path relies on the caller having stored the matching item in CMGlobal's
			// mWmlUIData before opening the fragment.
			mItem = CMGlobal.getInstance().mWmlUIData.item;
			updateView();
		} else {
			setTitle(sTitle);
			loadUrl(sUrl);
		}
	}

    /**
     * Needs both mItem and sUrl set, since sUrl.startsWith is called inside the null check. It
     * configures the toolbar for one of three cases (downloaded file, course, other) and loads the
     * page as its last step.
     */
    private void updateView() {
		if (mItem != null) {
			mItem.SetListener(null, this);
            if (mItem.GetFlag().contains(TYPE_COURSE) || mItem.GetFlag().contains(TYPE_NEWS)) {
                markView.setVisibility(View.VISIBLE);
            }
			// Builds mPopComment first, because the course menu and the right button in the other
			// branch both open it.
			popcomment();
			if (getActivity() instanceof com.soldenor.mlplayer.phone.DetailLandActivity) {
				LinearLayout titleMain = (LinearLayout) this.getView().findViewById(R.id.titlemain);
				titleMain.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (titleLayout.getVisibility() == View.VISIBLE)
							titleLayout.setVisibility(View.GONE);
						else
							titleLayout.setVisibility(View.VISIBLE);
					}
				});
			}

			// Downloaded material gets no right-hand button and no comment button.
			if (sUrl.startsWith("file://"))    //下载资料的课件
            {
                setRightNaviNone();
                buttonMore.setVisibility(View.GONE);
            }
			else if (!mItem.GetFlag().equals("") && mItem.GetFlag().equalsIgnoreCase("course")) {//我的课程
				setRightNaviImg(R.drawable.top_but_more);
				//评论数
				int count = mItem.GetCommentcount();
				buttonMore.setText(String.valueOf(count)+ getString(R.string.coursecomment));
				buttonMore.setVisibility(View.VISIBLE);

				buttonMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request code RESULT_FIRST_USER is the one onFragmentResult checks
						// before adding the returned comment count.
						CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments().getString("cTitle"),
                                ((TCoursewareItem) mItem).GetSetID(), mItem.GetFlag(), mItem.GetID(), mItem.GetEnablecomment());
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment,
										Activity.RESULT_FIRST_USER, CMWmlFragment.this);

					}
				});
				// popdata must run before the right button's listener below, which dereferences
				// mPopMenu.
				popdata();
				setRightOnClick(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopMenu.isShowing())
							mPopMenu.dismiss();
						else {
							// Drops the menu below the tapped button, offset 15 pixels downward.
							mPopMenu.showAsDropDown(v, 0, 15);
							mPopMenu.update();
						}

					}
				});
			} else {
				// The apply button appears only when the item carries an apply id.
				if(!TextUtils.isEmpty(mItem.GetApplyID())){
                    applyButton.setVisibility(View.VISIBLE);
                    applyButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseFragment fragment = CMApplyInfoFragment.newInstance(mItem.GetApplyID(), 1, -1);
                            ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll( fragment );
                        }
                    });
				} else {
					applyButton.setVisibility(View.GONE);
				}

				// The share result is ignored once the view is gone. Result 0 sets the success
				// text before showCallbackMsg reports it.
				shareYX = new CMShareYX(new IMCommon.IMSimpleResultListener() {
					@Override
					public void OnRequestFinish(final int Result) {
						if ( CMWmlFragment.this.getView() != null) {
							cancelWait();

							if (Result==0)
								toastStr = getString(R.string.share_success);
							showCallbackMsg(Result);
						}
					}
				});

				// Outside the course branch the right button toggles the comment popup at the
				// bottom of the screen instead of a menu.
				setRightNaviImg(R.drawable.top_button_comment);
				setRightOnClick(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopComment.isShowing())
							mPopComment.dismiss();
						else {
							mPopComment.showAtLocation(getView(),
									Gravity.BOTTOM, 0, 0);
							mPopComment.update();
						}
					}
				});
				// Share sheet content: both share targets route to this fragment's onClick, and
				// the interaction entry is hidden.
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.ui_courseinfo_share, (ViewGroup) getView(),
						false);
				view.findViewById(R.id.yixiu).setOnClickListener(this);
				view.findViewById(R.id.moa_group).setOnClickListener(this);
				view.findViewById(R.id.interaction).setVisibility(View.GONE);

				// The dialog's confirm button is labelled cancel and only dismisses the dialog.
				shareDialog = new SweetAlertDialog(getActivity()).setConfirmText(getString(R.string.cancel));
				shareDialog.setTitleText(R.string.shareto).setBackgroundColor(getResources().getColor(R.color.white));
				shareDialog.setCancelable(true);

				shareDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						if (sweetAlertDialog.isShowing()) {
							sweetAlertDialog.dismiss();
						}
					}
				});
				shareDialog.addView(view);
				setShareNaviImg(R.drawable.top_button_share);
				setShareOnClick(new OnClickListener() {
					//分享
					@Override
					public void onClick(View v) {
						if (!shareDialog.isShowing()) {
							shareDialog.show();
						}
					}
				});
				buttonMore.setText(mItem.GetCommentcount() + getString(R.string.coursecomment));
				buttonMore.setVisibility(View.VISIBLE);
				//评论
				buttonMore.setOnClickListener(mCommentOnClickListener);

				// With comments disabled the right-hand comment button is removed as well.
				if(!mItem.GetEnablecomment()){
					this.setRightNaviNone();
				}
			}
			
			// Applies after all three branches, so a comment button shown above is hidden again
			// when the item disables comments.
			if (!mItem.GetEnablecomment()) {
				buttonMore.setVisibility(View.GONE);
			}
			// Loading comes last, so the toolbar and popups exist before any page callbacks touch
			// them.
			loadUrl(sUrl);
		}
	}

	/**
	 * Non-course comment list: passes the item id where the course listener passes the set id, and
	 * an empty string where that listener passes the item id.
	 */
	View.OnClickListener mCommentOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments().getString("cTitle"),  mItem.GetID(), 
                                                        mItem.GetFlag(), "", mItem.GetEnablecomment());
			((BaseActivity) getActivity()).startDialogFragmentForResult(
					fragment, Activity.RESULT_FIRST_USER, CMWmlFragment.this);
		}
	};
	
	View.OnClickListener mCloseOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            finish();
		}
	};

    View.OnClickListener mInvalidOnClickListerner=new OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
        }
    };

	/**
	 * Builds a full-width reply popup. It is made focusable so its EditText can take keyboard
	 * input.
	 */
	private void popcomment() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.bot_ui_reply, null);
		mPopComment = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT);

		mPopComment.setOutsideTouchable(true);
		mPopComment.setFocusable(true);
		// A background drawable, even a fully transparent one, lets outside touches dismiss the
		// popup.
		mPopComment.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopComment.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopComment.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		rCommit = (LinearLayout) view.findViewById(R.id.commitrepaly);
		mEditComment = (EditText) rCommit.findViewById(R.id.edit);
		mEditComment.setHint(getString(R.string.addcomment));

		btnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
		btnCommit.setEnabled(false);

		// The send button follows the raw text length, so whitespace-only text enables it;
		// mCommentListener then rejects that text after trimming.
		mEditComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0)
					btnCommit.setEnabled(false);
				else
					btnCommit.setEnabled(true);
			}
		});

		btnCommit.setOnClickListener(mCommentListener );
	}

	/**
	 * Builds the course drop-down menu. Each row hides itself when the item or the app
	 * configuration disables it.
	 */
	private void popdata() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_new_course, null);
		// An alpha of 230 out of 255 leaves the menu background about 90% opaque.
		view.getBackground().setAlpha(230);
		mPopMenu = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		mPopMenu.setOutsideTouchable(true);
		mPopMenu.setFocusable(true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		Button commentButton = (Button) view.findViewById(R.id.commentbutton);
		if(!mItem.GetEnablecomment()){
			commentButton.setVisibility(View.GONE);
		}
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing comment closes the menu and toggles the reply popup.
				CMGlobal.HideIME(getActivity(), mEditComment);
				mPopMenu.dismiss();
				if (mPopComment.isShowing())
					mPopComment.dismiss();
				else {
					mPopComment.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
					mPopComment.update();
				}
			}
		});
		Button favoriteButton = (Button) view.findViewById(R.id.favoritebutton);
		favoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CMGlobal gl=CMGlobal.getInstance();
				gl.FavoriteItem(getActivity(), mItem);
				mPopMenu.dismiss();
			}
		});
		
		Button likeButton = (Button) view.findViewById(R.id.likebutton);
		View likeLine = view.findViewById(R.id.likeLine);
		if(!mItem.GetEnablerating()){
			likeButton.setVisibility(View.GONE);
			likeLine.setVisibility(View.GONE);
		}else{
			likeButton.setVisibility(View.VISIBLE);
			likeLine.setVisibility(View.VISIBLE);
		}
		
		// Already-rated items start with the like button selected. A tap selects it and either
		// shows the duplicate toast or starts a rating, whose result arrives in OnRating.
		if (mItem.GetIsRated())
			likeButton.setSelected(true);
		if (likeButton != null) {
			likeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopMenu.dismiss();
					v.setSelected(true);
					
					if (mItem.GetIsRated()) {
						Toast.makeText(getActivity(),
								getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
					} else
						mItem.RatingCourseinfo();
				}
			});
		}
		
		Button share = (Button) view.findViewById(R.id.share);
		// Sharing is shown only when the "hasInvi" property parses as true; Boolean.parseBoolean
		// gives false for null or any text other than "true", ignoring case.
		String hasInvis = CMGlobal.getInstance().readPropertiesURL("hasInvi");
		boolean canShare = Boolean.parseBoolean(hasInvis);
		View shareLine = view.findViewById(R.id.shareLine);
		if(!canShare){
			share.setVisibility(View.GONE);
			shareLine.setVisibility(View.GONE);
		}else{
			share.setVisibility(View.VISIBLE);
			shareLine.setVisibility(View.VISIBLE);
		}
		
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hands the item's details to CMInteractiveFragment with selectmode 4.
				Bundle bundle=new Bundle();
				bundle.putInt("selectmode", 4);
				bundle.putInt("model", mItem.GetModel());
				bundle.putString("flag", mItem.GetFlag());
				bundle.putString("title", mItem.GetTitle());
				bundle.putString("desc", mItem.GetDescription());
				bundle.putString("image", mItem.GetThumbs());
				bundle.putString("sid", mItem.GetID());
				BaseFragment fragment = CMInteractiveFragment.newInstance(1,bundle);
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops loading and detaches the WebView from its parent before destroying it, and nulls the
	 * field. The local server is also stopped so its port is released with the view.
	 */
	@Override
	public void onDestroyView() {
		if (webview != null) {
			webview.stopLoading();
			webview.removeAllViews();

			ViewGroup viewGroup = (ViewGroup) webview.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(webview);
			}
			webview.destroy();
			webview = null;
		}
		if(mServer != null){
			mServer.stop();
			mServer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void loadUrl(String surl) {
		if (surl != null && surl.length() > 0) {
			
            if(surl.startsWith("file://")) {
				if ( mServer != null ) {
					mServer.stop();
					mServer = null;
				}
				
				String root = CMGlobal.getInstance().GetDataDir() + "/dld/download";
				
				String base = "file://" + root;
				
				File f = new File (root + "/Scripts");
				SharedPreferences spf = (SharedPreferences) this.getActivity().getSharedPreferences("guide", this.getActivity().MODE_PRIVATE);
				// The "scorm_first_120" flag in the "guide" preferences starts true, so the first
				// such load deletes the Scripts folder and records false. The folder is then
				// recopied from the assets below.
				boolean scormFirst =  spf.getBoolean("scorm_first_120", true);
				//首次运行时删除旧脚本，以便重新拷贝
				if (scormFirst) {
					if (f.exists()) {
						FileUtils.deleteFile(f);
					}
					SharedPreferences.Editor editor = spf.edit();
					editor.putBoolean("scorm_first_120", false);
					editor.commit();
				}
				
				// The copy runs only when the folder is absent and mkdirs succeeds; with &&
				// short-circuiting, an existing folder is never overwritten.
				if (  !f.exists() && f.mkdirs() ) {
					try {
						FileUtils.CopyAssetsTo(getActivity().getAssets(), "Scripts", root + "/Scripts");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				String sub = "";
				
				Map<String, String> filters = new HashMap<>();
				sub = surl.substring(base.length());
				filters.put("@index",  sub);

				boolean noframeset= LocalScormWebServer.noFrameSet(surl);
				
				// The "@index" filter carries that sub-path to the server, and noframeset tells it
				// how to treat the entry page.
				mServer = LocalScormWebServer.RunSimpleWebServer(root, filters,noframeset);
				
				try {
					mServer.start();
					
					surl = "http://127.0.0.1:" + mServer.getPort();
					
					//scorm scorm模版处理
					if(!noframeset)
					{
						surl = surl.concat(sub.concat("/"));
					}else
					{
						surl = surl.concat("/");
					}
				} catch (Exception e) {
					e.printStackTrace();
					mServer = null;
				}
			}
			
			Log.e("CMWmlFragment","the web url realy:"+surl);
			webview.loadUrl(surl);
		}
	}

	/**
	 * Retry from the empty layout reloads the current sUrl before the base class refresh runs.
	 */
	@Override
	protected void emptyRefresh() {
		loadUrl(sUrl);

		super.emptyRefresh();
	}

	/**
	 * Handles the comment send result. The popup is dismissed either way; on success the count
	 * goes up by one and is saved to the item and to any shared browser list.
	 */
	@Override
	public void OnRequestFinish(int Result) {

            if(getView() == null){
                return ;
            }
			if (mPopComment != null)
				mPopComment.dismiss();

			if (Result != 0)
				Toast.makeText(getActivity(),	getActivity().getText(R.string.networkerr).toString(),
						Toast.LENGTH_SHORT).show();
			else {
				int count = mItem.GetCommentcount() + 1;
				if(count >= 1){
					buttonMore.setText(String.valueOf(count)+ getString(R.string.coursecomment));
					buttonMore.setVisibility(View.VISIBLE);
					
				}

				mItem.SetCommentcount(count);
				mItem.Update();
				mItem.Refresh();

                // The shared browser list exists only when the fragment was reached from a list,
                // so it is checked before use.
                if ( CMGlobal.getInstance().mBrowserUIData.browser != null) {
				    CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
				    CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
                }

				Toast.makeText(getActivity(),getActivity().getText(R.string.getrepalynull).toString(),
						Toast.LENGTH_SHORT).show();
			}

	}

	/**
	 * Result 0 marks the item rated and saves it, -14 means already rated, and any other code is
	 * reported as a network error.
	 */
	@Override
	public void OnRating(int nNewRating, int Result) {
		if(getView() == null){
            return ;
        }

		if(Result==0){
			Toast.makeText(getActivity(), getString(R.string.ratingsuccess), Toast.LENGTH_SHORT)
					.show();
			mItem.SetIsRated(true);
			mItem.Update();
			mItem.Refresh();

		}else{
			if(Result==-14){
				Toast.makeText(getActivity(),getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * Result of fetching by id: codes 0 and 4 count as success. The first entry of the fetched
	 * list becomes the item, its URL is formatted, and updateView builds the screen.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if(getView() == null){
            return ;
        }

		cancelWait();

		if (Result == 0 || Result==4) {//Result: int =4 update Ok
            
            if (mBrowser.size() > 0) {

                mItem  = mBrowser.get(0);
                sUrl = (new CMGeneral()).FormatUrlBySID(mItem.GetUrl());

                updateView();

            }else {
                Toast.makeText(getActivity(), getString(R.string.searchfail), Toast.LENGTH_SHORT).show();
            }
		}else {
			// Code -17 means no permission for this courseware; confirming or cancelling the
			// dialog closes the fragment.
			if(Result==-17){
				mAlertDialog=new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE).setContentText(getString(R.string.nopowercourseware))
				.setConfirmText(getString(R.string.OK)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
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

			}else{
				// Other failures show the empty layout, whose refresh reloads sUrl through
				// emptyRefresh.
				getEmptyLayout(0).setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class WDWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			cancelWait();
			proOpenWeb.setProgress(0);
			proOpenWeb.setVisibility(View.GONE);

		}

		/**
		 * On a load error the page is replaced with about:blank so no error page shows, and the
		 * empty layout offers a retry.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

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

			boolean ret = false;
			if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotoclass")) {
				String sCid = null;
				if(!url.contains("&")){
					sCid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sCid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				// Clears the shared browser item before opening course info by id.
				CMGlobal.getInstance().mBrowserUIData.item = null;
				
				BaseFragment fragment = CMCourseInfoFragment.newInstance(-1, sCid, 1);
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotocourseware")) {
				String sCid = null;
				if(!url.contains("&")){
					sCid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sCid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				// Opens a new copy of this fragment with no URL, so it takes the fetch-by-id path
				// for the courseware.
				BaseFragment fragment = CMWmlFragment.newInstance(sCid, null,
						null, "course");
				((BaseActivity) getActivity())
				.PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotonews")) {
				String sCid = null;
				if(!url.contains("&")){
					sCid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sCid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				BaseFragment fragment = CMWmlFragment.newInstance(sCid, null,
						null, "news");
				((BaseActivity) getActivity())
				.PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotosurvey")) {
				String sVid = null;
				if(!url.contains("&")){
					sVid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sVid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				// Surveys, exercises and exams share one fragment; the second argument is 1 here,
				// 2 for exercises and 3 for exams.
				BaseFragment fragment = CMSurveyMedelFragment.newInstance(1,
						1, sVid, null,false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotoexam")) {
				String sVid = null;
				if(!url.contains("&")){
					sVid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sVid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				BaseFragment fragment = CMSurveyMedelFragment.newInstance(1,
						3, sVid, null,false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotoexercise")) {
				String sVid = null;
				if(!url.contains("&")){
					sVid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sVid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				BaseFragment fragment = CMSurveyMedelFragment.newInstance(1, 
						2, sVid, null,false);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("ulp://")
					&& url.toLowerCase().contains("gotoqa")) {
				String sVid = null;
				if(!url.contains("&")){
					sVid=url.substring(url.indexOf("=")+1, url.length());
				}else{
					sVid=url.substring(url.indexOf("=")+1, url.indexOf("&"));
				}
				BaseFragment fragment = CMQDetailFragment.newInstance(sVid);
				((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				ret = true;
			} else if (url.toLowerCase().contains("flag=course&_cwid=")
					|| url.toLowerCase().contains("3mv")
					|| url.toLowerCase().contains("mp4")) {

				// Clears the shared play item so the player works from the intent extras.
				CMGlobal.getInstance().mPlayUIData.item = null;
				Intent intent = new Intent();
				intent.setClass(getActivity(), CMVideoUI.class);

				intent.putExtra("url", url);
                Log.e("the video url:",url);
				intent.putExtra("type", "video/3mv");
				intent.putExtra("title", mItem==null ? "":mItem.GetTitle());

				startActivity(intent);


				ret = true;
			}
			return ret;

		}
	}

	private WebChromeClient mChromeClient = new WebChromeClient() {
		private View myView = null;
		private CustomViewCallback myCallback = null;

		// With no activity the request is denied at once. Otherwise each dialog outcome (OK,
		// cancel button, or back/cancel) answers the callback, and the false third argument means
		// the choice is not remembered.
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (getActivity() == null) {
				callback.invoke(origin, false, false);
				return;
			}
			new AlertDialog.Builder(getActivity())
					.setTitle(origin)
					.setMessage("Allow this page to access your location?")
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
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

		// Fullscreen content replaces the WebView in its parent. If a custom view is already
		// tracked, this call only hides it and returns without showing the new one.
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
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

			// The bar is hidden at 100% here as well as in onPageFinished.
			proOpenWeb.setProgress(newProgress);
			if (newProgress == 100) {
				proOpenWeb.setVisibility(View.GONE);
			}

			super.onProgressChanged(view, newProgress);
		}

		// Puts the WebView back in place of the custom view and notifies the callback, if still
		// held, that the view is hidden.
		@Override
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
	 * The comment list returns how many comments were added, and that number is added to the
	 * stored count: 3 existing plus 2 returned gives 5. The item and any shared list are then
	 * refreshed.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Activity.RESULT_FIRST_USER
				&& resultCode == Activity.RESULT_OK && data != null) {
			int count = data.getIntExtra("commentCount", 0);
			mItem.SetCommentcount(mItem.GetCommentcount() + count );
			mItem.Update();
			mItem.Refresh();
            buttonMore.setText(String.valueOf(mItem.GetCommentcount())	+ getString(R.string.coursecomment));
			buttonMore.setVisibility(View.VISIBLE);

            if ( CMGlobal.getInstance().mBrowserUIData.browser != null) {
                  CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
                  CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
            }
		}
	}

	/**
	 * Back steps through the page history first; returning false lets the activity handle back
	 * when there is no history.
	 */
	@Override
	public boolean onBackPressed() {
		boolean bRet = false;
		if (webview.canGoBack()) {
			webview.goBack();
			bRet = true;
		}

		return bRet;
	}

    /**
     * Handles share sheet taps. The first target builds a summary from the item URL and title and
     * prefers the large image; the wait indicator starts only if the share call accepts the
     * request. The second target opens the MOA group share screen with "news;" plus the id as its
     * sid. The dialog is dismissed after either tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yixiu: {

                String s = getString(R.string.yx_summary_news, mItem.GetUrl(), mItem.GetTitle());

                String url2 = TextUtils.isEmpty(mItem.GetLargeimage()) ? mItem.GetImage() : mItem.GetLargeimage();

                if (shareYX.ShareToYX(s, "", url2, false, false, "0")){
                    startWait();
                }
            }
            break;
            case R.id.moa_group:
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putString("sid", "news;" + sId);
                bundle.putString("img", mItem.GetImage());
                bundle.putString("title", mItem.GetTitle());
                bundle.putString("summary", mItem.GetBrief());
                bundle.putString("reserve2", "type=news&id=" + sId);

                CMShareCourseAndNewsToMOAFragment moaFragment = CMShareCourseAndNewsToMOAFragment.newInstance(
                        bundle);

                ((BaseActivity) getActivity()).PushFragmentToDetails(moaFragment);
                break;
        }
        if (shareDialog.isShowing())
            shareDialog.dismiss();
    }

}
