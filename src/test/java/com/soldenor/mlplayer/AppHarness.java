package com.soldenor.mlplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowActivity;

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
		SsoServer sso = new SsoServer();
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

	/** Writes the settings file the native core reads, with the learning server's port. */
	static void pointAppAtServers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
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

	/** The activity that {@code from} started next, created and resumed; null if none. */
	static Activity next(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (intent == null) {
			return null;
		}
		shadowOf(from).getNextStartedActivity();
		return start(intent);
	}

	/** From the launcher through the SSO check and the MOA hand-over to the login screen. */
	static CMLoginUI launchToLogin() throws Exception {
		final Activity launch = Robolectric.buildActivity(CMLaunchUI.class).setup().get();
		waitFor("the launcher to hand over", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(launch).peekNextStartedActivity() != null;
			}
		});
		Intent handOver = shadowOf(launch).getNextStartedActivity();
		if ((MOA_PACKAGE + ".sso").equals(handOver.getAction())) {
			handOver = moaHandsBack(handOver);
		}
		return (CMLoginUI) start(handOver);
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

	/** Types the credentials into the login screen, presses login and follows to the next screen. */
	static Activity login(final CMLoginUI login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.EditUsername)).setText(user);
		((EditText) login.findViewById(R.id.EditPassword)).setText(password);
		login.findViewById(R.id.BtnLogin).performClick();
		waitFor("loading to start", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Activity from = login;
		Intent started = shadowOf(login).peekNextStartedActivity();
		if (started.getComponent() != null && CMLaunchUI.class.getName().equals(started.getComponent().getClassName())) {
			// a device signed in before: the sign-in goes back to the launcher, which starts loading
			shadowOf(login).getNextStartedActivity();
			final Activity launch = start(started);
			waitFor("the launcher to start loading", new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(launch).peekNextStartedActivity() != null;
				}
			});
			from = launch;
		}
		ShadowActivity.IntentForResult loadingIntent = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();   // the same start, as Robolectric records it twice
		final Activity loading = start(loadingIntent.intent);
		waitFor("loading to finish", new Callable<Boolean>() {
			public Boolean call() {
				return loading.isFinishing();
			}
		});
		shadowOf(from).receiveResult(loadingIntent.intent, shadowOf(loading).getResultCode(),
				shadowOf(loading).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return next(from);
	}

	/** Follows from the screen after login (the advert, shown for its time) to the main screen. */
	static CMMainUI toMain(final Activity after) throws Exception {
		if (after instanceof CMMainUI) {
			return (CMMainUI) after;
		}
		final Intent[] main = new Intent[1];
		waitFor("the advert to hand over", new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
				for (Intent i; main[0] == null && (i = shadowOf(after).getNextStartedActivity()) != null;) {
					if (i.getComponent() != null && CMMainUI.class.getName().equals(i.getComponent().getClassName())) {
						main[0] = i;
					}
				}
				return main[0] != null;
			}
		});
		return (CMMainUI) start(main[0]);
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

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
