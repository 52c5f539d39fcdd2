package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the game's HTTP server, its WAP gateway, the promo host and the ad image hosts,
 * none of which can be had here. It keeps players, rooms, races, ranks and tournaments in memory
 * and answers by path whatever host a request names, so the phone's JVM reaches it through the
 * HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port). Replies are fields
 * joined by '`', as shared/protocol.md lists them. Start: java stubserver.GameServer [port].
 */
public final class GameServer {
	static final int STUN_SECONDS = 3;
	static final long WEEK_MS = 7L * 24 * 3600 * 1000;

	final Map<String, Player> players = new LinkedHashMap<>();
	final Map<String, Room> rooms = new LinkedHashMap<>();
	final Map<Integer, List<Object[]>> stageTimes = new HashMap<>();
	final String[][] tournaments;
	final Map<String, String> emails = new HashMap<>();
	/** A registration's password, which the game sends in the form data, by email. */
	public final Map<String, String> passwords = new HashMap<>();
	/** Offer an ad after login and after a score upload. */
	public volatile boolean ads = true;
	int nextId = 1000;
	int nextCode = 1;
	private HttpServer http;

	static final class Player {
		String id, name;
		int character;
		boolean online;
		final List<Long> wins = new ArrayList<>();
		int adViews;
	}

	static final class Room {
		final String name;
		final List<Player> slots = new ArrayList<>();
		boolean started;
		int[] distance = new int[4], seconds = new int[4];
		boolean[] finished = new boolean[4], left = new boolean[4];
		final List<Integer> order = new ArrayList<>();
		final List<List<Object[]>> attacks = new ArrayList<>();

		Room(String name) {
			this.name = name;
			for (int i = 0; i < 4; i++)
				attacks.add(new ArrayList<>());
		}
	}

	public GameServer() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		tournaments = new String[][] {
				{ "1", "拼音赛跑周赛", "一周内最快通关者获胜", day.format(new Date(now - WEEK_MS / 7)), day.format(new Date(now + WEEK_MS)) },
				{ "2", "新春拼音大赛", "四人对战积分赛", day.format(new Date(now + 2 * WEEK_MS)), day.format(new Date(now + 3 * WEEK_MS)) },
				{ "3", "暑期拼音挑战", "单人关卡计时赛", day.format(new Date(now + 8 * WEEK_MS)), day.format(new Date(now + 9 * WEEK_MS)) } };
	}

	public static void main(String[] args) throws IOException {
		GameServer s = new GameServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("game server stand-in on port " + s.port());
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		if (path.endsWith(".png")) {
			body = png(path.contains("promo") ? 120 : 60, 30);
			type = "image/png";
		} else {
			String reply;
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			q.remove("p"); // a password is taken from the form data only
			q.putAll(query(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
			synchronized (this) {
				reply = answer(path.substring(path.lastIndexOf('/') + 1), q);
			}
			body = reply.getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query values arrive URL-encoded, text values as \\uXXXX escapes. */
	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < v.length(); i++) {
				if (v.startsWith("\\u", i) && i + 6 <= v.length()) {
					s.append((char) Integer.parseInt(v.substring(i + 2, i + 6), 16));
					i += 5;
				} else
					s.append(v.charAt(i));
			}
			q.put(eq < 0 ? pair : pair.substring(0, eq), s.toString());
		}
		return q;
	}

	static String join(List<Object> fields) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fields.size(); i++)
			s.append(i == 0 ? "" : "`").append(fields.get(i));
		return s.toString();
	}

	String answer(String op, Map<String, String> q) {
		List<Object> r = new ArrayList<>();
		Player me = players.get(q.getOrDefault("pID", ""));
		switch (op) {
		case "new":
			me = new Player();
			me.id = String.valueOf(nextId++);
			players.put(me.id, me);
			// fall through: a new player is logged in at once
		case "login":
			if (me == null)
				return "0`未知玩家`0";
			me.name = q.get("name");
			me.character = Integer.parseInt(q.getOrDefault("aID", "0"));
			me.online = true;
			r.add("1");
			if (op.equals("new"))
				r.add(me.id);
			r.add(online());
			addAd(r, me, true);
			break;
		case "logout":
			if (me != null)
				me.online = false;
			r.add("1");
			break;
		case "adc":
			if (me != null)
				me.adViews++;
			r.add("1");
			break;
		case "create": {
			Room room = rooms.get(q.get("rID"));
			// A name in use: join that room while it waits and has a place, else refuse.
			if (room != null && !room.slots.contains(me)) {
				if (room.started || room.slots.size() >= 4)
					return "false";
				room.slots.add(me);
			}
			if (room == null) {
				room = new Room(q.get("rID"));
				room.slots.add(me);
				rooms.put(room.name, room);
			}
			r.add(room.started ? "1" : "0");
			r.add(room.name);
			r.add(room.slots.indexOf(me));
			r.add(room.slots.size());
			for (int i = 0; i < 4; i++)
				r.add(i < room.slots.size() ? room.slots.get(i).name : "");
			break;
		}
		case "joinroom": {
			Room room = rooms.get(q.get("rID"));
			if (room == null || room.started || (room.slots.size() >= 4 && !room.slots.contains(me)))
				return "1";
			if (!room.slots.contains(me))
				room.slots.add(me);
			return lobby(room, me);
		}
		case "qroom":
		case "startroom": {
			Room room = rooms.get(q.get("rID"));
			if (room == null || !room.slots.contains(me))
				return "fail";
			if (op.equals("startroom") && room.slots.indexOf(me) == 0)
				room.started = true;
			return lobby(room, me);
		}
		case "leaveroom": {
			Room room = rooms.get(q.get("rID"));
			if (room != null && room.slots.contains(me)) {
				if (room.started)
					room.left[room.slots.indexOf(me)] = true;
				else
					room.slots.remove(me);
				if (room.slots.isEmpty() || allDone(room))
					rooms.remove(room.name);
			}
			r.add("1");
			break;
		}
		case "listrooms": {
			List<Room> open = new ArrayList<>();
			for (Room room : rooms.values())
				if (!room.started)
					open.add(room);
			r.add(open.size());
			int from = 20 * Integer.parseInt(q.getOrDefault("set", "0"));
			for (int i = from; i < open.size() && i < from + 20; i++) {
				r.add(open.get(i).slots.size());
				r.add(open.get(i).name);
			}
			break;
		}
		case "qgame":
			return race(rooms.get(q.get("rID")), me, q);
		case "myrank":
		case "top5": {
			List<Player> ranked = new ArrayList<>(players.values());
			boolean week = "w".equals(q.get("t"));
			ranked.sort((a, b) -> score(b, week) - score(a, week));
			int first = 0;
			if (op.equals("myrank"))
				first = Math.max(0, Math.min(ranked.indexOf(me) - 2, ranked.size() - 5));
			for (int i = first; i < first + 5; i++) {
				boolean has = i < ranked.size();
				r.add(has ? String.valueOf(i + 1) : "");
				r.add(has ? ranked.get(i).name : "");
				r.add(has ? String.valueOf(score(ranked.get(i), week)) : "");
			}
			break;
		}
		case "tourn":
			return tournament(q, me);
		case "score":
			return score(q, me);
		case "promotion.aspx": {
			String code = q.containsKey("c") ? q.get("c") : "PY" + (nextCode++);
			r.add(code);
			r.add("恭喜您通过全部12关！请凭兑换码" + code + "登陆活动页面领取奖励，每个兑换码限领一次。");
			break;
		}
		default:
			return "fail";
		}
		return join(r);
	}

	private String online() {
		int n = 0;
		for (Player p : players.values())
			if (p.online)
				n++;
		return String.valueOf(n);
	}

	private static int score(Player p, boolean week) {
		int n = 0;
		for (long t : p.wins)
			if (!week || t > System.currentTimeMillis() - WEEK_MS)
				n++;
		return n;
	}

	/** Ad fields: flag, then id, image host, image path, text and (after login) the browse URL. */
	private void addAd(List<Object> r, Player p, boolean withUrl) {
		if (!ads) {
			r.add("0");
			return;
		}
		int id = 1 + p.adViews % 3;
		r.add("1");
		r.add(id);
		r.add("ads.example");
		r.add("ad/" + id + ".png");
		r.add("拼音赛跑合作伙伴广告" + id);
		if (withUrl)
			r.add("http://wap.ads.example/" + id);
	}

	private String lobby(Room room, Player me) {
		List<Object> r = new ArrayList<>();
		r.add(room.started ? "1" : "0");
		r.add(room.name);
		r.add(room.slots.indexOf(me));
		r.add(room.slots.size());
		for (int i = 0; i < 4; i++) {
			boolean has = i < room.slots.size();
			r.add(has ? room.slots.get(i).name : "");
			r.add(has ? String.valueOf(room.slots.get(i).character) : "");
		}
		return join(r);
	}

	private static boolean allDone(Room room) {
		for (int i = 0; i < room.slots.size(); i++)
			if (!room.finished[i] && !room.left[i])
				return false;
		return true;
	}

	/** One race poll: records this player's distance and bombs, then the race or its result. */
	private String race(Room room, Player me, Map<String, String> q) {
		if (room == null || !room.started || !room.slots.contains(me))
			return "fail";
		int slot = room.slots.indexOf(me);
		room.distance[slot] = Integer.parseInt(q.get("d"));
		room.seconds[slot] = Integer.parseInt(q.get("t"));
		if (!room.finished[slot] && ("1".equals(q.get("f")) || room.distance[slot] >= 100)) {
			room.finished[slot] = true;
			room.order.add(slot);
			if (room.order.size() == 1)
				me.wins.add(System.currentTimeMillis());
		}
		for (char c : q.getOrDefault("bp", "").toCharArray()) {
			int target = c - '0';
			if (target >= 0 && target < room.slots.size() && target != slot)
				room.attacks.get(target).add(new Object[] { slot, me.name, me.character, STUN_SECONDS });
		}
		List<Object> r = new ArrayList<>();
		if (allDone(room)) {
			r.add("0");
			for (int s : room.order) {
				r.add(s);
				r.add(room.slots.get(s).name);
			}
			for (int s = 0; s < room.slots.size(); s++)
				if (!room.order.contains(s)) {
					r.add(s);
					r.add(room.slots.get(s).name);
				}
			return join(r);
		}
		r.add("1");
		for (int i = 0; i < 4; i++) {
			boolean has = i < room.slots.size();
			r.add(has ? room.slots.get(i).name : "");
			r.add(has ? room.distance[i] : 0);
			r.add(has ? room.seconds[i] : 0);
		}
		List<Object[]> mine = room.attacks.get(slot);
		r.add(mine.size());
		for (Object[] a : mine)
			for (Object f : a)
				r.add(f);
		mine.clear();
		return join(r);
	}

	private String tournament(Map<String, String> q, Player me) {
		String s = q.getOrDefault("s", "");
		List<Object> r = new ArrayList<>();
		if (s.equals("c") || s.equals("ud")) {
			String id = s.equals("c") ? "1" : q.get("tID");
			for (String[] t : tournaments)
				if (t[0].equals(id))
					return t[1] + "`" + t[2] + "`" + t[3] + "`" + t[4];
			return "fail";
		}
		if (s.equals("u")) {
			for (int i = 1; i < tournaments.length; i++) {
				r.add(tournaments[i][0]);
				r.add(tournaments[i][1]);
			}
			return r.isEmpty() ? "none" : join(r);
		}
		if ((s.equals("r") || s.equals("rr")) && me != null) {
			String email = q.getOrDefault("e", "");
			String owner = emails.get(email);
			if (owner != null && !owner.equals(me.id))
				return "ie";
			emails.values().remove(me.id);
			emails.put(email, me.id);
			passwords.put(email, q.get("p"));
			return "ok";
		}
		return "fail";
	}

	/** A single-player first place: keeps the stage's times and answers the upload's rank. */
	private String score(Map<String, String> q, Player me) {
		if (me == null) {
			me = new Player();
			me.id = String.valueOf(nextId++);
			players.put(me.id, me);
		}
		me.name = q.get("name");
		int stage = Integer.parseInt(q.getOrDefault("ln", "1"));
		int seconds = Integer.parseInt(q.getOrDefault("score", "0"));
		List<Object[]> times = stageTimes.computeIfAbsent(stage, k -> new ArrayList<>());
		times.add(new Object[] { me.id, seconds });
		int rank = 1;
		for (Object[] t : times)
			if ((Integer) t[1] < seconds)
				rank++;
		List<Object> r = new ArrayList<>();
		r.add("1");
		r.add(me.id);
		r.add(rank);
		addAd(r, me, false);
		return join(r);
	}

	/** A blank image of one colour, w x h. */
	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(230);
				raw.write(180);
				raw.write(40);
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		byte[] buf = new byte[raw.size() + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
