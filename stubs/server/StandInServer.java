// Stand-in for the app's servers (feed, comments, shop, feedback, recommended apps, update, message,
// about and author pages) and for the Weibo API that the Weibo SDK stand-in (stubs/sdk) talks to.
// Run from the repo root: java stubs/server/StandInServer.java   (binds 127.0.0.1:80).
// The hosts reach it through stubs/hosts (-Djdk.net.hosts.file). Every answer is computed from the
// request and the tab-separated data files in stubs/data; feedback, Weibo tokens and statuses are
// kept in memory and printed to the log. This file stays ASCII: the single-file launcher compiles it
// with the platform charset; all Chinese text lives in the data files (UTF-8).
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request in handle, which sends it by Host header and path through route to one
 * builder that makes JSON, HTML, plain text or generated bytes from the tab-separated rows that
 * main reads once before the server starts. Feedback, Weibo tokens and posted statuses live only
 * in these static collections, so a restart forgets them. The Weibo status calls are the only
 * requests that check who is asking.
 */
public class StandInServer {

	record Reply(int status, String type, byte[] body, String location) {
	}

	static final Path DATA = Path.of("stubs/data");
	static final PrintStream log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
	// posts: id sign days_ago time uid gif width height repost favourite love text (newest id first)
	static List<String[]> posts, comments, goods, apps, versions, authors, messages;
	static final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
	static final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		posts = read("posts.tsv");
		posts.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
		comments = read("comments.tsv");
		goods = read("goods.tsv");
		apps = read("apps.tsv");
		versions = read("versions.tsv");
		authors = read("authors.tsv");
		messages = read("messages.tsv");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log.println("stand-in server on 127.0.0.1:80, data in " + DATA.toAbsolutePath());
	}

	static List<String[]> read(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file), UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		return rows;
	}

	static void handle(HttpExchange x) {
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		String what = x.getRequestMethod() + " http://" + host + x.getRequestURI();
		try {
			Reply r;
			try {
				r = route(host, x.getRequestURI().getPath(), x.getRequestMethod(), params(x), x.getRequestHeaders());
			} catch (Exception e) {
				log.println(what + " failed: " + e);
				r = new Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8), null);
			}
			log.println(what + " -> " + r.status() + " " + r.body().length + " bytes");
			if (r.location() != null)
				x.getResponseHeaders().set("Location", r.location());
			x.getResponseHeaders().set("Content-Type", r.type());
			x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
			x.getResponseBody().write(r.body());
		} catch (IOException e) {
			log.println(what + " not answered: " + e);
		} finally {
			x.close();
		}
	}

	/** Query parameters and, for a form POST, the body's fields; all decoded as UTF-8. */
	static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(x.getRequestURI().getRawQuery(), p);
		if ("POST".equals(x.getRequestMethod()))
			parse(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
		return p;
	}

	static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
		}
	}

	static Reply route(String host, String path, String method, Map<String, String> p, Headers h) throws IOException {
		if (path.matches(".*\\.(jpg|png|gif)"))
			return picture(host + path);
		String op = p.get("c") + "." + p.get("a");
		switch (host) {
		case "api.sample-feed.example":
			if (path.equals("/api/api_open.php") && op.equals("data.list"))
				return feed(p);
			if (path.equals("/api/api_open.php") && op.equals("data.amount"))
				return text(String.valueOf(newer(p.get("tag"), p.get("maxid"))));
			break;
		case "api.app.example":
			if (path.equals("/user/api_open.php") && op.equals("comment.dataList"))
				return comments(p);
			break;
		case "www.shop.example":
			if (path.equals("/tshop/GetGoodsList.aspx"))
				return goodsList(p);
			if (path.matches("/item/\\d+\\.html"))
				return item(path.replaceAll("\\D", ""));
			break;
		case "feedback.app.example":
			if (path.equals("/suggest.php") && method.equals("POST"))
				return suggest(p);
			break;
		case "api.service.example":
			if (path.equals("/api/api_open.php") && op.equals("other.recommend"))
				return recommend(p);
			if (path.startsWith("/apk/"))
				return apk(apps, 2, 3, path.substring(5));
			break;
		case "api.update-service.example":
			if (path.equals("/api/api_open.php") && op.equals("other.version"))
				return version(p);
			if (path.startsWith("/apk/"))
				return apk(versions, 2, 3, path.substring(5));
			break;
		case "message.update-service.example":
			if (path.equals("/message.php"))
				return text(message(p.get("name")));
			break;
		case "m.sample-host.example":
			if (path.equals("/more_about_xingzuo.html"))
				return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(DATA.resolve("about.html")), null);
			if (path.matches("/u/\\d+\\.html"))
				return author(path.replaceAll("\\D", ""));
			break;
		case "api.weibo.example":
			if (path.equals("/oauth2/authorize"))
				return method.equals("POST") ? signIn(p) : html(signInForm(p, ""));
			if (path.equals("/2/statuses/update.json") || path.equals("/2/statuses/upload.json"))
				return status(path, p, h);
			break;
		}
		return new Reply(404, "text/plain; charset=utf-8", ("no such page: " + host + path).getBytes(UTF_8), null);
	}

	// ---- feed: api.sample-feed.example ----

	static List<String[]> postsOf(String tag) {
		return posts.stream().filter(r -> r[1].equals(tag)).collect(Collectors.toList());
	}

	static long num(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	static long newer(String tag, String maxid) {
		long max = num(maxid, -1);
		return max < 0 ? 0 : postsOf(tag).stream().filter(r -> Long.parseLong(r[0]) > max).count();
	}

	static Reply feed(Map<String, String> p) {
		List<String[]> all = postsOf(p.get("tag"));
		long max = num(p.get("maxid"), Long.MAX_VALUE);
		List<String[]> kept = all.stream().filter(r -> Long.parseLong(r[0]) <= max).collect(Collectors.toList());
		StringBuilder b = new StringBuilder("{\"info\":{\"count\":" + all.size() + ",\"maxid\":"
				+ (all.isEmpty() ? "0" : all.get(0)[0]) + "},\"list\":[");
		String sep = "";
		for (String[] r : page(kept, p.get("page"), p.get("per"), 10)) {
			String day = LocalDate.now().minusDays(Long.parseLong(r[2])) + " " + r[3];
			boolean gif = r[5].equals("1");
			b.append(sep).append("{\"id\":").append(q(r[0])).append(",\"mid\":").append(q(String.valueOf(3500000000000000L + Long.parseLong(r[0]))))
					.append(",\"text\":").append(q(enc(r[11]))).append(",\"name\":").append(q(enc(authorOf(r[4])[1])))
					.append(",\"image2\":").append(q("http://www.sample-feed.example/pic/" + r[0] + (gif ? "_2.gif" : "_2.jpg")))
					.append(",\"is_gif\":").append(q(r[5])).append(",\"passtime\":").append(q(day))
					.append(",\"width\":").append(r[6]).append(",\"height\":").append(r[7])
					.append(",\"url\":").append(q("http://m.sample-host.example/u/" + r[4] + ".html")).append(",\"uid\":").append(q(r[4]))
					.append(",\"type\":\"10\",\"repost\":").append(q(r[8])).append(",\"comment\":").append(q(String.valueOf(commentsOf(r[0]).size())))
					.append(",\"favourite\":").append(r[9]).append(",\"love\":").append(r[10])
					.append(",\"profile_image\":").append(q("http://www.sample-feed.example/profile/" + r[4] + ".jpg")).append('}');
			sep = ",";
		}
		return json(200, b.append("]}").toString());
	}

	static <T> List<T> page(List<T> all, String page, String per, int perDefault) {
		int n = (int) Math.max(1, num(per, perDefault)), from = (int) Math.max(0, (num(page, 1) - 1) * n);
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + n));
	}

	static String[] authorOf(String uid) {
		return authors.stream().filter(a -> a[0].equals(uid)).findFirst().orElse(new String[] { uid, "user" + uid, "" });
	}

	// ---- comments: api.app.example ----

	static List<String[]> commentsOf(String id) {
		return comments.stream().filter(c -> c[0].equals(id)).collect(Collectors.toList());
	}

	static Reply comments(Map<String, String> p) {
		List<String> list = new ArrayList<>();
		for (String[] c : page(commentsOf(String.valueOf(p.get("data_id"))), p.get("page"), p.get("per"), 20))
			list.add("{\"name\":" + q(enc(c[1])) + ",\"text\":" + q(c[2]) + "}");
		return json(200, "[" + String.join(",", list) + "]");
	}

	// ---- shop: www.shop.example ----

	static Reply goodsList(Map<String, String> p) {
		List<String> list = new ArrayList<>();
		for (String[] g : page(goods, p.get("pageno"), p.get("pageSize"), 10))
			list.add("{\"NumIid\":" + g[0] + ",\"Title\":" + q(g[4]) + ",\"PicUrl\":" + q("http://www.shop.example/pic/" + g[0] + ".jpg")
					+ ",\"ClickUrl\":" + q("http://www.shop.example/item/" + g[0] + ".html") + ",\"Width\":" + q(g[1]) + ",\"Height\":" + q(g[2]) + "}");
		return json(200, "{\"GoodsList\":[" + String.join(",", list) + "]}");
	}

	static Reply item(String id) {
		for (String[] g : goods)
			if (g[0].equals(id))
				return html("<h2>" + h(g[4]) + "</h2><img src=\"/pic/" + id + ".jpg\" width=\"" + g[1] + "\" height=\"" + g[2]
						+ "\"><p>&yen;" + g[3] + "</p><p>No. " + id + "</p>");
		return new Reply(404, "text/plain", new byte[0], null);
	}

	// ---- feedback, recommended apps, update, message ----

	static Reply suggest(Map<String, String> p) {
		String content = p.getOrDefault("content", "").trim();
		if (content.isEmpty())
			return text("0");
		feedback.add(content);
		log.println("feedback #" + feedback.size() + " from=" + p.get("from") + " soft=" + p.get("soft") + " user=" + p.get("user") + ": " + content);
		return text("1");
	}

	static Reply recommend(Map<String, String> p) {
		List<String> list = new ArrayList<>();
		for (String[] a : apps)
			if (a[0].equals(p.get("name")))
				list.add("{\"logo\":" + q("http://api.service.example/logo/" + a[2].replace(".apk", ".png")) + ",\"name\":" + q(a[1])
						+ ",\"url\":" + q("http://api.service.example/apk/" + a[2]) + "}");
		return json(200, "[" + String.join(",", list) + "]");
	}

	static Reply version(Map<String, String> p) {
		String[] best = null;
		for (String[] v : versions)
			if (v[0].equals(p.get("name")) && Long.parseLong(v[1]) > num(p.get("version"), 0)
					&& (best == null || Long.parseLong(v[1]) > Long.parseLong(best[1])))
				best = v;
		if (best == null)
			return json(200, "{\"result\":\"0\"}");
		return json(200, "{\"result\":\"1\",\"url\":" + q("http://api.update-service.example/apk/" + best[2]) + ",\"tips\":" + q(best[4]) + "}");
	}

	/** An apk named in rows (file in column f, size in KB in column kb): bytes seeded by its name. */
	static Reply apk(List<String[]> rows, int f, int kb, String file) {
		for (String[] r : rows)
			if (r[f].equals(file)) {
				byte[] b = new byte[Integer.parseInt(r[kb]) * 1024];
				new Random(file.hashCode()).nextBytes(b);
				System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, b, 0, 4);
				return new Reply(200, "application/vnd.android.package-archive", b, null);
			}
		return new Reply(404, "text/plain", new byte[0], null);
	}

	static String message(String app) {
		String text = "";
		for (String[] m : messages)
			if (m[0].equals(app))
				text = m[1];
		return text;
	}

	// ---- pages: m.sample-host.example ----

	static Reply author(String uid) {
		String[] a = authorOf(uid);
		List<String[]> own = posts.stream().filter(r -> r[4].equals(uid)).collect(Collectors.toList());
		if (own.isEmpty())
			return new Reply(404, "text/plain", new byte[0], null);
		StringBuilder b = new StringBuilder("<h2>" + h(a[1]) + "</h2><p>" + h(a[2]) + "</p><p>" + own.size() + " posts</p><ul>");
		for (String[] r : own.subList(0, Math.min(5, own.size())))
			b.append("<li>").append(h(r[1])).append(": ").append(h(r[11])).append("</li>");
		return html(b.append("</ul>").toString());
	}

	// ---- Weibo: api.weibo.example ----

	static String signInForm(Map<String, String> p, String error) {
		return "<h3>Weibo sign-in (stand-in)</h3><p style=\"color:red\">" + h(error) + "</p>"
				+ "<form method=\"post\" action=\"/oauth2/authorize\">"
				+ "<input type=\"hidden\" name=\"client_id\" value=\"" + h(p.getOrDefault("client_id", "")) + "\">"
				+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + h(p.getOrDefault("redirect_uri", "")) + "\">"
				+ "<p>User name <input name=\"userId\"></p><p>Password <input type=\"password\" name=\"passwd\"></p>"
				+ "<p><input type=\"submit\" value=\"Sign in\"></p></form>";
	}

	/**
	 * Any non-empty user name with any non-empty password signs in, because no account or password
	 * is checked here, unlike Weibo. The uid comes from the name's hash, so the same name always
	 * gets the same uid: floorMod gives 0 to 8999999, and adding 1000000 puts the uid between
	 * 1000000 and 9999999.
	 */
	static Reply signIn(Map<String, String> p) {
		String user = p.getOrDefault("userId", "").trim();
		if (user.isEmpty() || p.getOrDefault("passwd", "").isEmpty())
			return html(signInForm(p, "Enter your user name and password."));
		String token = String.format("%032x", new java.math.BigInteger(128, random));
		tokens.add(token);
		long uid = 1000000 + Math.floorMod(user.hashCode(), 9000000);
		log.println("weibo: " + user + " (uid " + uid + ") signed in for " + p.get("client_id") + ", token " + token);
		// Tokens are only ever added to the set, never removed, so each one stays valid until the
		// server stops. The expires_in of 86400 is only reported to the app, never enforced,
		// unlike a Weibo token, which runs out.
		return new Reply(302, "text/plain", new byte[0],
				p.getOrDefault("redirect_uri", "") + "#access_token=" + token + "&expires_in=86400&uid=" + uid);
	}

	static Reply status(String path, Map<String, String> p, Headers h) {
		String auth = String.valueOf(h.getFirst("Authorization"));
		String token = auth.startsWith("OAuth2 ") ? auth.substring(7).trim() : p.getOrDefault("access_token", "");
		if (!tokens.contains(token))
			return json(403, "{\"error\":\"auth faild!\",\"error_code\":21301,\"request\":" + q(path) + "}");
		String text = p.getOrDefault("status", "");
		if (text.trim().isEmpty())
			return json(400, "{\"error\":\"content is null!\",\"error_code\":20008,\"request\":" + q(path) + "}");
		boolean upload = path.endsWith("upload.json");
		BufferedImage pic = null;
		if (upload) {
			try {
				pic = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(p.getOrDefault("pic", ""))));
			} catch (IllegalArgumentException | IOException e) {
			}
			if (pic == null)
				return json(400, "{\"error\":\"pic is not an image!\",\"error_code\":20007,\"request\":" + q(path) + "}");
		}
		int id;
		// Status ids count up from 1 in the order the statuses were posted, unlike Weibo's long
		// ids. Adding the text and reading the size inside one lock keeps two requests at the same
		// moment from getting the same id.
		synchronized (statuses) {
			statuses.add(text);
			id = statuses.size();
		}
		String size = upload ? pic.getWidth() + "x" + pic.getHeight() : "";
		log.println("weibo: status #" + id + (upload ? " with a " + size + " picture" : "") + ": " + text);
		String at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
		return json(200, "{\"id\":" + id + ",\"text\":" + q(text) + (upload ? ",\"pic\":" + q(size) : "")
				+ ",\"created_at\":" + q(at) + "}");
	}

	// ---- pictures and writing helpers ----

	/** A 120x90 PNG of one colour taken from the picture's address. */
	static Reply picture(String address) throws IOException {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[120 * 90];
		Arrays.fill(px, Color.HSBtoRGB((address.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f));
		img.setRGB(0, 0, 120, 90, px, 0, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray(), null);
	}

	static Reply json(int status, String body) {
		return new Reply(status, "application/json; charset=utf-8", body.getBytes(UTF_8), null);
	}

	static Reply text(String body) {
		return new Reply(200, "text/plain; charset=utf-8", body.getBytes(UTF_8), null);
	}

	static Reply html(String body) {
		return new Reply(200, "text/html; charset=utf-8",
				("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(UTF_8), null);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	/** A JSON string; non-ASCII as \\u escapes, so any reader's charset gets it right. */
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
