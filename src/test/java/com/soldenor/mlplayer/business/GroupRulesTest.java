/*
 * Tests group membership rules in the native business layer with no screens, against a
 * LearningServer run once for the class on a free port. Before each test the config is rewritten
 * to point CMSettings at that server. Requests answer asynchronously through listeners that append
 * codes to results. next pumps the main looper until exactly one more code arrives, so each
 * request must be followed by one next. login switches the signed-in user mid-test, so a single
 * test acts as dave, bob and alice in turn.
 */
package com.soldenor.mlplayer.business;

import static org.junit.Assert.assertEquals;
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
 * The group rules the chat screens rest on, through CMGroup's and TGroupInfoItem's natives against
 * the learning server replacement (seed groups: g1 "Sales team", owner alice, member bob, approval
 * required, dave's application waiting; g2 "Product club", owner bob, open).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)   // the business layer alone
public class GroupRulesTest {
	/**
	 * Static and shared by all tests: started in startServer and stopped in stopServer.
	 */
	private static LearningServer server;
	private static int port;

	private final List<Integer> results = new ArrayList<Integer>();

	private final IMCommon.IMUpdateDataListener data = new IMCommon.IMUpdateDataListener() {
		public void OnUpdateDataProgress(int percent) {}
		public void OnUpdateDataFinish(int result) { results.add(result); }
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// The natives behind CMLogin, CMGroup and TGroupInfoItem come from this library, so it is
		// loaded before any of them is used.
		System.loadLibrary("mlplayer-jni");
		server = new LearningServer(LearningServer.loadDefaultSeed());
		// Port 0 lets the server pick a free port; the returned one is written into the config
		// below.
		port = server.start(0);
	}

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Before
	public void writeConfig() throws Exception {
		File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mlplayer.cfg");
		cfg.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cfg);
		out.write(("server=127.0.0.1\nport=" + port + "\npath=/mlp\ntimeout=5\nappversion=1.0\n"
				+ "defaultEnterpriseId=demo\n").getBytes("UTF-8"));
		out.close();
		// Runs only after the file is closed, so the settings it reaches can read the new port.
		CMSettings.GetInstance();
	}

	private int next() throws InterruptedException {
		// Waits for one more result than now. It idles the main looper and sleeps 10 ms, up to 500
		// rounds (about five seconds), then asserts the count, so a missing or extra callback
		// fails here.
		int count = results.size() + 1;
		for (int i = 0; i < 500 && results.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("callbacks", count, results.size());
		return results.get(count - 1);
	}

	private void login(String user, String password) throws InterruptedException {
		new CMLogin(new IMCommon.IMLoginListener() {
			public void OnLogin(int result, int hasNewVersion) { results.add(result); }
		}).Login("demo", user, password, "", false);
		// Any code but 0 fails the test at once, before a wrong user's requests could run.
		assertEquals(0, next());
	}

	private TGroupInfoItem group(String id) {
		TGroupInfoItem g = new TGroupInfoItem();
		// Routes this item's data results into results; no simple-result listener is given.
		g.SetListener(data, null);
		g.SetID(id);
		return g;
	}

	private TGroupInfoItem detail(String id) throws InterruptedException {
		TGroupInfoItem g = group(id);
		assertTrue(g.RequestDetailInfo());
		assertEquals(0, next());
		return g;
	}

	@Test
	public void joiningNeedsApprovalByOwnerOrAdmin() throws Exception {
		login("dave", "dave123");
		assertEquals(-2, group("g1").GetIsOccupant());          // not known before the detail came
		// The occupancy codes seen below: -1 for an outsider, 0 for a member (bob), 5 for the
		// owner (alice).
		assertEquals(-1, detail("g1").GetIsOccupant());
		group("g1").RequestEnterGroup("");
		assertEquals(-20, next());                              // approval required
		group("g1").ApplyEnterGroup("please");
		assertEquals(0, next());

		login("bob", "bob123");                                 // a plain member may not decide
		assertEquals(0, detail("g1").GetIsOccupant());
		group("g1").AcceptUserApply("u4");
		// A plain member gets -33 both for accepting an applicant and for removing the owner.
		assertEquals(-33, next());
		group("g1").KickGroupOccupant("u1");
		assertEquals(-33, next());

		login("alice", "alice123");
		TGroupInfoItem g1 = detail("g1");
		assertEquals(5, g1.GetIsOccupant());
		assertEquals("Alice Wang", g1.GetOwner());
		assertEquals(2, g1.GetFlag());
		int members = g1.GetUserCount();
		group("g1").AcceptUserApply("u4");
		assertEquals(0, next());
		// The count is compared with the one read before the accept, not with a fixed number, so
		// it holds whatever the seed's size.
		assertEquals(members + 1, detail("g1").GetUserCount());
		group("g1").AcceptUserApply("u4");                     // decided already
		assertEquals(0, next());
		group("g1").KickGroupOccupant("u4");
		assertEquals(0, next());
		assertEquals(members, detail("g1").GetUserCount());
		// The invite is what lets dave's plain enter request through below, where it gave -20
		// before.
		group("g1").InviteToGroup("u4");
		assertEquals(0, next());

		login("dave", "dave123");
		assertEquals(-1, detail("g1").GetIsOccupant());
		group("g1").RequestEnterGroup("");                     // invited: no approval needed
		assertEquals(0, next());
		assertEquals(0, detail("g1").GetIsOccupant());
		group("g2").RequestEnterGroup("");                     // open: joins at once
		assertEquals(0, next());
		assertEquals(0, detail("g2").GetIsOccupant());
	}

	@Test
	public void closedAndMissingGroups() throws Exception {
		login("alice", "alice123");
		CMGroup mine = new CMGroup();
		mine.SetListener(data, new IMCommon.IMSimpleResultListener() {
			public void OnRequestFinish(int result) { results.add(result); }
		});
		mine.CreateNewGroup("Board", "Closed", "", 0);
		assertEquals(0, next());
		// A lower-case "board" is refused with -21, so the name check ignores case.
		mine.CreateNewGroup("board", "Same name", "", 2);
		assertEquals(-21, next());
		assertTrue(mine.RequestMyGroup());
		assertEquals(0, next());
		String board = null;
		// Finds the new group's id by name among alice's groups and checks that she owns it and
		// that its JID is the id followed by "@conference.".
		for (int i = 0; i < mine.size(); i++) {
			if ("Board".equals(mine.get(i).GetName())) {
				board = mine.get(i).GetID();
				assertEquals(5, mine.get(i).GetIsOccupant());
				assertTrue(mine.get(i).GetJID().startsWith(board + "@conference."));
			}
		}

		login("bob", "bob123");
		group(board).ApplyEnterGroup("");
		// On this group ApplyEnterGroup gives -24, while RequestEnterGroup gives -20, the same
		// code an approval group returns.
		assertEquals(-24, next());                              // nobody may join
		group(board).RequestEnterGroup("");
		assertEquals(-20, next());
		group("nope").RequestDetailInfo();
		assertEquals(4, next());                                // the info screen's "no such group"
		group("nope").RequestEnterGroup("");
		// An unknown id gives -26 on entering, but 4 on the detail request.
		assertEquals(-26, next());
	}
}
