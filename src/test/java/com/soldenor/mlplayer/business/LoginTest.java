/*
 * Tests CMLogin and CMCategory of the native core without screens, against a LearningServer
 * started once for the class. Each test writes mlplayer.cfg before touching CMSettings. Calls
 * answer asynchronously; listeners append codes to results, and awaitResult polls until the list
 * reaches a given size. Because results only grows within a test, the counts are cumulative: the
 * third callback is awaited with 3, not 1.
 */
package com.soldenor.mlplayer.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.learning.LearningServer;

/**
 * The native core's login and category loading, driven the way CMLoadingUI drives them, against
 * the learning server replacement on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)   // the business layer alone, without CMMPlayer's start
public class LoginTest {
	private static LearningServer server;
	private static int port;

	/** Results as the listeners saw them, in order. */
	private final List<Integer> results = new ArrayList<Integer>();

	private final IMCommon.IMLoginListener loginListener = new IMCommon.IMLoginListener() {
		public void OnLogin(int result, int hasNewVersion) { results.add(result); }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		System.loadLibrary("mlplayer-jni");
		server = new LearningServer(LearningServer.loadDefaultSeed());
		port = server.start(0);
	}

	@AfterClass
	public static void stopServer() { server.stop(); }

	/** Points the core at the server, as the start does before the first CMSettings. */
	@Before
	public void writeConfig() throws Exception {
		File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mlplayer.cfg");
		cfg.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cfg);
		out.write(("server=127.0.0.1\nport=" + port + "\npath=/mlp\ntimeout=5\nappversion=1.0\n"
				+ "defaultEnterpriseId=demo\n").getBytes("UTF-8"));
		out.close();
		CMSettings.GetInstance();
	}

	private int awaitResult(int count) throws InterruptedException {
		// Idles the main looper and sleeps 10 ms, up to 500 times (about five seconds), until
		// results holds count entries. It then returns the entry at count - 1, the newest one
		// awaited.
		for (int i = 0; i < 500 && results.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("callbacks", count, results.size());
		return results.get(count - 1);
	}

	private int login(CMLogin login, String user, String password) throws InterruptedException {
		login.Login("demo", user, password, "", false);
		// Awaits one result beyond those already seen, so repeated logins on one CMLogin each wait
		// for their own callback.
		return awaitResult(results.size() + 1);
	}

	@Test
	public void loginSucceedsAndStoresSession() throws Exception {
		CMLogin login = new CMLogin(loginListener);
		assertEquals(0, login(login, "alice", "alice123"));
		assertTrue(new CMGeneral().IsSidExist());
		assertEquals("alice", CMSettings.GetInstance().GetUserName());
		CMEnterpriseInfo info = new CMEnterpriseInfo();
		info.SetID("demo");
		// Filled for id demo from what the login stored.
		assertTrue(login.GetEnterpriseInfo(info));
		assertEquals("Demo Learning", info.GetTitle());
	}

	@Test
	public void wrongPasswordAndDisabledUser() throws Exception {
		CMLogin login = new CMLogin(loginListener);
		assertEquals(-10, login(login, "alice", "nope"));
		// -10 for a wrong password. carol's correct password still gives -13, the disabled-user
		// case.
		assertEquals(-13, login(login, "carol", "carol123"));
	}

	@Test
	public void offlineLoginAfterOnlineOne() throws Exception {
		CMLogin login = new CMLogin(loginListener);
		login.LoginOffline("demo", "bob", "bob123", false);
		// Offline login before any online one for bob answers 8.
		assertEquals(8, awaitResult(1));
		assertEquals(0, login(login, "bob", "bob123"));
		login.LoginOffline("demo", "bob", "wrong", false);
		// After the online login, the offline check compares passwords. "wrong" gives -10 as the
		// third result, and the right one gives 0 and leaves the core offline.
		assertEquals(-10, awaitResult(3));
		login.LoginOffline("demo", "bob", "bob123", false);
		assertEquals(0, awaitResult(4));
		assertTrue(new CMGeneral().IsOffline());
	}

	@Test
	public void topCategoriesArriveThroughListener() throws Exception {
		CMLogin login = new CMLogin(loginListener);
		assertEquals(0, login(login, "alice", "alice123"));
		CMCategory category = CMCategory.GetInstance();
		category.SetListener(new IMCommon.IMUpdateDataListener() {
			public void OnUpdateDataProgress(int percent) {}
			public void OnUpdateDataFinish(int result) { results.add(result); }
		});
		assertTrue(category.UpdateCategoryList());
		// The second result: the login's callback was the first.
		assertEquals(0, awaitResult(2));
		// Six top items. Item 1 is Courses with three children, two of them front children, and
		// item 4's second child is the survey entry with one item.
		assertEquals(6, category.GetItemCount());
		CMCategoryItem course = category.GetTopItem(1);
		assertEquals("Courses", course.GetTitle());
		assertEquals(3, course.ChildItemCount());
		assertEquals(2, course.FrontChildItemCount());
		CMCategoryItem more = category.GetTopItem(4);
		assertEquals("survey", more.GetChildItem(1).GetType());
		assertEquals(1, more.GetChildItem(1).GetItemcount());
		// The cache read and LoadFromDbs bring back the stored data, with one ad image whose URL
		// points at this server's port.
		assertTrue(category.GetCacheData());
		login.LoadFromDbs();
		assertEquals(1, login.GetImagesItemCount());
		TADImages image = new TADImages();
		assertTrue(login.GetImagesItem(0, image));
		assertTrue(image.GetImage().startsWith("http://127.0.0.1:" + port + "/"));
		assertFalse(new CMGeneral().IsOffline());
	}
}
