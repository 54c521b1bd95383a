/*
 * Plays the part of Android and of the outside world for Robolectric end-to-end tests of the app.
 * startServers brings up the learning, SSO, update and push servers once per JVM.
 * pointAppAtServers resets the app's singletons, writes mlplayer.cfg with the learning port and
 * installs the helpers. A test then calls launch or signIn and drives the app with step strings.
 * Each step acts on the dialog, popup or top activity, then ends in settle. settle runs the main
 * looper, turns started activities and services into controllers through follow, delivers results
 * and surfaces, and fetches web pages until the screen stops changing. describe then renders what
 * a user sees, for assertions.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.pushclient.service.PushService;
import cn.com.talletia.app.zel.R;
import stubs.learning.LearningServer;
import stubs.push.PushServer;
import stubs.sso.SsoServer;
import stubs.update.UpdateServer;

/**
 * Starts the servers from stubs/ once, points the app at them and drives Robolectric the way
 * Android would: each started activity is built, results go back to the caller.
 */
public final class AppHarness {
	/** The MOA app's package, as res/xml/map_sso_config names it. */
	static final String MOA_PACKAGE = "com.zte.softda";
	/** Ports res/xml/map_*_config.xml give the SSO, update and push hosts. */
	static final int SSO_PORT = 18181, UPDATE_PORT = 18182, PUSH_PORT = 18183;

	/**
	 * Non-null once the servers run; startServers checks it to start them only once.
	 */
	static LearningServer learning;
	static SsoServer sso;
	static PushServer pushServer;
	/** The user the start signed in (the push step's addressee). */
	static String user;
	/**
	 * The default seed data: its "users" list feeds SSO accounts, XMPP logins and signInElsewhere,
	 * and its "xmpp" map holds host and domain.
	 */
	static Map<String, Object> seed;
	/**
	 * The learning server takes a free port (start(0)), so pointAppAtServers writes the port it
	 * got into mlplayer.cfg.
	 */
	static int learningPort;
	static UpdateServer update;

	private AppHarness() {
	}

	/**
	 * Synchronized and guarded by learning, so only the first call starts anything. SSO, update
	 * and push use the fixed ports from the config files; only the learning server's port is
	 * chosen at run time.
	 */
	@SuppressWarnings("unchecked")
	static synchronized void startServers() throws Exception {
		if (learning != null) {
			return;
		}
		seed = LearningServer.loadDefaultSeed();
		if (System.getProperty("xmpp.port") != null) {   // the XMPP server start.sh started
			((Map<String, Object>) seed.get("xmpp")).put("host", "127.0.0.1:" + System.getProperty("xmpp.port"));
		}
		learning = new LearningServer(seed);
		learningPort = learning.start(0);
		sso = new SsoServer();
		// Every seed user gets an SSO account with their name, password and full name.
		for (Map<String, Object> user : (List<Map<String, Object>>) seed.get("users")) {
			sso.addUser((String) user.get("name"), (String) user.get("password"), (String) user.get("fullname"));
		}
		sso.start(SSO_PORT);
		update = new UpdateServer();
		// Version 1.0 is published with an empty temporary package file, deleted when the JVM
		// exits.
		File apk = File.createTempFile("zel", ".apk");
		apk.deleteOnExit();
		update.publish(new UpdateServer.App(CMLaunchUI.appId, "1.0", "1.0", apk, "zel", ""));
		update.start(UPDATE_PORT);
		pushServer = new PushServer(PUSH_PORT);
		// Waits for the push server to be started before returning.
		pushServer.startAndWait();
	}

	/** Writes the settings file the native core reads, with the learning server's port; mounts the SD card. */
	static void pointAppAtServers() throws Exception {
		// Runs once per test, after startServers, because it needs learningPort and resets state
		// the previous test left in static fields.
		Application app = RuntimeEnvironment.getApplication();
		// each test is a new start of the app: the singletons that hold an earlier test's
		// Application go, as they would with a new process
		org.robolectric.util.ReflectionHelpers.setStaticField(CMGlobal.class, "ssoManager", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.pushclient.PushManager.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.pushclient.PushSDK.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.common.util.SharedPreferencesUtil.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.soldenor.mlplayer.business.CMGetNewContent.class, "gCMGetNewContent", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(CMGlobal.class, "ssoManager", null);
		// The SD card reads as mounted for the app's file storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("robolectric.bindRealServices", "true");   // the app's own services bind as on Android
		InputStream in = app.getResources().openRawResource(R.raw.mlplayer);
		// The \A delimiter makes the whole stream one token, so next() returns the entire file; an
		// empty file would throw NoSuchElementException.
		String cfg = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// (?m) makes ^ and $ match at each line, so only the first line beginning with port=
		// changes; "port=8080" becomes "port=41234" when the learning server got 41234.
		cfg = cfg.replaceFirst("(?m)^port=.*$", "port=" + learningPort);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mlplayer.cfg"));
		out.write(cfg.getBytes("UTF-8"));
		out.close();
		// An installed package named MOA_PACKAGE makes the app's package lookups for that app
		// succeed.
		PackageInfo moa = new PackageInfo();
		moa.packageName = MOA_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(moa);
		FlashPlayer.install();
		CameraStandIn.install();
		// An accelerometer is registered so that shake() has a default sensor whose listeners it
		// can reach.
		shadowOf((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
				.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s of real time and fails with the description. Each round idles the
		// main looper once and sleeps 20 ms so server and background threads can move on.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** From the launcher through the SSO check and the MOA hand-over to the login screen. */
	static CMLoginUI launchToLogin() throws Exception {
		launch();
		// Up to 30 one-second passes while the launcher stays on top; if another screen than
		// CMLoginUI comes up, the cast below throws ClassCastException.
		for (int k = 0; k < 30 && top() instanceof CMLaunchUI; k++) {   // the update and SSO checks answering
			pass(1);
		}
		return (CMLoginUI) top();
	}

	/**
	 * Stand-in for the MOA app: it takes the app's hand-over and sends the user back to the app's
	 * own login screen with the hand-over data, where the user signs in.
	 */
	static Intent moaHandsBack(Intent handOver) {
		// The hand-over's extras go to CMLoginUI unchanged; its action and component do not.
		Intent back = new Intent(RuntimeEnvironment.getApplication(), CMLoginUI.class);
		back.putExtras(handOver);
		return back;
	}

	/**
	 * Types the credentials into the login screen, presses login and waits while the app signs
	 * in; the screen reached, or null when the app stays on the login screen.
	 */
	static Activity login(CMLoginUI login, String user, String password) throws Exception {
		// Kept for push(), which addresses messages to this user.
		AppHarness.user = user;
		step("#EditUsername=" + user);
		step("#EditPassword=" + password);
		// Counting the toasts first lets the loop below stop as soon as login shows one, such as
		// an error, as well as when the screen changes.
		int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		step("#BtnLogin");
		for (int k = 0; k < 30 && top() == login && toasts == shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size(); k++) {
			pass(1);   // the SSO sign-in answering
		}
		// Loading and launch screens may come between login and the next screen; they get up to 30
		// more seconds.
		for (int k = 0; k < 30 && (top() instanceof CMLoadingUI || top() instanceof CMLaunchUI); k++) {
			pass(1);
		}
		// Null both when the same login screen stays and when a new login screen came up.
		return top() == login || top() instanceof CMLoginUI ? null : top();
	}

	/** Follows from the screen after login (the advert, shown for its time) to the main screen. */
	static CMMainUI toMain(Activity after) throws Exception {
		// Up to 20 one-second passes; the cast throws if the main screen never came.
		for (int k = 0; k < 20 && !(top() instanceof CMMainUI); k++) {
			pass(1);
		}
		return (CMMainUI) top();
	}

	/** The texts of the shown text views under v, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collectTexts(v, out, false);
		return out;
	}

	/** As texts(v), but only of the views that show on the screen (not pages scrolled away). */
	static List<String> textsOnScreen(View v) {
		List<String> out = new ArrayList<String>();
		collectTexts(v, out, true);
		return out;
	}

	private static void collectTexts(View v, List<String> out, boolean onScreen) {
		// A view that is not VISIBLE hides its whole subtree. With onScreen, a view with no
		// visible rectangle (scrolled away or zero-sized) is skipped too.
		if (v == null || v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		// Password fields are left out, so typed passwords never appear in texts or describe.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0
				&& !(((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)) {
			out.add(((TextView) v).getText().toString());
		}
		// A LevelImageView's caption is added after its own text, in the same layout order.
		if (drawnText(v) != null) {
			out.add(drawnText(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out, onScreen);
			}
		}
	}

	// ---------------------------------------------------------------- the screens, as a user walks them

	/** An activity the app started and that has not finished, with the one that waits for its result. */
	static final class Shown {
		/**
		 * Null for another app's screen that the app waits on (outsideForResult).
		 */
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		/**
		 * When this activity finishes, follow delivers its result to this caller, but only while
		 * the caller is still on the stack.
		 */
		final Shown caller;
		/** The caller's request code (the intent alone does not tell it: equal intents share one). */
		int requestCode;

		Shown(ActivityController<? extends Activity> controller, Intent intent, Shown caller) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
		}

		Activity activity() {
			return controller.get();
		}
	}

	/** The app's activities, the top one last, as Android's back stack holds them. */
	static final List<Shown> stack = new ArrayList<Shown>();
	/** What the app handed to other apps or the system (dialler, installer, viewer). */
	static final List<Intent> outside = new ArrayList<Intent>();
	/** The app's screen the WE tools app waits on for a result, the answers it got, and the session id it was given. */
	static Shown weAsked;
	static final List<String> weAnswers = new ArrayList<String>();
	static String weSid;
	/** The started services Android runs here (the push client's, the new-content notice's), by class. */
	static final Map<String, ServiceController<? extends Service>> services = new java.util.LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * Only these service classes are run; startService ignores starts of any other service.
	 */
	private static final List<String> RUN = java.util.Arrays.asList(CMBackService.class.getName(), PushService.class.getName());
	/**
	 * Notification texts that describe has already reported, so each is reported once per test.
	 */
	private static final java.util.Set<String> notificationsSeen = new java.util.HashSet<String>();
	/** The last start of another app that the app waits on for a result (its controller is null). */
	static Shown outsideForResult;
	/**
	 * toastsSeen is the index of the first toast describe has not reported yet; startIds numbers
	 * onStartCommand calls from 1 and is never reset.
	 */
	private static int toastsSeen, startIds;

	/** Starts the app from its launcher, as Android does, and lets it settle. */
	static Activity launch() throws Exception {
		// Clears all per-test state, including destroying services left from an earlier test; the
		// singletons are reset in pointAppAtServers instead.
		stack.clear();
		surfaces.clear();
		outside.clear();
		weAsked = null;
		weAnswers.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			try {   // an earlier test's service (its push connection) ends with that test
				c.destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		services.clear();
		outsideForResult = null;
		toastsSeen = 0;
		notificationsSeen.clear();
		// The launcher starts with no caller, as a tap on the home screen icon would.
		open(new Intent(RuntimeEnvironment.getApplication(), CMLaunchUI.class), null);
		settle();
		return top();
	}

	static Activity top() {
		// Null once every activity has finished and been taken off.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	/**
	 * Runs the app as a phone would until it is idle: the main looper runs with the clock moving,
	 * started activities are created, finished ones go with their results to their callers, and
	 * this ends once the servers have answered and the screen stays the same for a while.
	 */
	static void settle() throws Exception {
		// Runs for at most 30 s of real time; quietSince and still measure how long nothing has
		// changed.
		long end = System.currentTimeMillis() + 30000, quietSince = System.currentTimeMillis();
		int still = 0;
		String last = null;
		while (System.currentTimeMillis() < end) {
			// Each round moves the app's clock 100 ms so its timers fire, then sleeps 20 ms of
			// real time for server threads.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
			if (top() != null) {
				// computeScroll lets scrolling views such as pagers reach their target without a
				// real draw.
				scroll(top().getWindow().getDecorView());
			}
			boolean moved = follow();
			surfaces();
			for (View root : roots()) {
				finishPages(root);
			}
			// With the times removed, "00:12 / 03:40" and "00:13 / 03:40" both read " / ", so a
			// ticking player does not count as a change.
			String now = describe(false).replaceAll("\\d\\d:\\d\\d(:\\d\\d)?", "");   // a running clock (or play position) is no change
			// Any activity change, any new text or an open learning-server request resets the
			// quiet count.
			if (moved || !now.equals(last) || learning.busy() > 0) {
				still = 0;
				quietSince = System.currentTimeMillis();
			} else if (++still >= 10 && System.currentTimeMillis() - quietSince >= 500) {
				return;
			}
			last = now;
		}
	}

	/** As drawing the screen would: the views that scroll (a pager turning a page) go on to where they scroll to. */
	private static void scroll(View v) {
		// Runs scrollers at every level of the tree, not only at the top.
		v.computeScroll();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scroll(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** The surface views that have their surface (SDL's video surface). */
	private static final java.util.Set<android.view.SurfaceView> surfaces = new java.util.HashSet<android.view.SurfaceView>();

	/**
	 * The window system's part for the video: SDL's surface view in sight gets its surface, one gone
	 * from sight loses it (the scan screen's preview is CameraStandIn's).
	 */
	private static void surfaces() {
		// Only SDLSurface views in the top activity get a surface.
		List<android.view.SurfaceView> shown = new ArrayList<android.view.SurfaceView>();
		if (top() != null) {
			surfaceViews(top().getWindow().getDecorView(), shown);
		}
		for (android.view.SurfaceView v : shown) {
			org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
			// surfaces.add is true only the first time a view is seen, so surfaceCreated and
			// surfaceChanged go once per view until it leaves sight. The callback list is copied
			// because a callback may add or remove callbacks.
			for (android.view.SurfaceHolder.Callback c : surfaces.add(v) ? new ArrayList<android.view.SurfaceHolder.Callback>(h.getCallbacks())
					: new ArrayList<android.view.SurfaceHolder.Callback>()) {
				c.surfaceCreated(h);
				c.surfaceChanged(h, android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
			}
		}
		// Iterates a copy because views are removed inside the loop; a view out of sight gets
		// surfaceDestroyed and is created again when it returns.
		for (android.view.SurfaceView v : new ArrayList<android.view.SurfaceView>(surfaces)) {
			if (!shown.contains(v)) {
				surfaces.remove(v);
				for (android.view.SurfaceHolder.Callback c : new ArrayList<android.view.SurfaceHolder.Callback>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
					c.surfaceDestroyed(shadowOf(v).getFakeSurfaceHolder());
				}
			}
		}
	}

	private static void surfaceViews(View v, List<android.view.SurfaceView> out) {
		// A view with zero width has not been laid out yet, so it gets no surface.
		if (v instanceof org.libsdl.app.SDLSurface && v.isShown() && v.getWidth() > 0) {
			out.add((android.view.SurfaceView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			surfaceViews(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/**
	 * The web engine's part: the page a shown web view loads is fetched (from this machine) and
	 * finished for its client, once per load.
	 */
	private static final Map<android.webkit.WebView, String> finished = new java.util.WeakHashMap<android.webkit.WebView, String>();
	/** The HTML of the page each web view shows, "" when it could not be fetched. */
	private static final Map<android.webkit.WebView, String> pageHtml = new java.util.WeakHashMap<android.webkit.WebView, String>();

	private static void finishPages(View v) {
		if (v instanceof android.webkit.WebView && v.isShown()) {
			android.webkit.WebView page = (android.webkit.WebView) v;
			String url = shadowOf(page).getLastLoadedUrl();
			// put returns the previous url, so the page is fetched and onPageFinished is called
			// once for each new url; loading the same url again triggers neither. The weak maps
			// let the web views of gone screens be collected.
			if (url != null && !url.equals(finished.put(page, url))) {
				pageHtml.put(page, fetchPage(url));
				if (shadowOf(page).getWebViewClient() != null) {
					shadowOf(page).getWebViewClient().onPageFinished(page, url);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			finishPages(((ViewGroup) v).getChildAt(i));
		}
	}

	/** A page of this machine's servers as the web engine gets it (redirects followed), or "". */
	static String fetchPage(String url) {
		try {
			java.net.URL u = new java.net.URL(url);
			if (!u.getProtocol().equals("http") || !(u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost"))) {
				return "";
			}
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			// HttpURLConnection follows redirects by default, and getURL below then gives the
			// address finally read.
			String html = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// a frame page shows its frames' pages
			java.util.regex.Matcher frame = java.util.regex.Pattern.compile("<frame [^>]*src=\"([^\"]+)\"").matcher(html);
			while (frame.find()) {
				// Each frame source is resolved against the page's final URL and its page
				// appended, recursively; about: frames add nothing, and a frame that fails adds
				// "".
				html += frame.group(1).startsWith("about:") ? "" : fetchPage(new java.net.URL(c.getURL(), frame.group(1)).toString());
			}
			return html;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The web engine's part of a tap on a link of the shown page: the link showing TEXT goes to
	 * the page's client, which may take it over; else the web view loads it. False when no page
	 * shows such a link.
	 */
	private static boolean followLink(String text) {
		for (Map.Entry<android.webkit.WebView, String> e : pageHtml.entrySet()) {
			// Matches only the exact form <a href="...">TEXT</a>. TEXT is escaped for & and < as
			// the page would hold it, then quoted for the regex, so links with other attributes or
			// nested tags are not found.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">" + java.util.regex.Pattern.quote(
					text.replace("&", "&amp;").replace("<", "&lt;")) + "</a>").matcher(e.getValue());
			if (!e.getKey().isShown() || !m.find()) {
				continue;
			}
			// The href is unescaped for the entities the page may use before it is handed on.
			String href = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
			android.webkit.WebViewClient client = shadowOf(e.getKey()).getWebViewClient();
			// As a WebView does, a client returning true handles the link itself; otherwise the
			// view loads it, and finishPages fetches the new page in the next settle.
			if (client == null || !client.shouldOverrideUrlLoading(e.getKey(), href)) {
				e.getKey().loadUrl(href);
			}
			return true;
		}
		return false;
	}

	/** The text a view draws itself: a challenge level's title under its picture. */
	static String drawnText(View v) {
		// LevelImageView keeps its caption in a private field named text, read by reflection;
		// every other view gives null.
		return v instanceof com.soldenor.mlplayer.ui.LevelImageView
				? (String) org.robolectric.util.ReflectionHelpers.getField(v, "text") : null;
	}

	/** Lets seconds pass on the app's clock (timers, downloads, polling), then settles. */
	static void pass(int seconds) throws Exception {
		// Runs seconds × 10 rounds of 100 ms: pass(3) moves the clock 3 s in 30 steps and follows
		// started activities after each step.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			follow();
		}
		settle();
	}

	/** Starts the activities the app asked for and takes away the finished ones; true if any. */
	static boolean follow() {
		boolean moved = false;
		Application app = RuntimeEnvironment.getApplication();
		// A started activity pairs with the pending for-result start when both are the same intent
		// or equal ones; the activity on top then is taken as the caller.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
			Shown caller = null;
			if (forResult != null && (forResult.intent == i || forResult.intent.filterEquals(i))) {
				shadowOf(app).getNextStartedActivityForResult();
				caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			}
			int before = stack.size();
			open(i, caller);
			if (caller != null) {
				// If open added no activity, the start went to another app, and its result is
				// awaited in outsideForResult.
				Shown s = stack.size() > before ? stack.get(stack.size() - 1) : (outsideForResult = new Shown(null, i, caller));
				s.requestCode = forResult.requestCode;
			}
			moved = true;
		}
		// Stops are handled before starts, so a service stopped and started in one round comes
		// back as a newly created service.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> c = services.remove(serviceOf(i));
			if (c != null) {
				c.destroy();
				moved = true;
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			moved |= startService(i);
		}
		// Walks from the top down, so removing entries by index does not skip any.
		for (int k = stack.size() - 1; k >= 0; k--) {
			Shown s = stack.get(k);
			if (!s.activity().isFinishing() && !s.activity().isDestroyed()) {
				continue;
			}
			boolean wasTop = k == stack.size() - 1;
			stack.remove(k);
			moved = true;
			try {
				if (!s.activity().isDestroyed()) {
					// An activity that is finishing but not yet destroyed is taken through pause,
					// stop and destroy here, as Android would after finish().
					s.controller.pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Shown under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// The activity now on top is restarted before the result and resumed after it, so
			// onActivityResult comes between its start and its resume.
			if (wasTop && under != null) {
				under.controller.restart();
			}
			// When the screen in weAsked finishes, its result code and "message" map are recorded
			// for describe, and the map's sessionid is kept for a later weupload step.
			if (s == weAsked) {
				Intent data = shadowOf(s.activity()).getResultIntent();
				Object map = data == null ? null : data.getSerializableExtra("message");
				weSid = map instanceof Map ? (String) ((Map<?, ?>) map).get("sessionid") : weSid;
				// The map is copied into a TreeMap so its keys print in sorted order and
				// describe's output stays the same from run to run.
				weAnswers.add(shadowOf(s.activity()).getResultCode() + (map == null ? "" : " " + new java.util.TreeMap<Object, Object>((Map<?, ?>) map)));
				weAsked = null;
			}
			// A caller already taken off the stack gets no result.
			if (s.caller != null && stack.contains(s.caller)) {
				shadowOf(s.caller.activity()).callOnActivityResult(s.requestCode, shadowOf(s.activity()).getResultCode(),
						shadowOf(s.activity()).getResultIntent());
			}
			if (wasTop && under != null) {
				under.controller.resume();
			}
		}
		return moved;
	}

	/** The class name of the app's service the intent starts, or null. */
	private static String serviceOf(Intent i) {
		// An explicit component names the class directly; otherwise the manifest resolves the
		// intent, and an unresolved one gives null.
		if (i.getComponent() != null) {
			return i.getComponent().getClassName();
		}
		android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0);
		return r == null ? null : r.serviceInfo.name;
	}

	/** Starts the service as Android does: created once, then each start handed to it. */
	@SuppressWarnings("unchecked")
	private static boolean startService(Intent i) {
		String name = serviceOf(i);
		// Starts of services outside RUN are ignored and count as no change.
		if (!RUN.contains(name)) {
			return false;
		}
		ServiceController<? extends Service> c = services.get(name);
		try {
			// The service is created once and reused; each later start only calls onStartCommand.
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
				services.put(name, c);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Each start gets the next id, so every onStartCommand receives a new startId.
		c.get().onStartCommand(i, 0, ++startIds);
		return true;
	}

	/** One start, as Android takes it: the app's own activity, the MOA app, or another app. */
	@SuppressWarnings("unchecked")
	private static void open(Intent intent, Shown caller) {
		// The hand-over app's action is answered at once with an intent back to CMLoginUI carrying
		// the same extras.
		if ((MOA_PACKAGE + ".sso").equals(intent.getAction())) {
			intent = moaHandsBack(intent);
		}
		Application app = RuntimeEnvironment.getApplication();
		if (FlashPlayer.PACKAGE.equals(intent.getPackage())) {   // the Flash player app: its stand-in takes the intent
			outside.add(intent);
			intent = new Intent(intent).setClass(app, FlashPlayer.class);
		}
		// Anything not aimed at the app's own package is recorded in outside and not run. The
		// player intent rewritten above now names the app's own class, so it passes.
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// CLEAR_TASK finishes every activity, and CLEAR_TOP the first one of this class and all
		// above it; follow removes them in a later round.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Shown s : stack) {
				s.activity().finish();
			}
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int k = 0; k < stack.size(); k++) {
				if (stack.get(k).activity().getClass() == cls) {
					for (int j = k; j < stack.size(); j++) {
						stack.get(j).activity().finish();
					}
					break;
				}
			}
		}
		// The activity covered by the new one is the topmost that is not finishing.
		Shown below = null;
		for (int k = stack.size() - 1; k >= 0 && below == null; k--) {
			if (!stack.get(k).activity().isFinishing()) {
				below = stack.get(k);
			}
		}
		if (below != null) {
			// The covered activity is paused before the new one is set up and stopped after, the
			// order Android uses when one activity covers another.
			below.controller.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		// Pushed before setup so top() already returns the new activity during its own lifecycle
		// callbacks.
		stack.add(new Shown(c, intent, caller));
		c.setup();
		if (below != null) {
			below.controller.stop();
		}
	}

	/** The dialog on top of the screen, or null (a dialog goes with the activity it was shown on, as Android removes its window). */
	static android.app.Dialog dialog() {
		List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int k = shown.size() - 1; k >= 0; k--) {
			android.content.Context owner = shown.get(k).getContext();
			// Unwraps context wrappers, such as themed ones, down to the activity that shows the
			// dialog.
			while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
				owner = ((android.content.ContextWrapper) owner).getBaseContext();
			}
			// the window of a dialog goes with its destroyed activity
			if (shown.get(k).isShowing() && !(owner instanceof Activity && ((Activity) owner).isDestroyed())) {
				return shown.get(k);
			}
		}
		return null;
	}

	/** The popup window on top of the screen, or null. */
	static android.widget.PopupWindow popup() {
		android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The latest popup counts only while it is showing.
		return p != null && p.isShowing() ? p : null;
	}

	/** Where a step looks for views: the dialog or popup first, then the screen. */
	static List<View> roots() {
		// The order here is the search order of find and step: dialog, popup, then screen.
		List<View> roots = new ArrayList<View>();
		if (dialog() != null) {
			roots.add(dialog().getWindow().getDecorView());
		}
		if (popup() != null) {
			roots.add(popup().getContentView());
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/** The fragments the user sees on the top activity, outermost first. */
	static String fragments() {
		StringBuilder b = new StringBuilder();
		// At each level the last added fragment that is visible, marked as seen by the user and on
		// screen is taken, then its child manager is searched; the result reads as "A > B".
		if (top() instanceof android.support.v4.app.FragmentActivity) {
			android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) top()).getSupportFragmentManager();
			while (fm != null) {
				android.support.v4.app.Fragment seen = null;
				List<android.support.v4.app.Fragment> fs = fm.getFragments();
				for (int k = fs == null ? -1 : fs.size() - 1; k >= 0 && seen == null; k--) {
					android.support.v4.app.Fragment f = fs.get(k);
					if (f != null && f.isVisible() && f.getUserVisibleHint() && f.getView() != null
							&& f.getView().getGlobalVisibleRect(new android.graphics.Rect())) {
						seen = f;
					}
				}
				if (seen == null) {
					break;
				}
				b.append(b.length() == 0 ? "" : " > ").append(seen.getClass().getSimpleName());
				fm = seen.getChildFragmentManager();
			}
		}
		return b.toString();
	}

	/** What the user sees: the activity, its fragments, an open dialog or popup and the texts. */
	static String describe(boolean withToasts) {
		StringBuilder b = new StringBuilder();
		Activity top = top();
		if (top == null) {
			// With no activity left, the description is only this line, which settle also
			// compares.
			return "The app has closed.\n";
		}
		String f = fragments();
		b.append("Screen: ").append(top.getClass().getSimpleName()).append(f.isEmpty() ? "" : " > " + f).append('\n');
		if (dialog() != null) {
			b.append("Dialog:\n");
			for (String t : textsOnScreen(dialog().getWindow().getDecorView())) {
				b.append("  ").append(t).append('\n');
			}
		}
		if (popup() != null) {
			b.append("Popup:\n");
			for (String t : texts(popup().getContentView())) {
				b.append("  ").append(t).append('\n');
			}
		}
		b.append("Texts:\n");
		for (String t : textsOnScreen(top.getWindow().getDecorView())) {
			b.append("  ").append(t).append('\n');
		}
		for (android.webkit.WebView page : pages(top.getWindow().getDecorView(), new ArrayList<android.webkit.WebView>())) {
			b.append("Page: ").append(shadowOf(page).getLastLoadedUrl()).append('\n');
			String html = pageHtml.get(page) == null ? "" : pageHtml.get(page);
			// Script, style and title contents are dropped, every other tag becomes a line break,
			// and blank lines are skipped: <p>Hi <b>you</b></p> gives the lines "Hi" and "you".
			for (String t : html.replaceAll("(?s)<(script|style|title)>.*?</\\1>", "").replaceAll("<[^>]*>", "\n").split("\n")) {
				if (!t.trim().isEmpty()) {
					b.append("  | ").append(t.trim().replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&")).append('\n');
				}
			}
		}
		if (withToasts) {
			List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			// Only toasts since the last describe are reported. The text comes from the shadow's
			// field, or else from the texts of a custom toast view.
			for (; toastsSeen < toasts.size(); toastsSeen++) {
				Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
				if (text == null && toasts.get(toastsSeen).getView() != null) {
					text = texts(toasts.get(toastsSeen).getView());
				}
				b.append("Toast: ").append(text).append('\n');
			}
			for (String answer : weAnswers) {
				b.append("Answered the WE app: ").append(answer).append('\n');
			}
			// Answers and handed-over intents are reported once, then cleared.
			weAnswers.clear();
			for (Notification n : notifications()) {
				// A notification is reported once per distinct text within a test.
				if (notificationsSeen.add(text(n))) {
					b.append("Notification: ").append(text(n)).append('\n');
				}
			}
			for (Intent i : outside) {
				b.append("Handed to another app: ").append(i.getAction()).append(i.getData() == null ? "" : " " + i.getData())
						.append(i.getType() == null ? "" : " " + i.getType()).append('\n');
			}
			outside.clear();
		}
		return b.toString();
	}

	/** The shown web views that have loaded a page. */
	private static List<android.webkit.WebView> pages(View v, List<android.webkit.WebView> out) {
		// Only shown web views that have loaded a url are listed.
		if (v instanceof android.webkit.WebView && v.isShown() && shadowOf((android.webkit.WebView) v).getLastLoadedUrl() != null) {
			out.add((android.webkit.WebView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			pages(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The notifications the app shows in the status bar. */
	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** A notification's title and text as the status bar shows them. */
	static String text(Notification n) {
		Object title = n.extras.get(Notification.EXTRA_TITLE), text = n.extras.get(Notification.EXTRA_TEXT);
		// The ticker text stands in when there is no title; title "New" with text "k1" reads "New:
		// k1".
		return (title == null ? n.tickerText : title) + (text == null ? "" : ": " + text);
	}

	/**
	 * Taps the notification whose title or text is TEXT, as the status bar does; waits for it up to
	 * 20 s (the new-content notice comes on a timer of its own); false when none shows it.
	 */
	static boolean tapNotification(String text) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			for (android.service.notification.StatusBarNotification sb : nm.getActiveNotifications()) {
				Notification n = sb.getNotification();
				// The title or the text must equal TEXT exactly, and the notification must carry a
				// content intent to send.
				if (n.contentIntent != null && (text.equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))
						|| text.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT))))) {
					// Auto-cancel notifications are removed before the tap, as the status bar
					// does.
					if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
						nm.cancel(sb.getTag(), sb.getId());
					}
					n.contentIntent.send();
					return true;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			follow();
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * The push server replacement sends the signed-in user a message for the app: JSON is its
	 * content, its "alert" (else JSON itself) the notification's text. The push service takes it
	 * when its connection is open (it checks every 30 s); this lets the app's clock run until the
	 * notification shows, or 5 s after the push client answered (a refused message shows none), at
	 * most 90 s. Returns the message's id.
	 */
	static String push(String json) throws Exception {
		// optString falls back to the whole JSON when there is no "alert" key.
		String alert = new org.json.JSONObject(json).optString("alert", json);
		String mid = pushServer.deliver(user, PushManager.getInstance(RuntimeEnvironment.getApplication()).getPushReceiveAppId(), alert, json);
		// At most 900 rounds of 100 ms of app clock, which is 90 s. after counts rounds since the
		// push client answered, so 50 such rounds allow 5 s more.
		for (int i = 0, after = 0; i < 900 && !notificationsShow(alert) && after < 50; i++) {
			after += pushServer.getFeedback(mid) == null ? 0 : 1;   // answered: a notice follows within 5 s
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			follow();
			Thread.sleep(5);
		}
		return mid;
	}

	private static boolean notificationsShow(String text) {
		for (Notification n : notifications()) {
			// Compares only the notification's text, the field that push's alert fills.
			if (text.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	/** The MOA app opens the link TYPE;ID (course;k1, news;w1) in the app, as its messages do. */
	static void moaLink(String data) {
		// NEW_TASK and no caller: the link opens on top as a start from another app would, and no
		// result goes back.
		Intent link = new Intent(RuntimeEnvironment.getApplication(), MOAActivity.class);
		link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		link.putExtra("EXTRA_DATA", data);
		open(link, null);
	}

	/**
	 * One step of the start (README): TEXT taps the view showing TEXT, #name the view with that
	 * id, #name=VALUE types into it (or sets a rating bar's stars), back presses Back, up pulls the
	 * list up to its end, wait=N lets N seconds pass, kick ends the user's session on the server,
	 * elsewhere=USER:PASSWORD signs in from another device, scan=TEXT has the scan screen's camera
	 * see a QR code of TEXT, gallery answers the app's gallery pick with a picture (Gallery), shake
	 * shakes the phone, menu swipes the side menu open, release=VERSION publishes that version on
	 * the update server, xmpp=USER:TEXT has another seed user send TEXT to the signed-in user over
	 * XMPP, push=JSON has the push server send the user a message, moa=TYPE;ID opens the MOA app's
	 * link. #name on a surface view (the video) touches it; #name=VALUE on a seek bar drags it to
	 * VALUE. A TEXT not in sight is looked for further down the lists, then among the
	 * notifications. Returns false when there is nothing to act on.
	 */
	static boolean step(String step) throws Exception {
		if (step.equals("back")) {
			if (dialog() != null) {
				dialog().onBackPressed();
			} else if (popup() != null) {
				popup().dismiss();
			} else if (top() != null) {
				top().onBackPressed();
			} else {
				return false;
			}
		} else if (step.startsWith("wait=")) {
			// Returns at once because pass already ends in settle.
			pass(Integer.parseInt(step.substring(5)));
			return true;
		} else if (step.equals("shake")) {
			shake();
		} else if (step.equals("menu")) {
			if (!openDrawer()) {
				return false;
			}
		} else if (step.startsWith("release=")) {
			release(step.substring(8));
			return true;
		} else if (step.equals("kick")) {
			learning.kick(com.soldenor.mlplayer.business.CMSettings.GetInstance().GetUserName());
			return true;
		} else if (step.startsWith("scan=")) {
			if (!(top() instanceof com.soldenor.mlplayer.zxing.CaptureActivity)) {
				return false;
			}
			// CameraStandIn gives the scan screen a frame showing a QR code of the text; the
			// closing settle lets the decode and sign-in run.
			CameraStandIn.sees(top(), step.substring(5));
		} else if (step.startsWith("push=")) {
			push(step.substring(5));
		} else if (step.startsWith("moa=")) {
			moaLink(step.substring(4));
		} else if (step.equals("gallery")) {
			return Gallery.answer();
		} else if (step.startsWith("xmpp=") && step.indexOf(':') > 5) {
			xmppSend(step.substring(5, step.indexOf(':')), step.substring(step.indexOf(':') + 1));
			// Half a second of real time lets the XMPP message reach the app before its clock
			// runs.
			Thread.sleep(500);
			pass(1);
			return true;
		} else if (step.startsWith("hold=")) {
			View v = find(0, step.substring(5));
			if (v == null || !hold(v)) {
				return false;
			}
		} else if (step.startsWith("link=")) {
			if (!followLink(step.substring(5))) {
				return false;
			}
		} else if (step.equals("wifi")) {   // the phone joins a Wi-Fi network
			shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
					android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
					android.net.NetworkInfo.State.CONNECTED));
			return true;
		} else if (step.equals("we") || step.equals("we=kicked") || step.equals("weupload")) {
			// the WE tools app asks for the user's account (kicked: after its session ended), or
			// checks the session id it was given before
			Intent ask = step.equals("weupload") ? new Intent(RuntimeEnvironment.getApplication(), WeForUploadActivity.class).putExtra("sid", weSid)
					: new Intent(RuntimeEnvironment.getApplication(), WeCourseWareActivity.class).putExtra("iskicked", step.equals("we=kicked"));
			open(ask, null);
			// The screen just opened becomes weAsked, so follow records its answer when it
			// finishes.
			weAsked = stack.get(stack.size() - 1);
		} else if (step.startsWith("elsewhere=")) {
			// The limit of 2 keeps any further colons inside the password; with no colon the
			// password is empty.
			String[] up = step.substring(10).split(":", 2);
			signInElsewhere(up[0], up.length > 1 ? up[1] : "");
			return true;
		} else if (step.equals("up")) {
			if (!pullUp()) {
				return false;
			}
		} else if (step.startsWith("#")) {
			int eq = step.indexOf('=');
			String name = eq < 0 ? step.substring(1) : step.substring(1, eq);
			int id;
			try {
				// The name is looked up as a field of R.id by reflection; an unknown name makes
				// the step return false rather than throw.
				id = R.id.class.getField(name).getInt(null);
			} catch (NoSuchFieldException e) {
				return false;
			}
			View v = find(id, null);
			if (v == null) {
				return false;
			}
			// The stars are set and the listener is told the change came from the user, as a
			// finger would.
			if (eq >= 0 && v instanceof android.widget.RatingBar) {   // a finger sets the stars
				android.widget.RatingBar bar = (android.widget.RatingBar) v;
				bar.setRating(Float.parseFloat(step.substring(eq + 1)));
				if (bar.getOnRatingBarChangeListener() != null) {
					bar.getOnRatingBarChangeListener().onRatingChanged(bar, bar.getRating(), true);
				}
			} else if (eq >= 0 && v instanceof android.widget.SeekBar) {   // a finger drags the bar to VALUE
				android.widget.SeekBar bar = (android.widget.SeekBar) v;
				// The listener is read from the SeekBar's private field and called as a drag
				// would: start, change from the user, stop. A bar with no listener throws
				// NullPointerException.
				android.widget.SeekBar.OnSeekBarChangeListener l = org.robolectric.util.ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
				l.onStartTrackingTouch(bar);
				bar.setProgress(Integer.parseInt(step.substring(eq + 1)));
				l.onProgressChanged(bar, bar.getProgress(), true);
				l.onStopTrackingTouch(bar);
			} else if (eq >= 0) {
				((TextView) v).setText(step.substring(eq + 1));
			} else if (!tap(v)) {
				return false;
			}
		} else {
			View v = find(0, step);
			// Lists are scrolled on until the text shows or nothing can scroll further; then the
			// notifications are searched.
			while (v == null && scrollOn()) {
				v = find(0, step);
			}
			if (v == null ? !tapNotification(step) : !tap(v)) {
				return false;
			}
		}
		// Every step that acted ends in settle, so the next step sees the app at rest.
		settle();
		return true;
	}

	/** A finger pulls the list on the screen up to its end and lets go; false if none shows. */
	private static boolean pullUp() throws Exception {
		android.widget.AbsListView list = null;
		for (View root : roots()) {
			// The first visible list in root order is used: the dialog's, then the popup's, then
			// the screen's.
			list = list != null ? list : shownList(root);
		}
		if (list == null) {
			return false;
		}
		// Selecting the last item and then reporting SCROLL_STATE_IDLE is what scroll listeners
		// see when a user pulls a list to its end.
		list.setSelection(list.getCount() - 1);
		settle();
		Object l = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
		if (l instanceof android.widget.AbsListView.OnScrollListener) {
			((android.widget.AbsListView.OnScrollListener) l).onScrollStateChanged(list,
					android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		return true;
	}

	private static android.widget.AbsListView shownList(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return null;
		}
		if (v instanceof android.widget.AbsListView) {
			return (android.widget.AbsListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			android.widget.AbsListView l = shownList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** The phone is shaken: the accelerometer's readings swing hard a few times, 100 ms apart. */
	static void shake() {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor accelerometer = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 4; i++) {
			// The readings alternate 0 and 25 on x and y, with z at 9.8: four events at 0, 25, 0
			// and 25, each 100 ms of clock apart.
			float swing = i % 2 == 0 ? 0 : 25;
			shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
					.newBuilder(accelerometer, new float[] {swing, swing, 9.8f}).build());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	/** The lists on the screen move on by most of their height, as a user scrolls to look further; false when none can. */
	static boolean scrollOn() {
		boolean moved = false;
		for (View root : roots()) {
			moved |= scrollOn(root);
		}
		// Idling lets lists lay out the rows that scrolled into sight before the next search.
		shadowOf(Looper.getMainLooper()).idle();
		return moved;
	}

	private static boolean scrollOn(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return false;
		}
		if (v instanceof android.widget.AbsListView && v.canScrollVertically(1)) {
			((android.widget.AbsListView) v).scrollListBy(v.getHeight() * 2 / 3);
			return true;
		}
		if (v instanceof android.widget.ScrollView && v.canScrollVertically(1)) {
			v.scrollBy(0, v.getHeight() * 2 / 3);
			return true;
		}
		boolean moved = false;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			moved |= scrollOn(((ViewGroup) v).getChildAt(i));
		}
		return moved;
	}

	/** The first shown view with the id (or showing the text), a dialog or popup searched first. */
	static View find(int id, String text) {
		for (View root : roots()) {
			View v = find(root, id, text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View v, int id, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return null;
		}
		// With text null the id decides. Otherwise a TextView's trimmed text, a drawn caption or
		// the content description must equal the text exactly.
		if (text == null ? v.getId() == id
				: v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()) || text.equals(drawnText(v))
						|| text.equals(v.getContentDescription() == null ? null : v.getContentDescription().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), id, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Taps the view as a finger would: its own click, or the click of the list row it is in. */
	@SuppressWarnings("rawtypes")
	static boolean tap(View v) {
		if (v instanceof android.view.SurfaceView) {   // a finger on the video: the surface takes the touch
			long t = android.os.SystemClock.uptimeMillis();
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
			return true;
		}
		// Walks up from the view to the first ancestor that handles a click or is a row of a list.
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners() || c instanceof android.widget.CompoundButton && c.isClickable()) {
				// A checkable button counts as tapped even when performClick reports false.
				return c.performClick() || c instanceof android.widget.CompoundButton;   // it checks itself
			}
			// A row of a list other than a Spinner is clicked as an item, with its position and
			// id.
			if (c.getParent() instanceof android.widget.AdapterView && !(c.getParent() instanceof android.widget.Spinner)) {
				android.widget.AdapterView list = (android.widget.AdapterView) c.getParent();
				int position = list.getPositionForView(c);
				return list.performItemClick(c, position, list.getItemIdAtPosition(position));
			}
		}
		// Reached only when no ancestor qualified; a view that is not clickable gives false.
		return v.isClickable() && v.performClick();
	}

	/**
	 * One XMPP connection per sender, reused while it stays authenticated.
	 */
	private static final Map<String, org.jivesoftware.smack.XMPPConnection> xmppUsers = new java.util.HashMap<String, org.jivesoftware.smack.XMPPConnection>();

	/** Another seed user, signed in to the XMPP server with a client of their own, sends the signed-in user a chat message. */
	@SuppressWarnings("unchecked")
	static void xmppSend(String user, String text) throws Exception {
		Map<String, Object> x = (Map<String, Object>) seed.get("xmpp");
		org.jivesoftware.smack.XMPPConnection c = xmppUsers.get(user);
		if (c == null || !c.isAuthenticated()) {
			String host = (String) x.get("host");
			int colon = host.lastIndexOf(':');
			org.jivesoftware.smack.ConnectionConfiguration config = new org.jivesoftware.smack.ConnectionConfiguration(
					colon < 0 ? host : host.substring(0, colon), colon < 0 ? 5222 : Integer.parseInt(host.substring(colon + 1)),
					(String) x.get("domain"));
			config.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
			c = new org.jivesoftware.smack.tcp.XMPPTCPConnection(config);
			c.connect();
			for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
				if (user.equals(u.get("name"))) {
					// Logs in with the seed user's password under the resource "elsewhere"; a name
					// missing from the seed is not logged in.
					c.login(user, (String) u.get("password"), "elsewhere");
				}
			}
			xmppUsers.put(user, c);
		}
		org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
				com.soldenor.mlplayer.business.CMSettings.GetInstance().GetUserName() + "@" + x.get("domain"),
				org.jivesoftware.smack.packet.Message.Type.chat);
		m.setBody(text);
		c.sendPacket(m);
	}

	/** A finger rests on the view: its long click, or the long press of the list row it is in (its context menu). */
	@SuppressWarnings("rawtypes")
	static boolean hold(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			// A long-clickable view that is not a list row gets its own long click.
			if (c.isLongClickable() && !(c.getParent() instanceof android.widget.AdapterView)) {
				return c.performLongClick();
			}
			if (c.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView list = (android.widget.AdapterView) c.getParent();
				int position = list.getPositionForView(c);
				// A list row goes to the item long-click listener first; if none takes it, the
				// row's context menu is asked for.
				if (list.getOnItemLongClickListener() != null
						&& list.getOnItemLongClickListener().onItemLongClick(list, c, position, list.getItemIdAtPosition(position))) {
					return true;
				}
				return list.showContextMenuForChild(c);
			}
		}
		return false;
	}

	/** The update server publishes this version of the app, whose package holds "zel VERSION". */
	static void release(String version) throws Exception {
		File apk = File.createTempFile("zel-" + version + "-", ".apk");
		apk.deleteOnExit();
		// The package file holds only the text "zel VERSION", so a test can tell which version the
		// app downloaded.
		java.nio.file.Files.write(apk.toPath(), ("zel " + version).getBytes("UTF-8"));
		update.publish(new UpdateServer.App(CMLaunchUI.appId, version, null, apk, "zel", "Version " + version));
	}

	/** Swipes the screen's side menu in from the left edge; it slides open as the screen is drawn. */
	private static boolean openDrawer() throws Exception {
		View v = top() == null ? null : top().findViewById(R.id.mainLayout);
		if (!(v instanceof android.support.v4.widget.DrawerLayout)) {
			return false;
		}
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) v;
		drawer.openDrawer(android.view.Gravity.START);
		// Drawing onto a 1×1 canvas runs the drawer's slide step; up to 100 frames, each with 20
		// ms of clock, until it is fully open.
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100 && !drawer.isDrawerOpen(android.view.Gravity.START); i++) {
			top().getWindow().getDecorView().draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		return drawer.isDrawerOpen(android.view.Gravity.START);
	}

	/** Another device signs in to the learning server as the user. */
	static int signInElsewhere(String user, String password) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + learningPort + "/mlp/login").openConnection();
		c.setDoOutput(true);
		String eid = null;
		// eid comes from the seed entry of this user; for a name not in the seed it stays null and
		// the form carries "eid=null".
		for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
			if (user.equals(u.get("name"))) {
				eid = (String) u.get("eid");
			}
		}
		// Names and passwords are URL-encoded; dev marks the request as coming from a device other
		// than the app's.
		c.getOutputStream().write(("eid=" + eid + "&user=" + java.net.URLEncoder.encode(user, "UTF-8") + "&pass="
				+ java.net.URLEncoder.encode(password, "UTF-8") + "&dev=another-device&mode=password").getBytes("UTF-8"));
		// Returns the server's HTTP status so the caller can check whether the other sign-in was
		// taken.
		return c.getResponseCode();
	}

	/** From the launcher, with the user's name and password typed into the login screen, to the screen login reaches. */
	static Activity signIn(String user, String password) throws Exception {
		login(launchToLogin(), user, password);
		// Skips the advert screen for up to 20 seconds before returning the screen reached.
		for (int k = 0; k < 20 && top() instanceof CMAdvertUI; k++) {
			pass(1);
		}
		return top();
	}

}
