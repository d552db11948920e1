// Plain stand-in for the vendor's server of the safeDoor locks, which can't be had. It keeps in memory
// what the app sent before (or what a test seeded) and answers the app's PCApi paths with
// {"stateCode", "message", "data"} in the shapes the app's own parsing reads. No canned answers.
// Codes that would go out by SMS or mail are printed and readable by tests (lastCode).
// It answers over HTTPS with a self-signed certificate for 127.0.0.1, made once with the JDK's keytool
// into target/, and this JVM is set to trust it, as a device trusts the vendor's certificate.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorServer {
	private static final String U = "/rentatix/mobile/user/", DV = "/rentatix/mobile/device/",
			URD = "/rentatix/mobile/userRoleDevice/", LOG = "/rentatix/mobile/deviceLog/",
			FB = "/rentatix/mobile/userFeedBack/";
	private static final String ALL_RIGHTS = "1,2,3,4,6,7,8";
	private static final String[] HINTS = { "openDoorHint", "doorBellHint", "powerHint", "doorSensorHint", "dismantleHint" };
	private static final String[] QUESTIONS = { "您母亲的姓名是？", "您父亲的姓名是？", "您的出生地是？", "您小学的校名是？", "您最喜欢的一本书是？" };
	private static final long CODE_LIFE = 10 * 60 * 1000L;
	private static SSLContext tls;

	private HttpsServer http;
	private ExecutorService pool;
	private Media.Video video;
	private final Random random = new Random();
	private int seq;
	private int versionCode = 1;
	private String versionName = "1.0";
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Door> doors = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final List<Feedback> feedback = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Set<String> reported = new HashSet<>();

	public static VendorServer start() {
		VendorServer s = new VendorServer();
		try {
			s.http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.http.setHttpsConfigurator(new HttpsConfigurator(tls()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in vendor server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		System.out.println("[VendorServer] listening on " + s.baseUrl());
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "https://127.0.0.1:" + port();
	}

	/**
	 * The server's key and the JVM's trust, from one keystore that all the JVM's class loaders share;
	 * read once for each class loader.
	 */
	private static synchronized SSLContext tls() throws Exception {
		if (tls != null) {
			return tls;
		}
		String pass = "stand-in";
		File file = new File("target/stand-in-server.p12");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					file.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-alias", "server", "-keyalg",
					"RSA", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO()
					.start().waitFor();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, pass.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, pass.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		tls = context;
		return tls;
	}

	public synchronized void stop() {
		if (video != null) {
			video.close();
			video = null;
		}
		http.stop(0);
		pool.shutdownNow();
	}

	/** Opens the door's video source on a free loopback port and returns that port. */
	public synchronized int startVideo() {
		if (video == null) {
			try {
				video = new Media.Video(this::hasDoor);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return video.port();
	}

	// ---- seeding and inspecting, for tests ----

	/** The last code sent to a mobile, an email, or to the mobile of the account of that name. */
	public synchronized String lastCode(String mobileOrEmailOrName) {
		Code c = codes.get(mobileOrEmailOrName);
		Account a = byLogin(mobileOrEmailOrName);
		if (c == null && a != null) {
			c = codes.get(a.mobile);
		}
		return c == null ? null : c.code;
	}

	public synchronized void setVersion(int code, String name) {
		versionCode = code;
		versionName = name;
	}

	public synchronized int addUser(String name, String password) {
		return newAccount(name, password, name).id;
	}

	public synchronized void setRoles(String name, String roles) {
		account(name).roles = roles;
	}

	public synchronized void setSecurity(String name, String email, int questionId, String answer) {
		Account a = account(name);
		a.email = email;
		a.questionID = questionId;
		a.answer = answer;
	}

	/** A door; with adminName null it is not activated yet (ActivationActivity makes it someone's). */
	public synchronized int addDoor(String sn, String adminName, String doorName, double version) {
		Door d = newDoor(sn, doorName, version);
		d.admin = adminName == null ? 0 : account(adminName).id;
		return d.id;
	}

	public synchronized void grant(String sn, String userName, String permissionIds) {
		Door d = doorOf(sn);
		Account a = account(userName);
		Grant g = d.grants.get(a.id);
		if (g == null) {
			d.grants.put(a.id, g = new Grant());
		}
		g.rights = permissionIds;
	}

	/** A record of the door (logType 1 open door, 2 doorbell, 3 door sensor); returns its id. */
	public synchronized int addRecord(String sn, int logType, String name) {
		return record(doorOf(sn), logType, name, logType == 1 ? "手机开门" : logType == 2 ? "门铃" : "门磁").id;
	}

	/** The absolute URL of a record's picture (doorbell pushes name it too). */
	public String imageUrl(int recordId) {
		return baseUrl() + "/upload/record/" + recordId + ".png";
	}

	public synchronized int addFeedback(String userName, String content) {
		Feedback f = new Feedback();
		f.id = ++seq;
		f.user = account(userName).id;
		f.content = content;
		f.time = System.currentTimeMillis();
		feedback.add(f);
		return f.id;
	}

	public synchronized void reply(int feedbackId, String content) {
		for (Feedback f : feedback) {
			if (f.id == feedbackId) {
				Reply r = new Reply();
				r.id = ++seq;
				r.content = content;
				r.time = System.currentTimeMillis();
				f.replies.add(r);
				return;
			}
		}
		throw new IllegalArgumentException("no feedback " + feedbackId);
	}

	public synchronized void setSensor(String sn, int status) {
		doorOf(sn).sensor = status;
	}

	public synchronized int addLoginDevice(String name, int loginType, String deviceName) {
		return loginDevice(account(name), loginType, deviceName, null).id;
	}

	/** The door as the device list gives it to its admin, plus its codes, cards, fingerprints and users. */
	public synchronized JSONObject door(String sn) {
		Door d = doors.get(sn);
		if (d == null) {
			return null;
		}
		JSONObject o = deviceJson(d, d.admin);
		put(o, "installerID", d.installer);
		put(o, "bell", d.bell);
		put(o, "lock", d.lock);
		put(o, "magnet", d.magnet);
		put(o, "sound", d.sound);
		put(o, "volume", d.volume);
		put(o, "sensor", d.sensor);
		put(o, "cards", keysJson(d.cards, "keyNick", 1, 1000));
		put(o, "fingers", keysJson(d.fingers, "fingerprintNick", 1, 1000));
		JSONArray users = new JSONArray();
		for (int uid : d.grants.keySet()) {
			users.put(authJson(d, uid));
		}
		put(o, "users", users);
		return o;
	}

	/** The account as login gives it, plus mobile and email. */
	public synchronized JSONObject user(String name) {
		Account a = byLogin(name);
		if (a == null) {
			return null;
		}
		JSONObject o = userJson(a);
		put(o, "mobile", a.mobile);
		put(o, "email", a.email);
		return o;
	}

	public synchronized boolean passwordIs(String name, String password) {
		Account a = byLogin(name);
		return a != null && a.password.equals(password);
	}

	/** Whether ReportPush was sent with this value (the pushed message's id). */
	public synchronized boolean pushReported(String id) {
		return reported.contains(id);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			Forms.query(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("multipart/form-data")) {
				Forms.multipart(body, type, p, files);
			} else {
				Forms.query(new String(body, StandardCharsets.ISO_8859_1), p);
			}
			if (path.startsWith("/rentatix/") || path.startsWith("/merise/")) {
				JSONObject r = api(path, p, files, session(ex));
				send(ex, 200, "application/json;charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				Object[] file = file(path);
				if (file == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, (String) file[0], (byte[]) file[1]);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The session of the JSESSIONID cookie; a request without a known one gets a new cookie. */
	private synchronized Session session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String c : line.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
						return sessions.get(kv[1]);
					}
				}
			}
		}
		String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
		Session s = new Session();
		sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return s;
	}

	/** {content type, bytes} of a file the app downloads, or null. */
	private synchronized Object[] file(String path) {
		if (path.equals("/download/QRCode.png")) {
			return new Object[] { "image/png", Media.qr(baseUrl() + "/download/safeDoor.apk") };
		}
		if (path.equals("/download/safeDoor.apk")) {
			// octet-stream, so that a BinaryHttpResponseHandler with its default types takes it
			return new Object[] { "application/octet-stream", Media.apk(versionCode, versionName) };
		}
		if (uploads.containsKey(path)) {
			return new Object[] { "image/png", uploads.get(path) };
		}
		if (path.matches("/upload/record/\\d+\\.png")) {
			int id = Integer.parseInt(path.replaceAll("\\D", ""));
			for (Door d : doors.values()) {
				for (Rec r : d.records) {
					if (r.id == id) {
						return new Object[] { "image/png", Media.solid(320, 240, id) };
					}
				}
			}
		}
		return null;
	}

	// ---- the API ----

	private synchronized JSONObject api(String path, Map<String, String> p, Map<String, byte[]> files, Session s) {
		try {
			Object data = null;
			String msg = "操作成功";
			Account me;
			Door d;
			switch (path) {
			case "/rentatix/mobile/validCode/getValidCode":
			case "/merise/mobile/validCode/getValidCode2": {
				String mobile = need(p, "mobile", "请输入手机号");
				if ("2".equals(p.get("codeType"))) {
					Account a = byLogin(p.get("name"));
					if (a == null || !mobile.equals(a.mobile)) {
						throw fail("用户名与手机号不匹配");
					}
				} else if (byLogin(mobile) != null) {
					throw new Fail(500, "该手机号已被注册");
				}
				sendCode(mobile);
				msg = "验证码已发送，请注意查收";
				break;
			}
			case U + "register":
			case U + "register2": {
				String mobile = need(p, "mobile", "请输入手机号");
				String pw = need(p, "password", "请输入密码");
				if (byLogin(mobile) != null) {
					throw new Fail(500, "手机号已被注册");
				}
				int q = num(p, "questionID", 0);
				if (path.endsWith("2")) {
					if (q < 1 || q > QUESTIONS.length || blank(p.get("answer"))) {
						throw fail("请选择安全问题并填写答案");
					}
					useCode(mobile, p.get("validCode"));
				}
				Account a = newAccount(mobile, pw, mobile);
				a.email = p.getOrDefault("email", "");
				a.questionID = q;
				a.answer = p.getOrDefault("answer", "");
				a.registrationID = p.getOrDefault("registrationID", "");
				msg = "注册成功";
				break;
			}
			case U + "getQuestionList": {
				JSONArray arr = new JSONArray();
				for (int i = 0; i < QUESTIONS.length; i++) {
					arr.put(new JSONObject().put("id", i + 1).put("question", QUESTIONS[i]));
				}
				data = arr;
				break;
			}
			case U + "getAgreement":
				data = new JSONObject().put("title", "安全门用户服务协议").put("content",
						"欢迎使用安全门。您注册并使用本软件，即表示同意本协议。\n"
								+ "一、您应妥善保管账号和密码，因保管不善造成的损失由您自行承担。\n"
								+ "二、您授权的用户可在您给予的权限内开门、查看记录和接收提示，您可随时收回授权。\n"
								+ "三、我们仅为提供开门、提示和记录服务而保存您的设备和访问记录，不会向第三方提供。\n"
								+ "四、请勿利用本软件从事违法活动。");
				break;
			case U + "getQuestionByUserID": {
				Account a = accounts.get(num(p, "userID", 0));
				if (a == null) {
					throw fail("用户不存在");
				}
				data = new JSONObject().put("id", a.questionID).put("question", question(a.questionID));
				break;
			}
			case U + "login": {
				Account a = byLogin(p.get("name"));
				if (a == null || !a.password.equals(p.get("password"))) {
					throw fail("用户名或密码错误");
				}
				s.pending = a.id;
				if (p.containsKey("bindCode")) {
					useCode(a.mobile, p.get("bindCode"));
				}
				s.user = a.id;
				if (p.containsKey("registrationID")) {
					a.registrationID = p.get("registrationID");
				}
				if (p.containsKey("imei") || p.containsKey("model")) {
					loginDevice(a, 1, p.getOrDefault("model", ""), p.get("imei"));
				}
				data = userJson(a);
				msg = "登录成功";
				break;
			}
			case U + "getNextFirst": {
				Account a = byLogin(p.get("name"));
				if (a == null || !a.mobile.equals(p.get("mobile"))) {
					throw fail("用户名与手机号不匹配");
				}
				useCode(a.mobile, p.get("validCode"));
				s.reset = a.id;
				s.answered = false;
				data = new JSONObject().put("id", a.id).put("question", question(a.questionID));
				break;
			}
			case U + "getNextSecond": {
				Account a = accounts.get(s.reset);
				if (a == null) {
					throw fail("请先验证手机号");
				}
				if (!a.answer.equals(p.get("answer"))) {
					throw fail("密保答案错误");
				}
				s.answered = true;
				msg = "验证成功";
				break;
			}
			case U + "getNextThird": {
				Account a = accounts.get(s.reset);
				if (a == null || !s.answered) {
					throw fail("请先回答密保问题");
				}
				a.password = newPassword(p.get("password"), p.get("repeatPassword"));
				s.reset = 0;
				s.answered = false;
				msg = "密码修改成功";
				break;
			}
			case U + "forgetAnswer": {
				String email = need(p, "email", "请输入邮箱");
				Account a = accounts.get(s.reset);
				if (a == null) {
					for (Account x : accounts.values()) {
						a = email.equalsIgnoreCase(x.email) ? x : a;
					}
				}
				if (a == null || !email.equalsIgnoreCase(a.email)) {
					throw fail("邮箱与账号不匹配");
				}
				// the mail carries a new answer to the security question
				a.answer = sendCode(a.email);
				msg = "新的密保答案已发送到您的邮箱";
				break;
			}
			case U + "sendBindCode": {
				Account a = accounts.get(s.user != 0 ? s.user : s.pending);
				if (a == null) {
					throw new Fail(205, "请先登录");
				}
				sendCode(a.mobile);
				msg = "验证码已发送，请注意查收";
				break;
			}
			case U + "changePassword":
				me = me(s);
				if (!me.password.equals(p.get("oldPassword"))) {
					throw fail("原密码错误");
				}
				me.password = newPassword(p.get("newPassword"), p.get("newPassword"));
				msg = "密码修改成功，请重新登录";
				break;
			case U + "updateMobile": {
				me = me(s);
				String old = p.getOrDefault("old", ""), mobile = need(p, "new", "请输入手机号");
				if (!old.equals(me.name) && !old.equals(me.mobile)) {
					throw fail("原账号不正确");
				}
				if (byLogin(mobile) != null) {
					throw fail("该手机号已被注册");
				}
				useCode(mobile, p.get("validCode"));
				if (me.name.equals(me.mobile)) {
					me.name = mobile;
				}
				me.mobile = mobile;
				msg = "手机号修改成功";
				break;
			}
			case U + "getLoginUsers": {
				me = me(s);
				JSONArray arr = new JSONArray();
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
				for (int i = me.devices.size() - 1; i >= 0; i--) {
					LoginDev l = me.devices.get(i);
					arr.put(new JSONObject().put("id", l.id).put("loginType", l.type).put("deviceName", l.name)
							.put("loginDate", day.format(new Date(l.time))).put("loginTime", time.format(new Date(l.time))));
				}
				data = arr;
				break;
			}
			case U + "deleteLoginUser": {
				me = me(s);
				int id = num(p, "id", 0);
				if (!me.devices.removeIf(l -> l.id == id)) {
					throw fail("该登录设备不存在");
				}
				msg = "删除成功";
				break;
			}
			case U + "setUserFaceImg": {
				me = me(s);
				byte[] img = files.get("file");
				if (img == null || img.length == 0) {
					throw fail("请选择图片");
				}
				me.faceImg = "\\upload\\head\\" + me.id + "_" + (++me.faces) + ".png";
				uploads.put(me.faceImg.replace('\\', '/'), img);
				data = new JSONObject().put("faceImg", me.faceImg);
				msg = "头像上传成功";
				break;
			}
			case U + "insertFeeBack": {
				me = me(s);
				String content = p.getOrDefault("content", "").trim();
				if (content.isEmpty()) {
					throw fail("内容不能为空");
				}
				data = new JSONObject().put("feedBackID", addFeedback(me.name, content));
				msg = "提交成功，感谢您的反馈";
				break;
			}
			case FB + "getUserFeedBackList": {
				me = me(s);
				List<Feedback> mine = new ArrayList<>();
				for (int i = feedback.size() - 1; i >= 0; i--) {
					if (feedback.get(i).user == me.id) {
						mine.add(feedback.get(i));
					}
				}
				JSONArray rows = new JSONArray(), reply = new JSONArray();
				for (Feedback f : page(mine, p)) {
					rows.put(new JSONObject().put("id", f.id).put("content", f.content).put("createTime", f.time));
					for (Reply r : f.replies) {
						r.read = true;
						reply.put(new JSONObject().put("id", r.id).put("pid", f.id).put("content", r.content)
								.put("createTime", r.time));
					}
				}
				data = new JSONObject().put("rows", rows).put("reply", reply).put("total", mine.size());
				break;
			}
			case FB + "deleteFeedBack": {
				me = me(s);
				int id = num(p, "questionID", 0), uid = me.id;
				if (!feedback.removeIf(f -> f.id == id && f.user == uid)) {
					throw fail("该问题不存在");
				}
				msg = "删除成功";
				break;
			}
			case "/rentatix/mobile/version/getVersion":
				data = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
						.put("url", "/download/safeDoor.apk");
				break;
			case "/rentatix/mobile/message/messageReceivedReport":
				reported.addAll(p.values());
				break;
			case DV + "getDeviceList": {
				me = me(s);
				JSONArray arr = new JSONArray();
				for (Door x : doors.values()) {
					if (x.admin == me.id || x.installer == me.id || x.grants.containsKey(me.id)) {
						arr.put(deviceJson(x, me.id));
					}
				}
				if (arr.length() == 0) {
					throw new Fail(203, "您还没有设备");
				}
				data = arr;
				break;
			}
			case DV + "activateDevice": {
				me = me(s);
				String sn = need(p, "sn", "请输入设备激活码");
				String name = need(p, "name", "请输入门禁备注");
				d = doors.get(sn);
				if (d == null) {
					throw fail("设备不存在，请检查激活码");
				}
				if (d.admin != 0 && d.admin != me.id) {
					throw fail("该设备已被激活");
				}
				d.admin = me.id;
				d.name = name;
				d.grants.remove(me.id);
				msg = "激活成功";
				break;
			}
			case DV + "setDeviceAddress": {
				me = me(s);
				if (!(("," + me.roles + ",").contains(",TEST,") || ("," + me.roles + ",").contains(",BUILDER,"))) {
					throw fail("您没有安装设备的权限");
				}
				String sn = need(p, "sn", "请输入设备编号");
				d = doors.get(sn);
				if (d == null) {
					d = newDoor(sn, sn, 2.0);
				} else if (d.installer != 0 && d.installer != me.id && d.admin != me.id) {
					throw fail("该设备已由他人安装");
				}
				d.installer = d.installer == 0 ? me.id : d.installer;
				d.bell = p.getOrDefault("bell", d.bell);
				d.lock = p.getOrDefault("lock", d.lock);
				d.magnet = p.getOrDefault("magnet", d.magnet);
				msg = "设置成功";
				break;
			}
			case DV + "initializeDevice":
				me = me(s);
				d = door(p);
				if (d.admin != me.id && d.installer != me.id) {
					throw fail("您没有解绑该设备的权限");
				}
				doors.remove(d.sn);
				msg = "解绑成功";
				break;
			case DV + "initializeDevices": {
				me = me(s);
				int n = 0;
				for (Iterator<Door> it = doors.values().iterator(); it.hasNext();) {
					Door x = it.next();
					if (x.admin == me.id || x.installer == me.id) {
						it.remove();
						n++;
					}
				}
				if (n == 0) {
					throw fail("没有可解绑的设备");
				}
				msg = "已解绑" + n + "台设备";
				break;
			}
			case DV + "openDoor": {
				me = me(s);
				d = door(p);
				Grant g = d.grants.get(me.id);
				if (d.admin != me.id) {
					if (g == null || !has(g.rights, "1")) {
						throw fail("您没有开门权限");
					}
					if (!g.actived) {
						throw fail("您已被管理员禁用");
					}
				}
				record(d, 1, me.name, "手机开门");
				msg = "开门成功";
				break;
			}
			case DV + "getDeviceStatus":
				d = access(me(s), p);
				data = d.sensor;
				break;
			case DV + "updateDeviceFortify":
				d = admin(me(s), p);
				d.fortify = num(p, "isfortify", 0) == 1;
				msg = d.fortify ? "设防成功" : "撤防成功";
				break;
			case DV + "updateDeviceTime": {
				d = admin(me(s), p);
				int t = num(p, "autoCloseTime", 0);
				if (t < 1) {
					throw fail("请选择正确的时间");
				}
				d.autoClose = t;
				msg = "设置成功";
				break;
			}
			case DV + "updateDeviceName":
				d = admin(me(s), p);
				d.name = need(p, "name", "门禁名称不能为空");
				msg = "修改成功";
				break;
			case DV + "updateDeviceOpenWay": {
				d = admin(me(s), p);
				int way = num(p, "openDoorWayID", 0);
				if (way < 1 || way > 5) {
					throw fail("开门方式不正确");
				}
				d.openWay = way;
				msg = "设置成功";
				break;
			}
			case URD + "setEmergencyNumber":
				me = me(s);
				access(me, p).emergency.put(me.id, p.getOrDefault("emergencyNumber", "").trim());
				msg = "设置成功";
				break;
			case DV + "getSoundVolume":
				d = access(me(s), p);
				data = new JSONObject().put("volume", d.volume).put("sound", d.sound);
				break;
			case DV + "setSoundVolume": {
				d = access(me(s), p);
				int sound = num(p, "sound", d.sound), volume = num(p, "volume", d.volume);
				if (sound < 1 || sound > 10 || volume < 0) {
					throw fail("铃声或音量不正确");
				}
				d.sound = sound;
				d.volume = volume;
				msg = "设置成功";
				break;
			}
			case URD + "getDeviceUserHintList": {
				me = me(s);
				boolean[] h = hints(access(me, p), me.id);
				JSONObject o = new JSONObject();
				for (int i = 0; i < HINTS.length; i++) {
					o.put(HINTS[i], h[i]);
				}
				data = o;
				break;
			}
			case URD + "updateDeviceUserHint": {
				me = me(s);
				boolean[] h = hints(access(me, p), me.id);
				for (int i = 0; i < HINTS.length; i++) {
					if (p.containsKey(HINTS[i])) {
						h[i] = "1".equals(p.get(HINTS[i])) || "true".equals(p.get(HINTS[i]));
					}
				}
				msg = "设置成功";
				break;
			}
			case DV + "getDeviceKeyList":
			case DV + "getDeviceFingerList": {
				boolean card = path.endsWith("KeyList");
				d = admin(me(s), p);
				List<Key> keys = card ? d.cards : d.fingers;
				data = new JSONObject().put("rows", keysJson(keys, card ? "keyNick" : "fingerprintNick",
						num(p, "page", 1), num(p, "rows", 1000))).put("total", keys.size());
				break;
			}
			case DV + "insertDeviceKey":
			case DV + "insertDeviceFinger": {
				boolean card = path.endsWith("Key");
				d = admin(me(s), p);
				Key k = new Key();
				k.id = ++seq;
				k.nick = need(p, card ? "keyNick" : "fingerprintNick", "备注名称不能为空");
				(card ? d.cards : d.fingers).add(k);
				data = new JSONObject().put("id", k.id);
				msg = "添加成功";
				break;
			}
			case DV + "updateDeviceKeyNick":
			case DV + "updateDeviceFingerNick": {
				boolean card = path.contains("Key");
				Key k = key(admin(me(s), p), p, card);
				k.nick = need(p, card ? "keyNick" : "fingerprintNick", "备注名称不能为空");
				msg = "修改成功";
				break;
			}
			case DV + "updateDeviceKeyStates":
			case DV + "updateDeviceFingerStates": {
				Key k = key(admin(me(s), p), p, path.contains("Key"));
				k.actived = num(p, "actived", 0) == 1;
				msg = k.actived ? "已启用" : "已禁用";
				break;
			}
			case DV + "deleteDeviceKey":
			case DV + "deleteDeviceFinger": {
				boolean card = path.contains("Key");
				d = admin(me(s), p);
				(card ? d.cards : d.fingers).remove(key(d, p, card));
				msg = "删除成功";
				break;
			}
			case URD + "getDeviceUserList": {
				d = admin(me(s), p);
				JSONArray arr = new JSONArray();
				for (int uid : d.grants.keySet()) {
					arr.put(authJson(d, uid));
				}
				data = arr;
				break;
			}
			case URD + "getDeviceUserRole":
				d = admin(me(s), p);
				data = authJson(d, grantOf(d, p).getKey());
				break;
			case URD + "addDeviceUser": {
				d = admin(me(s), p);
				Account a = p.containsKey("userID") ? accounts.get(num(p, "userID", 0)) : byLogin(p.get("name"));
				if (a == null) {
					throw fail("该用户不存在");
				}
				if (a.id == d.admin) {
					throw fail("管理员无需授权");
				}
				Grant g = d.grants.get(a.id);
				if (g == null) {
					d.grants.put(a.id, g = new Grant());
				}
				if (p.containsKey("permissionID")) {
					g.rights = String.join(",", p.get("permissionID").replaceAll("[^0-9,]", "").split(",+"));
				}
				g.nick = p.getOrDefault("nick", g.nick).trim();
				data = authJson(d, a.id);
				msg = "授权成功";
				break;
			}
			case URD + "updateDeviceUserActived": {
				d = admin(me(s), p);
				Grant g = grantOf(d, p).getValue();
				g.actived = num(p, "actived", 0) == 1;
				msg = g.actived ? "已启用" : "已禁用";
				break;
			}
			case URD + "deleteDeviceUser": {
				d = admin(me(s), p);
				int uid = grantOf(d, p).getKey();
				d.grants.remove(uid);
				d.hints.remove(uid);
				d.emergency.remove(uid);
				msg = "删除成功";
				break;
			}
			case LOG + "getDeviceLogList": {
				d = access(me(s), p);
				int type = num(p, "logType", 1);
				List<Rec> list = new ArrayList<>();
				for (int i = d.records.size() - 1; i >= 0; i--) {
					if (d.records.get(i).type == type) {
						list.add(d.records.get(i));
					}
				}
				JSONArray rows = new JSONArray();
				for (Rec r : page(list, p)) {
					rows.put(new JSONObject().put("id", r.id).put("name", r.name).put("logDate", r.date).put("way", r.way));
				}
				data = new JSONObject().put("rows", rows).put("total", list.size());
				break;
			}
			case LOG + "getDeviceLogDetail": {
				d = access(me(s), p);
				int id = num(p, "logID", 0);
				for (Rec r : d.records) {
					if (r.id == id) {
						data = new JSONObject().put("id", r.id).put("name", r.name).put("way", r.way)
								.put("logDate", r.date).put("images", imageUrl(r.id));
					}
				}
				if (data == null) {
					throw fail("记录不存在");
				}
				break;
			}
			default:
				return new JSONObject().put("stateCode", 404).put("message", "接口不存在：" + path);
			}
			JSONObject r = new JSONObject().put("stateCode", 200).put("message", msg);
			return data == null ? r : r.put("data", data);
		} catch (Fail f) {
			return res(f.code, f.getMessage());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- helpers ----

	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static Fail fail(String message) {
		return new Fail(201, message);
	}

	private static JSONObject res(int code, String message) {
		return put(put(new JSONObject(), "stateCode", code), "message", message);
	}

	private static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String need(Map<String, String> p, String k, String message) {
		if (blank(p.get(k))) {
			throw fail(message);
		}
		return p.get(k).trim();
	}

	private static int num(Map<String, String> p, String k, int dflt) {
		try {
			return p.containsKey(k) ? Integer.parseInt(p.get(k).trim()) : dflt;
		} catch (NumberFormatException e) {
			throw fail("参数错误：" + k);
		}
	}

	private static boolean has(String list, String id) {
		return ("," + list + ",").contains("," + id + ",");
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int rows = Math.max(1, num(p, "rows", 1000)), from = Math.max(0, (num(p, "page", 1) - 1) * rows);
		return all.subList(Math.min(from, all.size()), Math.min(from + rows, all.size()));
	}

	private static String question(int id) {
		return id >= 1 && id <= QUESTIONS.length ? QUESTIONS[id - 1] : "";
	}

	private static String newPassword(String pw, String repeat) {
		if (pw == null || pw.length() < 6 || pw.length() > 16) {
			throw fail("密码长度应为6-16位");
		}
		if (!pw.equals(repeat)) {
			throw fail("两次输入的密码不一致");
		}
		return pw;
	}

	private String sendCode(String to) {
		Code c = new Code();
		c.code = String.format("%06d", random.nextInt(1000000));
		c.time = System.currentTimeMillis();
		codes.put(to, c);
		System.out.println("[VendorServer] code for " + to + ": " + c.code);
		return c.code;
	}

	private void useCode(String to, String given) {
		Code c = codes.get(to);
		if (c == null || c.used || !c.code.equals(given) || System.currentTimeMillis() - c.time > CODE_LIFE) {
			throw fail("验证码错误或已失效");
		}
		c.used = true;
	}

	private Account newAccount(String name, String password, String mobile) {
		if (byLogin(name) != null) {
			throw new IllegalArgumentException("account exists: " + name);
		}
		Account a = new Account();
		a.id = ++seq;
		a.name = name;
		a.password = password;
		a.mobile = mobile;
		accounts.put(a.id, a);
		return a;
	}

	/** By login name, or else by mobile. */
	private Account byLogin(String name) {
		Account byMobile = null;
		for (Account a : accounts.values()) {
			if (a.name.equals(name)) {
				return a;
			}
			byMobile = byMobile == null && a.mobile.equals(name) ? a : byMobile;
		}
		return byMobile;
	}

	private Account account(String name) {
		Account a = byLogin(name);
		if (a == null) {
			throw new IllegalArgumentException("no account " + name);
		}
		return a;
	}

	private Account me(Session s) {
		Account a = accounts.get(s.user);
		if (a == null) {
			throw new Fail(205, "登录已失效，请重新登录");
		}
		return a;
	}

	private Door newDoor(String sn, String name, double version) {
		if (doors.containsKey(sn)) {
			throw new IllegalArgumentException("door exists: " + sn);
		}
		Door d = new Door();
		d.id = ++seq;
		d.sn = sn;
		d.name = name;
		d.version = version;
		doors.put(sn, d);
		return d;
	}

	private synchronized boolean hasDoor(String sn) {
		return doors.containsKey(sn);
	}

	private Door doorOf(String sn) {
		Door d = doors.get(sn);
		if (d == null) {
			throw new IllegalArgumentException("no door " + sn);
		}
		return d;
	}

	private Door door(Map<String, String> p) {
		int id = num(p, "deviceID", 0);
		for (Door d : doors.values()) {
			if (d.id == id) {
				return d;
			}
		}
		throw fail("设备不存在");
	}

	private Door access(Account me, Map<String, String> p) {
		Door d = door(p);
		if (d.admin != me.id && d.installer != me.id && !d.grants.containsKey(me.id)) {
			throw fail("您没有该设备的权限");
		}
		return d;
	}

	private Door admin(Account me, Map<String, String> p) {
		Door d = door(p);
		if (d.admin != me.id) {
			throw fail("只有管理员可以进行此操作");
		}
		return d;
	}

	private Map.Entry<Integer, Grant> grantOf(Door d, Map<String, String> p) {
		int uid = num(p, "userID", 0);
		if (!d.grants.containsKey(uid)) {
			throw fail("该用户不是此设备的授权用户");
		}
		return Map.entry(uid, d.grants.get(uid));
	}

	private static boolean[] hints(Door d, int uid) {
		return d.hints.computeIfAbsent(uid, k -> new boolean[] { true, true, true, true, true });
	}

	private Key key(Door d, Map<String, String> p, boolean card) {
		int id = num(p, card ? "keyID" : "fingerID", 0);
		for (Key k : card ? d.cards : d.fingers) {
			if (k.id == id) {
				return k;
			}
		}
		throw fail(card ? "门卡不存在" : "指纹不存在");
	}

	private Rec record(Door d, int type, String name, String way) {
		Rec r = new Rec();
		r.id = ++seq;
		r.type = type;
		r.name = name;
		r.way = way;
		r.date = System.currentTimeMillis();
		d.records.add(r);
		return r;
	}

	private LoginDev loginDevice(Account a, int type, String name, String imei) {
		LoginDev l = null;
		for (LoginDev x : a.devices) {
			l = imei != null && imei.equals(x.imei) ? x : l;
		}
		if (l == null) {
			a.devices.add(l = new LoginDev());
			l.id = ++seq;
			l.imei = imei;
		}
		l.type = type;
		l.name = name;
		l.time = System.currentTimeMillis();
		return l;
	}

	private JSONObject userJson(Account a) {
		int unread = 0;
		for (Feedback f : feedback) {
			for (Reply r : f.replies) {
				unread += f.user == a.id && !r.read ? 1 : 0;
			}
		}
		return put(put(put(put(put(new JSONObject(), "id", a.id), "name", a.name), "roles", a.roles), "faceImg", a.faceImg),
				"unread", unread);
	}

	private JSONObject deviceJson(Door d, int uid) {
		Grant g = d.grants.get(uid);
		JSONObject o = new JSONObject();
		put(o, "id", d.id);
		put(o, "sn", d.sn);
		put(o, "name", d.name);
		put(o, "adminID", d.admin);
		put(o, "openDoorWayID", d.openWay);
		put(o, "isfortify", String.valueOf(d.fortify));
		put(o, "isLock", "false");
		put(o, "autoCloseTime", d.autoClose);
		put(o, "alarmTime", d.alarmTime);
		put(o, "roleID", uid == d.admin ? "1" : g != null ? "2" : "3");
		put(o, "version", d.version);
		put(o, "serverAddress", "127.0.0.1");
		put(o, "emergencyNumber", d.emergency.getOrDefault(uid, ""));
		put(o, "permissionID", uid == d.admin ? ALL_RIGHTS : g != null ? g.rights : "");
		return o;
	}

	private JSONObject authJson(Door d, int uid) {
		Account a = accounts.get(uid);
		Grant g = d.grants.get(uid);
		JSONObject o = new JSONObject();
		put(o, "id", uid);
		put(o, "name", a == null ? "" : a.name);
		put(o, "nick", g.nick.isEmpty() && a != null ? a.name : g.nick);
		put(o, "actived", g.actived);
		return put(o, "permissionID", g.rights);
	}

	private static JSONArray keysJson(List<Key> keys, String nickField, int page, int rows) {
		Map<String, String> p = new HashMap<>();
		p.put("page", "" + page);
		p.put("rows", "" + rows);
		JSONArray arr = new JSONArray();
		for (Key k : page(keys, p)) {
			arr.put(put(put(put(new JSONObject(), "id", k.id), nickField, k.nick), "actived", k.actived));
		}
		return arr;
	}

	// ---- state ----

	private static class Account {
		int id, questionID, faces;
		String name, password, mobile, email = "", answer = "", roles = "USER", faceImg = "", registrationID = "";
		final List<LoginDev> devices = new ArrayList<>();
	}

	private static class Door {
		int id, admin, installer, openWay = 4, autoClose = 5, alarmTime = 30, sound = 1, volume = 10, sensor;
		String sn, name, bell = "", lock = "", magnet = "";
		boolean fortify;
		double version;
		final Map<Integer, Grant> grants = new LinkedHashMap<>();
		final Map<Integer, boolean[]> hints = new HashMap<>();
		final Map<Integer, String> emergency = new HashMap<>();
		final List<Key> cards = new ArrayList<>(), fingers = new ArrayList<>();
		final List<Rec> records = new ArrayList<>();
	}

	private static class Grant {
		String nick = "", rights = "";
		boolean actived = true;
	}

	private static class Key {
		int id;
		String nick;
		boolean actived = true;
	}

	private static class Rec {
		int id, type;
		String name, way;
		long date;
	}

	private static class Feedback {
		int id, user;
		String content;
		long time;
		final List<Reply> replies = new ArrayList<>();
	}

	private static class Reply {
		int id;
		String content;
		long time;
		boolean read;
	}

	private static class LoginDev {
		int id, type;
		String name, imei;
		long time;
	}

	private static class Session {
		int user, reset, pending;
		boolean answered;
	}

	private static class Code {
		String code;
		long time;
		boolean used;
	}

	/** Form bodies: urlencoded and multipart. */
	private static final class Forms {
		static void query(String raw, Map<String, String> p) {
			if (raw == null || raw.isEmpty()) {
				return;
			}
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}

		// Bytes are mapped one to one onto ISO-8859-1 characters, so that parts can be cut as text.
		static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				if (head < 0) {
					continue;
				}
				String headers = part.substring(0, head);
				String content = part.substring(head + 4);
				content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
				String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				if (headers.contains("filename=")) {
					files.put(name, bytes);
				} else {
					p.put(name, new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}
	}
}
