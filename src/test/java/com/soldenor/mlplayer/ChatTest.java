/*
 * Tests chat and groups end to end. The app, signed in as one seed user, talks over XMPP to a
 * prosody server that startProsody starts once per class. Xmpp acts as another user's client
 * through Smack, and Api calls the learning server's HTTP actions as another device would. Before
 * each test, servers() resets the app's chat singletons. until drives everything by idling the
 * main looper and calling AppHarness.follow until a condition holds or 20 seconds pass, and
 * untilShows, screen and settle build on it. stopProsody kills the server through its pid file
 * after the last test.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.hudong.CMAdminMessageList;
import com.soldenor.mlplayer.hudong.CMAdminMessageFragment;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.hudong.CMMyGroup;
import com.soldenor.mlplayer.hudong.CMUserList;
import com.soldenor.mlplayer.hudong.XmppConnection;

/** Chat and groups over XMPP (prosody from stubs/prosody, started as start.sh starts it). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The running prosody as "host:port", shared by every test of the class; null means it is not
	 * started.
	 */
	static String xmppHost;
	/**
	 * The pid file in the data directory of the current prosody run.
	 */
	static File prosodyPid;

	@AfterClass
	public static void stopProsody() throws Exception {
		if (prosodyPid != null) {
			// The pid is read from the file and trimmed of its newline before being passed to
			// kill. Waiting for kill to finish and clearing both fields means a later class starts
			// a new server.
			new ProcessBuilder("kill", new String(java.nio.file.Files.readAllBytes(prosodyPid.toPath())).trim()).start().waitFor();
			prosodyPid = null;
			xmppHost = null;
		}
	}

	@Before
	@SuppressWarnings("unchecked")
	public void servers() throws Exception {
		AppHarness.startServers();
		AppHarness.pointAppAtServers();
		// Prosody is started only for the first test; later tests reuse it.
		if (xmppHost == null) {
			xmppHost = "127.0.0.1:" + startProsody();
		}
		((Map<String, Object>) AppHarness.seed.get("xmpp")).put("host", xmppHost);
		// the app's chat singletons outlive an app in the test JVM: a new start begins without them
		XmppConnection.getInstance().closeConnection();
		for (Class<?> c : new Class<?>[] {CMChatList.class, CMAdminMessageList.class}) {
			// Nulling the static pTHIS fields drops the lists that CMChatList and
			// CMAdminMessageList held for the previous test.
			java.lang.reflect.Field f = c.getDeclaredField("pTHIS");
			f.setAccessible(true);
			f.set(null, null);
		}
		CMMyGroup.getInstance().clear();
		CMUserList.getInstance().clear();
	}

	/** The job: bob writes, alice opens the chat from the list and answers, bob answers back. */
	@Test
	public void aliceAndBobChat() throws Exception {
		Xmpp bob = new Xmpp("bob", "bob123");
		final Activity chats = interaction("alice", "alice123", null);
		bob.send("alice", "Hi Alice");
		// Both the sender's name and the message must appear in the chat list.
		untilShows(chats, "Bob Li", "Hi Alice");

		clickRow(chats, "Bob Li");
		final Activity chat = screen(CMChatFragment.class);
		untilShows(chat, "Hi Alice");
		// Types the reply into the edit field, then taps replaycomit to send it.
		act("#edit=Hello Bob");
		act("#replaycomit");
		bob.await("Hello Bob");
		bob.send("alice", "How are you?");
		untilShows(chat, "Hi Alice", "Hello Bob", "How are you?");
		untilShows(chats, "Bob Li", "How are you?");
		bob.close();
	}


	/** A group created on its screen; a user applies to it and alice, its owner, accepts in her notices. */
	@Test
	public void groupCreatedAndApplicationAccepted() throws Exception {
		Xmpp bob = new Xmpp("bob", "bob123");
		final Activity chats = interaction("alice", "alice123", null);
		act("#rightbutton");
		act("#createGroupButton");
		// The nanoTime suffix keeps the name apart from groups made by earlier tests on the same
		// prosody, which lives for the whole class.
		final String name = "Team " + System.nanoTime() % 100000;
		act("#groupname=" + name);
		act("#groupintroduction=Made in a test");
		act("#save");
		act("OK");   // "Group created. Invite members now?"
		untilShows(chats, name, "Group " + name + " was created");   // in the groups and the notices

		Map<String, Object> g = Api.group("alice", name);
		assertEquals(2, ((Number) g.get("flag")).intValue());   // approval required, as the screen offered
		Api bobApi = new Api("bob");
		// The application is sent from the second user's own session over HTTP, and result 0 is
		// required.
		assertEquals(0, bobApi.call("groupapply", "id", g.get("id"), "reason", "Let me in").getIntValue("result"));
		untilShows(chats, "Bob Li asks to join " + name);
		clickRow(chats, "Bob Li asks to join " + name);
		Activity notices = screen(CMAdminMessageFragment.class);
		untilShows(notices, "Bob Li asks to join " + name, "Reason:Let me in");
		// The judge view in the application's row accepts it.
		clickInRow(notices, "Bob Li asks to join " + name, R.id.judge);
		bob.await(new Callable<Boolean>() {
			public Boolean call() {
				// Looks for the manager's notice numbered 201 that names this group among the
				// one-to-one messages.
				return bob.notice(201, name);   // accepted, with the key to enter
			}
		});
		untilShows(notices, "Accepted");
		assertTrue(Api.members("alice", (String) g.get("id")).contains("Bob Li"));
		bob.close();
	}

	/** A member removed by the group's owner loses the group from the list and is told why. */
	@Test
	public void kickedMemberLosesTheGroup() throws Exception {
		final String name = "Club " + System.nanoTime() % 100000;
		Api alice = new Api("alice");
		// The group is created and joined over HTTP before the member's app signs in.
		String id = alice.call("groupcreate", "name", name, "desc", "Open to all", "image", "", "flag", 1).getString("id");
		assertEquals(0, new Api("bob").call("groupenter", "id", id, "pwd", "").getIntValue("result"));
		final Activity chats = interaction("bob", "bob123", null);
		until("the group in bob's list", new Callable<Boolean>() {
			public Boolean call() {
				return groupNames().contains(name);
			}
		});
		// The owner removes userid u2 over HTTP; the member's screen must then show the removal
		// notice and lose the group.
		assertEquals(0, alice.call("groupkick", "id", id, "userid", "u2").getIntValue("result"));
		untilShows(chats, "You were removed from " + name);
		until("the group gone from bob's list", new Callable<Boolean>() {
			public Boolean call() {
				return !groupNames().contains(name);
			}
		});
		assertFalse(Api.members("alice", id).contains("Bob Li"));
	}

	/** A course shared into a group chat (the bundle CMCourseInfoFragment builds), then a picture. */
	@Test
	public void courseAndPictureSentToTheGroup() throws Exception {
		Bundle course = new Bundle();
		course.putInt("selectmode", 4);
		course.putInt("model", 0);
		course.putString("flag", "course");
		course.putString("title", "Selling basics");
		course.putString("desc", "First steps in sales");
		course.putString("image", "");
		course.putString("sid", "k1");
		final Activity share = interaction("alice", "alice123", course);
		final Xmpp bob = new Xmpp("bob", "bob123");
		// The room is joined without history, so room only records messages sent after this point.
		bob.join("g1");
		clickRow(share, "Sales team");
		android.app.Dialog confirm = AppHarness.dialog();
		((EditText) ((android.view.ViewGroup) confirm.findViewById(R.id.container)).getChildAt(0)).setText("Have a look");
		act("OK");
		bob.await(new Callable<Boolean>() {
			public Boolean call() {
				// Both the browseitem extension carrying id 'k1' and the plain note must reach the
				// room.
				return bob.groupMessage("browseitem", "id='k1'") && bob.groupMessage(null, "Have a look");
			}
		});
		until("the share screen done", new Callable<Boolean>() {
			public Boolean call() {
				return AppHarness.top() instanceof CMMainUI;   // the chat closes once the share went out
			}
		});
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());

		// The fragment is pushed inside runOnUiThread, and the following screen call idles the
		// looper until it shows.
		AppHarness.top().runOnUiThread(new Runnable() {   // chats and groups again
			public void run() {
				((CMMainUI) AppHarness.top()).PushFragmentToDetails(CMInteractiveFragment.newInstance(0, null));
			}
		});
		screen(CMInteractiveFragment.class);
		act("Groups");
		clickRow(screen(CMInteractiveFragment.class), "Sales team");
		final Activity chat = screen(CMChatFragment.class);
		untilShows(chat, "Selling basics", "First steps in sales", "Have a look");
		File picture = File.createTempFile("photo", ".jpg");
		byte[] bytes = "a picture".getBytes("UTF-8");
		java.nio.file.Files.write(picture.toPath(), bytes);
		((CMChatFragment) fragment(chat)).selectPicFinish(0, picture.getPath());   // as the gallery hands it back
		bob.await(new Callable<Boolean>() {
			public Boolean call() {
				return bob.groupMessage("imageitem", "url=");
			}
		});
		// (?s) lets .* span line breaks, and the group keeps the url attribute: "<imageitem
		// url='u'/>" yields "u". Downloading that url must return the bytes written above.
		String url = bob.groupMessageXml("imageitem").replaceAll("(?s).*url='([^']*)'.*", "$1");
		assertArrayEquals(bytes, Api.get(url));
		bob.close();
	}

	// ---------------------------------------------------------------- helpers
	/** Logs in from the launcher and opens the chats and groups (mode 1 with the share bundle), loaded. */
	static Activity interaction(String user, String password, Bundle share) throws Exception {
		CMMainUI main = (CMMainUI) AppHarness.signIn(user, password);
		// as the More page's Chat entry opens it, or a course's screen to share the course
		main.PushFragmentToDetails(CMInteractiveFragment.newInstance(share == null ? 0 : 1, share));
		Activity chats = screen(CMInteractiveFragment.class);
		until("the chats loaded", new Callable<Boolean>() {
			public Boolean call() {
				// connected and loaded (the own contact record may stay without its id: a peer's lookup
				// started meanwhile on the same CMContacts replaces the own one)
				return CMChatList.getInstance().IsRunning();
			}
		});
		settle();
		return chats;
	}

	static List<String> groupNames() {
		List<String> l = new java.util.ArrayList<String>();
		for (int i = 0; i < CMMyGroup.getInstance().size(); i++) {
			l.add(CMMyGroup.getInstance().getItem(i).GetName());
		}
		return l;
	}

	/** The learning server, as another device of a seed user sees it. */
	static class Api {
		/**
		 * The session id from login, appended to every call.
		 */
		final String sid;

		@SuppressWarnings("unchecked")
		Api(String user) throws Exception {
			String password = null;
			for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
				if (user.equals(u.get("name"))) {
					password = (String) u.get("password");
				}
			}
			// The password comes from the seed user of that name; for an unknown name it stays
			// null and is posted as the text "null".
			sid = post("login", "eid", "demo", "user", user, "pass", password, "dev", "test").getString("sid");
		}

		JSONObject call(String action, Object... kv) throws Exception {
			// copyOf pads the array with two empty slots, which receive "sid" and its value, so
			// every call ends with &sid=….
			Object[] all = java.util.Arrays.copyOf(kv, kv.length + 2);
			all[kv.length] = "sid";
			all[kv.length + 1] = sid;
			return post(action, all);
		}

		static JSONObject post(String action, Object... kv) throws Exception {
			StringBuilder q = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				// Keys go in as given and only values are URL-encoded. kv must have an even
				// length, because kv[i + 1] is read for every key: ("id", "g1", "reason", "Let me
				// in") gives id=g1&reason=Let+me+in.
				q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
			}
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
					"http://127.0.0.1:" + AppHarness.learningPort + "/mlp/" + action).openConnection();
			// setDoOutput turns the request into a POST, and the body is written before the
			// response is read.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(q.toString().getBytes("UTF-8"));
			return JSON.parseObject(new String(read(c.getInputStream()), "UTF-8"));
		}

		static byte[] get(String url) throws Exception {
			return read(new java.net.URL(url).openStream());
		}

		static byte[] read(java.io.InputStream in) throws Exception {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				b.write(buf, 0, n);
			}
			in.close();
			return b.toByteArray();
		}

		static Map<String, Object> group(String user, String name) throws Exception {
			// Each call logs in again and returns the first group with that name, or null if none
			// has it.
			for (Object g : new Api(user).call("groups").getJSONArray("items")) {
				if (name.equals(((JSONObject) g).getString("name"))) {
					return (JSONObject) g;
				}
			}
			return null;
		}

		static List<String> members(String user, String id) throws Exception {
			List<String> l = new java.util.ArrayList<String>();
			for (Object m : new Api(user).call("groupmembers", "id", id).getJSONArray("items")) {
				l.add(((JSONObject) m).getString("name"));
			}
			return l;
		}
	}

	/** Starts prosody with the seed users' accounts and the manager's, as start.sh does; its port. */
	@SuppressWarnings("unchecked")
	static int startProsody() throws Exception {
		List<String> cmd = new java.util.ArrayList<String>();
		// A fresh data directory for each run, so no accounts or rooms are left over from an
		// earlier prosody.
		File data = new File("target/prosody-test-" + System.nanoTime());
		cmd.add("bash");
		cmd.add("stubs/prosody/start.sh");
		cmd.add("0");
		cmd.add(data.getPath());
		// Every seed user, and then the manager, is passed to the script as user:password.
		for (Map<String, Object> u : (List<Map<String, Object>>) AppHarness.seed.get("users")) {
			cmd.add(u.get("name") + ":" + u.get("password"));
		}
		Map<String, Object> x = (Map<String, Object>) AppHarness.seed.get("xmpp");
		cmd.add(x.get("manager") + ":" + x.get("managerPassword"));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The \A delimiter reads the whole output as one token; this blocks until the script
		// closes its output.
		String out = new java.util.Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("prosody: " + out);
		}
		prosodyPid = new File(data, "prosody.pid");
		String[] lines = out.split("\n");
		// The last line of the script's output is the port.
		return Integer.parseInt(lines[lines.length - 1].trim());
	}

	/** Another user's XMPP client on the same server. */
	static class Xmpp {
		final XMPPTCPConnection c;
		/**
		 * One-to-one chat messages only, because of the chat type filter. Copy-on-write lists let
		 * Smack's threads add messages while the test thread iterates.
		 */
		final List<Message> got = new CopyOnWriteArrayList<Message>();
		/**
		 * Messages from rooms this client joined through join.
		 */
		final List<Message> room = new CopyOnWriteArrayList<Message>();

		@SuppressWarnings("unchecked")
		Xmpp(String user, String password) throws Exception {
			// The address is split at the last colon into host and port; the seed's domain becomes
			// the service name used in addresses.
			int colon = xmppHost.lastIndexOf(':');
			Map<String, Object> x = (Map<String, Object>) AppHarness.seed.get("xmpp");
			ConnectionConfiguration config = new ConnectionConfiguration(xmppHost.substring(0, colon),
					Integer.parseInt(xmppHost.substring(colon + 1)), (String) x.get("domain"));
			// TLS is turned off for the local server.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			c = new XMPPTCPConnection(config);
			c.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					got.add((Message) packet);
				}
			}, new MessageTypeFilter(Message.Type.chat));
			c.connect();
			c.login(user, password, "test");
		}

		void send(String to, String text) throws Exception {
			// Addressed to user@service, the same domain the app's account uses.
			Message m = new Message(to + "@" + c.getServiceName(), Message.Type.chat);
			m.setBody(text);
			c.sendPacket(m);
		}

		/** Waits for a message with this body. */
		void await(final String body) throws Exception {
			await(new Callable<Boolean>() {
				public Boolean call() {
					for (Message m : got) {
						if (body.equals(m.getBody())) {
							return true;
						}
					}
					return false;
				}
			});
		}

		void await(Callable<Boolean> condition) throws Exception {
			// The timeout message lists every message received so far.
			until("messages to " + c.getUser() + ": " + got + room, condition);
		}

		/** Whether a notice of this number about this group came from the manager. */
		boolean notice(int no, String group) {
			for (Message m : got) {
				// Both the <no> element with this number and the group's name must appear in the
				// XML of the custom_content extension.
				PacketExtension x = m.getExtension("custom_content", "xmpp:soldenor");
				if (x != null && x.toXML().toString().contains("<no>" + no + "</no>") && x.toXML().toString().contains(group)) {
					return true;
				}
			}
			return false;
		}

		/** Joins a group's room, as the app does (the own address as nick), without its history. */
		@SuppressWarnings("unchecked")
		void join(String group) throws Exception {
			// The room address is the group id at conference.<service>.
			MultiUserChat muc = new MultiUserChat(c, group + "@conference." + c.getServiceName());
			muc.addMessageListener(new PacketListener() {
				public void processPacket(Packet packet) {
					room.add((Message) packet);
				}
			});
			DiscussionHistory none = new DiscussionHistory();
			none.setMaxStanzas(0);
			// Joins with the own bare address as nick, no history and a 5000 ms timeout.
			muc.join(StringUtils.parseBareAddress(c.getUser()), null, none, 5000);
		}

		/** Whether the room brought a message with this extension (by element) holding text, or this body. */
		boolean groupMessage(String element, String text) {
			for (Message m : room) {
				// With a null element the body must equal the text exactly; otherwise the text is
				// searched for in the XML of every room extension with that element name.
				if (element == null ? text.equals(m.getBody()) : groupMessageXml(element).contains(text)) {
					return true;
				}
			}
			return false;
		}

		String groupMessageXml(String element) {
			StringBuilder b = new StringBuilder();
			for (Message m : room) {
				for (PacketExtension x : m.getExtensions()) {
					if (element.equals(x.getElementName())) {
						// Extensions are concatenated with no separator.
						b.append(x.toXML());
					}
				}
			}
			return b.toString();
		}

		void close() throws Exception {
			c.disconnect();
		}
	}

	/** Lets what the screen started (its group list, the notices that follow) come in. */
	static void settle() throws Exception {
		// Times out for a user without groups. After the groups arrive, 30 rounds of 50 ms looper
		// time plus a 50 ms sleep give follow-up notices about 1.5 s to come in.
		until("the groups", new Callable<Boolean>() {
			public Boolean call() {
				return CMMyGroup.getInstance().size() > 0;
			}
		});
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Runs the app (its looper and clock) until the condition holds. */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		// The 20 second deadline is wall-clock time. Each round advances the looper's clock by 50
		// ms, and the 20 ms sleep lets network threads progress.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			AppHarness.follow();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + "\n" + AppHarness.describe(false));
	}

	static void untilShows(final Activity a, final String... texts) throws Exception {
		try {
			until(java.util.Arrays.toString(texts), new Callable<Boolean>() {
				public Boolean call() {
					return shows(a).containsAll(java.util.Arrays.asList(texts));
				}
			});
		} catch (AssertionError e) {
			// Re-thrown with what the screen shows after the timeout, to show what appeared
			// instead.
			throw new AssertionError(e.getMessage() + "; the screen shows " + shows(a));
		}
	}

	/** The texts of the screen, with those of every row of its lists (as far as one scrolls). */
	static List<String> shows(Activity a) {
		View root = a.getWindow().getDecorView();
		List<String> out = AppHarness.texts(root);
		for (ListView l : lists(root, new java.util.ArrayList<ListView>())) {
			// Each row is built with getView(i, null, l), so rows scrolled off screen are read
			// too.
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				out.addAll(AppHarness.texts(l.getAdapter().getView(i, null, l)));
			}
		}
		return out;
	}

	/** One step of the start; fails with what the screen shows when there is nothing to act on. */
	static void act(String step) throws Exception {
		if (!AppHarness.step(step)) {
			throw new AssertionError("nothing to act on for " + step + "\n" + AppHarness.describe(false));
		}
	}

	/** The screen on top once it shows a fragment of the class. */
	static Activity screen(final Class<? extends BaseFragment> cls) throws Exception {
		until("a screen with " + cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// The top activity must be a FragmentActivity before fragment casts it.
				return AppHarness.top() instanceof FragmentActivity && cls.isInstance(fragment(AppHarness.top()));
			}
		});
		return AppHarness.top();
	}

	/** Clicks the list row that shows text, as its list clicks it. */
	static void clickRow(Activity a, String text) throws Exception {
		for (ListView l : lists(a.getWindow().getDecorView(), new java.util.ArrayList<ListView>())) {
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				View row = l.getAdapter().getView(i, null, l);
				if (AppHarness.texts(row).contains(text)) {
					// performItemClick calls the list's item click listener, as a tap would, with
					// the adapter's id for the row.
					l.performItemClick(row, i, l.getAdapter().getItemId(i));
					AppHarness.settle();
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text + ": " + shows(a));
	}

	private static List<ListView> lists(View v, List<ListView> out) {
		// Searches depth-first and keeps only shown lists, so lists on hidden pages cannot match.
		if (v instanceof ListView && v.isShown()) {
			out.add((ListView) v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				lists(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Clicks the view id in the list row that shows text. */
	static void clickInRow(Activity a, String text, int id) throws Exception {
		for (ListView l : lists(a.getWindow().getDecorView(), new java.util.ArrayList<ListView>())) {
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				View row = l.getAdapter().getView(i, null, l);
				if (AppHarness.texts(row).contains(text)) {
					// The click lands on a freshly built row view rather than the one on screen,
					// so it reaches the app only through listeners that getView attaches.
					row.findViewById(id).performClick();
					AppHarness.settle();
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text + ": " + shows(a));
	}

	static BaseFragment fragment(Activity a) {
		// Returns the first BaseFragment in the activity's support fragment manager, or null when
		// there is none.
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (f instanceof BaseFragment) {
				return (BaseFragment) f;
			}
		}
		return null;
	}
}
