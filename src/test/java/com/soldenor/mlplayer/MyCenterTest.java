package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMyInfo;

/** A23: the personal centre, its honour, rank and Z-coin pages, and the avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {

	@Before
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
	}

	@Test
	public void centreShowsTheProfileAndOpensTheHonourAndRankPages() throws Exception {
		Activity centre = openCentre("alice", "alice123");
		List<String> texts = AppHarness.texts(centre.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Alice Wang", "Learner", "120", "120/299")));
		GridView grid = (GridView) centre.findViewById(R.id.list);
		assertEquals(centre.getResources().obtainTypedArray(R.array.myinfo_menu_list_title).length(), grid.getCount());

		// honour: the server's page for alice (her session in the URL)
		centre.findViewById(R.id.honor).performClick();
		Activity honour = AppHarness.next(centre);
		assertTrue(page(honour).contains("Alice Wang: Learner"));
		// its right button: the enterprise's rank, alice (120) after dave (900)
		honour.findViewById(R.id.rightbutton).performClick();
		String rank = page(AppHarness.next(honour));
		assertTrue(rank, rank.indexOf("Dave Sun 900") < rank.indexOf("<b>Alice Wang 120</b>") && !rank.contains("Erin"));

		centre.findViewById(R.id.z_money).performClick();
		assertTrue(page(AppHarness.next(centre)).contains("Alice Wang holds 120 Z-coins"));
	}

	@Test
	public void avatarPickedFromTheGalleryIsUploaded() throws Exception {
		final Activity centre = openCentre("bob", "bob123");
		String before = CMMyInfo.GetInstance().GetHeadimage();
		centre.findViewById(R.id.headimage).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.button_album).performClick();

		// the gallery (a host app) answers with a picture
		Intent pick = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(centre.getCacheDir(), "gallery.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		AppHarness.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return centre.getString(R.string.uploadheadsuccess).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		AppHarness.waitFor("the new head image", new Callable<Boolean>() {
			public Boolean call() {
				return CMMyInfo.GetInstance().GetHeadimage().contains("/file/head_u2_");
			}
		});
		assertTrue(before, !before.contains("/file/"));
		InputStream head = new URL(CMMyInfo.GetInstance().GetHeadimage()).openStream();
		assertTrue(head.read() >= 0);   // the server serves the uploaded picture
		head.close();
	}

	/** The side menu's profile opens the personal centre. */
	private static Activity openCentre(String user, String password) throws Exception {
		CMMainUI main = MainScreenTest.mainAs(user, password);
		MainScreenTest.openMenu(main);
		AppHarness.waitFor("the profile", new Callable<Boolean>() {
			public Boolean call() {
				return CMMyInfo.GetInstance().isFetched();
			}
		});
		main.findViewById(R.id.center_layout).performClick();
		return AppHarness.next(main);
	}

	/** What the screen's web view shows: the page at the URL it loads. */
	private static String page(Activity screen) throws Exception {
		String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		in.close();
		return html;
	}
}
