/*
 * Every request passes through one synchronized handle method, so account, session and coin state
 * change one request at a time; a RuntimeException becomes a 500 carrying its text, and each
 * exchange is closed in any case. The book list is read again from books.json on each call, and
 * each entry gets a cover URL and a download URL under HOST. Downloading takes two calls: the
 * check on the download path charges once and records the purchase, then StartDownload.aspx sends
 * the .fddt only for free or bought books, from the Range start with 206 when that start is above
 * 0. Login sets a sid cookie that later requests use to find the account. Any other path is served
 * as a file inside the data folder, else 404.
 */
package bookserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the bookshelf server (api.bookshelf.example and api.appserver.example), which can't
 * be had here. It runs in the same JVM on a free loopback port; start() points the JVM's HTTP
 * proxy settings at it, so the app's URLs stay as they are and it answers by path whatever the
 * host. It serves what its data folder holds (books.json, books/<guid>.fddt, covers/, the update
 * file) and keeps accounts, sessions and coins in memory. Coins are a billing stand-in that
 * answers unpaid: every account starts at 0 and only giveCoins, a Java call, adds any.
 */
public class BookServer {

	public static final String HOST = "http://api.bookshelf.example";
	private static final String DOWNLOAD = "/api/book/download/";
	private static final String SESSION = "sid";

	private final File data;
	private final HttpServer http;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private int nextUid = 1000;
	/** When set, downloads come whole and chunked, with no length, whatever their Range. */
	public boolean wholeChunked;

	static class Account {
		String uname, pwd;
		int uid, coins;
		final Set<String> bought = new HashSet<>();
	}

	private BookServer(File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
	}

	/** Starts a server on the data folder and routes the JVM's HTTP through it. */
	public static BookServer start(File data) throws IOException {
		BookServer s = new BookServer(data);
		s.http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.http.getAddress().getPort()));
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void register(String uname, String pwd) {
		Account a = new Account();
		a.uname = uname;
		a.pwd = pwd;
		a.uid = nextUid++;
		accounts.put(uname, a);
	}

	/** The billing stand-in's only way to add coins: a test's own call. */
	public synchronized void giveCoins(String uname, int coins) {
		accounts.get(uname).coins += coins;
	}

	public synchronized int coins(String uname) {
		return accounts.get(uname).coins;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		}
		Account user = accounts.get(sessions.get(cookie(ex)));
		if (path.equals("/api/book/AndroidBookList")) {
			JsonObject head = new JsonObject();
			head.addProperty("ver", 1);
			head.addProperty("msg", "");
			head.addProperty("total", catalogue().size());
			head.addProperty("pgindex", 1);
			JsonArray books = new JsonArray();
			for (JsonElement b : catalogue()) {
				books.add(book(b.getAsJsonObject()));
			}
			JsonObject list = new JsonObject();
			list.add("head", head);
			list.add("books", books);
			json(ex, list);
		} else if (path.startsWith("/api/book/detail/")) {
			JsonObject b = find(path.substring("/api/book/detail/".length()));
			if (b == null) {
				send(ex, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
			} else {
				JsonObject d = book(b);
				d.addProperty("filesize", bookFile(b).length());
				json(ex, d);
			}
		} else if (path.equals(DOWNLOAD)) {
			text(ex, 200, mayDownload(find(q.get("guid")), user));
		} else if (path.equals(DOWNLOAD + "StartDownload.aspx")) {
			startDownload(ex, find(q.get("guid")), user);
		} else if (path.equals("/api/account/RegisterByQq")) {
			if (accounts.containsKey(q.get("uname"))) {
				text(ex, 200, "{\"result\":\"exists\",\"msg\":\"账号已存在\"}");
			} else {
				register(q.get("uname"), q.get("pwd"));
				text(ex, 200, "{\"result\":\"success\"}");
			}
		} else if (path.equals("/api/account/login")) {
			login(ex, accounts.get(q.get("uname")), q.get("pwd"));
		} else if (path.equals("/api/account/logout")) {
			sessions.remove(cookie(ex));
			text(ex, 200, "{\"result\":\"success\"}");
		} else if (path.equals("/api/account/GetUserInfo")) {
			JsonObject info = new JsonObject();
			info.addProperty("isLogin", user != null);
			if (user != null) {
				info.addProperty("UserName", user.uname);
				info.addProperty("NickName", nickname(user));
				info.addProperty("UserID", user.uid);
				info.addProperty("QQ", user.uname.matches("\\d{1,18}") ? Long.parseLong(user.uname) : 0);
				info.addProperty("Coin", user.coins);
			}
			json(ex, info);
		} else {
			File f = new File(data, path).getCanonicalFile();
			if (f.isFile() && f.getPath().startsWith(data.getCanonicalPath() + File.separator)) {
				send(ex, 200, path.endsWith(".xml") ? "text/xml" : "application/octet-stream", Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** 1: may download; -5: a paid book and no session; -2: too few coins. Charges once. */
	private String mayDownload(JsonObject b, Account user) {
		if (b == null) {
			return "0";
		}
		int coin = b.get("coin").getAsInt();
		if (coin == 0) {
			return "1";
		}
		if (user == null) {
			return "-5";
		}
		String guid = b.get("book_guid").getAsString();
		if (!user.bought.contains(guid)) {
			if (user.coins < coin) {
				return "-2";
			}
			user.coins -= coin;
			user.bought.add(guid);
		}
		return "1";
	}

	private void startDownload(HttpExchange ex, JsonObject b, Account user) throws IOException {
		if (b == null || (b.get("coin").getAsInt() > 0
				&& (user == null || !user.bought.contains(b.get("book_guid").getAsString())))) {
			text(ex, 403, "not bought");
			return;
		}
		byte[] file = Files.readAllBytes(bookFile(b).toPath());
		String range = ex.getRequestHeaders().getFirst("range");
		int from = 0;
		if (range != null && range.startsWith("bytes=") && !wholeChunked) {
			from = Math.min(file.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(from > 0 ? 206 : 200, wholeChunked ? 0 : file.length - from);
		OutputStream out = ex.getResponseBody();
		out.write(file, from, file.length - from);
		out.close();
	}

	private void login(HttpExchange ex, Account a, String pwd) throws IOException {
		JsonObject r = new JsonObject();
		if (a == null || !a.pwd.equals(pwd)) {
			r.addProperty("state", 0);
			r.addProperty("msg", "账号或密码错误");
		} else {
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, a.uname);
			r.addProperty("state", 1);
			r.addProperty("uid", a.uid);
			r.addProperty("nickname", nickname(a));
			r.addProperty("uname", a.uname);
			r.addProperty("sessionid", sid);
			r.addProperty("msg", "登录成功");
			ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + sid + "; Path=/");
		}
		json(ex, r);
	}

	private static String nickname(Account a) {
		return "读者" + a.uname;
	}

	private JsonObject book(JsonObject b) {
		String guid = b.get("book_guid").getAsString();
		JsonObject d = b.deepCopy();
		d.addProperty("pica", HOST + "/covers/" + guid + ".jpg");
		d.addProperty("downloadurl", HOST + DOWNLOAD + "?guid=" + guid + "&uid=#1&key=#3");
		return d;
	}

	private JsonArray catalogue() throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(data, "books.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonArray();
	}

	private JsonObject find(String guid) throws IOException {
		for (JsonElement b : catalogue()) {
			if (b.getAsJsonObject().get("book_guid").getAsString().equals(guid)) {
				return b.getAsJsonObject();
			}
		}
		return null;
	}

	private File bookFile(JsonObject b) {
		return new File(data, "books/" + b.get("book_guid").getAsString() + ".fddt");
	}

	private static String cookie(HttpExchange ex) {
		List<String> hs = ex.getRequestHeaders().get("Cookie");
		if (hs != null) {
			for (String h : hs) {
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION)) {
						return kv[1];
					}
				}
			}
		}
		return "";
	}

	private static Map<String, String> form(String s) throws UnsupportedEncodingException {
		Map<String, String> m = new HashMap<>();
		if (s != null) {
			for (String p : s.split("&")) {
				String[] kv = p.split("=", 2);
				if (kv.length == 2) {
					m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, JsonElement body) throws IOException {
		send(ex, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
