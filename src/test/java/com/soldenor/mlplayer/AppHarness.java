package com.soldenor.mlplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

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

	static LearningServer learning;
	static SsoServer sso;
	static Map<String, Object> seed;
	static int learningPort;

	private AppHarness() {
	}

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
		for (Map<String, Object> user : (List<Map<String, Object>>) seed.get("users")) {
			sso.addUser((String) user.get("name"), (String) user.get("password"), (String) user.get("fullname"));
		}
		sso.start(SSO_PORT);
		UpdateServer update = new UpdateServer();
		File apk = File.createTempFile("zel", ".apk");
		apk.deleteOnExit();
		update.publish(new UpdateServer.App(CMLaunchUI.appId, "1.0", "1.0", apk, "zel", ""));
		update.start(UPDATE_PORT);
		new PushServer(PUSH_PORT).startAndWait();
	}

	/** Writes the settings file the native core reads, with the learning server's port; mounts the SD card. */
	static void pointAppAtServers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// each test is a new start of the app: the singletons that hold an earlier test's
		// Application go, as they would with a new process
		org.robolectric.util.ReflectionHelpers.setStaticField(CMGlobal.class, "ssoManager", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.pushclient.PushManager.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.pushclient.PushSDK.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.com.talletia.android.common.util.SharedPreferencesUtil.class, "instance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InputStream in = app.getResources().openRawResource(R.raw.mlplayer);
		String cfg = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		cfg = cfg.replaceFirst("(?m)^port=.*$", "port=" + learningPort);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mlplayer.cfg"));
		out.write(cfg.getBytes("UTF-8"));
		out.close();
		PackageInfo moa = new PackageInfo();
		moa.packageName = MOA_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(moa);
		CameraStandIn.install();
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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
		Intent back = new Intent(RuntimeEnvironment.getApplication(), CMLoginUI.class);
		back.putExtras(handOver);
		return back;
	}

	/**
	 * Types the credentials into the login screen, presses login and waits while the app signs
	 * in; the screen reached, or null when the app stays on the login screen.
	 */
	static Activity login(CMLoginUI login, String user, String password) throws Exception {
		step("#EditUsername=" + user);
		step("#EditPassword=" + password);
		int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		step("#BtnLogin");
		for (int k = 0; k < 30 && top() == login && toasts == shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size(); k++) {
			pass(1);   // the SSO sign-in answering
		}
		for (int k = 0; k < 30 && (top() instanceof CMLoadingUI || top() instanceof CMLaunchUI); k++) {
			pass(1);
		}
		return top() == login || top() instanceof CMLoginUI ? null : top();
	}

	/** Follows from the screen after login (the advert, shown for its time) to the main screen. */
	static CMMainUI toMain(Activity after) throws Exception {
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
		if (v == null || v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0
				&& !(((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod)) {
			out.add(((TextView) v).getText().toString());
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
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Shown caller;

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
	/** The last of those, until a stand-in answers it. */
	static Intent handedOut;
	private static int toastsSeen;

	/** Starts the app from its launcher, as Android does, and lets it settle. */
	static Activity launch() throws Exception {
		stack.clear();
		outside.clear();
		toastsSeen = 0;
		open(new Intent(RuntimeEnvironment.getApplication(), CMLaunchUI.class), null);
		settle();
		return top();
	}

	static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	/**
	 * Runs the app as a phone would until it is idle: the main looper runs with the clock moving,
	 * started activities are created, finished ones go with their results to their callers, and
	 * this ends once the servers have answered and the screen stays the same for a while.
	 */
	static void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000, quietSince = System.currentTimeMillis();
		int still = 0;
		String last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
			if (top() != null) {
				scroll(top().getWindow().getDecorView());
			}
			boolean moved = follow();
			String now = describe(false);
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
		v.computeScroll();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scroll(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Lets seconds pass on the app's clock (timers, downloads, polling), then settles. */
	static void pass(int seconds) throws Exception {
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
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
			Shown caller = null;
			if (forResult != null && (forResult.intent == i || forResult.intent.filterEquals(i))) {
				shadowOf(app).getNextStartedActivityForResult();
				caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			}
			open(i, caller);
			moved = true;
		}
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
					s.controller.pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Shown under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (wasTop && under != null) {
				under.controller.restart();
			}
			if (s.caller != null && stack.contains(s.caller)) {
				shadowOf(s.caller.activity()).receiveResult(s.intent, shadowOf(s.activity()).getResultCode(),
						shadowOf(s.activity()).getResultIntent());
			}
			if (wasTop && under != null) {
				under.controller.resume();
			}
		}
		return moved;
	}

	/** One start, as Android takes it: the app's own activity, the MOA app, or another app. */
	@SuppressWarnings("unchecked")
	private static void open(Intent intent, Shown caller) {
		if ((MOA_PACKAGE + ".sso").equals(intent.getAction())) {
			intent = moaHandsBack(intent);
		}
		Application app = RuntimeEnvironment.getApplication();
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
			outside.add(intent);
			handedOut = intent;
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
		Shown below = null;
		for (int k = stack.size() - 1; k >= 0 && below == null; k--) {
			if (!stack.get(k).activity().isFinishing()) {
				below = stack.get(k);
			}
		}
		if (below != null) {
			below.controller.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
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
			android.content.Context c = shown.get(k).getContext();
			while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			if (shown.get(k).isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
				return shown.get(k);
			}
		}
		return null;
	}

	/** The popup window on top of the screen, or null. */
	static android.widget.PopupWindow popup() {
		android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	/** Where a step looks for views: the dialog or popup first, then the screen. */
	static List<View> roots() {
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
		if (withToasts) {
			List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toastsSeen < toasts.size(); toastsSeen++) {
				Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
				if (text == null && toasts.get(toastsSeen).getView() != null) {
					text = texts(toasts.get(toastsSeen).getView());
				}
				b.append("Toast: ").append(text).append('\n');
			}
			for (Intent i : outside) {
				b.append("Handed to another app: ").append(i.getAction()).append(i.getData() == null ? "" : " " + i.getData())
						.append(i.getType() == null ? "" : " " + i.getType()).append('\n');
			}
			outside.clear();
		}
		return b.toString();
	}

	/**
	 * One step of the start (README): TEXT taps the view showing TEXT, #name the view with that
	 * id, #name=VALUE types into it, back presses Back, wait=N lets N seconds pass, kick ends the
	 * user's session on the server, elsewhere=USER:PASSWORD signs in from another device, scan=TEXT
	 * has the scan screen's camera see a QR code of TEXT, gallery has the gallery the app asked for
	 * hand back a picture, xmpp=USER:TEXT has another seed user send TEXT to the signed-in user over
	 * XMPP. Returns false when there is nothing to act on.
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
			pass(Integer.parseInt(step.substring(5)));
			return true;
		} else if (step.equals("kick")) {
			learning.kick(com.soldenor.mlplayer.business.CMSettings.GetInstance().GetUserName());
			return true;
		} else if (step.startsWith("scan=")) {
			if (!(top() instanceof com.soldenor.mlplayer.zxing.CaptureActivity)) {
				return false;
			}
			CameraStandIn.sees(top(), step.substring(5));
		} else if (step.equals("gallery")) {
			if (handedOut == null || !Intent.ACTION_PICK.equals(handedOut.getAction()) || top() == null) {
				return false;
			}
			galleryPicks();
		} else if (step.startsWith("xmpp=") && step.indexOf(':') > 5) {
			xmppSend(step.substring(5, step.indexOf(':')), step.substring(step.indexOf(':') + 1));
			Thread.sleep(500);
			pass(1);
			return true;
		} else if (step.startsWith("elsewhere=")) {
			String[] up = step.substring(10).split(":", 2);
			signInElsewhere(up[0], up.length > 1 ? up[1] : "");
			return true;
		} else if (step.startsWith("#")) {
			int eq = step.indexOf('=');
			String name = eq < 0 ? step.substring(1) : step.substring(1, eq);
			int id;
			try {
				id = R.id.class.getField(name).getInt(null);
			} catch (NoSuchFieldException e) {
				return false;
			}
			View v = find(id, null);
			if (v == null) {
				return false;
			}
			if (eq >= 0) {
				((TextView) v).setText(step.substring(eq + 1));
			} else if (!tap(v)) {
				return false;
			}
		} else {
			View v = find(0, step);
			if (v == null || !tap(v)) {
				return false;
			}
		}
		settle();
		return true;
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
		if (text == null ? v.getId() == id
				: v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())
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
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners() || c instanceof android.widget.CompoundButton && c.isClickable()) {
				return c.performClick() || c instanceof android.widget.CompoundButton;   // it checks itself
			}
			if (c.getParent() instanceof android.widget.AdapterView && !(c.getParent() instanceof android.widget.Spinner)) {
				android.widget.AdapterView list = (android.widget.AdapterView) c.getParent();
				int position = list.getPositionForView(c);
				return list.performItemClick(c, position, list.getItemIdAtPosition(position));
			}
		}
		return v.isClickable() && v.performClick();
	}

	/** Stand-in for the gallery app the app asked for a picture: the user picks one (a small drawn photo). */
	static void galleryPicks() throws Exception {
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3a8fd6);
		final java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
		android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/" + System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
				new java.util.function.Supplier<InputStream>() {
					public InputStream get() {
						return new java.io.ByteArrayInputStream(jpeg.toByteArray());
					}
				});
		shadowOf(top()).receiveResult(handedOut, Activity.RESULT_OK, new Intent().setData(picked));
		handedOut = null;
	}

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

	/** Another device signs in to the learning server as the user. */
	static int signInElsewhere(String user, String password) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + learningPort + "/mlp/login").openConnection();
		c.setDoOutput(true);
		String eid = null;
		for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
			if (user.equals(u.get("name"))) {
				eid = (String) u.get("eid");
			}
		}
		c.getOutputStream().write(("eid=" + eid + "&user=" + java.net.URLEncoder.encode(user, "UTF-8") + "&pass="
				+ java.net.URLEncoder.encode(password, "UTF-8") + "&dev=another-device&mode=password").getBytes("UTF-8"));
		return c.getResponseCode();
	}

	/** From the launcher, with the user's name and password typed into the login screen, to the screen login reaches. */
	static Activity signIn(String user, String password) throws Exception {
		login(launchToLogin(), user, password);
		for (int k = 0; k < 20 && top() instanceof CMAdvertUI; k++) {
			pass(1);
		}
		return top();
	}

}
