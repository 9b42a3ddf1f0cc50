/*
 * ImServer: a stand-in for the unavailable IM gateway service, written from what the client
 * (shm.mobile.net, ShMessengerClient, Main) sends and parses. Not part of the MIDlet.
 *
 * Run from the repository root (JDK 17, no build):
 *   java stubs/server/ImServer.java [dataDir]        (dataDir defaults to stubs/server)
 * and start the client with -Djdk.net.hosts.file=stubs/hosts so that its host names reach it.
 * Ports (loopback only): 6652 direct TCP, 80 HTTP (tunnel POSTs, uploaded files, language
 * packs), 8080 proxy (answers CONNECT, then the framed protocol). For tests they can be moved
 * with -Dim.port=, -Dhttp.port=, -Dproxy.port=.
 * Data: <dataDir>/users.txt (format at its top), <dataDir>/themes/<id>.shtheme,
 * <dataDir>/langpacks/labels_<code>.pak. All changes (lists, offline messages, uploads) are
 * kept in memory only.
 * Console: "admin <text>" sends an admin message (254) to every signed-in connection;
 * "kick <proxy user>" disconnects that user's connections (245).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ImServer {
	static final String IM_HOST = "im.im-service.example", FILE_HOST = "files.im-service.example";
	/** Feature masks sent as 30, by network (bits as in core/Constants): all on, except that ids
	 * of networks other than Yahoo are not "friendly" (bit 15), so the client titles windows by
	 * nickname, and GTalk takes no offline messages (bit 1). */
	static final int[] FEATURES = { 0xfffff, 0xf7fff, 0xf7ffd, 0xf7fff, 0xf7fff, 0xf7fff };
	static final String[] STATUS_TEXT = { "Available", "Offline", "Busy", "Away" };
	static final Object LOCK = new Object();
	static final SecureRandom RND = new SecureRandom();

	static Path dataDir;
	static RSAPublicKey pub;
	static RSAPrivateKey priv;
	static int connNo;

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Acct> accts = new LinkedHashMap<>();           // "net:id"
	static final Map<String, User> authSessions = new HashMap<>();         // 242 session id
	static final Map<String, Conn> httpSessions = new HashMap<>();         // 0xFD tunnel id
	static final Set<Conn> conns = new LinkedHashSet<>();
	static final Map<String, List<String[]>> offline = new HashMap<>();    // "net:id" -> {from, ms, text}
	static final Map<String, Map<String, String>> pendingAdds = new HashMap<>(); // target -> requester -> group
	static final Map<String, Conf> confs = new HashMap<>();                // "net:confId"
	static final Map<String, byte[]> files = new HashMap<>();              // "<id>/<name>" (URL path)
	static final Map<String, byte[]> uploads = new HashMap<>();            // "<session>/<name>"

	static class User {
		final String name, pass;
		final List<Acct> accts = new ArrayList<>();
		User(String name, String pass) { this.name = name; this.pass = pass; }
	}

	static class Acct {
		final User owner;
		final int net;
		final String id, pass;
		final LinkedHashMap<String, LinkedHashMap<String, String>> groups = new LinkedHashMap<>(); // group -> id -> nick
		final LinkedHashSet<String> ignore = new LinkedHashSet<>();
		byte[] avatar;
		Conn conn;       // non-null while signed in
		int proto, status;
		String statusText = "";
		Acct(User owner, int net, String id, String pass) { this.owner = owner; this.net = net; this.id = id; this.pass = pass; }
		String key() { return net + ":" + id; }
		boolean lists(String other) {
			for (Map<String, String> g : groups.values()) if (g.containsKey(other)) return true;
			return false;
		}
		/** Status digit as a contact sees it: 0 online, 1 offline (also invisible), 2 busy, 3 away/idle. */
		int shown() { return conn == null ? 1 : status; }
		void send(int cmd, byte[] payload) { if (conn != null) conn.send(cmd, proto, payload); }
	}

	static class Conf {
		final List<Acct> parts = new ArrayList<>();
	}

	/** One client connection: a socket (direct or after CONNECT) or an HTTP tunnel session. */
	static class Conn {
		final int no = ++connNo;
		final Socket sock;
		final OutputStream out;
		final ByteArrayOutputStream queue = new ByteArrayOutputStream(); // HTTP: frames for the next response
		String httpId;
		byte[] key;
		boolean upload, closed;
		long lastSeen = System.currentTimeMillis();
		User user;
		String session;
		final List<Acct> accts = new ArrayList<>();
		ByteArrayOutputStream file;
		String fileName;

		Conn(Socket sock) throws IOException {
			this.sock = sock;
			this.out = sock == null ? null : new BufferedOutputStream(sock.getOutputStream());
		}

		void frame(int ctl, byte[] body) {
			int n = body == null ? 0 : body.length;
			byte[] f = new byte[5 + n];
			f[0] = (byte) ctl;
			f[1] = (byte) (n >> 24); f[2] = (byte) (n >> 16); f[3] = (byte) (n >> 8); f[4] = (byte) n;
			if (n > 0) System.arraycopy(body, 0, f, 5, n);
			if (sock == null) {
				synchronized (this) { queue.writeBytes(f); notifyAll(); }
			} else {
				synchronized (out) {
					try { out.write(f); out.flush(); } catch (IOException e) { closeQuietly(sock); }
				}
			}
		}

		/** Encrypted once the client's AES key is known (never on upload connections). */
		void send(int cmd, int proto, byte[] payload) {
			int n = payload == null ? 0 : payload.length;
			if (key == null || upload) {
				byte[] b = new byte[n + 2];
				b[0] = (byte) cmd; b[1] = (byte) proto;
				if (n > 0) System.arraycopy(payload, 0, b, 2, n);
				frame(0x00, b);
				return;
			}
			byte[] b = new byte[((n + 2) / 16 + 1) * 16];
			b[0] = (byte) cmd; b[1] = (byte) proto;
			if (n > 0) System.arraycopy(payload, 0, b, 2, n);
			for (int i = n + 2; i < b.length; i++) b[i] = (byte) (b.length - n - 2);
			frame(0x01, aes(Cipher.ENCRYPT_MODE, key, b));
		}

		void handshake() {
			byte[] mod = pub.getModulus().toByteArray();
			byte[] r = new byte[16];
			RND.nextBytes(r);
			frame(0x20, mod);
			frame(0x21, r);
		}
	}

	// ---------------------------------------------------------------- start

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
		loadUsers(dataDir.resolve("users.txt"));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(new java.security.spec.RSAKeyGenParameterSpec(1024, java.security.spec.RSAKeyGenParameterSpec.F4));
		KeyPair kp = kpg.generateKeyPair();
		pub = (RSAPublicKey) kp.getPublic();
		priv = (RSAPrivateKey) kp.getPrivate();

		int imPort = Integer.getInteger("im.port", 6652), httpPort = Integer.getInteger("http.port", 80),
			proxyPort = Integer.getInteger("proxy.port", 8080);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket im = new ServerSocket(imPort, 50, lo), http = new ServerSocket(httpPort, 50, lo),
			proxy = new ServerSocket(proxyPort, 50, lo);
		accept(im, s -> socketSession(s, s.getInputStream()));
		accept(proxy, ImServer::proxySession);
		accept(http, ImServer::httpRequest);
		Thread reaper = new Thread(ImServer::reapHttp);
		reaper.setDaemon(true);
		reaper.start();
		log("ImServer: " + users.size() + " users from " + dataDir + "; direct " + imPort + ", http " + httpPort
			+ ", proxy " + proxyPort + " on 127.0.0.1; IM host " + IM_HOST + ", file host " + FILE_HOST);
		console();
	}

	interface SocketJob { void run(Socket s) throws Exception; }

	static void accept(ServerSocket ss, SocketJob job) {
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> {
						try { job.run(s); } catch (Exception e) { if (!(e instanceof EOFException || e instanceof SocketException)) log("! " + e); }
						finally { closeQuietly(s); }
					}).start();
				} catch (IOException e) { log("! accept: " + e); }
			}
		}).start();
	}

	static void loadUsers(Path f) throws IOException {
		User u = null;
		Acct a = null;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] t = line.split("\\|", -1);
			switch (t[0]) {
				case "user": u = new User(t[1], t[2]); users.put(u.name, u); break;
				case "account":
					a = new Acct(u, Integer.parseInt(t[1]), t[2], t[3]);
					u.accts.add(a);
					accts.put(a.key(), a);
					break;
				case "contact":
					a.groups.computeIfAbsent(t[1], k -> new LinkedHashMap<>())
						.put(t[2], t.length > 3 && !t[3].isEmpty() ? t[3] : t[2]);
					break;
				case "group": a.groups.computeIfAbsent(t[1], k -> new LinkedHashMap<>()); break;
				case "ignore": a.ignore.add(t[1]); break;
				default: throw new IOException(f + ": bad line: " + line);
			}
		}
	}

	static void console() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.strip();
			synchronized (LOCK) {
				if (line.startsWith("admin ")) {
					int n = 0;
					for (Conn c : conns) if (c.user != null && !c.upload) { c.send(254, 0, utf(line.substring(6))); n++; }
					log("admin message sent to " + n + " connection(s)");
				} else if (line.startsWith("kick ")) {
					String name = line.substring(5).strip();
					int n = 0;
					for (Conn c : new ArrayList<>(conns))
						if (c.user != null && c.user.name.equals(name) && !c.upload) {
							c.send(245, 0, utf("You were disconnected by the administrator."));
							drop(c);
							n++;
						}
					log("kicked " + name + ": " + n + " connection(s)");
				} else if (!line.isEmpty()) {
					log("commands: admin <text> | kick <proxy user>");
				}
			}
		}
	}

	// ---------------------------------------------------------------- sockets

	static void proxySession(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		String req = readLine(in);
		for (String h = req; h != null && !h.isEmpty(); ) h = readLine(in);
		if (req == null || !req.startsWith("CONNECT ")) {
			s.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
			return;
		}
		log("proxy: " + req);
		s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		s.getOutputStream().flush();
		socketSession(s, in);
	}

	static void socketSession(Socket s, InputStream raw) throws Exception {
		s.setTcpNoDelay(true);
		Conn c = new Conn(s);
		synchronized (LOCK) { conns.add(c); }
		log("#" + c.no + " connected from " + s.getRemoteSocketAddress());
		c.handshake();
		DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
		try {
			while (!c.closed) {
				int ctl = in.read();
				if (ctl < 0) break;
				int len = in.readInt();
				if (len < 0 || len > (64 << 20)) break;
				byte[] b = new byte[len];
				in.readFully(b);
				if (ctl == 0xFF) break;
				onFrame(c, ctl, b);
			}
		} finally {
			synchronized (LOCK) { drop(c); }
			log("#" + c.no + " closed");
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void httpRequest(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		String req = readLine(in);
		if (req == null) return;
		Map<String, String> hdr = new HashMap<>();
		for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
			int i = h.indexOf(':');
			if (i > 0) hdr.put(h.substring(0, i).strip().toLowerCase(Locale.ROOT), h.substring(i + 1).strip());
		}
		String[] rl = req.split(" ");
		String path = rl.length > 1 ? rl[1] : "/";
		if (path.startsWith("http://")) path = path.substring(path.indexOf('/', 7) < 0 ? path.length() : path.indexOf('/', 7));
		OutputStream out = s.getOutputStream();
		if (rl[0].equals("GET")) {
			byte[] body = get(path);
			log("http GET " + hdr.get("host") + path + " -> " + (body == null ? 404 : 200));
			String type = path.endsWith(".pak") ? "text/plain; charset=utf-8" : URLConnection.guessContentTypeFromName(path);
			reply(out, body == null ? "404 Not Found" : "200 OK", type == null ? "application/octet-stream" : type,
				body == null ? "Not found\n".getBytes() : body);
		} else if (rl[0].equals("POST")) {
			byte[] body;
			if ("chunked".equalsIgnoreCase(hdr.get("transfer-encoding"))) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].strip(), 16)) > 0; readLine(in))
					b.write(in.readNBytes(n));
				body = b.toByteArray();
			} else {
				body = in.readNBytes(Integer.parseInt(hdr.getOrDefault("content-length", "0")));
			}
			reply(out, "200 OK", "application/octet-stream", tunnel(path.substring(1), body));
		} else {
			reply(out, "405 Method Not Allowed", "text/plain", new byte[0]);
		}
	}

	static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	static final Pattern LANGPACK = Pattern.compile("/files/langPacks/v[^/]*/labels_([A-Za-z-]+)\\.pak");

	static byte[] get(String path) throws IOException {
		Matcher m = LANGPACK.matcher(path);
		if (m.matches()) {
			Path f = dataDir.resolve("langpacks").resolve("labels_" + m.group(1) + ".pak");
			return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
		}
		synchronized (LOCK) { return files.get(URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8)); }
	}

	/** One tunnel POST: the frames it carries in, the frames queued for that session out. */
	static byte[] tunnel(String id, byte[] body) throws IOException {
		List<Object[]> frames = new ArrayList<>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		while (in.available() >= 5) {
			int ctl = in.read(), len = in.readInt();
			byte[] b = new byte[len];
			in.readFully(b);
			frames.add(new Object[] { ctl, b });
		}
		Conn c;
		boolean fresh = false;
		synchronized (LOCK) {
			if (id.isEmpty()) {
				c = new Conn(null);
				conns.add(c);
				Object[] f0 = frames.isEmpty() ? null : frames.get(0);
				if (f0 != null && (int) f0[0] == 0 && ((byte[]) f0[1]).length > 0 && (((byte[]) f0[1])[0] & 255) == 244) {
					c.upload = true; // a file upload: one POST, answered with 35
				} else {
					c.httpId = hex(8);
					httpSessions.put(c.httpId, c);
					c.frame(0xFD, c.httpId.getBytes(StandardCharsets.US_ASCII));
					c.handshake();
					log("#" + c.no + " http session " + c.httpId);
				}
				fresh = true;
			} else {
				c = httpSessions.get(id);
				if (c == null) {
					log("http POST for unknown session " + id);
					return new byte[] { (byte) 0xFF, 0, 0, 0, 0 };
				}
				c.lastSeen = System.currentTimeMillis();
			}
		}
		for (Object[] f : frames) {
			int ctl = (int) f[0];
			if (ctl == 0xFF) { synchronized (LOCK) { drop(c); } }
			else if (ctl != 0xFE) onFrame(c, ctl, (byte[]) f[1]);
		}
		byte[] res;
		synchronized (c) {
			if (!fresh && c.queue.size() == 0 && !c.closed)
				try { c.wait(1000); } catch (InterruptedException e) {}
			res = c.queue.toByteArray();
			c.queue.reset();
		}
		if (c.upload || c.closed) synchronized (LOCK) {
			conns.remove(c);
			if (c.httpId != null) httpSessions.remove(c.httpId);
		}
		return res;
	}

	/** Tunnel sessions that stopped polling (the client polls at least every ~22 s) are dropped. */
	static void reapHttp() {
		while (true) {
			try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
			synchronized (LOCK) {
				for (Conn c : new ArrayList<>(httpSessions.values()))
					if (System.currentTimeMillis() - c.lastSeen > 60000) {
						log("#" + c.no + " http session " + c.httpId + " timed out");
						drop(c);
						httpSessions.remove(c.httpId);
						conns.remove(c);
					}
			}
		}
	}

	// ---------------------------------------------------------------- frames and packets

	static void onFrame(Conn c, int ctl, byte[] b) {
		synchronized (LOCK) {
			if (c.closed) return;
			switch (ctl) {
				case 0x26: {
					byte[] m = new BigInteger(1, b).modPow(priv.getPrivateExponent(), priv.getModulus()).toByteArray();
					byte[] k = new byte[32];
					int n = Math.min(32, m.length);
					System.arraycopy(m, m.length - n, k, 32 - n, n);
					c.key = k;
					break;
				}
				case 0x00:
					if (b.length >= 2) safeHandle(c, b[0] & 255, b[1] & 255, Arrays.copyOfRange(b, 2, b.length), false);
					break;
				case 0x01: {
					if (c.key == null || b.length == 0 || b.length % 16 != 0) { log("#" + c.no + " bad encrypted frame"); break; }
					byte[] d = aes(Cipher.DECRYPT_MODE, c.key, b);
					int n = d.length - (d[d.length - 1] & 255);
					if (n >= 2) safeHandle(c, d[0] & 255, d[1] & 255, Arrays.copyOfRange(d, 2, n), true);
					break;
				}
				default: break; // 0xF0 keep-alive and others
			}
		}
	}

	static void safeHandle(Conn c, int cmd, int proto, byte[] p, boolean enc) {
		try { handle(c, cmd, proto, p, enc); } catch (RuntimeException e) { log("#" + c.no + " ! " + e); }
	}

	/** Handles one packet from the client; called with LOCK held. */
	static void handle(Conn c, int cmd, int proto, byte[] p, boolean enc) {
		String[] a = cmd == 33 ? new String[0] : text(p);
		String shown = cmd == 33 ? p.length + " bytes" : cmd == 242 || cmd <= 1 ? a[0] + " ***"
			: String.join("|", a);
		log("#" + c.no + " <- " + cmd + " proto " + proto + (enc ? " enc " : " ") + abbrev(shown));
		switch (cmd) {
			case 240: case 241: case 250: case 63: return;
			case 242: {
				User u = users.get(a[0]);
				if (u == null || a.length < 2 || !u.pass.equals(a[1])) {
					c.send(242, 0, utf("Wrong user name or password."));
					return;
				}
				String sid = hex(12);
				authSessions.put(sid, u);
				c.send(242, 0, fields(sid, IM_HOST));
				return;
			}
			case 244: {
				User u = authSessions.get(a[0]);
				if (!enc) c.upload = true;
				if (u == null) {
					if (!c.upload) c.send(244, 0, utf("Your session has expired. Please sign in again."));
					drop(c);
					return;
				}
				c.user = u;
				c.session = a[0];
				if (!c.upload) c.send(244, 0, null);
				return;
			}
		}
		if (c.user == null) { log("#" + c.no + " not signed in, packet ignored"); return; }
		if (c.upload) { upload(c, cmd, p, a); return; }
		if (cmd == 0 || cmd == 1) { login(c, cmd, proto, a); return; }
		switch (cmd) {
			case 255: drop(c); return;
			case 21:
				for (Acct x : c.accts) {
					x.status = Math.max(0, Math.min(3, parseInt(a[0], 0)));
					x.statusText = a.length > 1 ? a[1] : "";
					notifyWatchers(x);
				}
				return;
			case 15: {
				byte[] img = uploads.get(c.session + "/" + a[0]);
				if (img == null) { log("#" + c.no + " no upload named " + a[0]); return; }
				for (Acct x : c.accts) {
					x.avatar = img;
					for (Acct w : watchers(x)) w.send(16, utf(x.id));
					x.send(16, utf(x.id));
				}
				return;
			}
			case 64: {
				List<String> f = new ArrayList<>();
				for (String id : themeIds()) { f.add(id); f.add(id.replace('_', ' ')); }
				f.add(0, "" + f.size() / 2);
				c.send(64, proto, fields(f.toArray(new String[0])));
				return;
			}
			case 65: {
				String id = new String(p, StandardCharsets.UTF_8);
				if (themeIds().contains(id)) {
					try { c.send(65, proto, Files.readAllBytes(dataDir.resolve("themes").resolve(id + ".shtheme"))); }
					catch (IOException e) { log("! " + e); }
				}
				return;
			}
		}
		Acct me = null;
		for (Acct x : c.accts) if (x.proto == proto) me = x;
		if (me == null) { log("#" + c.no + " no account signed in with proto " + proto); return; }
		String f0 = a.length > 0 ? a[0] : "", f1 = a.length > 1 ? a[1] : "", f2 = a.length > 2 ? a[2] : "";
		// the other user: field 0, but field 1 for the conference invite (81) and answer (82)
		Acct to = accts.get(me.net + ":" + (cmd == 81 || cmd == 82 ? f1 : f0));
		switch (cmd) {
			case 3: message(me, f0, f1); break;
			case 5: {
				Map<String, String> g = me.groups.get(f0);
				if (g != null) for (String id : g.keySet()) message(me, id, f1);
				break;
			}
			case 6: if (to != null && !to.ignore.contains(me.id)) to.send(6, utf(me.id)); break;
			case 7: {
				String t = to == null || to.shown() == 1 ? "Offline"
					: to.statusText.isEmpty() ? STATUS_TEXT[to.status] : to.statusText;
				me.send(7, fields(f0, t));
				break;
			}
			case 13: me.send(13, fields(f0, to != null && to.conn != null ? "online" : "offline")); break;
			case 10:
				if (to == null) { me.send(11, fields("1", f0)); break; }
				if (to.ignore.contains(me.id)) break;
				pendingAdds.computeIfAbsent(to.key(), k -> new LinkedHashMap<>()).put(me.id, f1);
				to.send(10, fields(me.id, "Please add me to your contact list.", me.id));
				break;
			case 11: {
				Map<String, String> pend = pendingAdds.get(me.key());
				String group = pend == null ? null : pend.remove(f0);
				if (group == null || to == null) break;
				if (f1.equals("0")) {
					to.groups.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(me.id, me.id);
					to.send(11, fields("0", group, me.id, "" + me.shown(), me.id));
				} else {
					to.send(11, fields("1", me.id));
				}
				break;
			}
			case 12: { Map<String, String> g = me.groups.get(f1); if (g != null) g.remove(f0); break; }
			case 14: {
				int w = Math.max(1, Math.min(256, parseInt(f2, 32))), h = Math.max(1, Math.min(256, parseInt(a.length > 3 ? a[3] : "", 32)));
				me.send(14, concat(fields(f0), avatar(to == null ? null : to.avatar, me.net + ":" + f0, w, h)));
				break;
			}
			case 17: me.groups.computeIfAbsent(f0, k -> new LinkedHashMap<>()); break;
			case 18: me.groups.remove(f0); break;
			case 19: {
				LinkedHashMap<String, LinkedHashMap<String, String>> g = new LinkedHashMap<>();
				me.groups.forEach((k, v) -> g.put(k.equals(f0) ? f1 : k, v));
				me.groups.clear();
				me.groups.putAll(g);
				break;
			}
			case 20: {
				Map<String, String> from = me.groups.get(f1);
				String nick = from == null ? null : from.remove(f0);
				me.groups.computeIfAbsent(f2, k -> new LinkedHashMap<>()).put(f0, nick == null ? f0 : nick);
				break;
			}
			case 25: for (Map<String, String> g : me.groups.values()) if (g.containsKey(f0)) g.put(f0, f1); break;
			case 23: me.ignore.add(f0); break;
			case 24: me.ignore.remove(f0); break;
			case 31: signOff(me); break;
			case 81: {
				String key = me.net + ":" + f0;
				Conf conf = confs.computeIfAbsent(key, k -> new Conf());
				if (conf.parts.isEmpty()) conf.parts.add(me);
				if (!conf.parts.contains(me)) break;
				if (to != null && to.conn != null && !to.ignore.contains(me.id))
					to.send(81, fields(f0, me.id, "Join my conference."));
				else
					me.send(82, fields(f0, f1, "The user is not online."));
				break;
			}
			case 82: {
				Conf conf = confs.get(me.net + ":" + f0);
				if (f2.equals("0") && conf != null) {
					if (conf.parts.contains(me)) break;
					for (Acct x : conf.parts) {
						x.send(83, fields(f0, me.id, "0"));
						me.send(83, fields(f0, x.id, "0"));
					}
					conf.parts.add(me);
				} else if (to != null) {
					to.send(82, fields(f0, me.id, "No, thank you."));
				}
				break;
			}
			case 84: {
				Conf conf = confs.get(me.net + ":" + f0);
				if (conf != null && conf.parts.contains(me))
					for (Acct x : conf.parts)
						if (x != me && !x.ignore.contains(me.id)) x.send(84, fields(f0, me.id, f1));
				break;
			}
			case 85: leave(me, f0); break;
			default: log("#" + c.no + " command " + cmd + " not served");
		}
	}

	static void login(Conn c, int cmd, int proto, String[] a) {
		Acct me = accts.get((proto >> 4) + ":" + a[0]);
		if (me == null || me.owner != c.user || a.length < 2 || !me.pass.equals(a[1])) {
			c.send(0, proto, utf("Wrong IM user name or password."));
			return;
		}
		if (me.conn != null && me.conn != c) me.send(31, null); // signed in elsewhere: forced logout there
		signOff(me);
		for (Acct x : new ArrayList<>(c.accts)) if (x.proto == proto) signOff(x);
		me.conn = c;
		me.proto = proto;
		me.status = cmd == 1 ? 1 : 0;
		me.statusText = "";
		c.accts.add(me);
		// 30 and the lists before the reply: the client reads the masks and counts the groups'
		// online contacts right after login() returns
		c.send(30, proto, fields(Arrays.stream(FEATURES).mapToObj(String::valueOf).toArray(String[]::new)));
		List<String> ign = new ArrayList<>(me.ignore);
		ign.add(0, "" + me.ignore.size());
		me.send(22, fields(ign.toArray(new String[0])));
		for (Map.Entry<String, LinkedHashMap<String, String>> g : me.groups.entrySet()) {
			List<String> f = new ArrayList<>();
			f.add(g.getKey());
			f.add("" + g.getValue().size());
			for (Map.Entry<String, String> e : g.getValue().entrySet()) {
				Acct x = accts.get(me.net + ":" + e.getKey());
				f.add(e.getKey());
				f.add(e.getValue());
				f.add("" + (x == null ? 1 : x.shown()));
			}
			me.send(2, fields(f.toArray(new String[0])));
		}
		c.send(0, proto, null);
		List<String[]> msgs = offline.remove(me.key());
		if (msgs != null) for (String[] m : msgs) me.send(4, fields(m));
		Map<String, String> pend = pendingAdds.get(me.key());
		if (pend != null) for (String from : pend.keySet()) me.send(10, fields(from, "Please add me to your contact list.", from));
		notifyWatchers(me);
	}

	static void message(Acct me, String to, String text) {
		Acct r = accts.get(me.net + ":" + to);
		if (r != null && r.ignore.contains(me.id)) return;
		if (r != null && r.conn != null) r.send(3, fields(me.id, text));
		else offline.computeIfAbsent(me.net + ":" + to, k -> new ArrayList<>())
			.add(new String[] { me.id, "" + System.currentTimeMillis(), text });
	}

	static List<Acct> watchers(Acct a) {
		List<Acct> res = new ArrayList<>();
		for (Acct w : accts.values()) if (w != a && w.net == a.net && w.conn != null && w.lists(a.id)) res.add(w);
		return res;
	}

	static void notifyWatchers(Acct a) {
		for (Acct w : watchers(a)) w.send(9, fields(a.id, "" + a.shown()));
	}

	static void leave(Acct me, String confId) {
		String key = me.net + ":" + confId;
		Conf conf = confs.get(key);
		if (conf == null || !conf.parts.remove(me)) return;
		for (Acct x : conf.parts) x.send(83, fields(confId, me.id, "1"));
		if (conf.parts.isEmpty()) confs.remove(key);
	}

	static void signOff(Acct a) {
		if (a.conn == null) return;
		a.conn.accts.remove(a);
		a.conn = null;
		notifyWatchers(a);
		for (String key : new ArrayList<>(confs.keySet()))
			if (key.startsWith(a.net + ":") && confs.get(key).parts.contains(a)) leave(a, key.substring(key.indexOf(':') + 1));
	}

	/** Closes a connection: its accounts go offline. HTTP sessions send 0xFF with their last
	 * response; sockets end output now and close a moment later, so the client reads what was sent. */
	static void drop(Conn c) {
		for (Acct a : new ArrayList<>(c.accts)) signOff(a);
		if (c.sock != null) conns.remove(c);
		if (c.closed) return;
		c.closed = true;
		if (c.sock == null) { c.frame(0xFF, null); return; }
		try { c.sock.shutdownOutput(); } catch (IOException e) {}
		Thread t = new Thread(() -> {
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
			closeQuietly(c.sock);
		});
		t.setDaemon(true);
		t.start();
	}

	static void upload(Conn c, int cmd, byte[] p, String[] a) {
		switch (cmd) {
			case 32: c.fileName = a[0]; c.file = new ByteArrayOutputStream(); break;
			case 33: if (c.file != null) c.file.writeBytes(p); break;
			case 34: {
				if (c.file == null) return;
				String name = c.fileName.replace('/', '_'), path = hex(4) + "/" + name;
				byte[] data = c.file.toByteArray();
				files.put(path, data);
				uploads.put(c.session + "/" + c.fileName, data);
				String url = "http://" + FILE_HOST + "/" + path.substring(0, 9)
					+ URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
				log("#" + c.no + " stored " + data.length + " bytes as " + url);
				c.send(35, 0, utf(url));
				c.file = null;
				break;
			}
		}
	}

	static List<String> themeIds() {
		List<String> ids = new ArrayList<>();
		File[] fs = dataDir.resolve("themes").toFile().listFiles();
		if (fs != null) for (File f : fs) if (f.getName().endsWith(".shtheme")) ids.add(f.getName().replaceAll("\\.shtheme$", ""));
		Collections.sort(ids);
		return ids;
	}

	// ---------------------------------------------------------------- helpers

	/** A w x h PNG: the stored picture scaled, or a flat colour derived from the user id. */
	static byte[] avatar(byte[] src, String seed, int w, int h) {
		BufferedImage img = null;
		try { if (src != null) img = ImageIO.read(new ByteArrayInputStream(src)); } catch (IOException e) {}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		if (img != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
		} else {
			g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
			g.fillRect(0, 0, w, h);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try { ImageIO.write(out, "png", b); } catch (IOException e) { throw new UncheckedIOException(e); }
		return b.toByteArray();
	}

	static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher ci = Cipher.getInstance("AES/ECB/NoPadding");
			ci.init(mode, new SecretKeySpec(key, "AES"));
			return ci.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Client text: Java modified UTF-8 (NUL = C0 80), fields split on NUL. */
	static String[] text(byte[] p) {
		String s;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(p.length >> 8);
			b.write(p.length);
			b.writeBytes(p);
			s = new DataInputStream(new ByteArrayInputStream(b.toByteArray())).readUTF();
		} catch (IOException e) {
			s = new String(p, StandardCharsets.UTF_8);
		}
		String[] f = s.split("\0", -1);
		return s.endsWith("\0") ? Arrays.copyOf(f, f.length - 1) : f;
	}

	/** Text to the client: standard UTF-8, each field followed by a 0 byte. */
	static byte[] fields(String... fs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String f : fs) { b.writeBytes(utf(f)); b.write(0); }
		return b.toByteArray();
	}

	static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	static byte[] concat(byte[] x, byte[] y) {
		byte[] r = Arrays.copyOf(x, x.length + y.length);
		System.arraycopy(y, 0, r, x.length, y.length);
		return r;
	}

	static int parseInt(String s, int dflt) {
		try { return Integer.parseInt(s.strip()); } catch (RuntimeException e) { return dflt; }
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static String abbrev(String s) { return s.length() > 80 ? s.substring(0, 80) + "..." : s; }

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int ch; (ch = in.read()) != '\n'; ) {
			if (ch < 0) return sb.length() == 0 ? null : sb.toString();
			if (ch != '\r') sb.append((char) ch);
		}
		return sb.toString();
	}

	static void closeQuietly(Socket s) { try { s.close(); } catch (IOException e) {} }

	static synchronized void log(String s) { System.out.println(s); }
}
