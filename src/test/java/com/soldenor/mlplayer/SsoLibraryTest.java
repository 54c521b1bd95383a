/*
 * Calls the SSO library directly, as a host app would: its login manager, its auth manager's
 * network probe, its parcelable region list and its app-to-app login receiver, against the SSO
 * server AppHarness runs locally. ShadowBuild's model stands for the device, so signing in under
 * three models binds three phones and a fourth login meets the device-limit dialog. Calls records
 * each callback as a string and next() waits for them in arrival order. Region tests start one
 * more SSO listener on port 80, once per JVM, and read the library's results back from its shared
 * preferences through domain.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import cn.com.talletia.android.common.util.SharedPreferencesUtil;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthLoginCallBack;
import cn.com.talletia.android.securityauth.interfaces.SSOGetAccessCallBack;
import cn.com.talletia.android.securityauth.manager.SSOAuthLoginManager;
import cn.com.talletia.android.securityauth.manager.SSOAuthManager;
import cn.com.talletia.android.securityauth.model.GlobalConfigEntity;
import cn.com.talletia.android.securityauth.model.GlobalSvrConfigRespEntity;
import cn.com.talletia.android.securityauth.model.SSOAppToAppData;
import cn.com.talletia.android.securityauth.receiver.SSOAppToLoginReceiver;
import cn.com.talletia.app.zel.R;

/** The SSO library's own calls (L1-L4) against the SSO stand-in, as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class SsoLibraryTest {
	/**
	 * Static, and set only inside the synchronized regionHostsUp, so the port 80 listener starts
	 * once for all tests rather than once per test.
	 */
	private static boolean regionHostsUp;
	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		app = RuntimeEnvironment.getApplication();
		// A new activity per test hosts the managers; the unregister test checks that this
		// activity is finishing.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** What the login callback was told, in order */
	static class Calls implements SSOAuthLoginCallBack {
		/**
		 * Callbacks are appended as they arrive and next() takes from the head, so each call to
		 * next returns the following outcome in order.
		 */
		final List<String> calls = new ArrayList<String>();

		public void onMOANotInstalled() { calls.add("moa not installed"); }
		public void onHttpError(String code, String msg) { calls.add("http error"); }
		public void onLoginSuccess() { calls.add("success"); }
		public void onLoginFail(String code, String msg) { calls.add("fail " + code); }

		String next() throws Exception {
			AppHarness.waitFor("the login callback", new Callable<Boolean>() {
				public Boolean call() { return !calls.isEmpty(); }
			});
			return calls.remove(0);
		}
	}

	private SSOAuthLoginManager manager(Calls calls) {
		// Each call builds a new manager with the same setup, so a test may use one manager per
		// login; config comes before configToOuterNet.
		SSOAuthLoginManager manager = new SSOAuthLoginManager(activity, null, CMLaunchUI.appId, calls, false);
		manager.config(R.xml.map_sso_config);
		manager.configToOuterNet();
		return manager;
	}

	/** The user signs in on each of the phones, which binds them. */
	private void signInOn(String user, String password, String... phones) throws Exception {
		for (String phone : phones) {
			// The model is set before the manager is built, so each login comes from a different
			// phone model.
			ShadowBuild.setModel(phone);
			Calls calls = new Calls();
			manager(calls).loginByUserAndPsw(user, password);
			assertEquals("success", calls.next());
		}
	}

	private Dialog deviceLimitDialog() throws Exception {
		AppHarness.waitFor("the device dialog", new Callable<Boolean>() {
			public Boolean call() { return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); }
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Compares the dialog's texts in order: title, hint message, then the two buttons; a
		// change in order or wording fails here.
		assertEquals(Arrays.asList("提示", app.getString(R.string.warn_sso_auth_hint_add_device_or_unreg_device), "注销设备", "添加本设备"),
				AppHarness.texts(dialog.getWindow().getDecorView()));
		return dialog;
	}

	/**
	 * Depth-first search that returns the first Button whose text matches exactly, or null when
	 * none does.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void deviceLimitLetsTheUserAddThisDevice() throws Exception {
		AppHarness.sso.addUser("lena", "lena123", "Lena Wu");
		signInOn("lena", "lena123", "phone-1", "phone-2", "phone-3");
		ShadowBuild.setModel("phone-4");
		Calls calls = new Calls();
		SSOAuthLoginManager manager = manager(calls);
		manager.loginByUserAndPsw("lena", "lena123");
		// Choosing to add this device finishes the pending login: the callback reports success and
		// the manager then holds lena's auth data and name.
		button(deviceLimitDialog().getWindow().getDecorView(), "添加本设备").performClick();
		assertEquals("success", calls.next());
		assertEquals("lena", manager.readAuthData().getUserId());
		assertEquals("Lena Wu", manager.getUserInfo().getCNM());
	}

	@Test
	public void deviceLimitUnregisterChoiceOpensTheUnregisterPage() throws Exception {
		AppHarness.sso.addUser("mia", "mia123", "Mia Xu");
		signInOn("mia", "mia123", "phone-1", "phone-2", "phone-3");
		ShadowBuild.setModel("phone-4");
		Calls calls = new Calls();
		manager(calls).loginByUserAndPsw("mia", "mia123");
		button(deviceLimitDialog().getWindow().getDecorView(), "注销设备").performClick();
		// The unregister choice opens the server's unregister page in a browser via ACTION_VIEW
		// and finishes the activity, without calling back.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:" + AppHarness.SSO_PORT + "/emm/device/unreg", browser.getDataString());
		assertTrue(activity.isFinishing());
		assertTrue(calls.calls.isEmpty());
	}

	/**
	 * The SSO stand-in also answers as the region hosts the library names (port 80, see
	 * stubs/servers/stubs/sso/hosts), and lists the German region under its access code.
	 */
	private static synchronized void regionHostsUp() throws Exception {
		if (!regionHostsUp) {
			AppHarness.sso.start(80);
			AppHarness.sso.addRegion("de.moaportal.talletia.com.cn", "eu.sso-server.example", "80", "德国", "uk");
			regionHostsUp = true;
		}
	}

	private String domain(String file, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			// The first argument is the preferences file, the rest are keys; values join with
			// commas. An empty first value adds no comma, since the check looks at the length so
			// far: two empty values give "", as the unknown-code test expects.
			sb.append(sb.length() == 0 ? "" : ",").append(SharedPreferencesUtil.getInstance(app).getString(file, key));
		}
		return sb.toString();
	}

	@Test
	public void accessCodeLogsInAtItsRegionAndLearnsTheRegionList() throws Exception {
		regionHostsUp();
		AppHarness.sso.addUser("nora", "nora123", "Nora Li");
		Calls calls = new Calls();
		manager(calls).loginByUserAndPsw(activity, "nora", "nora123", "de.moaportal.talletia.com.cn");
		assertEquals("success", calls.next());
		// the region host's domain list: its regions by access code
		AppHarness.waitFor("the domain list", new Callable<Boolean>() {
			public Boolean call() { return !domain("domainAP", "localhost").isEmpty(); }
		});
		assertEquals("eu.sso-server.example,80,德国", domain("currentDomainSPSI", "currentDomainSI", "currentDomainPort", "currentDomainRegin"));
		// The domainAP entry under "localhost" holds host, port, region name and a fourth field in
		// one string.
		assertEquals("127.0.0.1," + AppHarness.SSO_PORT + ",本机,local", domain("domainAP", "localhost"));

		calls = new Calls();
		// Logging in with the access code "localhost" moves the current domain to the local SSO
		// server.
		manager(calls).loginByUserAndPsw(activity, "nora", "nora123", "localhost");
		assertEquals("success", calls.next());
		assertEquals("127.0.0.1," + AppHarness.SSO_PORT + ",本机", domain("currentDomainSPSI", "currentDomainSI", "currentDomainPort", "currentDomainRegin"));
	}

	@Test
	public void unknownAccessCodeOnTheFirstLoginReachesNoServer() throws Exception {
		regionHostsUp();
		Calls calls = new Calls();
		SSOAuthLoginManager manager = manager(calls);
		// An access code that no region answers for reports an HTTP error, stores no current
		// domain and saves no auth data.
		manager.loginByUserAndPsw(activity, "nora", "nora123", "xx.moaportal.example");
		assertEquals("http error", calls.next());
		assertEquals("", domain("currentDomainSPSI", "currentDomainSI"));
		assertNull(manager.readAuthData());
	}

	/** The MOA app (a stand-in package that shares its preferences, as apps before Android 7 could) holds its current SSO domain. */
	private void moaHoldsDomain(String host, String port, String region) throws Exception {
		PackageInfo moa = new PackageInfo();
		moa.packageName = AppHarness.MOA_PACKAGE;
		moa.applicationInfo = new ApplicationInfo();
		moa.applicationInfo.packageName = AppHarness.MOA_PACKAGE;
		// Installs a package at target SDK 23, with its data directory beside this app's, so this
		// app can open its context and preferences.
		moa.applicationInfo.targetSdkVersion = 23;
		moa.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), AppHarness.MOA_PACKAGE).getPath();
		shadowOf(app.getPackageManager()).installPackage(moa);
		@SuppressWarnings("deprecation")
		int mode = Context.MODE_WORLD_READABLE;
		// commit writes at once, so the probe started later reads these values.
		app.createPackageContext(AppHarness.MOA_PACKAGE, 0).getSharedPreferences("currentDomainSPSI", mode).edit()
				.putString("currentDomainSI", host).putString("currentDomainPort", port).putString("currentDomainRegin", region).commit();
	}

	private String probe() throws Exception {
		final List<String> access = new ArrayList<String>();
		// The probe reports host, port and region through the callback; only the first report is
		// returned.
		new SSOAuthManager(app, CMLaunchUI.appId).setAccessSSOGetAccessCallBack(new SSOGetAccessCallBack() {
			public void getAccessParameters(String host, String port, String region) {
				access.add(host + "," + port + "," + region);
			}
		});
		AppHarness.waitFor("the network probe", new Callable<Boolean>() {
			public Boolean call() { return !access.isEmpty(); }
		});
		return access.get(0);
	}

	@Test
	public void regionListKeepsItsServersThroughAParcel() {
		GlobalConfigEntity region = new GlobalConfigEntity();
		region.setSI("eu.sso-server.example");
		GlobalSvrConfigRespEntity list = new GlobalSvrConfigRespEntity();
		list.setAUL(Arrays.asList(region));
		Parcel parcel = Parcel.obtain();
		list.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading; otherwise createFromParcel would start at the end of
		// what was written.
		parcel.setDataPosition(0);
		assertEquals("eu.sso-server.example", GlobalSvrConfigRespEntity.CREATOR.createFromParcel(parcel).getAUL().get(0).getSI());
	}

	@Test
	public void networkProbeReportsTheDomainThatAnswers() throws Exception {
		moaHoldsDomain("127.0.0.1", String.valueOf(AppHarness.SSO_PORT), "深圳");
		assertEquals("127.0.0.1," + AppHarness.SSO_PORT + ",深圳", probe());
	}

	@Test
	public void networkProbeFallsBackWhenNeitherNetworkAnswers() throws Exception {
		// Port 0 yields a free port that is closed again at once, so nothing listens on the domain
		// the package holds.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		moaHoldsDomain("127.0.0.1", String.valueOf(closedPort), "德国");
		assertEquals("mdm.example,80,深圳", probe());
	}

	@Test
	public void moaHandOverReachesOnLoginOfTheTargetApp() {
		final List<SSOAppToAppData> logins = new ArrayList<SSOAppToAppData>();
		String action = "cn.com.talletia.emm.sso.receivers.applogin";
		app.registerReceiver(new SSOAppToLoginReceiver() {
			@Override
			protected void onLogin(Context context, Intent intent, SSOAppToAppData data) {
				logins.add(data);
			}
		}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
		// The first broadcast names another package and app id; only the second, with this app's
		// package and appId, must reach onLogin.
		app.sendBroadcast(new Intent(action).putExtra(SSOAppToLoginReceiver.APP_TO_APP_DATA_KEY,
				new SSOAppToAppData("com.example.other", AppHarness.MOA_PACKAGE, "B00001", "login")));
		app.sendBroadcast(new Intent(action).putExtra(SSOAppToLoginReceiver.APP_TO_APP_DATA_KEY,
				new SSOAppToAppData(app.getPackageName(), AppHarness.MOA_PACKAGE, CMLaunchUI.appId, "login")));
		// Runs the queued broadcasts on the main looper before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logins.size());
		assertEquals(AppHarness.MOA_PACKAGE + " login " + CMLaunchUI.appId,
				logins.get(0).getSrcPackageName() + " " + logins.get(0).getAction() + " " + logins.get(0).getAppId());
	}
}
