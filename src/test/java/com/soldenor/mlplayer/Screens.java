package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.com.talletia.app.zel.R;

/**
 * Follows the app's screens the way Android does while a test taps through them: each activity a
 * screen starts is built and shown on top, a finished one is destroyed and its result goes back
 * to the screen that started it for one.
 */
final class Screens {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> requests = new ArrayList<Intent>();   // per stack entry: its start for a result, or null

	private final Activity first;

	/** From the screen shown now; what earlier screens started and the harness left is dropped. */
	Screens(Activity first) {
		stack.add(null);
		requests.add(null);
		this.first = first;
		while (shadowOf(first).getNextStartedActivityForResult() != null) {
		}
		while (shadowOf(first).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Signs in through the launcher and the login screen, and follows to the main screen (an SSO
	 * sign-in the stand-in already knows hands back to the launcher, which goes on by itself).
	 */
	static Screens login(String user, String password) throws Exception {
		CMLoginUI login = AppHarness.launchToLogin();
		((EditText) login.findViewById(R.id.EditUsername)).setText(user);
		((EditText) login.findViewById(R.id.EditPassword)).setText(password);
		final Screens s = new Screens(login);
		login.findViewById(R.id.BtnLogin).performClick();
		s.waitFor("the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return s.top() instanceof CMMainUI;
			}
		});
		return s;
	}

	Activity top() {
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		return c == null ? first : c.get();
	}

	/** Runs the main looper until the condition holds, following started and finished screens. */
	void waitFor(String what, final Callable<Boolean> condition) throws Exception {
		AppHarness.waitFor(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // timers run on the app's clock
				follow();
				return condition.call();
			}
		});
	}

	void waitForText(final String text) throws Exception {
		try {
			waitFor("the screen to show \"" + text + "\"", new Callable<Boolean>() {
				public Boolean call() {
					return find(text) != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " on " + top().getClass().getSimpleName() + ": " + texts());
		}
	}

	@SuppressWarnings("unchecked")
	private void follow() {
		for (boolean again = true; again;) {
			again = false;
			Activity top = top();
			ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
			if (started != null) {
				shadowOf(top).getNextStartedActivity();   // the same start, as Robolectric records it twice
				Intent intent = started.intent.getComponent() != null ? started.intent
						: AppHarness.moaHandsBack(started.intent);   // the MOA app's sign-in hands back to the login
				try {
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					stack.add(Robolectric.buildActivity(cls, intent).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				requests.add(started.requestCode >= 0 && intent == started.intent ? intent : null);
				again = true;
			} else if (top.isFinishing() && stack.size() > 1) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				Intent request = requests.remove(requests.size() - 1);
				done.pause().stop().destroy();
				if (request != null) {
					shadowOf(top()).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				again = true;
			}
		}
	}

	/** The texts the top screen and its open dialogs show. */
	List<String> texts() {
		List<String> out = new ArrayList<String>();
		for (View root : roots()) out.addAll(AppHarness.texts(root));
		return out;
	}

	/** The shown view with this text: in an open dialog first, then on the top screen. */
	View find(String text) {
		for (View root : roots()) {
			View v = find(root, text);
			if (v != null) return v;
		}
		return null;
	}

	/** Taps what shows the text: a list row as its list clicks it, else the clickable view holding it. */
	void tap(String text) throws Exception {
		View v = find(text);
		if (v == null) throw new AssertionError("nothing shows \"" + text + "\" on " + texts());
		tap(v);
	}

	static void tap(View v) {
		View clickable = null;
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView && !(clickable instanceof Button && !(clickable instanceof CompoundButton))) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int position = list.getPositionForView(p);
				list.performItemClick(p, position, list.getItemIdAtPosition(position));
				return;
			}
			if (clickable == null && p.isClickable()) clickable = p;
		}
		if (clickable == null) throw new AssertionError("nothing to tap at " + v);
		clickable.performClick();
	}

	private List<View> roots() {
		List<View> out = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing()) out.add(dialogs.get(i).getWindow().getDecorView());
		out.add(top().getWindow().getDecorView());
		return out;
	}

	private static View find(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
