/*
 * Shows download details for an external app and drives one button that either launches that app
 * or manages downloading its installer. CMWetools fetches the version, size and URL and reports
 * back through OnUpdateDataFinish. Meanwhile the fragment binds to CMDownloadService, and the
 * connection callback stores the service. initView is the shared refresh step. It does nothing
 * until the view, strurl and downService all exist, so whichever of the two async results arrives
 * last makes the button appear. Every download callback except progress calls initView again, so
 * the button label follows the downloader's status.
 */
package com.soldenor.mlplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMWetools;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.utils.FileOpenUtils;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class CMWeToolsFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

	/**
	 * The fragment is the listener, so the result of GetWetool arrives in OnUpdateDataFinish.
	 */
	private CMWetools wetools = new CMWetools(this);;

	private TextView wesize = null;

	private Button downbutton = null;

	private TextView weversion = null;

	/**
	 * Stays null until OnUpdateDataFinish succeeds; it is the key used to look up, start and
	 * resume the download in the service.
	 */
	private String strurl = null;

	/**
	 * Both values are read from the properties in onActivityCreated. The package name decides
	 * whether the app counts as installed, and toWE is the intent action used to launch it.
	 */
	String strpackgagename = null;

	String toWE = null;

	/**
	 * Null until onServiceConnected runs; initView returns early while it is null.
	 */
	private CMDownloadService downService = null;

	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder from CMDownloadService is its DownBind. Once the service is held,
			// initView can run if strurl is already known.
			downService = ((CMDownloadService.DownBind) service).getService();
			initView();
		}
	};

	public static final String WE_TOOL_FILENAME = "wetools";
	/**
	 * Looked up lazily by URL in initView, refreshed on later calls, and dropped in onDestroy.
	 */
	Downloader downloader = null;
	/**
	 * Each state change repaints the button through initView. onProgress is left empty, so
	 * progress never changes the label.
	 */
	private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {

		@Override
		public void onSuccess(String filePath) {
			initView();
		}

		@Override
		public void onStart() {
			initView();
		}

		@Override
		public void onProgress(int progress) {
		};

		@Override
		public void onPause() {
			initView();
		}

		@Override
		public void onFail() {
			initView();
		}

		@Override
		public void onDowning() {
			initView();
		}

		@Override
		public void onCancel() {
			initView();
		}
	};

	public static CMWeToolsFragment newInstance(Bundle bd) {
		CMWeToolsFragment f = new CMWeToolsFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.we_coure_tools, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
		// A missing or empty "title" argument falls back to the course_we string.
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.course_we);
		} else {
			setTitle(mTitle);
		}
		setLeftBack();
		setRightNaviNone();
		strpackgagename = CMGlobal.getInstance().readPropertiesURL(
				"wePackage");
		toWE = CMGlobal.getInstance().readPropertiesURL(
				"weAction");

		weversion = (TextView) getView().findViewById(R.id.version);
		wesize = (TextView) getView().findViewById(R.id.wesize);
		downbutton = (Button) getView().findViewById(R.id.down_button);
		// Kept hidden until initView has found a downloader, so the click handler below can read
		// downloader.status.
		downbutton.setVisibility(View.GONE);

		downbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An installed app takes precedence: it is launched with the configured action,
				// and no download is touched.
				if (checkApkExist(strpackgagename)) {
					Intent intent = new Intent(toWE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The map from CMGlobal goes under the "message" extra as a Serializable,
					// together with a boolean "hasAuth" set to true.
					Map<String, String> map = CMGlobal.getInstance()
							.createMapForWE();
					Bundle bundle = new Bundle();
					bundle.putSerializable("message", (Serializable) map);
					intent.putExtras(bundle);
					intent.putExtra("hasAuth", true);
					startActivity(intent);
				} else {
					// Each status mirrors a label set in initView. Status 4 does nothing because
					// the button is disabled in that state. Status 1 resumes the download, and
					// statuses -1, 2 and 3 start it.
					switch (downloader.status) {
					case 4:
						break;
					case -1:
						downService.startDownload(strurl, onDownloadListener);
						break;
					case 1:
						downService.resumeDown(strurl, onDownloadListener);
						break;
					case 2:
						downService.startDownload(strurl, onDownloadListener);
						downService.startDownload(strurl, onDownloadListener);
						break;
					case 3:
						downService.startDownload(strurl, onDownloadListener);
						break;
					// The finished file is looked for in the app update directory as filename plus
					// "." plus suffix. For example, filename "we" with suffix "apk" gives
					// "we.apk". The installer opens only if that file exists.
					case 0:
						File newFile = new File(FileUtils.getAppUpdateDir(),
								downloader.filename+"."+downloader.suffix);
						if (newFile.exists())
							openApkfile(newFile);
						break;
					}
				}
			}
		});
		// Starts the asynchronous info request; OnUpdateDataFinish supplies strurl later.
		wetools.GetWetool();

		// BIND_AUTO_CREATE creates the service if it is not running. mConn then delivers it to
		// downService.
		getActivity().bindService(
				new Intent(getActivity(), CMDownloadService.class), mConn,
				android.content.Context.BIND_AUTO_CREATE);
	}

	/**
	 * Repaints the button from the current state. It returns silently until the view, the URL, the
	 * service and a downloader for that URL are all available.
	 */
	public void initView() {
		if (getView() == null)
			return;

		if (strurl == null)
			return;

		if (downService == null)
			return;

		// The first successful call asks the service for the downloader of strurl. Later calls
		// refresh the cached one in place.
		if (downloader == null) {
			downloader = downService.findDownloader(strurl);
		} else {
			Downloader.refresh(downloader);
		}

		if (downloader == null)
			return;
		downbutton.setVisibility(View.VISIBLE);
		// Reattaches this fragment's listener, so callbacks from the service's downloader reach
		// this screen.
		downloader.listener = onDownloadListener;

		// Checked before the status, so an installed app always shows the open label, whatever the
		// download state is.
		if (checkApkExist(strpackgagename)) {
			downbutton.setText(getString(R.string.we_open));
			downbutton.setEnabled(true);
		} else {
			switch (downloader.status) {
			case -1:
				downbutton.setText(getString(R.string.btn_downfix));
				downbutton.setEnabled(true);
				break;
			case 4:
				downbutton.setText(getString(R.string.btn_downing));
				downbutton.setEnabled(false);
				break;
			case 1:
				downbutton.setText(getString(R.string.btn_downpause));
				downbutton.setEnabled(true);
				break;
			case 2:
				downbutton.setText(getString(R.string.btn_downcancel));
				downbutton.setEnabled(true);
				break;
			case 3:
				downbutton.setText(getString(R.string.btn_downfail));
				downbutton.setEnabled(true);
				break;
			case 0:
				downbutton.setText(getString(R.string.btn_downcomplete));
				downbutton.setEnabled(true);
				break;
			}
		}
	}

	private void openApkfile(File file) {
		Intent installIntent = FileOpenUtils.openFileIntent(file,
                this.getActivity());
		this.getActivity().startActivity(installIntent);
	}

	@Override
	public void onDestroy() {
		// Unbinds the connection made in onActivityCreated and drops the cached downloader.
		getActivity().unbindService(mConn);
		downloader = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Repaints on every return to the fragment. For example, after the installer finishes,
		// checkApkExist now succeeds and the label switches to open.
		initView();
		super.onResume();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null)
			return;

		// Only Result 0 counts as success. Any other value hides the button and shows the network
		// error toast.
		if (Result == 0) {
			strurl = wetools.GetWeUrl();
			weversion.setText(getString(R.string.course_we)
					+ wetools.GetWeversion());
			// The we_size string is a format pattern filled with the size from wetools, and the
			// we_num string is appended after it.
			wesize.setText(String.format(getString(R.string.we_size),
					wetools.GetWesize())
					+ getString(R.string.we_num));
			initView();
		} else {
			downbutton.setVisibility(View.GONE);
			Toast.makeText(getActivity(), getString(R.string.networkerr),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Treats the package as present when the package manager has application info for it. A null
	 * or empty name, or NameNotFoundException, yields false.
	 */
	public boolean checkApkExist(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			getActivity().getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
