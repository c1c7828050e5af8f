/*
 * Stand-in for outside code: a small working replacement of the Google Reader server that the app
 * was written against (gone since 2013). It serves the Reader API under /reader/api/0, the directory
 * search, ClientLogin, the form endpoint for feedback and crash reports (/spreadsheet/formResponse) and the article pages,
 * stylesheet and images that the items link to. State lives in memory, loaded from a JSON data file
 * (stubs/server/reader-data.json) in which "{base}" stands for this server's own http://host:port.
 *
 * Run:   java -cp <classes>:<gson jar> readerserver.ReaderServer 127.0.0.2 8080 [data file]
 * Tests: ReaderServer s = ReaderServer.start("127.0.0.2", port); ... s.stop();
 */
package readerserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves every HTTP request through one handler that holds the server's lock, so requests run one
 * at a time over the shared maps: handle parses the query, route picks a reply by path, and a Fail
 * thrown inside becomes a plain-text reply with its status code. Loading turns each item's hex id
 * into a signed number and its hoursAgo into a timestamp counted back from load time, so item
 * times shift with every run. Feeds named only by a subscription, bundle or directory entry are
 * added with no items.
 */
public class ReaderServer implements HttpHandler {

	public static final String DEFAULT_DATA = "stubs/server/reader-data.json";
	private static final String API = "/reader/api/0/";
	private static final String ITEM_TAG = "tag:google.com,2005:reader/item/";
	private static final int SEARCH_PAGE = 5;

	// ---- state (guard with synchronized (server) while requests may run) ----
	public final String base;
	public final Map<String, User> users = new LinkedHashMap<>();         // lower-case email -> user
	public final Map<String, Feed> feeds = new LinkedHashMap<>();         // "feed/<url>" -> feed
	public final Map<Long, Item> items = new LinkedHashMap<>();           // signed id -> item
	public final Map<String, User> authTokens = new LinkedHashMap<>();    // ClientLogin / device token
	public final Map<String, User> editTokens = new LinkedHashMap<>();    // 24-char T tokens
	public final List<Bundle> bundles = new ArrayList<>();
	public final List<DirEntry> directory = new ArrayList<>();
	public final List<FormPost> formPosts = new ArrayList<>();

	public static class User {
		public String id, email, password;
		public List<Subscription> subscriptions = new ArrayList<>();
		public final Set<Long> read = new HashSet<>(), starred = new HashSet<>();
		List<String> readItems, starredItems;                              // data file only (hex ids)

		public String state(String name) { return "user/" + id + "/state/com.google/" + name; }
		public String label(String name) { return "user/" + id + "/label/" + name; }
		public Subscription subscription(String feedId) {
			for (Subscription s : subscriptions) if (s.id.equals(feedId)) return s;
			return null;
		}
	}

	public static class Subscription {
		public String id, title;
		public List<String> labels = new ArrayList<>();                    // label names
	}

	public static class Feed {
		public String id, title, htmlUrl;
		public List<Item> items = new ArrayList<>();
	}

	public static class Item {
		public String id, title, author, link, content;                    // id: 16 hex digits
		public double hoursAgo;
		public List<String> categories = new ArrayList<>();                // the feed's own tags
		public List<Enclosure> enclosure;
		public transient long num, timestampUsec;
		public transient Feed feed;

		public String tagId() { return itemTag(num); }
	}

	public static class Enclosure { public String href, type; public long length; }

	public static class Bundle {
		public String title;
		public List<BundleSubscription> subscriptions = new ArrayList<>();
	}

	public static class BundleSubscription { public String id, title; }

	public static class DirEntry {
		public String streamid, title, description;
		public int subscribers;
		public double postsPerWeek;
	}

	public static class FormPost {
		public final String formkey;
		public final Map<String, String> fields;
		FormPost(String formkey, Map<String, String> fields) { this.formkey = formkey; this.fields = fields; }
	}

	private static class Data {
		List<User> users; List<Feed> feeds; List<Bundle> bundles; List<DirEntry> directory;
	}

	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	private static class Resp {
		final int code; final String type; final byte[] body;
		Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ReaderServer(String host, int port, String dataFile) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		base = "http://" + host + ":" + http.getAddress().getPort();
		load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).replace("{base}", base));
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
	}

	public static ReaderServer start(String host, int port) throws IOException {
		return start(host, port, DEFAULT_DATA);
	}

	public static ReaderServer start(String host, int port, String dataFile) throws IOException {
		return new ReaderServer(host, port, dataFile);
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ReaderServer <host> <port> [data file]");
			System.exit(2);
		}
		ReaderServer server = start(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : DEFAULT_DATA);
		System.out.println("Reader server at " + server.base);
	}

	// ---- test helpers ----

	public synchronized User user(String email) {
		return users.get(email.toLowerCase(Locale.US));
	}

	/** Makes the server accept token (e.g. a device account's "reader" token) for that user. */
	public synchronized String addAuthToken(String email, String token) {
		authTokens.put(token, user(email));
		return token;
	}

	public static String itemTag(long id) {
		return ITEM_TAG + String.format("%16s", Long.toHexString(id)).replace(' ', '0');
	}

	// ---- loading ----

	private void load(String json) {
		Data data = gson.fromJson(json, Data.class);
		long now = System.currentTimeMillis() * 1000L;
		for (Feed feed : data.feeds) {
			feeds.put(feed.id, feed);
			for (Item item : feed.items) {
				item.num = Long.parseUnsignedLong(item.id, 16);
				item.timestampUsec = now - (long) (item.hoursAgo * 3_600_000_000L);
				item.feed = feed;
				items.put(item.num, item);
			}
		}
		for (User user : data.users) {
			users.put(user.email.toLowerCase(Locale.US), user);
			for (String hex : user.readItems) user.read.add(Long.parseUnsignedLong(hex, 16));
			for (String hex : user.starredItems) user.starred.add(Long.parseUnsignedLong(hex, 16));
			for (Subscription s : user.subscriptions) feed(s.id, s.title);
		}
		bundles.addAll(data.bundles);
		directory.addAll(data.directory);
		for (Bundle b : bundles) for (BundleSubscription s : b.subscriptions) feed(s.id, s.title);
		for (DirEntry d : directory) feed(d.streamid, d.title);
	}

	/** The feed with that stream id; one not yet known is added with no items. */
	private Feed feed(String id, String title) {
		Feed feed = feeds.get(id);
		if (feed == null) {
			feed = new Feed();
			feed.id = id;
			feed.title = title != null ? title : id.substring(5);
			feed.htmlUrl = id.substring(5);
			feeds.put(id, feed);
		}
		return feed;
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			synchronized (this) {
				resp = route(ex, ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()));
			}
		} catch (Fail f) {
			resp = text(f.code, f.getMessage());
		} catch (NumberFormatException e) {
			resp = text(400, "Error=BadParameter " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			resp = text(500, "Error=" + e);
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(resp.body);
		}
	}

	private Resp route(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
		if (path.equals("/accounts/ClientLogin")) return clientLogin(ex, q);
		if (path.equals("/spreadsheet/formResponse")) return formResponse(ex, q);
		if (path.startsWith("/articles/")) return article(path);
		if (path.startsWith("/images/") && path.endsWith(".png")) return new Resp(200, "image/png", png(path));
		if (path.equals("/static/article.css")) {
			return new Resp(200, "text/css", "body{font-family:sans-serif;margin:1em}img{max-width:100%}".getBytes(StandardCharsets.UTF_8));
		}

		User u = auth(ex);
		if (path.equals("/reader/directory/search")) return search(u, q);
		if (!path.startsWith(API)) throw new Fail(404, "Not Found");
		String call = path.substring(API.length());
		if (call.startsWith("stream/contents/")) {
			String stream = URLDecoder.decode(call.substring("stream/contents/".length()), "UTF-8");
			Feed f = feeds.get(stream);
			if (stream.startsWith("feed/") && f == null) throw new Fail(404, "Not Found");
			Map<String, Object> feed = feedJson(u, stream, f != null ? f.title : stream, page(u, stream(u, stream), q));
			if (f != null) feed.put("alternate", list(map("href", f.htmlUrl, "type", "text/html")));
			return json(feed);
		}
		switch (call) {
		case "token":
			// Edit tokens here never expire and are never removed, unlike Reader's, which lapsed
			// after a while and then had to be fetched again.
			String token = newToken(24);
			editTokens.put(token, u);
			ex.getResponseHeaders().set("X-Reader-User", u.id);
			return text(200, token);
		case "subscription/list":
			List<Object> subs = new ArrayList<>();
			for (Subscription s : u.subscriptions) {
				List<Object> cats = new ArrayList<>();
				for (String l : s.labels) cats.add(map("id", u.label(l), "label", l));
				Feed f = feeds.get(s.id);
				long first = Long.MAX_VALUE;
				for (Item it : f.items) first = Math.min(first, it.timestampUsec / 1000);
				subs.add(map("id", s.id, "title", s.title, "categories", cats, "sortid", String.format("%08X", s.id.hashCode()),
						"firstitemmsec", String.valueOf(f.items.isEmpty() ? 0 : first), "htmlUrl", f.htmlUrl));
			}
			return json(map("subscriptions", subs));
		case "unread-count":
			return unreadCount(u);
		case "stream/items/ids":
			List<Item> selected = new ArrayList<>();
			for (String s : all(q, "s")) selected.addAll(stream(u, s));
			Map<String, Object> ids = page(u, new ArrayList<>(new LinkedHashSet<>(selected)), q);
			List<Object> refs = new ArrayList<>();
			for (Object o : (List<?>) ids.remove("items")) {
				Item it = (Item) o;
				refs.add(map("id", String.valueOf(it.num), "directStreamIds", list(),
						"timestampUsec", String.valueOf(it.timestampUsec)));
			}
			ids.put("itemRefs", refs);
			return json(ids);
		case "stream/items/contents":
			List<Item> byId = new ArrayList<>();
			for (String i : all(q, "i")) byId.add(item(i));
			return json(feedJson(u, u.state("reading-list"), "", page(u, byId, q)));
		case "edit-tag":
			editCheck(ex, u, q);
			List<Item> targets = new ArrayList<>();
			for (String i : all(q, "i")) targets.add(item(i));
			if (targets.isEmpty()) throw new Fail(400, "Error=NoItems");
			for (String a : all(q, "a")) for (Item it : targets) stateSet(u, a).add(it.num);
			for (String r : all(q, "r")) for (Item it : targets) stateSet(u, r).remove(it.num);
			return text(200, "OK");
		case "subscription/edit":
			editCheck(ex, u, q);
			return subscriptionEdit(u, q);
		case "rename-tag":
		case "disable-tag":
			editCheck(ex, u, q);
			String from = labelName(u, one(q, "s"));
			String to = call.equals("rename-tag") ? labelName(u, one(q, "dest")) : null;
			boolean found = false;
			for (Subscription s : u.subscriptions) {
				if (s.labels.remove(from)) {
					found = true;
					if (to != null && !s.labels.contains(to)) s.labels.add(to);
				}
			}
			if (!found) throw new Fail(400, "Error=NoSuchTag");
			return text(200, "OK");
		case "subscribed":
			return text(200, String.valueOf(u.subscription(one(q, "s")) != null));
		case "subscription/quickadd":
			editCheck(ex, u, q);
			// Only a feed already known by its stream id or page URL is found and nothing is
			// fetched, unlike Reader, which loaded the page at any URL to discover its feed.
			String url = one(q, "quickadd");
			Feed added = feeds.get("feed/" + url);
			for (Feed f : feeds.values()) if (added == null && url.equals(f.htmlUrl)) added = f;
			if (added == null) return json(map("query", url, "numResults", 0));
			subscribe(u, added.id, null);
			return json(map("query", url, "numResults", 1, "streamId", added.id));
		case "bundles":
			return json(bundles);
		default:
			throw new Fail(404, "Not Found");
		}
	}

	/**
	 * Reads Email and Passwd only from the URL query, not from a form body, and ignores the
	 * service, accountType and source parameters that ClientLogin takes; it never answers with a
	 * CAPTCHA challenge as the real service could.
	 */
	private Resp clientLogin(HttpExchange ex, Map<String, List<String>> q) {
		if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "Error=BadRequest");
		String email = first(q, "Email");
		User u = email == null ? null : user(email);
		if (u == null || !u.password.equals(first(q, "Passwd"))) throw new Fail(403, "Error=BadAuthentication\n");
		String auth = newToken(64);
		authTokens.put(auth, u);
		return text(200, "SID=" + newToken(32) + "\nLSID=" + newToken(32) + "\nAuth=" + auth + "\n");
	}

	private Resp formResponse(HttpExchange ex, Map<String, List<String>> q) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "Method Not Allowed");
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> fields = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : query(new String(body, StandardCharsets.UTF_8)).entrySet()) {
			fields.put(e.getKey(), e.getValue().get(0));
		}
		formPosts.add(new FormPost(one(q, "formkey"), fields));
		return new Resp(200, "text/html; charset=UTF-8",
				"<html><body><p>Your response has been recorded.</p></body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private Resp article(String path) {
		for (Item it : items.values()) {
			if ((base + path).equals(it.link)) {
				String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + it.title + "</title>"
						+ "<link rel=\"stylesheet\" href=\"/static/article.css\"></head><body><h1>" + it.title + "</h1>"
						+ "<p class=\"byline\">" + it.author + " | " + it.feed.title + "</p>"
						+ "<img src=\"/images/article-" + it.id + ".png\" alt=\"\">" + it.content + "</body></html>";
				return new Resp(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new Fail(404, "Not Found");
	}

	/** A 48x48 PNG whose colour follows from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xffffff;
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, (x < 4 || y < 4) ? 0x202020 : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private Resp search(User u, Map<String, List<String>> q) {
		String term = one(q, "q").toLowerCase(Locale.US);
		int start = first(q, "start") == null ? 0 : Integer.parseInt(first(q, "start"));
		List<DirEntry> hits = new ArrayList<>();
		for (DirEntry d : directory) {
			if ((d.title + " " + d.description + " " + d.streamid).toLowerCase(Locale.US).contains(term)) hits.add(d);
		}
		List<Object> results = new ArrayList<>();
		for (DirEntry d : hits.subList(Math.min(start, hits.size()), Math.min(start + SEARCH_PAGE, hits.size()))) {
			results.add(map("streamid", d.streamid, "title", d.title, "description", d.description,
					"subscribers", d.subscribers, "postsPerWeek", d.postsPerWeek, "issubscribed", u.subscription(d.streamid) != null));
		}
		Map<String, Object> status = map("query", one(q, "q"), "categoryid", "",
				"hasnextpage", start + SEARCH_PAGE < hits.size(), "haspreviouspage", start > 0,
				"nextpagestart", start + SEARCH_PAGE, "previouspagestart", Math.max(0, start - SEARCH_PAGE));
		return json(map("pagestatus", status, "results", results));
	}

	private Resp unreadCount(User u) {
		Map<String, long[]> counts = new LinkedHashMap<>();                    // stream -> {count, newest}
		for (Subscription s : u.subscriptions) {
			for (Item it : feeds.get(s.id).items) {
				List<String> streams = new ArrayList<>();
				streams.add(s.id);
				for (String l : s.labels) streams.add(u.label(l));
				streams.add(u.state("reading-list"));
				for (String stream : streams) {
					long[] c = counts.computeIfAbsent(stream, k -> new long[2]);
					if (!u.read.contains(it.num)) c[0]++;
					c[1] = Math.max(c[1], it.timestampUsec);
				}
			}
		}
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, long[]> e : counts.entrySet()) {
			if (e.getValue()[0] > 0) {
				list.add(map("id", e.getKey(), "count", e.getValue()[0], "newestItemTimestampUsec", String.valueOf(e.getValue()[1])));
			}
		}
		// The max is sent as 1000, but counts above it are not capped, unlike Reader, whose unread
		// counts stopped at that maximum.
		return json(map("max", 1000, "unreadcounts", list));
	}

	private Resp subscriptionEdit(User u, Map<String, List<String>> q) {
		String ac = one(q, "ac");
		List<String> streams = all(q, "s");
		if (!Arrays.asList("subscribe", "unsubscribe", "edit").contains(ac)) throw new Fail(400, "Error=BadAction");
		if (streams.isEmpty() && !ac.equals("subscribe")) throw new Fail(400, "Error=NoStream");
		for (String s : streams) {
			if (!s.startsWith("feed/")) throw new Fail(400, "Error=BadStream");
			if (ac.equals("subscribe")) subscribe(u, s, first(q, "t"));
			Subscription sub = u.subscription(s);
			if (sub == null) throw new Fail(400, "Error=NotSubscribed");
			if (ac.equals("unsubscribe")) {
				u.subscriptions.remove(sub);
				continue;
			}
			if (ac.equals("edit") && first(q, "t") != null) sub.title = first(q, "t");
			for (String a : all(q, "a")) if (!sub.labels.contains(labelName(u, a))) sub.labels.add(labelName(u, a));
			for (String r : all(q, "r")) sub.labels.remove(labelName(u, r));
		}
		return text(200, "OK");
	}

	private void subscribe(User u, String feedId, String title) {
		Feed feed = feed(feedId, title);
		if (u.subscription(feedId) == null) {
			Subscription sub = new Subscription();
			sub.id = feedId;
			sub.title = title != null ? title : feed.title;
			u.subscriptions.add(sub);
		}
	}

	// ---- streams ----

	/** The items of a stream: feed/<url>, user/<uid or ->/state/com.google/..., user/.../label/<name>, splice/a|b. */
	private List<Item> stream(User u, String stream) {
		List<Item> out = new ArrayList<>();
		if (stream.startsWith("splice/")) {
			for (String s : stream.substring("splice/".length()).split("\\|")) out.addAll(stream(u, s));
			return new ArrayList<>(new LinkedHashSet<>(out));
		}
		for (Item it : items.values()) if (has(u, it, stream)) out.add(it);
		return out;
	}

	private boolean has(User u, Item it, String tag) {
		tag = norm(u, tag);
		Subscription sub = u.subscription(it.feed.id);
		if (tag.equals(it.feed.id)) return true;
		if (tag.equals(u.state("reading-list"))) return sub != null;
		if (tag.equals(u.state("read"))) return u.read.contains(it.num);
		if (tag.equals(u.state("starred"))) return u.starred.contains(it.num);
		return tag.startsWith(u.label("")) && sub != null && sub.labels.contains(tag.substring(u.label("").length()));
	}

	/** Filters by xt/ot/nt, sorts by r, cuts n items after the continuation c. */
	private Map<String, Object> page(User u, List<Item> list, Map<String, List<String>> q) {
		long ot = first(q, "ot") == null ? Long.MIN_VALUE : Long.parseLong(first(q, "ot")) * 1_000_000L;
		long nt = first(q, "nt") == null ? Long.MAX_VALUE : Long.parseLong(first(q, "nt")) * 1_000_000L;
		List<Item> kept = new ArrayList<>();
		outer:
		for (Item it : list) {
			if (it.timestampUsec < ot || it.timestampUsec > nt) continue;
			for (String xt : all(q, "xt")) if (has(u, it, xt)) continue outer;
			kept.add(it);
		}
		Comparator<Item> order = Comparator.comparingLong((Item it) -> it.timestampUsec).thenComparingLong(it -> it.num);
		if (!"o".equals(first(q, "r"))) order = order.reversed();
		kept.sort(order);
		int from = 0;
		String c = first(q, "c");
		if (c != null) {
			Item last = new Item();
			String[] parts = c.split("_");
			last.timestampUsec = Long.parseLong(parts[0]);
			last.num = Long.parseLong(parts[1]);
			while (from < kept.size() && order.compare(kept.get(from), last) <= 0) from++;
		}
		int n = first(q, "n") == null ? 20 : Integer.parseInt(first(q, "n"));
		int to = Math.min(kept.size(), from + n);
		Map<String, Object> result = map("items", new ArrayList<Object>(kept.subList(from, to)));
		if (to < kept.size()) result.put("continuation", kept.get(to - 1).timestampUsec + "_" + kept.get(to - 1).num);
		return result;
	}

	private Map<String, Object> feedJson(User u, String streamId, String title, Map<String, Object> page) {
		List<Object> out = new ArrayList<>();
		for (Object o : (List<?>) page.get("items")) out.add(itemJson(u, (Item) o));
		Map<String, Object> feed = map("direction", "ltr", "id", streamId, "title", title,
				"self", list(map("href", base + API + "stream/contents/" + URLEncoder.encode(streamId, StandardCharsets.UTF_8))),
				"updated", System.currentTimeMillis() / 1000, "items", out);
		if (page.containsKey("continuation")) feed.put("continuation", page.get("continuation"));
		return feed;
	}

	private Map<String, Object> itemJson(User u, Item it) {
		List<String> cats = new ArrayList<>();
		Subscription sub = u.subscription(it.feed.id);
		if (sub != null) cats.add(u.state("reading-list"));
		if (u.read.contains(it.num)) cats.add(u.state("read"));
		if (u.starred.contains(it.num)) cats.add(u.state("starred"));
		if (sub != null) for (String l : sub.labels) cats.add(u.label(l));
		cats.addAll(it.categories);
		long published = it.timestampUsec / 1_000_000L;
		Map<String, Object> json = map("crawlTimeMsec", String.valueOf(it.timestampUsec / 1000),
				"timestampUsec", String.valueOf(it.timestampUsec), "id", it.tagId(), "categories", cats,
				"title", it.title, "published", published, "updated", published,
				"alternate", list(map("href", it.link, "type", "text/html")),
				"content", map("direction", "ltr", "content", it.content), "author", it.author,
				"likingUsers", list(), "comments", list(), "annotations", list(),
				"origin", map("streamId", it.feed.id, "title", it.feed.title, "htmlUrl", it.feed.htmlUrl));
		if (it.enclosure != null) json.put("enclosure", it.enclosure);
		return json;
	}

	// ---- checks and parameters ----

	private User auth(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		User u = header != null && header.startsWith("GoogleLogin auth=")
				? authTokens.get(header.substring("GoogleLogin auth=".length())) : null;
		if (u == null) throw new Fail(401, "Unauthorized");
		return u;
	}

	private void editCheck(HttpExchange ex, User u, Map<String, List<String>> q) {
		if (!ex.getRequestMethod().equals("POST")) throw new Fail(405, "Method Not Allowed");
		String t = first(q, "T");
		if (t == null || editTokens.get(t) != u) throw new Fail(401, "Error=BadToken");
	}

	private Item item(String id) {
		Item it;
		try {
			it = items.get(id.startsWith(ITEM_TAG) ? Long.parseUnsignedLong(id.substring(ITEM_TAG.length()), 16) : Long.parseLong(id));
		} catch (NumberFormatException e) {
			it = null;
		}
		if (it == null) throw new Fail(400, "Error=UnknownItem " + id);
		return it;
	}

	private Set<Long> stateSet(User u, String tag) {
		tag = norm(u, tag);
		if (tag.equals(u.state("read"))) return u.read;
		if (tag.equals(u.state("starred"))) return u.starred;
		throw new Fail(400, "Error=BadTag " + tag);
	}

	private String labelName(User u, String tag) {
		tag = norm(u, tag);
		if (!tag.startsWith(u.label("")) || tag.length() == u.label("").length()) throw new Fail(400, "Error=BadLabel " + tag);
		return tag.substring(u.label("").length());
	}

	private static String norm(User u, String tag) {
		return tag.startsWith("user/-/") ? "user/" + u.id + tag.substring("user/-".length()) : tag;
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return q;
	}

	private static List<String> all(Map<String, List<String>> q, String key) {
		return q.containsKey(key) ? q.get(key) : Collections.<String>emptyList();
	}

	private static String first(Map<String, List<String>> q, String key) {
		return q.containsKey(key) ? q.get(key).get(0) : null;
	}

	private static String one(Map<String, List<String>> q, String key) {
		String value = first(q, key);
		if (value == null) throw new Fail(400, "Error=Missing " + key);
		return value;
	}

	private String newToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	// plain ArrayList and LinkedHashMap only: gson 2.2.2 cannot reflect on the JDK's private collections
	private static List<Object> list(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private Resp json(Object o) {
		return new Resp(200, "application/json; charset=UTF-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Resp text(int code, String s) {
		return new Resp(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}
}
