/*
 * Stand-in for the app's backup/sharing/trading server, written from the client's calls
 * (util/BackupManager, util/HttpHelper, util/UserHelper, util/DialogHelper; see spec/server.md).
 * It serves the 34 *.php scripts of BackupManager on 127.0.0.1 from real state kept in a data
 * folder (Store), plus confirmEmail.php?code=... : the e-mail confirmation link, which it writes to
 * stdout and to <dataDir>/mail/<email>.txt instead of sending a mail.
 * Start: java stub.server.BackupServer <port> <dataDir>, or in-process new BackupServer().start(port, dir).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BackupServer {
	private static final String TEXT = "text/plain; charset=utf-8";
	/** Lifetime of a session (the client keeps one for 24 h) and of an edit token, in ms. */
	public long sessionMillis = 25L * 3600 * 1000, lockMillis = 600000;
	private HttpServer http;
	private Store s;
	private File dataDir;
	private final SecureRandom random = new SecureRandom();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws IOException {
		BackupServer server = new BackupServer();
		server.start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Backup server stand-in listening on " + server.getBaseUrl() + ", data in " + args[1]);
	}

	/** Port 0 picks a free port, see getPort(). */
	public synchronized void start(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		s = new Store(dataDir);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the app's setting de.talrafen.server. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	private static class Reply {
		final int code;
		final byte[] body;
		final String type;

		Reply(int code, byte[] body, String type) {
			this.code = code;
			this.body = body;
			this.type = type;
		}
	}

	private static Reply ok(String text) {
		return new Reply(200, text.getBytes(StandardCharsets.UTF_8), TEXT);
	}

	/** Non-200 replies always carry a text body: the client reads it from the error stream. */
	private static Reply err(int code, String text) {
		return new Reply(code, text.getBytes(StandardCharsets.UTF_8), TEXT);
	}

	private void handle(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().replaceAll(".*/", "");
		Reply r;
		synchronized (this) {
			try {
				byte[] body = x.getRequestBody().readAllBytes();
				r = serve(name, query(x.getRequestURI().getRawQuery()), x, body);
				s.save();
			} catch (Exception e) {
				e.printStackTrace();
				r = err(500, "server error: " + e);
			}
		}
		System.out.println("stand-in server: " + x.getRequestMethod() + " " + name + " -> " + r.code);
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(r.body);
		}
	}

	/** Splits on '&' only (values may hold ';'), skips empty keys ("?&uuid=", "&&"), '+' is a space. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				String k = dec(i < 0 ? p : p.substring(0, i));
				if (!k.isEmpty())
					q.put(k, i < 0 ? "" : dec(p.substring(i + 1)));
			}
		return q;
	}

	private static String dec(String v) {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	private Reply serve(String name, Map<String, String> q, HttpExchange x, byte[] body) throws IOException {
		if (name.equals("createSession.php"))
			return createSession(q.get("uuid"), q.get("versionCode"));
		if (name.equals("confirmEmail.php"))
			return confirmEmail(q.getOrDefault("code", ""));
		String token = q.get("token");
		if (token == null)
			return err(403, "login requested");
		Map<String, String> ses = s.get("sessions", token);
		if (ses == null)
			return err(403, "invalid token");
		if (num(ses.get("exp")) < now())
			return err(403, "session expired");
		final String r = ses.get("uuid"), e = email(r), ucid = q.get("ucid");
		Map<String, String> d = s.get("devices", r), c = ucid == null ? null : s.get("cols", ucid);
		switch (name) {
		case "registerEmail.php":
			return registerEmail(d, q.getOrDefault("email", ""));
		case "sendUuid.php":
			if (e == null)
				return err(403, "account not active");
			mail(e, "Device id for " + e + ": " + r + " (" + d.get("short") + ")");
			return ok("success");
		case "registerDeleteAccount.php":
			d.put("deleteRequested", "" + now());
			return ok("success");
		case "updateAccount.php":
			if (q.containsKey("countryResidence"))
				d.put("country", q.get("countryResidence"));
			return ok("success");
		case "setDsgvoAcked.php":
			d.put("dsgvoKey", q.get("dsgvoPrefKey"));
			d.put("dsgvoDate", q.get("dsgvoAckedDateStr"));
			return ok("success");
		case "uploadBackup.php":
			return uploadBackup(r, e, ucid, c, q, multipart(x, body));
		case "listBackups.php": {
			Set<String> names = new LinkedHashSet<>();
			for (Map<String, String> b : backups(r))
				names.add(b.get("name"));
			return ok(String.join("\n", names));
		}
		case "downloadBackup.php":
			for (Map<String, String> b : backups(r))
				if (b.get("name").equals(q.get("backupName")))
					return content(s.blob("bak", r(b)));
			return err(404, "not found");
		case "deleteOldBackups.php": {
			String prefix = "backup_euro_coin_list_" + q.get("year") + "_" + q.get("week") + "_";
			Set<String> kept = new HashSet<>();
			StringBuilder deleted = new StringBuilder();
			for (Map<String, String> b : backups(r)) {
				// newest first: the newest backup of each collection is kept
				if (!b.get("uuid").equals(r) || kept.add(b.get("ucid")) || b.get("name").startsWith(prefix))
					continue;
				s.remove("backups", r(b));
				s.deleteBlob("bak", r(b));
				deleted.append(b.get("name")).append('\n');
			}
			return ok(deleted.toString().trim());
		}
		case "shareCollection.php":
			return share(r, e, ucid, c, q);
		case "retractCollection.php": {
			String t = q.getOrDefault("targetEmail", "");
			if (c != null && sameAccount(c.get("owner"), r)) {
				s.remove("shares", ucid + "|" + t);
				if (!t.equals("*"))
					for (String dev : devicesOf(t))
						s.remove("states", dev + "|" + ucid);
			}
			return ok("success");
		}
		case "listSharedCollections.php":
			return e == null ? err(403, "account not active") : ok(listing(r, e));
		case "linkCollection.php":
		case "downloadLinkedCollection.php": {
			if (c == null || c.containsKey("deleted"))
				return err(404, "unknown collection");
			if (!mayRead(r, e, ucid, c))
				return err(403, "not allowed");
			byte[] data = s.blob("col", ucid);
			if (data == null)
				return err(404, "no content");
			Map<String, String> st = s.row("states", r + "|" + ucid);
			if (name.startsWith("link"))
				st.put("st", "linked");
			st.put("dl", c.get("last"));
			return content(data);
		}
		case "unlinkCollection.php":
			s.row("states", r + "|" + ucid).put("st", "unlinked");
			return ok("success");
		case "deleteCollection.php":
			return delete(r, ucid, c);
		case "uploadCollection.php":
			return uploadCollection(r, ucid, c, q, multipart(x, body));
		case "setCollectionManaged.php": {
			if (c == null)
				return err(404, "unknown collection");
			if (c.containsKey("trade") ? side(r, c) == null : !sameAccount(c.get("owner"), r))
				return err(403, "not allowed");
			if ("true".equals(q.get("setToOnlineCollection")))
				c.put("online", "1");
			else {
				c.remove("online");
				s.remove("locks", ucid);
			}
			return ok("success");
		}
		case "requestEditToken.php":
			return editToken(r, ucid, c, "true".equals(q.get("force")));
		case "releaseEditToken.php": {
			Map<String, String> lock = s.get("locks", ucid);
			if (lock != null && r.equals(lock.get("holder")))
				s.remove("locks", ucid);
			return ok("success");
		}
		case "listTradingPartners.php":
			return partners(r, ucid, c, q);
		case "resetTradingPartners.php":
			for (String k : new ArrayList<>(s.table("states").keySet())) {
				String[] p = k.split("\\|");
				// the partner skip list only: declined e-mail shares stay declined
				if (p[0].equals(r) && "unlinked".equals(s.get("states", k).get("st")) && s.get("shares", p[1] + "|*") != null
						&& s.get("shares", p[1] + "|" + e) == null && !sameAccount(owner(p[1]), r))
					s.remove("states", k);
			}
			return ok("success");
		case "addCollection.php":
			if (c == null) {
				c = s.row("cols", ucid);
				c.put("owner", r);
				c.put("name", q.get("collectionName"));
			}
			return ok("success");
		case "addTradingCollection.php":
			return addTrade(r, ucid, c, q);
		case "confirmTrade.php":
		case "executeTrade.php": {
			String side = c == null || !c.containsKey("trade") ? null : side(r, c);
			if (side == null)
				return err(403, "not allowed");
			if (name.startsWith("execute")) {
				if (!c.containsKey("confBy"))
					return err(409, "trade not confirmed");
				c.put("exec", c.getOrDefault("exec", "") + r + ",");
				return ok("success");
			}
			if (c.containsKey("confBy") || c.containsKey("delBy") || !side.equals(c.get("turn")))
				return err(409, "not your trading turn");
			c.put("confBy", r);
			c.put("confAt", "" + now());
			bump(c);
			return ok("success");
		}
		case "listTransferableCollections.php": {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, Map<String, String>> en : s.table("cols").entrySet()) {
				Map<String, String> col = en.getValue();
				if (!col.containsKey("deleted") && !col.containsKey("trade") && !r.equals(col.get("owner")) && sameAccount(col.get("owner"), r)
						&& (s.blob("col", en.getKey()) != null || newestBackup(en.getKey(), r, true) != null))
					b.append(clean(col.get("name"))).append(';').append(en.getKey()).append('\n');
			}
			return ok(b.toString().trim());
		}
		case "transferCollection.php":
			return transfer(r, ucid, c);
		case "uploadCoinImage.php": {
			Part p = multipart(x, body);
			String file = q.getOrDefault("filename", x.getRequestHeaders().getFirst("backup_file"));
			Map<String, String> img = s.row("images", ucid + "|" + file);
			img.put("ucid", ucid);
			img.put("file", file);
			img.put("uploader", r);
			img.put("time", "" + now());
			s.putBlob("img", ucid + "|" + file, p.data);
			return ok("success");
		}
		case "deleteCoinImage.php": {
			String file = q.get("filename");
			s.remove("images", ucid + "|" + file);
			s.deleteBlob("img", ucid + "|" + file);
			s.table("reports").values().removeIf(p -> Objects.equals(p.get("ucid"), ucid) && Objects.equals(p.get("file"), file));
			return ok("success");
		}
		case "reportCoinImage.php": {
			String file = q.get("filename"), coin = q.getOrDefault("coinSerString", "");
			Map<String, String> p = s.row("reports", ucid + "|" + file + "|" + r + "|" + coin);
			p.put("ucid", ucid);
			p.put("file", file);
			p.put("coin", coin);
			p.put("reporter", r);
			p.put("time", "" + now());
			return ok("success");
		}
		case "downloadCoinImage.php": {
			Map<String, String> img = image(ucid, q.get("backupName"));
			byte[] data = img == null ? null : s.blob("img", img.get("ucid") + "|" + img.get("file"));
			return data == null ? err(404, "not found") : new Reply(200, data, "image/png");
		}
		case "listReportedCoinImages.php": {
			if (c == null || !sameAccount(c.get("owner"), r))
				return err(403, "not allowed");
			Set<String> rows = new LinkedHashSet<>();
			for (Map<String, String> p : s.table("reports").values())
				if (ucid.equals(p.get("ucid")) && !p.get("coin").contains("/") && image(ucid, p.get("file")) != null)
					rows.add(p.get("coin") + "/" + p.get("file"));
			return ok(String.join("\n", rows));
		}
		default:
			return err(404, "unknown script " + name);
		}
	}

	private Reply createSession(String uuid, String version) {
		if (uuid == null || !uuid.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
			return err(400, "id unknown");
		Map<String, String> d = s.get("devices", uuid);
		if (d == null) {
			d = s.row("devices", uuid);
			d.put("short", shortUuid(uuid));
			d.put("country", "n_");
			d.put("created", "" + now());
		}
		d.put("version", version);
		s.table("sessions").values().removeIf(old -> num(old.get("exp")) < now() - 86400000L);
		String token = hex(32);
		Map<String, String> ses = s.row("sessions", token);
		ses.put("uuid", uuid);
		ses.put("exp", "" + (now() + sessionMillis));
		return ok(token);
	}

	/** Same rule as UserHelper.getShortUuid: "3f9a0c7e-..." gives "3fjcl". */
	static String shortUuid(String u) {
		StringBuilder b = new StringBuilder(u.substring(0, 2));
		for (int i = 2; i < 8; i += 2)
			b.append(Character.forDigit(Character.digit(u.charAt(i), 16) + Character.digit(u.charAt(i + 1), 16), 31));
		return b.toString();
	}

	private Reply registerEmail(Map<String, String> d, String email) throws IOException {
		if (!email.matches("[^@\\s;/\\\\]+@[^@\\s;/\\\\]+"))
			return err(400, "mail address invalid");
		String code = hex(16);
		d.put("email", email);
		d.remove("confirmed");
		d.put("code", code);
		mail(email, "Confirm " + email + " for device " + d.get("short") + ": " + getBaseUrl() + "confirmEmail.php?code=" + code);
		return ok(email);
	}

	private Reply confirmEmail(String code) {
		for (Map<String, String> d : s.table("devices").values())
			if (code.equals(d.get("code"))) {
				d.put("confirmed", "1");
				d.remove("code");
				return ok("email confirmed: " + d.get("email"));
			}
		return err(404, "unknown code");
	}

	/** The stand-in's "mail": a line on stdout and in <dataDir>/mail/<email>.txt. */
	private void mail(String email, String text) throws IOException {
		System.out.println("stand-in server mail to " + email + ": " + text);
		File dir = new File(dataDir, "mail");
		dir.mkdirs();
		Files.write(new File(dir, email + ".txt").toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private Reply uploadBackup(String r, String e, String ucid, Map<String, String> c, Map<String, String> q, Part p) throws IOException {
		if (c != null && r.equals(c.get("from")) && !r.equals(c.get("owner")))
			return err(409, "01;" + ucid + ";" + s.get("devices", c.get("owner")).get("short"));
		if (e == null)
			return err(403, "account not active");
		String name = p.filename.replaceAll(".*[/\\\\]", "");
		Map<String, String> b = s.row("backups", r + "|" + name);
		b.put("uuid", r);
		b.put("name", name);
		b.put("ucid", ucid);
		b.put("time", "" + now());
		s.putBlob("bak", r(b), p.data);
		if (c == null) {
			c = s.row("cols", ucid);
			c.put("owner", r);
		}
		if (r.equals(c.get("owner")) && !c.containsKey("trade")) {
			c.put("name", q.get("collectionName"));
			c.put("pname", q.get("publicName"));
			c.remove("deleted");
		}
		return ok("success");
	}

	private List<Map<String, String>> backups(String r) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> b : s.table("backups").values())
			if (sameAccount(b.get("uuid"), r))
				l.add(b);
		l.sort((a, b) -> Long.compare(num(b.get("time")), num(a.get("time"))));
		return l;
	}

	private static String r(Map<String, String> backup) {
		return backup.get("uuid") + "|" + backup.get("name");
	}

	private Map<String, String> newestBackup(String ucid, String r, boolean account) {
		for (Map<String, String> b : backups(r))
			if (ucid.equals(b.get("ucid")) && (account || r.equals(b.get("uuid"))))
				return b;
		return null;
	}

	private Reply share(String r, String e, String ucid, Map<String, String> c, Map<String, String> q) throws IOException {
		if (e == null)
			return err(403, "account not active");
		String t = q.getOrDefault("targetEmail", "");
		if (c != null && !sameAccount(c.get("owner"), r))
			return err(403, "not allowed");
		if (!t.equals("*") && !t.equals(e) && devicesOf(t).isEmpty())
			return err(409, "mail address invalid: " + t);
		Map<String, String> b = s.get("backups", r + "|" + q.get("backupName"));
		if (b == null || !ucid.equals(b.get("ucid")))
			b = newestBackup(ucid, r, false);
		byte[] data = b != null ? s.blob("bak", r(b)) : s.blob("col", ucid);
		if (data == null)
			return err(404, "no content");
		if (c == null) {
			c = s.row("cols", ucid);
			c.put("owner", r);
		}
		c.put("name", q.get("collectionName"));
		c.put("pname", q.get("publicName"));
		c.remove("deleted");
		s.putBlob("col", ucid, data);
		Map<String, String> sh = s.row("shares", ucid + "|" + t);
		sh.put("ucid", ucid);
		sh.put("target", t);
		s.row("states", r + "|" + ucid).put("dl", "" + bump(c));
		for (String dev : devicesOf(t)) {
			Map<String, String> st = s.get("states", dev + "|" + ucid);
			if (st != null && "unlinked".equals(st.get("st")))
				st.remove("st");
		}
		return ok("success");
	}

	/** The rows of listSharedCollections (spec/server.md 2.8 and 4.13). */
	private String listing(String r, String e) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> en : s.table("cols").entrySet()) {
			String x = en.getKey();
			Map<String, String> c = en.getValue(), st = s.get("states", r + "|" + x);
			if (c.containsKey("deleted"))
				continue;
			String state = st == null || st.get("st") == null ? "-" : st.get("st");
			String dl = fmt(st == null ? null : st.get("dl")), last = fmt(c.get("last"));
			boolean dated = c.get("last") != null;
			if (c.containsKey("trade")) {
				String side = side(r, c);
				if (side == null)
					continue;
				String other = side.equals(c.get("base")) ? c.get("partner") : c.get("base");
				boolean open = !c.containsKey("confBy");
				if (state.equals("linked"))
					row(b, "linked", x, other, c.get("name"), last, c.containsKey("delBy") ? "unlinked" : "linked", dl,
							open ? c.get("turn") : mailOf(owner(other)), open && dated ? "onlineManaged" : "-");
				else if (state.equals("-") && open && !c.containsKey("delBy") && r.equals(owner(c.get("partner"))))
					row(b, "trading", x, c.get("base"), c.get("name"), last, "-", "-", c.get("partner"), "-");
				continue;
			}
			String owner = c.get("owner");
			boolean online = c.containsKey("online") && dated;
			if (owner.equals(r)) {
				boolean reported = false;
				for (Map<String, String> p : s.table("reports").values())
					reported |= x.equals(p.get("ucid")) && image(x, p.get("file")) != null;
				for (Map<String, String> sh : s.table("shares").values())
					if (sh.get("ucid").equals(x))
						row(b, "shared", x, e, c.get("name"), last, reported ? "REPORTED" : "-", dl, sh.get("target"), online ? "onlineManaged" : "-");
				continue;
			}
			boolean mine = e.equals(email(owner)), toMe = mine || s.get("shares", x + "|" + e) != null;
			if (state.equals("linked") || state.equals("-") && s.get("shares", x + "|" + e) != null
					|| r.equals(c.get("from")) && !state.equals("unlinked"))
				row(b, "linked", x, toMe ? mailOf(owner) : "*", toMe ? c.get("name") : pname(c), last, state, dl, toMe ? e : "*",
						online && mine ? "onlineManaged" : "-");
		}
		return b.toString().trim();
	}

	/** One row; fields never empty (Java's split drops trailing empties) and free of ; / and line breaks. */
	private static void row(StringBuilder b, String... fields) {
		for (int i = 0; i < fields.length; i++)
			b.append(i > 0 ? ";" : "").append(clean(fields[i]));
		b.append('\n');
	}

	private static String clean(String v) {
		return v == null || v.isEmpty() ? "-" : v.replaceAll("[;\r\n/]", "_");
	}

	private static String pname(Map<String, String> c) {
		return c.get("pname") != null ? c.get("pname") : c.get("name");
	}

	private boolean mayRead(String r, String e, String ucid, Map<String, String> c) {
		Map<String, String> st = s.get("states", r + "|" + ucid);
		if (c.containsKey("trade"))
			return side(r, c) != null;
		return sameAccount(c.get("owner"), r) || e != null && s.get("shares", ucid + "|" + e) != null
				|| s.get("shares", ucid + "|*") != null || st != null && "linked".equals(st.get("st"));
	}

	private Reply delete(String r, String ucid, Map<String, String> c) {
		if (c == null)
			return ok("success");
		if (c.containsKey("trade")) {
			if (side(r, c) == null)
				return err(403, "not allowed");
			c.putIfAbsent("delBy", r);
			s.row("states", r + "|" + ucid).put("st", "unlinked");
			return ok("success");
		}
		if (!sameAccount(c.get("owner"), r))
			return err(403, "not allowed");
		c.put("deleted", "" + now());
		s.table("shares").values().removeIf(sh -> ucid.equals(sh.get("ucid")));
		s.remove("locks", ucid);
		// the client deletes open trades built on the collection without telling the server
		for (Map.Entry<String, Map<String, String>> t : s.table("cols").entrySet()) {
			Map<String, String> tc = t.getValue();
			if (tc.containsKey("trade") && !tc.containsKey("confBy") && (ucid.equals(tc.get("base")) || ucid.equals(tc.get("partner")))) {
				tc.putIfAbsent("delBy", r);
				s.row("states", r + "|" + t.getKey()).put("st", "unlinked");
			}
		}
		return ok("success");
	}

	/** Business codes go in a 200 body: 00;<ms of the new last update> accepted, 01 not allowed, 02 no lock, 03 locked, 04 not your turn. */
	private Reply uploadCollection(String r, String ucid, Map<String, String> c, Map<String, String> q, Part p) throws IOException {
		if (c == null) {
			c = s.row("cols", ucid);
			c.put("owner", r);
		} else if (c.containsKey("trade")) {
			String side = side(r, c);
			if (side == null || c.containsKey("confBy") || c.containsKey("delBy") || !side.equals(c.get("turn")))
				return ok("04;" + ucid);
			c.put("turn", side.equals(c.get("base")) ? c.get("partner") : c.get("base"));
		} else if (!sameAccount(c.get("owner"), r) || !r.equals(c.get("owner")) && !c.containsKey("online"))
			return ok("01;" + ucid);
		else if (c.containsKey("online")) {
			Map<String, String> lock = s.get("locks", ucid);
			if (lock != null && !r.equals(lock.get("holder")) && num(lock.get("exp")) > now())
				return ok("03;" + ucid);
			if (lock == null || !r.equals(lock.get("holder")))
				return ok("02;" + ucid);
		}
		if (r.equals(c.get("owner")) && !c.containsKey("trade")) {
			c.put("name", q.get("collectionName"));
			c.put("pname", q.get("publicName"));
		}
		s.putBlob("col", ucid, p.data);
		long last = bump(c);
		s.row("states", r + "|" + ucid).put("dl", "" + last);
		return ok("00;" + last * 1000);
	}

	/** Always three fields status;shortUuid;value, value an int (ms of lock lifetime). */
	private Reply editToken(String r, String ucid, Map<String, String> c, boolean force) {
		if (c == null)
			return err(404, "unknown collection");
		String me = s.get("devices", r).get("short");
		if (c.containsKey("trade")) {
			String side = side(r, c);
			if (side == null)
				return err(403, "not allowed");
			return !c.containsKey("confBy") && side.equals(c.get("turn")) ? ok("00;" + me + ";" + lockMillis) : ok("03;" + me + ";0");
		}
		if (!sameAccount(c.get("owner"), r))
			return err(403, "not allowed");
		Map<String, String> lock = s.get("locks", ucid), st = s.get("states", r + "|" + ucid);
		long left = lock == null ? 0 : num(lock.get("exp")) - now();
		// never 01 for the holder itself: the client would crash on it
		if (!force && lock != null && !r.equals(lock.get("holder")) && left > 0)
			return ok("01;" + s.get("devices", lock.get("holder")).get("short") + ";" + left);
		if (!force && num(st == null ? null : st.get("dl")) < num(c.get("last")))
			return ok("02;" + me + ";0");
		lock = s.row("locks", ucid);
		lock.put("holder", r);
		lock.put("exp", "" + (now() + lockMillis));
		return ok("00;" + me + ";" + lockMillis);
	}

	private Reply partners(String r, String ucid, Map<String, String> c, Map<String, String> q) throws IOException {
		String search = q.get("searchUcid");
		if (search != null) {
			Map<String, String> y = s.get("cols", search);
			return ok(y == null || y.containsKey("deleted") ? "" : partnerRow(r, search, y));
		}
		if (c == null || !sameAccount(c.get("owner"), r) || s.get("shares", ucid + "|*") == null)
			return ok("not public");
		String country = s.get("devices", r).get("country");
		boolean sameCountry = "true".equals(q.get("myCountryOnly")) && !"n_".equals(country);
		String best = null;
		int most = -1;
		for (Map.Entry<String, Map<String, String>> en : s.table("cols").entrySet()) {
			String y = en.getKey();
			Map<String, String> yc = en.getValue(), st = s.get("states", r + "|" + y);
			if (yc.containsKey("deleted") || yc.containsKey("trade") || s.get("shares", y + "|*") == null || sameAccount(yc.get("owner"), r)
					|| st != null && "unlinked".equals(st.get("st")) || sameCountry && !country.equals(s.get("devices", yc.get("owner")).get("country")))
				continue;
			int n = coins(y);
			if (n > most) {
				most = n;
				best = y;
			}
		}
		return ok(best == null ? "" : partnerRow(r, best, s.get("cols", best)));
	}

	private String partnerRow(String r, String y, Map<String, String> c) throws IOException {
		Map<String, String> st = s.get("states", r + "|" + y), owner = s.get("devices", c.get("owner"));
		StringBuilder b = new StringBuilder();
		row(b, "tradingpartner", y, "*", pname(c), fmt(c.get("last")), st == null ? "-" : st.get("st"),
				fmt(st == null ? null : st.get("dl")), owner == null ? "n_" : owner.get("country"), "-", "" + coins(y));
		return b.toString().trim();
	}

	/** Coin lines of a collection (header lines start with X). */
	private int coins(String ucid) throws IOException {
		byte[] data = s.blob("col", ucid);
		int n = 0;
		if (data != null)
			for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank() && !line.startsWith("X"))
					n++;
		return n;
	}

	private Reply addTrade(String r, String ucid, Map<String, String> c, Map<String, String> q) {
		String base = q.get("ucidBaseCollection"), partner = q.get("ucidCollection");
		Map<String, String> bc = base == null ? null : s.get("cols", base), pc = partner == null ? null : s.get("cols", partner);
		if (bc == null || pc == null || !sameAccount(bc.get("owner"), r) || sameAccount(pc.get("owner"), r))
			return err(403, "not allowed");
		if (c == null) {
			c = s.row("cols", ucid);
			c.put("owner", r);
			c.put("trade", "1");
			c.put("name", q.get("collectionName"));
			c.put("base", base);
			c.put("partner", partner);
			c.put("turn", base);
			s.row("states", r + "|" + ucid).put("st", "linked");
		}
		return ok("success");
	}

	private Reply transfer(String r, String ucid, Map<String, String> c) throws IOException {
		if (c == null || c.containsKey("deleted") || c.containsKey("trade") || r.equals(c.get("owner")) || !sameAccount(c.get("owner"), r))
			return err(403, "not allowed");
		byte[] data = s.blob("col", ucid);
		Map<String, String> b = newestBackup(ucid, r, true);
		if (b != null && (data == null || num(b.get("time")) > num(c.get("last")) * 1000)) {
			data = s.blob("bak", r(b));
			s.putBlob("col", ucid, data);
			bump(c);
		}
		if (data == null)
			return err(404, "no content");
		c.put("from", c.get("owner"));
		c.put("owner", r);
		s.remove("locks", ucid);
		s.remove("states", r + "|" + ucid);
		s.row("states", r + "|" + ucid).put("dl", c.get("last"));
		return content(data);
	}

	/** The image (ucid, file), else the newest image of that file name in any collection. */
	private Map<String, String> image(String ucid, String file) {
		Map<String, String> img = s.get("images", ucid + "|" + file), any = null;
		if (img != null)
			return img;
		for (Map<String, String> i : s.table("images").values())
			if (Objects.equals(i.get("file"), file) && (any == null || num(i.get("time")) > num(any.get("time"))))
				any = i;
		return any;
	}

	private static class Part {
		String filename = "";
		byte[] data = new byte[0];
	}

	/** Lenient reading of HttpHelper's upload: the part with a filename, up to the closing boundary. */
	private static Part multipart(HttpExchange x, byte[] body) {
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + (ct.contains("boundary=") ? ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim() : "*****");
		String t = new String(body, StandardCharsets.ISO_8859_1);
		Part p = new Part();
		int f = t.indexOf("filename=\"");
		if (f < 0)
			return p;
		p.filename = t.substring(f + 10, Math.max(f + 10, t.indexOf('"', f + 10)));
		int start = t.indexOf("\r\n\r\n", f) + 4, end = t.lastIndexOf("\r\n" + boundary);
		if (start < 4)
			return p;
		p.data = Arrays.copyOfRange(body, start, end < start ? body.length : end);
		return p;
	}

	private Reply content(byte[] data) {
		return data == null ? err(404, "not found") : new Reply(200, data, TEXT);
	}

	/** The confirmed e-mail of a device, or null: that is an "active account". */
	private String email(String uuid) {
		Map<String, String> d = uuid == null ? null : s.get("devices", uuid);
		return d != null && d.containsKey("confirmed") ? d.get("email") : null;
	}

	private String mailOf(String uuid) {
		Map<String, String> d = uuid == null ? null : s.get("devices", uuid);
		return d == null ? null : d.get("email");
	}

	/** Same device, or devices with the same confirmed e-mail. */
	private boolean sameAccount(String a, String b) {
		if (a == null || b == null)
			return false;
		String ea = email(a);
		return a.equals(b) || ea != null && ea.equals(email(b));
	}

	private List<String> devicesOf(String email) {
		List<String> l = new ArrayList<>();
		for (String uuid : s.table("devices").keySet())
			if (email.equals(email(uuid)))
				l.add(uuid);
		return l;
	}

	private String owner(String ucid) {
		Map<String, String> c = ucid == null ? null : s.get("cols", ucid);
		return c == null ? null : c.get("owner");
	}

	/** The trade side (base or partner collection ucid) the device is on, or null. */
	private String side(String r, Map<String, String> trade) {
		if (sameAccount(owner(trade.get("base")), r))
			return trade.get("base");
		return sameAccount(owner(trade.get("partner")), r) ? trade.get("partner") : null;
	}

	/** last_update in Unix seconds, strictly increasing per collection. */
	private long bump(Map<String, String> c) {
		long n = Math.max(now() / 1000, num(c.get("last")) + 1);
		c.put("last", "" + n);
		return n;
	}

	private String fmt(String seconds) {
		return seconds == null ? "-" : sdf.format(new Date(num(seconds) * 1000));
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static long num(String v) {
		try {
			return Long.parseLong(v);
		} catch (Exception e) {
			return 0;
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder h = new StringBuilder();
		for (byte v : b)
			h.append(String.format("%02x", v));
		return h.toString();
	}
}
