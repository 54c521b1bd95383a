/*
 * Holds the app-wide state and helpers of the player, reached through getInstance(), which reads
 * the instance kept by the CMMPlayer application in the static mApp, so mApp must be set before
 * nearly any method runs. Screens pass items to each other through the public inner data holders,
 * and NavgateItem fills them before it dispatches a TBrowserItem by flag and MIME type to a
 * fragment or activity. Registered contexts are kept as weak references so that KickOut can show
 * its dialog over the most recently added live one. LogOut, switchUser, BackToLogin and Exit tear
 * down the session in slightly different orders and leave the login flags in different states.
 * Static helpers cover files, network type, window dimming and reflective calls to optional
 * platform methods.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.securityauth.manager.SSOAuthManager;
import cn.com.talletia.app.zel.R;

import com.nineoldandroids.animation.ValueAnimator;
import com.soldenor.mlplayer.business.CMChallengeExam;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TChallengeListItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.ScreenManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class CMGlobal {
	/**
	 * Set only by getScreenSize(); both stay 0 until it has run.
	 */
	public static int mWidth;
	public static int mHeight;
	/**
	 * Set by getCurrLang(); it stays null if the locale matches none of its cases.
	 */
	public static String mCurrLang;
	public static Application mApp = null;
	public BaseFragment mDetailFragment;
	public CMQAList mQAList;
	public final CMLoginUIData mLoginUIData = new CMLoginUIData();
	public final CMBrowserUIData mBrowserUIData = new CMBrowserUIData();
	public final CMWmlUIData mWmlUIData = new CMWmlUIData();
	public final CMFlashUIData mFlashUIData = new CMFlashUIData();
	public final CMPlayUIData mPlayUIData = new CMPlayUIData();
	public final CMEaxmExeciseData mExamExeciseUIData = new CMEaxmExeciseData();
	public final CMTrainUIData mTrainUIData = new CMTrainUIData();
	public final CMMOAData mMoaData = new CMMOAData();
	public final CMChallengeData mChallengeData = new CMChallengeData();
	public CMShareMOAFragment.DataPackage dataPackage = null;
	
	private final CMPlayerUtility mPlayerUtility = new CMPlayerUtility(new CMNullOberser());
	private String m_sUpdateUrl = new String();
	private ConnectivityManager mConnMgr = null;
	private ProgressDialog mDialog = null;
	/**
	 * Worked out once when the object is built, so CurrentType reads a fixed answer for the whole
	 * process.
	 */
	private final boolean mOphone = BeOphone();
	private Handler mHandler = null;
	/**
	 * Weak references, so a registered Activity can still be collected; a cleared entry stays in
	 * the list until DelCurContext removes it or it is skipped by KickOut.
	 */
	private ArrayList<WeakReference<Context>> mContextList = new ArrayList<WeakReference<Context>>();
	
	SweetAlertDialog mLogotDialog = null;
	public Properties mProper = null;

	/**
	 * 单实例
	 */
	public static synchronized CMGlobal getInstance() {
		// Casts the shared Application, so it throws if mApp is null or is not a CMMPlayer.
		return ((CMMPlayer) mApp).mGlobal;
	}

	/**
	 * When this object is collected, the plain files left in the temp folder are removed.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DeleteTempFiles();
	}

	/**
	 * Deletes only the direct entries of files/tmp; a subfolder that is not empty cannot be
	 * removed by File.delete and stays.
	 */
	private void DeleteTempFiles() {
		String spath = mApp.getFilesDir() + "/tmp/";
		File f = new File(spath);
		if (f.exists()) {
			File[] mfiles = f.listFiles();
			if (mfiles != null) {
				for (int i = 0; i < mfiles.length; i++) {
					mfiles[i].delete();
				}
			}
		}
	}

	public CMPlayerUtility GetPlayUtility() {
		return this.mPlayerUtility;
	}

	public Application GetApplication() {
		return mApp;
	}

	/**
	 * Gives the app's private files folder, creating it if needed; returns an empty string when
	 * the folder is missing and cannot be made, so callers building paths from it end up with
	 * relative paths.
	 */
	public String GetDataDir() {
		String sFilePath = mApp.getFilesDir().getPath();
		File f = new File(sFilePath);
		if (!f.exists() && !f.mkdirs()) {
			sFilePath = "";
		}
		return sFilePath;
	}

	/**
	 * Same rule as GetDataDir, but for files/tmp/ with a trailing slash, so a caller can append a
	 * file name directly.
	 */
	public String GetTempDir() {
		String sTempPath = mApp.getFilesDir() + "/tmp/";
		File f = new File(sTempPath);
		if (!f.exists() && !f.mkdirs()) {
			sTempPath = "";
		}
		return sTempPath;
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
	 * needed; with no dialer installed nothing happens.
	 */
	public void MakeCall(Activity act, String sNumber) {
		try {
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sNumber, null));
			act.startActivity(it);
		} catch (android.content.ActivityNotFoundException ex) {
		}
	}

	/**
	 * SENDTO with an sms: URI opens a messaging app addressed to the number; a missing handler is
	 * silently ignored.
	 */
	public void OpenSMSG(Activity act, String sNumber) {
		try {
			Intent it = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", sNumber, null));
			act.startActivity(it);
		} catch (android.content.ActivityNotFoundException ex) {
		}
	}

	public void OpenWebBrowser(Context act, String sTitle, String sUrl, String sType, String sFlag, String sClassId, String sClasswareId,
	        String sClasswareDate, Boolean sClasswareIsrate, int sClasswarePv, String orientation) {
		CMGeneral wml = new CMGeneral();
		CMWmlFragment fragment = CMWmlFragment.newInstance(sClasswareId, wml.FormatUrlBySID(sUrl), null, "");
		// A context that is not an Activity is taken to be the CMBackService, which pushes to its
		// details pane; any other context must be a BaseActivity.
		if (!(act instanceof Activity)) {
			((CMBackService) act).PushFragmentToDetails(fragment);
		} else {
			((BaseActivity) act).PushFragmentTo(fragment, null, 0, orientation);
		}
	}

	public String GetUpdateUrl() {
		return m_sUpdateUrl;
	}

	public void SetUpdateUrl(String sUpdateUrl) {
		m_sUpdateUrl = sUpdateUrl;
	}

	/**
	 * Shows a modal spinner with the custom loading layout; mDialog keeps only the newest dialog,
	 * so CancelWait dismisses just the last one opened.
	 */
	public void Wait(Context context) {
		View viewObj;
		LinearLayout viewLayout;
		viewObj = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		viewLayout=(LinearLayout)viewObj.findViewById(R.id.dialog_view);

		mDialog = new ProgressDialog(context, R.style.loading_dialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(true);
		mDialog.show();
		// Set after show(), so the custom layout replaces the one the ProgressDialog installs when
		// it is first shown.
		mDialog.setContentView(viewLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Plain ProgressDialog with a message from a string resource; it replaces mDialog just as the
	 * other overload does.
	 */
	public void Wait(Context context, int strid) {
		mDialog = new ProgressDialog(context);
		mDialog.setIndeterminate(true);
		mDialog.setMessage(context.getString(strid));
		mDialog.setCancelable(true);
		mDialog.show();
	}

	public void CancelWait() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * False both before any Wait call and after the dialog has been dismissed.
	 */
	public boolean IsWaiting() {
		return mDialog == null ? false : mDialog.isShowing();
	}

	/**
	 * Names a temp file by the MD5 of its source text, so the same source always maps to the same
	 * name; for example an ext of "jpg" adds ".jpg", while a null or empty ext adds no dot.
	 */
	public String GetTempFileName(String src, String ext) {
		MD5 md5 = new MD5();
		String ret = md5.getMD5ofStr(src);
		if (ext != null && ext.length() > 0) {
			ret += ".";
			ret += ext;
		}
		return ret;
	}

	/**
	 * Copies the raw mlplayer config into the data folder only on first run; an existing file is
	 * never overwritten, and read or write errors leave a partial or empty file silently.
	 */
	public void CopyRawFile() {
		String[] name = new String[1];
		int[] cfg = new int[1];
		name[0] = "mlplayer.cfg";
		cfg[0] = R.raw.mlplayer;
		for (int i = 0; i < 1; i++) {
			File f = new File(GetDataDir(), name[i]);
			if (f.exists())
				continue;
			FileOutputStream fos = null;
			try {
				f.createNewFile();
				fos = new FileOutputStream(f);
				InputStream is = mApp.getResources().openRawResource(cfg[i]);
				// Copies one byte at a time until read() returns -1 at the end of the stream.
				int val = is.read();
				while (val >= 0) {
					fos.write(val);
					val = is.read();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Probes for platform classes: on SDK level 2 the DataConnection class must exist, otherwise
	 * NetworkInfo must declare getApType; any missing class or method makes the result false.
	 */
	private boolean BeOphone() {
		boolean result = false;
		try {
			if (Integer.valueOf(Build.VERSION.SDK).intValue() == 2) {
				Class.forName("android.net.DataConnection");
			} else {
				Class networkinfo = Class.forName("android.net.NetworkInfo");
				networkinfo.getDeclaredMethod("getApType");
			}
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns 0 when nothing is connected, 3 for TYPE_WIFI (value 1), 1 for a mobile link whose
	 * extra info names one of the four WAP access points, and 2 for any other mobile link.
	 */
	public int CurrentType() {
		if (mConnMgr == null) {
			mConnMgr = (ConnectivityManager) mApp.getSystemService(mApp.CONNECTIVITY_SERVICE);
		}
		// A null active network means no connection, which sends the code to the mOphone fallback
		// or leaves the result 0.
		NetworkInfo nInfo = mConnMgr.getActiveNetworkInfo();
		int result = 0;
		if (nInfo != null && nInfo.isConnected()) {
			if (nInfo.getType() == 1) {
				result = 3;
			} else {
				String s = nInfo.getExtraInfo();
				boolean bCMWap = false;
				if (s != null) {
					// Compared without case, so "CMWAP" and "cmwap" both count as WAP.
					bCMWap = s.equalsIgnoreCase("cmwap") || s.equalsIgnoreCase("ctwap") || s.equalsIgnoreCase("uniwap") || s.equalsIgnoreCase("3gwap");
				}
				if (bCMWap == true) {
					result = 1;
				} else {
					result = 2;
				}
			}
		} else if (this.mOphone == true) {
			// When mOphone is true and no active network is reported, the first connected entry in
			// the full list decides the result, using the same WAP test as above.
			NetworkInfo[] netInfos = mConnMgr.getAllNetworkInfo();
			if (netInfos != null) {
				for (NetworkInfo netInfo : netInfos) {
					if (netInfo.isConnected() == true) {
						String s = netInfo.getExtraInfo();
						boolean bCMWap = false;
						if (s != null) {
							bCMWap = s.equalsIgnoreCase("cmwap") || s.equalsIgnoreCase("ctwap") || s.equalsIgnoreCase("uniwap") || s.equalsIgnoreCase("3gwap");
						}
						if (bCMWap == true) {
							result = 1;
						} else {
							result = 2;
						}
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when no proxy host is set; a host h with port 8080 gives "h:8080".
	 */
	public static String CurrentProxy() {
		String s1 = System.getProperty("http.proxyHost");
		if (s1 != null && s1.length() > 0) {
			s1 += (":" + System.getProperty("http.proxyPort"));
		}
		return s1;
	}

	/**
	 * AddFavorite codes map to toasts: 0 failed, 1 added, 2 already present; any other code shows
	 * nothing.
	 */
	public void FavoriteItem(Context act, TBrowserItem item) {
		if (item != null) {
			int state = CMFavorites.GetInstance().AddFavorite(item);
			if (state == 0)
				Toast.makeText(act, mApp.getString(R.string.favoritefail), android.widget.Toast.LENGTH_SHORT).show();
			else if (state == 1)
				Toast.makeText(act, mApp.getString(R.string.favoritesuccess), android.widget.Toast.LENGTH_SHORT).show();
			else if (state == 2) {
				Toast.makeText(act, mApp.getString(R.string.favoritehave), android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Dispatches an item by its flag and MIME type; an item with a null or empty flag is ignored.
	 */
	public void NavgateItem(Context act, TBrowserItem item, int coursepos) {
		if (item != null) {
			String sFlag = item.GetFlag();
			if (sFlag == null || sFlag.length() <= 0)
				return;

			String sTitle = null;
			String sUrl = null;
			String sType = null;
			String sClassId = null;
			String sClasswareId = null;
			String sClasswareDate = null;
			int sClasswarePv = 0;
			boolean sClasswareIsrate = false;
			String orientation = null;
			// Model-0 courses with a negative position open the course info page instead of
			// playing content, and the item is saved in mBrowserUIData for that page.
			if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 0) {
				// A model-0 course with a position of 0 or more skips both branches, so sType
				// stays null and the "nottype" toast is shown.
				if (coursepos < 0) {
					this.getInstance().mBrowserUIData.item = item;
					// -1 passes the item's own model and routes by context type; -2 passes model 3
					// and needs a BaseActivity; any other negative value just returns.
					if (coursepos == -1) {
						CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.GetID(), item.GetModel());
						if (!(act instanceof Activity)) {
							((CMBackService) act).PushFragmentToDetails(fragment);
						} else {
							((BaseActivity) act).PushFragmentToDetails(fragment, null);
						}
					} else if (coursepos == -2) {
						CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-2, item.GetID(), 3);
						((BaseActivity) act).PushFragmentToDetails(fragment, null);
					}
					return;
				}
			} else {
				// Every non-course item and every course with a model other than 0 reads its
				// details here.
				sTitle = item.GetTitle();
				sUrl = item.GetUrl();
				sType = item.GetType();
				sClasswareId = item.GetID();
				// Exact, case-sensitive match, and it takes the item to be a TCoursewareItem to
				// read its set id, orientation, date, rating and view count.
				if (sFlag.equals("course")) {
					sClassId = ((TCoursewareItem) item).GetSetID();
					orientation = ((TCoursewareItem) item).GetOrientation();
					sClasswareDate = item.GetPubdate();
					sClasswareIsrate = item.GetIsRated();
					sClasswarePv = item.GetVC();
				}
			}
			if (sType == null) {
				Toast.makeText(act, mApp.getString(R.string.nottype), android.widget.Toast.LENGTH_SHORT).show();
				return;
			}
			// Web content: a model-1 course saves the courseware item and its rating, a non-course
			// item saves just the item, and the page opens in a web fragment.
			if (sType.equalsIgnoreCase("text/html") || sType.equalsIgnoreCase("text/vnd.wap.wml")) {
				if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 1) {
					this.mWmlUIData.item = (TCoursewareItem) item;
					this.mWmlUIData.bool = ((TCoursewareItem) item).GetIsRated();
				} else if (!sFlag.equalsIgnoreCase("course")) {
					this.mWmlUIData.item = item;
				}
				this.OpenWebBrowser(act, sTitle, sUrl, sType, sFlag, sClassId, sClasswareId, sClasswareDate, sClasswareIsrate, sClasswarePv, orientation);
			} else if (sType.equalsIgnoreCase("video/3mv") || sType.equalsIgnoreCase("audio/3ma") || sType.equalsIgnoreCase("audio/aac")
			        || sType.equalsIgnoreCase("video/mp4")) {
				if (sFlag.equalsIgnoreCase("course") && item.GetModel() == 1) {
					this.mPlayUIData.item = (TCoursewareItem) item;
					this.mWmlUIData.bool = ((TCoursewareItem) item).GetIsRated();
				}
				// Media types open CMVideoUI, with the URL, type and title passed as extras.
				Intent result = new Intent();
				result.setClass(act, CMVideoUI.class);
				result.putExtra("url", sUrl);
				result.putExtra("type", sType);
				result.putExtra("title", sTitle);
				// Starting an activity from a context that is not an Activity needs
				// FLAG_ACTIVITY_NEW_TASK, or Android throws.
				if (!(act instanceof Activity)) {
					result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				act.startActivity(result);
			} else if (sType.equalsIgnoreCase("application/x-shockwave-flash")) {
				// Flash content opens only if the Flash player package is installed; its URL is
				// rewritten by FormatUrlBySID before it is passed on.
				if (this.IsFlashEnabled() == true) {
					this.mFlashUIData.item = item;
					Intent result = new Intent();
					result.putExtra("com.soldenor.mlplayer.CMWmlUI.title", sTitle);
					CMGeneral wml = new CMGeneral();
					sUrl = wml.FormatUrlBySID(sUrl);
					result.putExtra("com.soldenor.mlplayer.CMWmlUI.url", sUrl);
					result.putExtra("com.soldenor.mlplayer.CMWmlUI.type", sType);
					result.setClass(act, CMFlashUI.class);
					if (!(act instanceof Activity)) {
						result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					act.startActivity(result);
				} else {
					Toast.makeText(act, mApp.getString(R.string.notflash), android.widget.Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(act, mApp.getString(R.string.nottype), android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Empties the temp folder and the FileUtils storage folder, then returns whatever
	 * CMGeneral.ClearCache reports.
	 */
	public boolean ClearCache() {
		String spath = GetTempDir();
		File fTemp = new File(spath);
		deleteFile(fTemp);
		
		FileUtils.deleteFile(new File(FileUtils.getStorageDir()));
		
		CMGeneral cmGeneral = new CMGeneral();
		return cmGeneral.ClearCache();
	}

	/**
	 * Walks the tree and deletes files only, so the folder structure stays; it always returns
	 * true.
	 */
	private boolean deleteFile(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			} else {
				file.delete();
			}
		}
		return true;
	}

	public static int GetPlatID() {
		return 33;
	}

	/**
	 * Reads the default display size in pixels into the static fields.
	 */
	public static void getScreenSize() {
		Display display = ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
	}
	
	/**
	 * Uses substring tests on the locale text checked in order, so "en_US" gives "en" and "zh_CN"
	 * gives "zh-Hans"; any other locale leaves mCurrLang unchanged.
	 */
	public static void getCurrLang() {
		String locale = Locale.getDefault().toString();
		if (locale.contains("en"))
			mCurrLang = "en";
		else if (locale.contains("zh_CN"))
			mCurrLang = "zh-Hans";
		else if (locale.contains("zh_TW"))
			mCurrLang = "zh-Hant";
	}
	
	/**
	 * Decodes its input as Base64 through Base64.decode.
	 */
	public static byte[] convertHexString(String ss) {
		return Base64.decode(ss);
	}

	/**
	 * Gives two lower-case hex digits per byte; for example -1 masks to 255 and gives "ff", and 10
	 * gives "a", padded to "0a".
	 */
	public static String toHexString(byte b[]) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}

		return hexString.toString();
	}

	/**
	 * True unless the package manager reports the Flash player package as unknown.
	 */
	public static boolean IsFlashEnabled() {
		PackageManager packageManager = mApp.getPackageManager();
		boolean found = true;
		try {
			packageManager.getPackageInfo("com.adobe.flashplayer", PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

	/**
	 * Observer whose callbacks do nothing, so mPlayerUtility can be built before any screen
	 * attaches a real listener.
	 */
	public static class CMNullOberser implements IMDataInter.IMPlayerUtilityObserver {

		@Override
		public void StateChange(int nNew, int nOld) {
		}

		@Override
		public void ProgressChange(int nBufPer, int nPlayPos) {
		}

		@Override
		public void OnError(int nErrorCode) {
		}

		@Override
		public void OnAllCompleted() {
		}

		@Override
		public void VideoDraw(int[] pData, int nWidth, int nHeight) {
		}
	}

	/**
	 * Inner holders like this carry state between screens as plain public fields; callers set and
	 * read them directly, and nothing here clears them.
	 */
	public class CMBrowserUIData {
		public String sFlag = null;
		public String sIMFlag = null;
		public int nIMPos = 0;
		public TBrowserItem item = null;
		public CMContenthandler browser = null;
		public int nPos = 0;
	}

	/**
	 * bool holds the rated flag of the courseware item saved by NavgateItem.
	 */
	public class CMWmlUIData {
		public TBrowserItem item = null;
		public boolean bool = false;
	}

	public class CMFlashUIData {
		public TBrowserItem item = null;
	}

	public class CMPlayUIData {
		public TBrowserItem item = null;
	}

	/**
	 * Exam, exercise and survey state shared between list and detail screens.
	 */
	public class CMEaxmExeciseData {
		public CMChallengeExam challengeExam = null;
		public CMExerciseList exexiselist = null;
		public CMExamList examelist = null;
		public TExerciseListItem exciseitem = null;
		public TExamListItem examitem = null;
		public TSurveyListItem surveyitem = null;
		public int examcount = 0;
		public int examduration = 0;
	}

	public class CMTrainUIData {
		public TTrainApplyItem applyItem = null;
		public TTrainSignInItem signinItem = null;
		public TMyTrainItem mytrainItem = null;
	}

	public class CMMOAData {
		public String type = null;
		public String id = null;
	}

	public class CMChallengeData {
		public TChallengeListItem challengeListItem = null;
	}

	public class CMContentUIData {
		public boolean m_bNeedUpdate = false;
		public String m_sDes = null;
		public String m_sUrl = null;
		public String m_sContent = null;
	}

	/**
	 * mblogin and mLogout are updated by the logout methods below, and each path leaves mLogout
	 * differently.
	 */
	public class CMLoginUIData {
		public boolean mblogin = false;
		public boolean mLogout = false;
		public boolean mAutoLogin = false;
		public boolean mHasNewVersion = false;
		public String mEid = null;
		public String mUserName = null;
		public String mPassWord = null;
		public String mUID = "";
		public String mToken = "";
		public String mCryptoPassword = null;
		public String mtimestamp = "";
	}

	/**
	 * 检测是否为平板
	 * @return 是 true，否 false
	 */
	public boolean IsPad() {
        // Always reports a phone layout.
        return false;
    }

	static boolean IsPlat() {
		return true;
	}

	/**
	 * Registers a context as the newest candidate for KickOut's dialog; the first call creates
	 * mHandler on the calling thread's Looper, so that first call must come from a thread with
	 * one, such as the main thread.
	 */
	public void AddCurContext(Context context) {
		mContextList.add(new WeakReference<Context>(context));
		if (mHandler == null)
			mHandler = new android.os.Handler();
	}

	/**
	 * Searches from the newest entry and removes only the first reference to this same context
	 * object.
	 */
	public void DelCurContext(Context context) {
		ListIterator<WeakReference<Context>> iterator = mContextList.listIterator(mContextList.size());
		while (iterator.hasPrevious()) {
			WeakReference<Context> weakRef = (WeakReference<Context>) iterator.previous();
			if (weakRef.get() == context) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Full logout: closes chat, stops the back service, marks the session as logged out,
	 * unregisters push for the SSO user, clears the cached groups and users and closes every
	 * activity.
	 */
	public void LogOut(Context con)// 注销时释放所有资源
			{
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);// 停止服务
		this.mLoginUIData.mblogin = false;
		this.mLoginUIData.mLogout = true;
		CMSettings.GetInstance().LogoutWithClearSid();
		// The push unregister is skipped when getSSOAuthManagerInstant has never run or the SSO
		// user has no UID.
		if (ssoManager != null && ssoManager.getUserInfo() != null && !TextUtils.isEmpty(ssoManager.getUserInfo().getUID())) {
			PushManager.getInstance(con).unregister(ssoManager.getUserInfo().getUID());
		}
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		ScreenManager.getScreenManager().popAllActivity();
		Intent intent1 = new Intent();
		intent1.setClass(con, CMLoginUI.class);
		// NEW_TASK is set because the activities were just popped and con need not be an Activity.
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		con.startActivity(intent1);
	}

	/**
	 * Like LogOut but keeps push registration and the open activities, and returns to the launch
	 * screen with CLEAR_TOP.
	 */
	public void switchUser(Context con)// 注销时释放所有资源
			{
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);// 停止服务
		this.mLoginUIData.mblogin = false;
		this.mLoginUIData.mLogout = true;
		CMSettings.GetInstance().LogoutWithClearSid();
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		Intent result1 = new Intent();
		result1.setClass(con, CMLaunchUI.class);
		result1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(result1);
	}

	/**
	 * Returns to login without marking a user logout (mLogout stays false) and without clearing
	 * the group or user caches.
	 */
	public void BackToLogin(Context con)
			{
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);// 停止服务
		this.mLoginUIData.mblogin = false;
		this.mLoginUIData.mLogout = false;
		CMSettings.GetInstance().LogoutWithClearSid();
		Intent result1 = new Intent();
		result1.setClass(con, CMLoginUI.class);
		result1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		con.startActivity(result1);
	}

	/**
	 * Needs mHandler, so AddCurContext must have run at least once; the work is posted so the
	 * dialog is built on the handler's thread.
	 */
	public void KickOut()
			{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Context con = null;
				try {
					// Picks the most recently registered context that has not been collected; if
					// all are gone no dialog is shown.
					ListIterator<WeakReference<Context>> iterator = mContextList.listIterator(mContextList.size());
					while (iterator.hasPrevious()) {
						con = (Context) iterator.previous().get();
						if (con != null)
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (con != null) {
					final Context acon = con;
					// A new dialog is built unless one is already showing and the top context is
					// CMLoginUI; in that case the existing dialog is shown again.
					if (mLogotDialog == null || !mLogotDialog.isShowing() || !(con instanceof CMLoginUI)) {
						mLogotDialog = new SweetAlertDialog(con, SweetAlertDialog.ERROR_TYPE).setContentText(con.getString(R.string.kickout))
						        .setCancelText(null).setConfirmText(con.getString(R.string.OK))
						        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							        @Override
							        public void onClick(SweetAlertDialog sweetAlertDialog) {
								        // Confirming runs the full LogOut with the context the
								        // dialog was built on.
								        LogOut(acon);
								        sweetAlertDialog.cancel();
								        mLogotDialog = null;
							        }
						        });
					}
				 mLogotDialog.show();
				}
			}
		});
	}
	
	/**
	 * Shuts down for app exit: stops both services, closes chat and cached lists, logs out through
	 * CMSettings.Logout and closes every activity without opening another screen.
	 */
	public void Exit(Context con)// 注销时释放所有资源
	{
		XmppConnection.getInstance().closeConnection();
		Intent result = new Intent();
		result.setClass(con, CMBackService.class);
		con.stopService(result);// 停止服务
		Intent intent1 = new Intent();
		intent1.setClass(con, CMDownloadService.class);
		con.stopService(intent1);
		this.mLoginUIData.mblogin = false;
		this.mLoginUIData.mLogout = false;
		CMSettings.GetInstance().Logout();
		CMChatList.getInstance().Close();
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
		ScreenManager.getScreenManager().popAllActivity();
	}
	
	/**
	 * Calls hideSoftInputFromWindow(token, 0) through reflection; any failure, including a view
	 * with no window, is ignored.
	 */
	public static void HideIME(Context con, EditText edt) {
	    try {
	    	Class localClass = Class.forName("android.view.inputmethod.InputMethodManager");
	    	Object inputmethodmanager = con.getSystemService("input_method");
	        Method hideSoftInputFromWindow = localClass.getDeclaredMethod("hideSoftInputFromWindow", IBinder.class, Integer.TYPE);
	        hideSoftInputFromWindow.invoke(localClass.cast(inputmethodmanager), edt.getWindowToken(), 0);
	    }
	    catch (Exception e) {
	    }
	}

	/**
	 * Calls the activity's overridePendingTransition through reflection; if it cannot be found or
	 * invoked, no transition override happens.
	 */
	public static void overridePendingTransition(Activity act, int enterAnim, int exitAnim) {
		try {
			Method overridePendingTransition = act.getClass().getDeclaredMethod("overridePendingTransition", int.class, int.class);
			overridePendingTransition.invoke(act, enterAnim, exitAnim);
		} catch (Exception e) {
		}
	}

	/**
	 * Frees a button's bitmap background; afterwards that bitmap must not be drawn again, so the
	 * button needs a new background before it is shown.
	 */
	public static void RecycleBmp(Button but) {
		if (but != null) {
			Drawable drawable = but.getBackground();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}

	}

	/**
	 * On SDK levels above 10 sets the view's layer type to 1 (LAYER_TYPE_SOFTWARE) through
	 * reflection, so it still runs on older levels where the method is absent.
	 */
	public static void DisableHardwareAccelerate(View v) {
		if (Integer.valueOf(Build.VERSION.SDK).intValue() > 10) {
			try {
				Class localClass = Class.forName("android.view.View");
				Method setLayerType = localClass.getDeclaredMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(v, 1, null);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Moves the soldenor_ulp folder from external storage into data/dld; returns true when there
	 * is nothing to move and false only if a copy throws.
	 */
	public static boolean moveDownloadDir() {
		File src = new File(Environment.getExternalStorageDirectory()+"/soldenor_ulp/");
		File des = new File(getInstance().GetDataDir()+"/dld/");
		
		boolean bc = true;
		try{
			if(src.exists()) {
				copyFolder(src, des);
				src.delete();
			}
		}catch (IOException e) {
			e.printStackTrace();
			bc = false;
		}
		
		return bc;
	}
	
	/**
	 * copyFolder(复制后删除源文件，实为移动)
	 * @param src 要复制的文件目录
	 * @param dest 目标文件目录
	 * @throws IOException
	 */
	private static void copyFolder(File src, File dest) throws IOException{
		// Recurses through directories, and every source file or directory is deleted after its
		// copy. A failed file copy throws an IOException, and its source is kept.
		if(src.isDirectory()){
			// mkdir makes only the last level, so dest's parent must already exist; the recursion
			// creates each parent before its children.
			if(!dest.exists()){
				dest.mkdir();
			}
			String files[] = src.list(); 
			for (String file : files) {
				File srcFile = new File(src,file);
				File destFile= new File(dest,file);
				copyFolder(srcFile,destFile);
		   } 
		} else{
			InputStream in = null;
			OutputStream out= null;
			try{
				in = new FileInputStream(src);
				out = new FileOutputStream(dest); 
				byte[] buffer=new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read() returns -1.
				while((length = in.read(buffer)) > 0){
					out.write(buffer, 0, length);
				}
			}catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.toString());
			}finally{
				if(in != null) in .close();
				if(out != null) out.close();
			}
		}
		//移除文件目录
		src.delete();
		
	}
	
	/**
	 * Loads cfg.properties from the assets once and reuses it; a missing key gives null, and if
	 * loading fails mProper stays set but empty, so later calls also give null without retrying.
	 */
	public String readPropertiesURL(String key) {
		String value = null;
		try {
			if(mProper == null) {
				mProper = new Properties();
				mProper.load(mApp.getAssets().open("cfg.properties"));
			}
			if(mProper.containsKey(key))
				value = mProper.getProperty(key);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Collects the current user name, session id, server URL and customer from CMSettings into one
	 * map.
	 */
	public Map<String, String> createMapForWE() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", CMSettings.GetInstance().GetUserName());
		map.put("sessionid", CMSettings.GetInstance().GetSID());
		map.put("dns", CMSettings.GetInstance().GetServerUrl());
		map.put("customer", CMSettings.GetInstance().GetCustomer());
		return map;
	}

	/**
	 * Created on the first call to getSSOAuthManagerInstant; LogOut reads it and treats null as no
	 * SSO user.
	 */
	private static SSOAuthManager ssoManager;

	/**
	 * Lazily built and synchronized so only one instance is created; the context from the first
	 * call is the one kept.
	 */
	public static synchronized SSOAuthManager getSSOAuthManagerInstant(Context context) {
		if (ssoManager == null) {
			ssoManager = new SSOAuthManager(context, "A00202");
		}
		return ssoManager;
	}

	public static void dimWindowBgForPW(Activity activity) {
		setWindowBgAlpha(activity, 0.5f);
	}

	public static void restoreWindowBgForPW(Activity activity) {
		setWindowBgAlpha(activity, 1.0f);
	}

	/**
	 * Animates the window alpha over 150 ms, always starting from 1.0: dimming fades 1.0 to 0.5,
	 * while restoring has both ends at 1.0, so the window is opaque from the first frame.
	 */
	public static void setWindowBgAlpha(final Activity activity, float alpha) {
		if (activity != null) {

			ValueAnimator animator = ValueAnimator.ofFloat(1.0f, alpha);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					Window window = activity.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					// Each frame writes the value back through setAttributes, since changing lp
					// alone does not update the window.
					lp.alpha = (Float) animator.getAnimatedValue();
					window.setAttributes(lp);

				}
			});
			animator.setDuration(150);
			animator.start();
		}

	}

}
