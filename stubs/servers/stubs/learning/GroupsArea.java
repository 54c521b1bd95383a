/*
 * The learning server replacement's chat groups (hudong: CMGroup, TGroupInfoItem, CMContacts'
 * occupants, CMMessage's picture upload), with the group rules of the app: an owner, admins and
 * members, and a join flag (0 nobody may join, 1 anyone joins at once, 2 joining needs an
 * owner's or admin's approval of an application). Groups live under the seed's "groups" key.
 *
 * Each group is a room on the XMPP server (seed "xmpp": host, domain, manager and its
 * managerPassword; the room is <id>@conference.<domain>). The server signs in there as the manager
 * account, owns the rooms, keeps them members-only with the group's members as members, and sends
 * the notices of group events as the manager's messages carrying the app's custom_content element
 * (no: 100 invitation, 101 application, 200 created, 201 application accepted (with the key that
 * lets the applicant enter), 202 refused, 203 removed, 204 made admin, 205 left, 206 admin
 * removed, 207 disbanded). Messages to someone offline wait on the XMPP server.
 */
package stubs.learning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

class GroupsArea implements LearningServer.Area {
	// IMCommon.TResult codes of the group rules
	static final int NOTHING = 4, PARAMS = -8, JOIN_ERROR = -20, CREATE_ERROR = -21, APPLY_ERROR = -24,
			NO_GROUP = -26, NOT_BELONG = -33;
	// Powers (TGroupInfoItem.GetIsOccupant, TContactsItem.GetIsManager of the members)
	static final int OUTSIDER = -1, MEMBER = 0, ADMIN = 2, OWNER = 5;

	private final LearningServer server;
	private XMPPTCPConnection xmpp;
	private String xmppHost = "";

	GroupsArea(LearningServer server) {
		this.server = server;
	}

	@Override
	public synchronized boolean answer(String action, LearningServer.Session s, Map<String, String> p, byte[] body,
			String base, Map<String, Object> out) {
		Map<String, Object> u = s.user;
		if (action.equals("chatpic")) {     // a chat picture: stored, its URL and the thumbnail's
			if (body.length == 0) { out.put("result", PARAMS); return true; }
			String name = "chat_" + u.get("id") + "_" + UUID.randomUUID() + "." + ext(p);
			server.files.put(name, body);
			out.put("url", base + "/file/" + name);
			out.put("thumburl", base + "/file/" + name);
			return true;
		}
		if (!action.startsWith("group")) return false;
		online();
		String uid = LearningServer.str(u.get("id"));
		if (action.equals("groups") || action.equals("groupsearch")) {
			String key = LearningServer.str(p.get("key")).toLowerCase();
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : groups()) {
				if (!u.get("eid").equals(g.get("eid"))) continue;
				if (action.equals("groups") ? power(g, uid) == OUTSIDER
						: key.isEmpty() || !LearningServer.str(g.get("name")).toLowerCase().contains(key)) continue;
				l.add(row(g, uid, base));
			}
			out.put("items", l);
			return true;
		}
		if (action.equals("groupcreate")) {
			String name = LearningServer.str(p.get("name")).trim();
			int flag = LearningServer.parseInt(LearningServer.str(p.get("flag")));
			if (name.isEmpty() || flag < 0 || flag > 2) { out.put("result", PARAMS); return true; }
			for (Map<String, Object> g : groups())
				if (u.get("eid").equals(g.get("eid")) && name.equalsIgnoreCase(LearningServer.str(g.get("name")))) {
					out.put("result", CREATE_ERROR);
					return true;
				}
			Map<String, Object> g = new LinkedHashMap<String, Object>();
			int n = groups().size() + 1;
			while (group("g" + n) != null) n++;
			g.put("id", "g" + n);
			g.put("eid", u.get("eid"));
			g.put("name", name);
			g.put("desc", LearningServer.str(p.get("desc")));
			if (!LearningServer.str(p.get("image")).isEmpty()) g.put("icon", p.get("image"));
			g.put("flag", flag);
			g.put("number", String.valueOf(10000 + n));
			g.put("owner", uid);
			g.put("admins", new ArrayList<Object>());
			g.put("members", list(uid));
			if (!room(g, true)) { out.put("result", CREATE_ERROR); return true; }
			groups().add(g);
			notice(uid, 200, g, null, null);
			out.put("id", g.get("id"));
			out.put("jid", jid(g));
			return true;
		}
		Map<String, Object> g = group(p.get("id"));
		if (g == null || !u.get("eid").equals(g.get("eid"))) {
			out.put("result", action.equals("groupinfo") ? NOTHING : NO_GROUP);
			return true;
		}
		int power = power(g, uid);
		String other = LearningServer.str(p.get("userid"));
		if (action.equals("groupinfo")) out.putAll(row(g, uid, base));
		else if (action.equals("groupmembers")) {
			List<Object> l = new ArrayList<Object>();
			for (Object m : ids(g, "members")) {
				Map<String, String> q = new LinkedHashMap<String, String>();
				q.put("key", String.valueOf(m));
				for (Object c : server.contacts(u, q, base)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> row = (Map<String, Object>) c;
					row.put("ismanager", power(g, String.valueOf(m)));
					l.add(row);
				}
			}
			out.put("items", l);
		} else if (action.equals("groupenter")) {
			if (power != OUTSIDER) return true;
			Map<String, Object> keys = LearningServer.map(g.get("keys"));
			boolean key = !LearningServer.str(p.get("pwd")).isEmpty() && LearningServer.str(p.get("pwd")).equals(keys.get(uid));
			if (LearningServer.num(g.get("flag")) != 1 && !ids(g, "invites").contains(uid) && !key) {
				out.put("result", JOIN_ERROR);
				return true;
			}
			ids(g, "invites").remove(uid);
			keys.remove(uid);
			addMember(g, uid);
		} else if (action.equals("groupapply")) {
			int flag = LearningServer.num(g.get("flag"));
			if (power != OUTSIDER || flag == 0) { out.put("result", APPLY_ERROR); return true; }
			if (flag == 1) { addMember(g, uid); return true; }
			List<Map<String, Object>> apps = LearningServer.list(g.get("applications"));
			apps.removeIf(a -> uid.equals(a.get("user")));
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("user", uid);
			a.put("reason", LearningServer.str(p.get("reason")));
			apps.add(a);
			g.put("applications", apps);
			sendApplication(g, a);
		} else if (action.equals("groupaccept") || action.equals("grouprefuse")) {
			if (power < ADMIN) { out.put("result", NOT_BELONG); return true; }
			List<Map<String, Object>> apps = LearningServer.list(g.get("applications"));
			if (!apps.removeIf(a -> other.equals(a.get("user")))) {
				out.put("result", power(g, other) == OUTSIDER ? APPLY_ERROR : 0);
				return true;
			}
			if (action.equals("grouprefuse")) { notice(other, 202, g, null, LearningServer.str(p.get("reason"))); return true; }
			String key = UUID.randomUUID().toString();
			Map<String, Object> keys = LearningServer.map(g.get("keys"));
			keys.put(other, key);
			g.put("keys", keys);
			addMember(g, other);
			notice(other, 201, g, key, null);
		} else if (action.equals("groupinvite")) {
			if (power < ADMIN) { out.put("result", NOT_BELONG); return true; }
			for (String v : LearningServer.str(p.get("users")).split(",")) {
				v = v.trim();
				if (v.isEmpty() || power(g, v) != OUTSIDER || user(v) == null || !u.get("eid").equals(user(v).get("eid"))) continue;
				if (!ids(g, "invites").contains(v)) ids(g, "invites").add(v);
				invite(g, v, u);
			}
		} else if (action.equals("groupkick")) {
			int target = power(g, other);
			if (target == OUTSIDER) { out.put("result", PARAMS); return true; }
			if (power < ADMIN || target >= power) { out.put("result", NOT_BELONG); return true; }
			removeMember(g, other);
			notice(other, 203, g, null, null);
		} else if (action.equals("groupexit")) {
			if (power == OUTSIDER || power == OWNER) { out.put("result", NOT_BELONG); return true; }
			removeMember(g, uid);
			for (Object m : managers(g)) {
				Map<String, Object> o = notify(g, null);
				o.put("no", 205);
				o.put("from", u.get("fullname"));
				send(String.valueOf(m), o);
			}
		} else if (action.equals("groupdisband")) {
			if (power != OWNER) { out.put("result", NOT_BELONG); return true; }
			groups().remove(g);
			destroyRoom(g);
			for (Object m : ids(g, "members")) if (!uid.equals(m)) notice(String.valueOf(m), 207, g, null, null);
		} else if (action.equals("groupadmin")) {
			boolean set = "1".equals(p.get("set"));
			int target = power(g, other);
			if (power != OWNER || target == OUTSIDER || target == OWNER) { out.put("result", NOT_BELONG); return true; }
			ids(g, "admins").remove(other);
			if (set) ids(g, "admins").add(other);
			notice(other, set ? 204 : 206, g, null, null);
		} else if (action.equals("groupupdate")) {
			if (power < ADMIN) { out.put("result", NOT_BELONG); return true; }
			String name = p.containsKey("name") ? p.get("name").trim() : null;
			int flag = p.containsKey("flag") ? LearningServer.parseInt(p.get("flag")) : LearningServer.num(g.get("flag"));
			if (name != null && name.isEmpty() || flag < 0 || flag > 2) { out.put("result", PARAMS); return true; }
			if (name != null) g.put("name", name);
			if (p.containsKey("desc")) g.put("desc", p.get("desc"));
			g.put("flag", flag);
			room(g, false);
		} else if (action.equals("grouphead")) {
			if (power < ADMIN) { out.put("result", NOT_BELONG); return true; }
			if (body.length == 0) { out.put("result", PARAMS); return true; }
			String name = "group_" + g.get("id") + "_" + System.currentTimeMillis() + "." + ext(p);
			server.files.put(name, body);
			g.put("icon", base + "/file/" + name);
			out.put("icon", g.get("icon"));
		} else out.put("result", PARAMS);
		return true;
	}

	// ---------------------------------------------------------------- the rules' data
	private List<Map<String, Object>> groups() {
		if (!(server.seed.get("groups") instanceof List)) server.seed.put("groups", new ArrayList<Object>());
		return LearningServer.list(server.seed.get("groups"));
	}

	private Map<String, Object> group(String id) {
		for (Map<String, Object> g : groups()) if (g.get("id").equals(id)) return g;
		return null;
	}

	private Map<String, Object> user(String id) {
		for (Map<String, Object> x : LearningServer.list(server.seed.get("users"))) if (x.get("id").equals(id)) return x;
		return null;
	}

	/** The list under key, created if missing, so it can be changed in place. */
	@SuppressWarnings("unchecked")
	private static List<Object> ids(Map<String, Object> g, String key) {
		if (!(g.get(key) instanceof List)) g.put(key, new ArrayList<Object>());
		return (List<Object>) g.get(key);
	}

	private static List<Object> list(Object... v) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : v) l.add(o);
		return l;
	}

	static int power(Map<String, Object> g, String uid) {
		if (uid.equals(g.get("owner"))) return OWNER;
		if (ids(g, "admins").contains(uid)) return ADMIN;
		return ids(g, "members").contains(uid) ? MEMBER : OUTSIDER;
	}

	private static List<Object> managers(Map<String, Object> g) {
		List<Object> l = list(g.get("owner"));
		l.addAll(ids(g, "admins"));
		return l;
	}

	private static String ext(Map<String, String> p) {
		return p.containsKey("ext") ? p.get("ext").replaceAll("[^A-Za-z0-9]", "") : "jpg";
	}

	private String domain() { return LearningServer.str(LearningServer.map(server.seed.get("xmpp")).get("domain")); }

	private String jid(Map<String, Object> g) { return g.get("id") + "@conference." + domain(); }

	private String userJid(String uid) {
		Map<String, Object> x = user(uid);
		return x == null ? null : x.get("name") + "@" + domain();
	}

	private Map<String, Object> row(Map<String, Object> g, String uid, String base) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		Map<String, Object> owner = user(LearningServer.str(g.get("owner")));
		o.put("id", g.get("id"));
		o.put("jid", jid(g));
		o.put("name", g.get("name"));
		o.put("description", g.get("desc"));
		o.put("iconurl", g.containsKey("icon") ? g.get("icon") : LearningServer.img(base, LearningServer.str(g.get("name"))));
		o.put("flag", LearningServer.num(g.get("flag")));
		o.put("owner", owner == null ? "" : owner.get("fullname"));
		o.put("ownerid", g.get("owner"));
		o.put("roomnumber", g.get("number"));
		o.put("usercount", ids(g, "members").size());
		o.put("isoccupant", power(g, uid));
		o.put("pwd", "");
		return o;
	}

	private void addMember(Map<String, Object> g, String uid) {
		if (!ids(g, "members").contains(uid)) ids(g, "members").add(uid);
		affiliation(g, uid, true);
	}

	private void removeMember(Map<String, Object> g, String uid) {
		ids(g, "members").remove(uid);
		ids(g, "admins").remove(uid);
		affiliation(g, uid, false);
	}

	// ---------------------------------------------------------------- the XMPP side
	/** Signs in as the manager when the seed names a server; the rooms and waiting notices follow. */
	private void online() {
		Map<String, Object> xc = LearningServer.map(server.seed.get("xmpp"));
		String host = LearningServer.str(xc.get("host"));
		if (xmpp != null && xmpp.isAuthenticated() && host.equals(xmppHost)) return;
		if (xmpp != null) {
			try { xmpp.disconnect(); } catch (Exception e) { }
			xmpp = null;
		}
		int colon = host.lastIndexOf(':');
		ConnectionConfiguration config = new ConnectionConfiguration(colon < 0 ? host : host.substring(0, colon),
				colon < 0 ? 5222 : LearningServer.parseInt(host.substring(colon + 1)), domain());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		try {
			c.connect();
			c.login(LearningServer.str(xc.get("manager")), LearningServer.str(xc.get("managerPassword")), "learning");
		} catch (Exception e) {
			if (!host.equals(xmppHost)) System.err.println("groups: no XMPP server at " + host + ": " + e);
			xmppHost = host;   // tried again at the next group action, told once
			return;
		}
		xmpp = c;
		xmppHost = host;
		for (Map<String, Object> g : groups()) {   // the rooms, and the notices waiting since the seed
			room(g, true);
			for (Map<String, Object> a : LearningServer.list(g.get("applications"))) sendApplication(g, a);
			for (Object v : ids(g, "invites")) invite(g, String.valueOf(v), user(LearningServer.str(g.get("owner"))));
		}
	}

	/**
	 * Makes sure the group's room exists, owned by the manager, members-only, with the group's name,
	 * description and members; false when that fails. Without an XMPP server the rooms wait for it.
	 */
	private boolean room(Map<String, Object> g, boolean members) {
		if (xmpp == null) return true;
		MultiUserChat muc = new MultiUserChat(xmpp, jid(g));
		try {
			try {
				muc.create(LearningServer.str(LearningServer.map(server.seed.get("xmpp")).get("manager")));
			} catch (Exception e) {
				// the room is there already (it stays when its occupants leave)
			}
			Form form = muc.getConfigurationForm().createAnswerForm();
			answer(form, "muc#roomconfig_roomname", g.get("name"));
			answer(form, "muc#roomconfig_roomdesc", g.get("desc"));
			answer(form, "muc#roomconfig_persistentroom", Boolean.TRUE);
			answer(form, "muc#roomconfig_membersonly", Boolean.TRUE);
			muc.sendConfigurationForm(form);
			if (muc.isJoined()) muc.leave();
			if (members) {
				List<String> want = new ArrayList<String>();
				for (Object m : ids(g, "members")) want.add(userJid(String.valueOf(m)));
				for (Affiliate a : muc.getMembers())
					if (!want.contains(a.getJid())) muc.revokeMembership(a.getJid());
				for (String j : want) muc.grantMembership(j);   // one at a time: prosody takes one item a request
			}
			return true;
		} catch (Exception e) {
			System.err.println("groups: room " + jid(g) + ": " + e);
			return false;
		}
	}

	private static void answer(Form form, String field, Object value) {
		if (form.getField(field) == null) return;
		if (value instanceof Boolean) form.setAnswer(field, (Boolean) value);
		else form.setAnswer(field, LearningServer.str(value));
	}

	private void affiliation(Map<String, Object> g, String uid, boolean member) {
		if (xmpp == null || userJid(uid) == null) return;
		try {
			MultiUserChat muc = new MultiUserChat(xmpp, jid(g));
			if (member) muc.grantMembership(userJid(uid));
			else muc.revokeMembership(userJid(uid));
		} catch (Exception e) {
			System.err.println("groups: membership in " + jid(g) + ": " + e);
		}
	}

	private void destroyRoom(Map<String, Object> g) {
		if (xmpp == null) return;
		try {
			new MultiUserChat(xmpp, jid(g)).destroy(LearningServer.str(g.get("name")), null);
		} catch (Exception e) {
			System.err.println("groups: destroy " + jid(g) + ": " + e);
		}
	}

	/** The room part of a notice (and its key, for 201). */
	private Map<String, Object> notify(Map<String, Object> g, String key) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", g.get("id"));
		o.put("jid", jid(g));
		o.put("name", g.get("name"));
		o.put("pwd", "");
		if (key != null) o.put("key", key);
		return o;
	}

	private void notice(String uid, int no, Map<String, Object> g, String key, String content) {
		Map<String, Object> o = notify(g, key);
		o.put("no", no);
		if (content != null) o.put("content", content);
		send(uid, o);
	}

	private void invite(Map<String, Object> g, String uid, Map<String, Object> from) {
		Map<String, Object> o = notify(g, null);
		o.put("no", 100);
		o.put("from", from == null ? "" : from.get("fullname"));
		send(uid, o);
	}

	private void sendApplication(Map<String, Object> g, Map<String, Object> a) {
		Map<String, Object> from = user(LearningServer.str(a.get("user")));
		if (from == null) return;
		for (Object m : managers(g)) {
			Map<String, Object> o = notify(g, null);
			o.put("no", 101);
			o.put("from", from.get("fullname"));
			o.put("fromid", from.get("id"));
			o.put("content", a.get("reason"));
			send(String.valueOf(m), o);
		}
	}

	/** Sends the notice o (no, from, fromid, content and the room's id, jid, name, pwd, key) to the user. */
	private void send(String uid, Map<String, Object> o) {
		String to = userJid(uid);
		if (xmpp == null || to == null) return;
		int no = LearningServer.num(o.get("no"));
		String kind = no == 100 ? "invite" : no == 101 ? "apply" : "notify";
		final StringBuilder x = new StringBuilder("<custom_content xmlns=\"xmpp:soldenor\"><no>").append(no).append("</no><")
				.append(kind);
		for (String k : new String[] {"from", "fromid"}) if (o.containsKey(k)) attr(x, k, o.get(k));
		x.append("><room");
		for (String k : new String[] {"id", "jid", "name", "pwd", "key"}) if (o.containsKey(k)) attr(x, k, o.get(k));
		x.append("/>");
		if (o.containsKey("content")) x.append("<content>").append(StringUtils.escapeForXML(LearningServer.str(o.get("content")))).append("</content>");
		x.append("</").append(kind).append("></custom_content>");
		Message m = new Message(to, Message.Type.chat);
		m.addExtension(new PacketExtension() {
			public String getElementName() { return "custom_content"; }
			public String getNamespace() { return "xmpp:soldenor"; }
			public CharSequence toXML() { return x; }
		});
		try {
			xmpp.sendPacket(m);
		} catch (Exception e) {
			System.err.println("groups: notice to " + to + ": " + e);
		}
	}

	private static void attr(StringBuilder x, String k, Object v) {
		x.append(' ').append(k).append("=\"").append(StringUtils.escapeForXML(LearningServer.str(v))).append('"');
	}
}
