/*
 * Stands in for the learning server that the app's native core (libmlplayer-jni) talks to.
 * A replacement with real rules over the data of a seed file (seed.json beside this file), kept
 * in memory while it runs.
 *
 * Run: java stubs.learning.LearningServer <port|0> [seed.json]   (prints the port it took)
 *
 * Protocol (core <-> server):
 *  - Every call is POST <path>/<action> (path from mlplayer.cfg "path", default /mlp), HTTP/1.0,
 *    parameters form-urlencoded in the body; uploads send the file as the body
 *    (application/octet-stream) with the parameters in the query string.
 *  - After login the core adds "sid" (the session id the login returned) to every call.
 *  - Every answer is a JSON object with "result", an IMCommon.TResult code: 0 success,
 *    -4 unknown/ended session, -8 bad parameters, -10 wrong user or password, -12 user in use
 *    (single-session user logged in on another device), -13 user disabled.
 *  - Actions:
 *    login      eid, user, pass, mode=password|sso (sso: uid = user name, token set), dev, plat, ver
 *               -> sid, user{id,name,fullname}, enterprise{id,title,slogan},
 *                  xmpp{host,jid,pwd,manager}, ads[{image}], hasNewVersion (ver older than seed's),
 *               updateurl (the newer package under /file/, "" when none)
 *    logout     sid -> ends the session
 *    enterprise eid -> id, title, slogan
 *    categories -> items[{id,title,type,itemcount,front,children[...]}]; itemcount of exam/survey/
 *                  train_signin entries = the user's undone count
 *    homepage   -> hasmsg (unread messages), items[{flag:banner|category|grid|list,title,items[...]}]
 *    myinfo     -> fullname, credit, headimage, title (level), value, currentminvalue, nextvalue,
 *                  studyrecord (learning records), positioncoursecount, detailurl (honour page),
 *                  rankurl, zburl (Z-coin page)
 *    undone     -> items[{type,count}] for exam, survey, train_signin
 *    uphead     ext (body = image) -> headimage (URL under /file/)
 *    browse     flag=course|news, category (id, "" = all of the flag), mode=order|recommend|train|position|mark,
 *               order=all|view|star|like (most recent, most viewed, best rated, most liked first),
 *               page, size -> total, items[{id,title,brief,description,image,largeimage,flag,type,model
 *               (0 course, 1 courseware/news),url,pubdate,pv,vc,commentcount,enablecomment,
 *               enablerating,enabledownload,isheaditem,thumbs,avgstar,commonstar}], head[...] (page 1 only: banner entries);
 *               recommend = banner entries and those of the user's position first, position = the
 *               courses of the user's position, train = the courses of the user's training classes
 *               (category: of that class), mark = the courses carrying the tag "mark"; pv = likes,
 *               vc = views, news type text/html
 *    courseinfo id -> class{browse row + israted, mystar, exerciseid, coursewarecount}, items[coursewares:
 *               {id,title,type,model 1,url,setid,orientation,vc,pv,israted,islearned,commentcount}];
 *               counts a view; -17 a course of another enterprise
 *    like       id (course, news or courseware) -> pv (the new like count); -14 liked before
 *    star       id (course), star 1..5 -> avgstar; -39 rated before
 *    comments   flag, id, cw (courseware id or ""), page, size -> total, items[{id,username,fullname,
 *               department,headimage,comment,datetime,pv,isliked,reply,children[first two replies]}] newest first
 *    comment    flag, id, cw, text -> id; the commented content's (or courseware's) commentcount goes up
 *    commentlike id (comment) -> pv; -14 liked before
 *    replies    id (comment), page, size -> total, items[{id,username,fullname,headimage,comment,datetime}]
 *    reply      id (comment), text -> id
 *    coursecategories flag, id (category) -> items[{id,title,flag,hasleaf}]: the level below it
 *    content    flag, id -> items[the course, news or courseware] (none when it is not the user's)
 *    moacontacts -> items[{name:Contacts|Groups, children[{id,name,image,flag 0 contact|1 group}]}]
 *    moasend    to, groups (id lists), title, image, text, url, extra -> count of recipients; -8 unknown one
 *    sharesns   title, content, url, timeline -> the share to YiXin is recorded
 *    exams      category ("" = all; or a training class's id), id ("" = all) -> items[{id,title,desc,category,pubdate,duration
 *               (minutes),questioncount,fullmark,passmark,requirecount (attempts),usercompletecount
 *               (the user's attempts),iscomplete (passed or out of attempts),testscores (last score),
 *               completetime,currindex,remaintime (seconds left of the attempt),viewanswer,isfromzx,
 *               rankurl}] of the user's exams (ExamArea.java)
 *    exam_start id -> remaintime, items[{id,type (1 single, 2 multiple, 3 true/false, 4 fill-in),
 *               question,children[{id,text}]}]; starts the attempt's time; -34 no attempt left
 *    exam_commit id, answers ({question id: option letters or text}) -> score, pass; -34 no attempt left
 *    exam_review id -> items[... with rightanswer,description,myanswer,wrong] of the last commit;
 *               -17 the exam shows no answers
 *    exercise_questions id -> items[... with rightanswer,description]; -17 another enterprise's
 *    exercise_save id, done, curindex -> keeps the user's progress
 *    contacts   jid (or key: user id/name) -> items[{id,name,jid,dep,org,
 *               position,sex,email,icon,ismanager,mobilenumber,phonenumber}] of the user's enterprise
 *    exercises  category (or a training class's id), id ("" = all) -> items[{id,title,desc,category,pubdate,questioncount,
 *               usercompletecount,uncompletecount,curindex}] of the enterprise's exercises with the
 *               user's progress; -17 (id) another enterprise's
 *    recent     page, size -> total, items[browse rows + laststudydate]: the courses (courseinfo, GET
 *               page/course|courseware?id=&sid=) and news (page/news) the user opened, newest first
 *    feedback   content, contact -> stored (-8 without content)
 *    update     ver -> version, url (the package under /file/) when the seed's appVersion is newer, else 4
 *    retrievepass (no sid) account, eid -> msg: the password goes to the user's mail; -10 unknown user
 *    Q&A (QaArea.java), questions of the user's enterprise:
 *    qacategories -> items[{id,title,questioncount,children[...]}]
 *    qalist     mode=new|hot (most answered, then most viewed)|mine|answered|followed|category (category,
 *               all=1: with its subcategories)|id (id)|search (key, category; counted for the hot keys),
 *               page, size -> total,
 *               items[{id,question,questioner_username,questioner_fullname,questioner_icon,qcategoryid,
 *               qcategorytitle,pubdate,value,answercount,pv (followers),vc (views),attention (1: the user
 *               follows),isresolved,isanonymity,pic_url,thumburl}] (an anonymous asker shows to others as
 *               "anonymous"), newest first
 *    qadetail   id -> best{id,answer,answerer_username,answerer_fullname,answerer_icon,pubdate,pv (likes),
 *               isliked,answerflag,pic_url,thumburl} (when chosen), items[the other answers]; counts a view
 *    qaask      category, anonymous, value (reward, at most the user's credit, which it is taken from),
 *               text, experts (ids), ext (body = picture) -> id
 *    qaanswer   id, anonymous, text, ext (body = picture) -> id
 *    qafollow   id -> attention (1 now following, 0 unfollowed), pv
 *    qalike     id, answer -> pv; -14 when the user liked it already
 *    qabest     id, answer -> -33 unless the user asked the question, -14 when chosen already; the reward
 *               goes to the answerer's credit
 *    hotkeys    -> qa[the eight keys searched most often in the enterprise's Q&A], course[...], news[...] (the same
 *               for its courses, news), items[{id (the key it searches),title,type (1 a course category,
 *               2 an ability: a course tag),flag}] (SearchArea.java: course, news, items)
 *    search     flag=course|news|all, key, category (id or title, "" = any), page, size -> total, items[browse rows]
 *               of the enterprise's courses and news whose title, brief, tags or category title hold the key,
 *               newest first; page 1 counts the key for the hot keys of each kind searched; -8 an empty key
 *    surveys    id ("" = all) -> items[{id,title,desc,expiredate,invitecount,completecount}] of the
 *               user's open surveys (id: the survey of that id, or those of that training class)
 *    survey     id -> id, title, items[{id,type (1 single, 2 multiple, 3 true/false, 4 text),category,
 *               question,children[{id,text}]}] of an open survey of the user (else -8)
 *    surveycommit id, answers (JSON [{id,options[index...]} or {id,text}], every question answered,
 *               else -8; -14 when committed before) -> the server keeps the answers, the survey closes
 *    challenges -> items[{id,title,brief,image,number (levels)}] of the user's enterprise
 *    challengelevels id -> items[{title,children[{id,title,image,briefurl,grade}]}]: the map's sections
 *               and levels; grade -1 closed (the level before it not passed), else the best grade 0-3
 *    challengeexam id (level) -> items[{id,title,brief,image,children[{id,type,question,
 *               children[{text}]}]}]: the pages of an open level (closed: -8)
 *    challengecommit id (level), answers (JSON [[option index...] per question]) -> grade (0 below
 *               the pass mark, 1-3), score, right, total, rights[1|0...]; keeps the best grade and score
 *    challengerank id -> items[{id,name,department,integral (sum of best scores),pv (likes),isliked,
 *               rank}] of the users who played, best first; myrank (0 = not ranked), shareurl
 *    challengelike id, target (user id of a rank entry) -> like once (-14 when liked before)
 *    chatpic    ext (body = image) -> url, thumburl (URLs under /file/)
 *    groups     -> items[{id,jid,name,description,iconurl,flag,owner,ownerid,roomnumber,usercount,
 *                  isoccupant,pwd}] of the user's chat groups (GroupsArea: rules, rooms, notices);
 *                  isoccupant is the user's power: 5 owner, 2 admin, 0 member, -1 none;
 *                  flag: 0 nobody may join, 1 anyone joins, 2 joining needs an approved application
 *    groupsearch key -> items[...] as groups, of the enterprise's groups whose name holds key
 *    groupcreate name, desc, image, flag -> id, jid (the room); the creator owns the group
 *    groupinfo  id -> one row as groups (result 4: no such group)
 *    groupmembers id -> items[...] as contacts, ismanager = the member's power
 *    groupenter id, pwd (the key of an accepted application) -> joins an open group, one the user
 *               was invited to, or one whose application was accepted (-20 otherwise)
 *    groupapply id, reason -> application to the owner and admins (-24: closed or already in)
 *    groupaccept/grouprefuse id, userid (, reason) -> decides an application (owner, admins)
 *    groupinvite id, users (ids, comma-separated) -> invitations (owner, admins)
 *    groupkick  id, userid -> removes a member of lower power
 *    groupexit  id; groupdisband id (owner); groupadmin id, userid, set=1|0 (owner)
 *    groupupdate id, name | desc | flag; grouphead id, ext (body = image) -> icon (owner, admins)
 *    (group actions on a missing group: -26; without the power: -33)
 *    upload     (multipart/form-data body, sid in the query string) -> files[{field,name,size,url}]:
 *               each file part stored and served under /file/ (-8 when the body holds no file)
 *    Training (TrainingArea.java; page, size on the lists -> total, items; item actions -> item{...};
 *    -26 unknown or of another enterprise, -33 not the user's):
 *    trainapplies    flag=noapply|applied|over -> enrolment offers open to the user's position
 *                    [{id,trainid,title,desc,address,traintime,applytime,applyaddress ("ids|names"),
 *                    planperson,appliednum,flag,enableapply (1 full),choosedaddressid,appliedtime,
 *                    ispass (0 in review, 1 approved, 2 refused),enablecancelapply}]
 *    trainapply      id -> item
 *    trainapplyjoin  id, address -> -32 cancelled, -14 applied before, -30/-31 before/after the apply
 *                    window, -34 no places left, -8 unknown address; approved at once unless the offer
 *                    is audited, and the user then joins the class
 *    trainapplycancel id -> -8 not applied, -31 window over; leaves the class again
 *    trainsignins    flag=nosignin|signin -> sign-ins of the user's classes
 *                    [{id,trainid,title,address,time,mode (1 by QR only),flag,signinnum,signintime}]
 *    trainsignin     id -> item
 *    trainsigninjoin id -> -32 cancelled, -14 signed before, -30/-31 before/after the sign-in window
 *    mytrains        -> the user's classes [{id,title,desc,icon,address,traintime,trainnumber,usercount,
 *                    tablist ("titles|types"),roomid,roomjid,roompwd}]
 *    mytrain         id -> item
 *    trainmembers    id -> the class's members as contacts rows (ismanager 2: the class's managers)
 *    shake      -> items[browse rows]: up to 3 courses of the user's enterprise picked at random (ShakeArea.java)
 *    broadcasts -> items[{id,title,description (with its times),image,url,state (0 live, 1 not started, 2 over)}]:
 *               the broadcasts the user may watch, live first, then the next to start, then the latest
 *               to have ended (BroadcastArea.java)
 *    broadcast  id -> items[{id,title,image,url,flag,statue (1 live now, else 0)}]; 4 unknown id, -17 when
 *               the user's position may not watch it
 *    messagecats type (0 system, 1 pushed) -> items[{id (the flag),title,newcount (unread)}]: the categories
 *               holding messages to the user (MessageArea.java)
 *    messages   flag, type -> items[{id,flag,aboutid,title,type}], newest first; they are read from then on
 *    people     key, page, size -> total, items[contacts rows + mobilenumber, phonenumber]: the enterprise's
 *               address book, by name, those whose name, pinyin (or initials) or department holds the key;
 *               -8 for an empty key (PeopleArea.java)
 *    Courseware (CoursewareArea.java):
 *    cwfiles    id (courseware) -> entry (the entry page's path), items[{path,url,size}]: the files of its
 *               package for download (a page with its style sheet, a SCORM course's imsmanifest.xml,
 *               or one media file); -17 another enterprise's
 *    wetool     -> version, size (MB), url: the WE courseware tool's package
 *    New content (NewContentArea.java; rows carry itemtype: 1 course, 2 news, 3 exam, 4 exercise,
 *    5 survey, 6 question, with the fields of their lists and description, type):
 *    newcontent  since ("" = the user's newContentSince) -> items published after it (courses, news,
 *                the user's exams, exercises, the user's surveys; newest first by type),
 *                since (the newest date among them, for the next check)
 *    pushcontent cmdtype=course|news|exam|survey|qa, cmdkeys (id) -> items[the one the user may see]
 *                ([] when none; -8 another cmdtype)
 *  - GET <path>/img/<text>.png renders a picture of the text; GET <path>/file/<name> serves uploads,
 *    packages and the video, audio and Flash courseware's files (MediaArea.java; their courseware url
 *    points there) (a Range header "bytes=N-" answers 206 with the rest); GET <path>/page/<name>?user=
 *    serves small HTML pages (detail, rank, challenge?id=<level> the level's brief, challengerank?id= the
 *    shared rank, live?id= a broadcast's page, courseware?id=&sid= and news?id=&sid= the page of a courseware
 *    (opening it marks the courseware learned) or news item, with its ulp:// links);
 *    page/<name>?sid= the signed-in user's honor, rank and zcoin pages (CenterArea.java).
 */
package stubs.learning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LearningServer {
	static class Session {
		final Map<String, Object> user;
		final String dev;
		Session(Map<String, Object> user, String dev) { this.user = user; this.dev = dev; }
	}

	/** The actions of one area of the app, in a file of its own beside this one. */
	interface Area {
		/** Answers a signed-in user's action into out; false when the action is not this area's. */
		boolean answer(String action, Session s, Map<String, String> p, byte[] body, String base, Map<String, Object> out);
		/** The HTML of this area's page GET <path>/page/<name>, or null when the page is not this area's. */
		default String page(String name, Map<String, String> p, String base) { return null; }
	}

	final Map<String, Object> seed;
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final List<Area> areas = new ArrayList<Area>();
	private final CenterArea center = new CenterArea(this);
	private final MessageArea messages = new MessageArea(this);
	private final PeopleArea people = new PeopleArea(this);
	private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
	private final TrainingArea training = new TrainingArea(this);
	private HttpServer server;

	public LearningServer(Map<String, Object> seed) {
		this.seed = seed;
		areas.add(new CourseArea(this));
		areas.add(new SearchArea(this));
		areas.add(new QaArea(this));
		files.put(apkName(), ("mlplayer " + str(seed.get("appVersion")) + "\n").getBytes(StandardCharsets.UTF_8));
		areas.add(new UploadArea(this));
		areas.add(center);
		areas.add(training);
		areas.add(new ExamArea(this));
		areas.add(new Surveys(this));
		areas.add(new Challenges(this));
		areas.add(new ShakeArea(this));
		areas.add(new BroadcastArea(this));
		areas.add(messages);
		areas.add(people);
		areas.add(new MediaArea(this));
		areas.add(new GroupsArea(this));
		areas.add(new CoursewareArea(this));
		areas.add(new NewContentArea(this));
	}

	/** Ends the user's sessions, as when the user logs in on another device: the next call is answered -4. */
	public void kick(String user) {
		sessions.values().removeIf(s -> user.equals(s.user.get("name")));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		LearningServer s = new LearningServer(args.length > 1 ? loadSeed(new File(args[1])) : loadDefaultSeed());
		System.out.println(s.start(port));
		System.out.flush();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadSeed(File f) throws IOException {
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadDefaultSeed() throws IOException {
		InputStream in = LearningServer.class.getResourceAsStream("seed.json");
		if (in == null) {
			File f = new File("stubs/servers/stubs/learning/seed.json");
			return loadSeed(f);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		in.close();
		return (Map<String, Object>) Json.parse(new String(b.toByteArray(), StandardCharsets.UTF_8));
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() { if (server != null) server.stop(0); }

	/** The requests being answered now. */
	public int busy() { return busy.get(); }

	// ---------------------------------------------------------------- dispatch
	private void handle(HttpExchange ex) throws IOException {
		busy.incrementAndGet();
		try {
			String path = ex.getRequestURI().getPath();
			int slash = path.indexOf('/', 1);
			String action = slash < 0 ? "" : path.substring(slash + 1);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, Math.max(slash, 0));
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> p = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			if (action.startsWith("img/")) { image(ex, action.substring(4)); return; }
			if (action.startsWith("file/")) { file(ex, action.substring(5)); return; }
			if (action.startsWith("page/")) { page(ex, action.substring(5), p, base); return; }
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("result", 0);
			answer(action, p, body, base, out);
			send(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			busy.decrementAndGet();
		}
	}

	void answer(String action, Map<String, String> p, byte[] body, String base, Map<String, Object> out) {
		if (action.equals("login")) { login(p, base, out); return; }
		if (action.equals("enterprise")) {
			Map<String, Object> e = enterprise(p.get("eid"));
			if (e == null) out.put("result", -8);
			else { out.put("id", e.get("id")); out.put("title", e.get("title")); out.put("slogan", e.get("slogan")); }
			return;
		}
		if (action.equals("retrievepass")) { center.retrievePassword(p, out); return; }
		Session s = p.get("sid") == null ? null : sessions.get(p.get("sid"));
		if (s == null) { out.put("result", -4); return; }
		Map<String, Object> u = s.user;
		if (action.equals("courseinfo")) center.opened(u, "course", p.get("id"));
		if (action.equals("logout")) sessions.remove(p.get("sid"));
		else if (action.equals("categories")) out.put("items", categories(u));
		else if (action.equals("homepage")) homepage(u, base, out);
		else if (action.equals("myinfo")) myinfo(u, base, out);
		else if (action.equals("undone")) out.put("items", undone(u));
		else if (action.equals("browse")) browse(u, p, base, out);
		else if (action.equals("contacts")) out.put("items", contacts(u, p, base));
		else if (action.equals("uphead")) {
			if (body.length == 0) { out.put("result", -8); return; }
			String ext = p.containsKey("ext") ? p.get("ext").replaceAll("[^A-Za-z0-9]", "") : "jpg";
			String name = "head_" + u.get("id") + "_" + System.currentTimeMillis() + "." + ext;
			files.put(name, body);
			u.put("headimage", base + "/file/" + name);
			out.put("headimage", u.get("headimage"));
		} else {
			for (Area a : areas) if (a.answer(action, s, p, body, base, out)) return;
			out.put("result", -8);
		}
	}

	// ---------------------------------------------------------------- rules
	private void login(Map<String, String> p, String base, Map<String, Object> out) {
		String eid = str(p.get("eid")), name = str(p.get("user")), pass = str(p.get("pass"));
		Map<String, Object> ent = enterprise(eid);
		Map<String, Object> u = null;
		for (Map<String, Object> x : list(seed.get("users")))
			if (eid.equals(x.get("eid")) && name.equals(x.get("name"))) u = x;
		boolean ok;
		if ("sso".equals(p.get("mode")))    // the SSO sign-in vouched for the user: its UID is the user name
			ok = u != null && name.equals(p.get("uid")) && !str(p.get("token")).isEmpty();
		else
			ok = u != null && pass.equals(u.get("password"));
		if (ent == null || !ok) { out.put("result", -10); return; }
		if (Boolean.TRUE.equals(u.get("disabled"))) { out.put("result", -13); return; }
		String dev = str(p.get("dev"));
		synchronized (sessions) {
			for (Map.Entry<String, Session> e : new ArrayList<Map.Entry<String, Session>>(sessions.entrySet())) {
				if (e.getValue().user != u) continue;
				if (e.getValue().dev.equals(dev)) sessions.remove(e.getKey());
				else if (Boolean.TRUE.equals(u.get("single"))) { out.put("result", -12); return; }
			}
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder sid = new StringBuilder();
			for (byte x : b) sid.append(String.format("%02x", x & 0xff));
			sessions.put(sid.toString(), new Session(u, dev));
			out.put("sid", sid.toString());
		}
		Map<String, Object> uo = new LinkedHashMap<String, Object>();
		uo.put("id", u.get("id"));
		uo.put("name", name);
		uo.put("fullname", u.get("fullname"));
		out.put("user", uo);
		Map<String, Object> eo = new LinkedHashMap<String, Object>();
		eo.put("id", ent.get("id"));
		eo.put("title", ent.get("title"));
		eo.put("slogan", ent.get("slogan"));
		out.put("enterprise", eo);
		Map<String, Object> xc = map(seed.get("xmpp"));
		Map<String, Object> xo = new LinkedHashMap<String, Object>();
		xo.put("host", xc.get("host"));
		xo.put("jid", name + "@" + xc.get("domain"));
		xo.put("pwd", u.get("password"));
		xo.put("manager", xc.get("manager") + "@" + xc.get("domain"));
		out.put("xmpp", xo);
		List<Object> ads = new ArrayList<Object>();
		for (Object a : list(ent.get("ads"))) ads.add(one("image", img(base, String.valueOf(a))));
		out.put("ads", ads);
		boolean newer = compareVersions(str(seed.get("appVersion")), str(p.get("ver"))) > 0;
		out.put("hasNewVersion", newer ? 1 : 0);
		out.put("updateurl", newer ? base + "/file/" + apkName() : "");
	}

	String apkName() { return "mlplayer-" + str(seed.get("appVersion")) + ".apk"; }

	private List<Object> categories(Map<String, Object> u) {
		Map<String, Integer> undone = undoneCounts(u);
		List<Object> out = new ArrayList<Object>();
		String eid = str(u.get("eid"));
		for (Map<String, Object> c : list(map(seed.get("categories")).get(eid))) out.add(category(c, undone, eid));
		return out;
	}

	private Map<String, Object> category(Map<String, Object> c, Map<String, Integer> undone, String eid) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		String type = str(c.get("type"));
		o.put("id", c.get("id"));
		o.put("title", c.get("title"));
		o.put("type", type);
		o.put("front", c.containsKey("front") ? c.get("front") : 0);
		int count = 0;
		for (Map.Entry<String, Integer> e : undone.entrySet()) if (type.contains(e.getKey())) count = e.getValue();
		if (type.equals("course") || type.equals("news")) count = contents(type, str(c.get("id")), eid).size();
		o.put("itemcount", count);
		List<Object> kids = new ArrayList<Object>();
		for (Map<String, Object> k : list(c.get("children"))) kids.add(category(k, undone, eid));
		o.put("children", kids);
		return o;
	}

	private void homepage(Map<String, Object> u, String base, Map<String, Object> out) {
		String eid = str(u.get("eid"));
		out.put("hasmsg", messages.unread(u) > 0 ? 1 : 0);
		List<Object> secs = new ArrayList<Object>();
		List<Object> banner = new ArrayList<Object>();
		for (String kind : new String[] {"courses", "news"})
			for (Map<String, Object> c : contents(kind, null, eid))
				if (Boolean.TRUE.equals(c.get("banner"))) banner.add(item(c, kind, base));
		secs.add(section("banner", "Banner", banner));
		List<Object> cats = new ArrayList<Object>(), grid = new ArrayList<Object>();
		for (Map<String, Object> c : list(map(seed.get("categories")).get(eid))) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", c.get("id"));
			o.put("title", c.get("title"));
			o.put("type", c.get("type"));
			o.put("flag", "category");
			cats.add(o);
			if ("app".equals(c.get("type")))
				for (Map<String, Object> k : list(c.get("children"))) {
					Map<String, Object> g = new LinkedHashMap<String, Object>();
					g.put("id", k.get("id"));
					g.put("title", k.get("title"));
					g.put("type", k.get("type"));
					g.put("flag", k.get("type"));
					g.put("image", img(base, str(k.get("title"))));
					g.put("cat", true);
					g.put("items", new ArrayList<Object>());
					grid.add(g);
				}
		}
		secs.add(section("category", "Categories", cats));
		secs.add(section("grid", "Shortcuts", grid));
		for (String kind : new String[] {"courses", "news"}) {
			List<Map<String, Object>> all = contents(kind, null, eid);
			all.sort((a, b) -> str(b.get("pubdate")).compareTo(str(a.get("pubdate"))));
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < all.size() && i < 4; i++) l.add(item(all.get(i), kind, base));
			secs.add(section("list", kind.equals("news") ? "Latest news" : "Latest courses", l));
		}
		out.put("items", secs);
	}

	void myinfo(Map<String, Object> u, String base, Map<String, Object> out) {
		int credit = num(u.get("credit"));
		String title = "";
		int min = 0, next = credit;
		List<Map<String, Object>> levels = list(seed.get("levels"));
		for (int i = 0; i < levels.size(); i++) {
			if (credit >= num(levels.get(i).get("min"))) {
				title = str(levels.get(i).get("title"));
				min = num(levels.get(i).get("min"));
				next = i + 1 < levels.size() ? num(levels.get(i + 1).get("min")) : min;
			}
		}
		int pos = 0;
		for (Map<String, Object> c : contents("courses", null, str(u.get("eid"))))
			if (c.get("position") != null && c.get("position").equals(u.get("position"))) pos++;
		out.put("fullname", u.get("fullname"));
		out.put("credit", credit);
		out.put("headimage", u.containsKey("headimage") ? u.get("headimage") : img(base, str(u.get("fullname"))));
		out.put("title", title);
		out.put("value", credit);
		out.put("currentminvalue", min);
		out.put("nextvalue", next);
		out.put("studyrecord", center.records(u).size());
		out.put("positioncoursecount", pos);
		out.put("detailurl", base + "/page/honor");
		out.put("rankurl", base + "/page/rank");
		out.put("zburl", base + "/page/zcoin");
	}

	private List<Object> undone(Map<String, Object> u) {
		List<Object> l = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : undoneCounts(u).entrySet()) {
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("type", e.getKey());
			o.put("count", e.getValue());
			l.add(o);
		}
		return l;
	}

	Map<String, Integer> undoneCounts(Map<String, Object> u) {
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		m.put("exam", pending(u, "exams", "examsDone"));
		m.put("survey", pending(u, "surveys", "surveysDone"));
		m.put("train_signin", training.pendingSignins(u));
		return m;
	}

	private static int pending(Map<String, Object> u, String all, String done) {
		int n = 0;
		List<?> d = list(u.get(done));
		for (Object o : (List<?>) list(u.get(all))) if (!d.contains(o)) n++;
		return n;
	}

	private void browse(Map<String, Object> u, Map<String, String> p, String base, Map<String, Object> out) {
		final String eid = str(u.get("eid")), flag = str(p.get("flag")).contains("news") ? "news" : "course";
		String mode = str(p.get("mode")), order = str(p.get("order")), cat = str(p.get("category"));
		final String position = str(u.get("position"));
		List<Map<String, Object>> l = contents(flag, cat.isEmpty() || mode.equals("train") ? flag : cat, eid);
		if (mode.equals("position") || mode.equals("train") || mode.equals("mark")) {
			List<?> trains = list(u.get("trains"));
			List<Map<String, Object>> keep = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : l)
				if (mode.equals("position") ? position.equals(c.get("position"))
						: mode.equals("mark") ? list(c.get("marks")).contains(p.get("mark"))
						: trains.contains(c.get("train")) && (cat.isEmpty() || cat.equals(c.get("train")))) keep.add(c);
			l = keep;
		}
		l.sort((a, b) -> str(b.get("pubdate")).compareTo(str(a.get("pubdate"))));
		if (order.equals("view")) l.sort((a, b) -> num(b.get("views")) - num(a.get("views")));
		else if (order.equals("star")) l.sort((a, b) -> num(b.get("stars")) - num(a.get("stars")));
		else if (order.equals("like")) l.sort((a, b) -> num(b.get("likes")) - num(a.get("likes")));
		else if (mode.equals("recommend"))
			l.sort((a, b) -> rank(b, position) - rank(a, position));
		int page = Math.max(1, parseInt(str(p.get("page")))), size = parseInt(str(p.get("size")));
		if (size <= 0) size = l.size();
		List<Object> items = new ArrayList<Object>(), head = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < l.size() && i < page * size; i++) items.add(browserItem(l.get(i), flag, base));
		if (page == 1)
			for (Map<String, Object> c : l)
				if (Boolean.TRUE.equals(c.get("banner"))) {
					Map<String, Object> h = browserItem(c, flag, base);
					h.put("isheaditem", 1);
					head.add(h);
				}
		out.put("total", l.size());
		out.put("items", items);
		if (page == 1) out.put("head", head);
	}

	private static int rank(Map<String, Object> c, String position) {
		return (Boolean.TRUE.equals(c.get("banner")) ? 2 : 0) + (position.equals(c.get("position")) ? 1 : 0);
	}

	Map<String, Object> browserItem(Map<String, Object> c, String flag, String base) {
		Map<String, Object> o = item(c, flag, base);
		o.put("brief", c.get("desc"));
		o.put("description", c.get("desc"));
		o.put("largeimage", img(base, str(c.get("title")) + " "));
		o.put("model", flag.equals("news") ? 1 : 0);
		if (flag.equals("news")) o.put("type", "text/html");
		o.put("pv", num(c.get("likes")));
		o.put("vc", num(c.get("views")));
		o.put("enablerating", 1);
		o.put("enabledownload", flag.equals("news") ? 0 : 1);
		o.put("isheaditem", 0);
		o.put("thumbs", o.get("image"));
		o.put("avgstar", CourseArea.avgStar(c));
		o.put("commonstar", num(c.get("stars")));
		return o;
	}

	List<Object> contacts(Map<String, Object> u, Map<String, String> p, String base) {
		String domain = str(map(seed.get("xmpp")).get("domain")), jid = str(p.get("jid")), key = str(p.get("key"));
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> x : list(seed.get("users"))) {
			String xj = x.get("name") + "@" + domain;
			if (!str(u.get("eid")).equals(x.get("eid"))) continue;
			if (!jid.isEmpty() ? !jid.equals(xj) && !jid.startsWith(xj + "/") : !key.equals(x.get("id")) && !key.equals(x.get("name"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("id", x.get("id"));
			o.put("name", x.get("fullname"));
			o.put("jid", xj);
			o.put("dep", str(x.get("dep")));
			o.put("org", str(enterprise(str(x.get("eid"))).get("title")));
			o.put("position", str(x.get("position")));
			o.put("sex", str(x.get("sex")));
			o.put("email", mail(x));
			o.put("icon", x.containsKey("headimage") ? x.get("headimage") : img(base, str(x.get("fullname"))));
			o.put("ismanager", xj.equals(map(seed.get("xmpp")).get("manager") + "@" + domain) ? 1 : 0);
			o.putAll(people.entryOf(x));
			l.add(o);
		}
		return l;
	}

	// ---------------------------------------------------------------- data helpers
	Map<String, Object> enterprise(String eid) {
		for (Map<String, Object> e : list(seed.get("enterprises"))) if (e.get("id").equals(eid)) return e;
		return null;
	}

	/** Courses or news of an enterprise (eid may be null: any), of one category or of all (category = kind or null). */
	List<Map<String, Object>> contents(String kind, String category, String eid) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		String key = kind.startsWith("course") ? "courses" : "news";
		for (Map<String, Object> c : list(seed.get(key))) {
			if (eid != null && !eid.equals(c.get("eid"))) continue;
			if (category != null && !category.equals(c.get("category")) && !category.equals(kind)) continue;
			l.add(c);
		}
		return l;
	}

	Map<String, Object> item(Map<String, Object> c, String kind, String base) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		String flag = kind.equals("news") ? "news" : "course";
		o.put("id", c.get("id"));
		o.put("title", c.get("title"));
		o.put("desc", c.get("desc"));
		o.put("flag", flag);
		o.put("type", flag);
		o.put("image", img(base, str(c.get("title"))));
		o.put("url", base + "/page/" + flag + "?id=" + enc(str(c.get("id"))));
		o.put("pubdate", c.get("pubdate"));
		o.put("enablecomment", "1");
		o.put("commentcount", String.valueOf(num(c.get("commentcount"))));
		return o;
	}

	static Map<String, Object> section(String flag, String title, List<Object> items) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("flag", flag);
		o.put("title", title);
		o.put("cat", true);
		o.put("items", items);
		return o;
	}

	static Map<String, Object> one(String k, Object v) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put(k, v);
		return o;
	}

	static String mail(Map<String, Object> user) { return user.get("name") + "@" + user.get("eid") + ".example"; }

	static String img(String base, String text) { return base + "/img/" + enc(text) + ".png"; }

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parseInt(x[i]) : 0, q = i < y.length ? parseInt(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	static int parseInt(String s) {
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>(); }
	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>(); }
	static String str(Object o) { return o == null ? "" : String.valueOf(o); }
	static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : parseInt(o.toString()); }

	static String enc(String s) {
		try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (IOException e) { throw new RuntimeException(e); }
	}

	// ---------------------------------------------------------------- HTTP helpers
	private void image(HttpExchange ex, String name) throws IOException {
		String text = URLDecoder.decode(name.replaceAll("\\.png$", ""), "UTF-8");
		BufferedImage im = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0x30 + (text.hashCode() & 0x7f), 0x80, 0xc0));
		g.fillRect(0, 0, 320, 160);
		g.setColor(Color.WHITE);
		g.drawString(text, 16, 84);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		send(ex, 200, "image/png", b.toByteArray());
	}

	private void file(HttpExchange ex, String name) throws IOException {
		byte[] d = files.get(name);
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-\\d*") ? parseInt(range.substring(6, range.indexOf('-'))) : 0;
		if (d == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else if (from <= 0 || from >= d.length) send(ex, 200, "application/octet-stream", d);
		else {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (d.length - 1) + "/" + d.length);
			send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(d, from, d.length));
		}
	}

	private void page(HttpExchange ex, String name, Map<String, String> p, String base) throws IOException {
		Session s = p.get("sid") == null ? null : sessions.get(p.get("sid"));
		if (s != null) center.opened(s.user, name, p.get("id"));
		for (Area a : areas) {
			String html = a.page(name, p, base);
			if (html != null) { send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); return; }
		}
		StringBuilder h = new StringBuilder("<html><body><h3>").append(name).append("</h3><ul>");
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("sid")) h.append("<li>").append(e.getKey()).append(": ").append(e.getValue().replace("<", "&lt;")).append("</li>");
		send(ex, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void parseForm(String q, Map<String, String> p) throws IOException {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			if (eq < 0) p.put(URLDecoder.decode(kv, "UTF-8"), "");
			else p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		OutputStream o = ex.getResponseBody();
		o.write(data);
		o.close();
	}

	// ---------------------------------------------------------------- JSON
	/** Minimal JSON reader/writer for the seed and the answers. */
	static final class Json {
		private final String s;
		private int i;
		private Json(String s) { this.s = s; }

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new IllegalArgumentException("trailing data at " + j.i);
			return v;
		}

		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				for (;;) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') { i++; continue; }
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				for (;;) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') { i++; continue; }
					expect(']');
					return l;
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int st = i;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
			if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
			return Long.valueOf(n);
		}

		private void expect(char c) {
			if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (;;) {
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') { b.append(c); continue; }
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
				}
			}
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		@SuppressWarnings("unchecked")
		private static void write(Object o, StringBuilder b) {
			if (o == null) b.append("null");
			else if (o instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					if (!first) b.append(',');
					first = false;
					quote(e.getKey(), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object x : (List<Object>) o) {
					if (!first) b.append(',');
					first = false;
					write(x, b);
				}
				b.append(']');
			} else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else quote(o.toString(), b);
		}

		private static void quote(String s, StringBuilder b) {
			b.append('"');
			for (int k = 0; k < s.length(); k++) {
				char c = s.charAt(k);
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
