import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import com.sun.net.httpserver.HttpServer;

/** Test helper: the stand-in server on loopback, the phone pointed at it, and a second player over HTTP. */
final class Online {
	static final stubserver.GameServer SERVER = new stubserver.GameServer();

	static {
		try {
			SERVER.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(SERVER.port()));
	}

	/** A request as another phone sends it; text values escaped as the game escapes them. */
	static String[] ask(String path) {
		try {
			URL url = new URL("http://127.0.0.1:" + SERVER.port() + "/" + path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			try (InputStream in = c.getInputStream()) {
				return Codec.split(new String(in.readAllBytes(), "UTF-8").trim(), '`');
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs r with the phone's HTTP sent to a server that answers every request with this reply,
	 * and every image with the title image, all sent without a length.
	 */
	static void answering(String reply, Runnable r) {
		try {
			byte[] png = Online.class.getResourceAsStream("/title.png").readAllBytes();
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", ex -> {
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(ex.getRequestURI().getPath().endsWith(".png") ? png : reply.getBytes("UTF-8"));
				}
			});
			s.start();
			System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
			try {
				r.run();
			} finally {
				System.setProperty("http.proxyPort", String.valueOf(SERVER.port()));
				s.stop(0);
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("%%5Cu%04x", (int) c));
		return b.toString();
	}

	/** From the main menu of a paid phone: 多人模式, a character, then the online notice. */
	static MainCanvas enter(Phone p) {
		// The menu comes back on 多人模式 after a visit online.
		if (!p.text().contains("多人模式"))
			p.press("RIGHT");
		p.press("SOFT2");
		Phone.waitFor(() -> p.midlet.gameCanvas != null && p.midlet.gameCanvas.state == 1, 3000);
		p.press("RIGHT", "SOFT2", "SOFT2");
		return opened(p);
	}

	/** Waits until the online canvas is shown and the network thread behind it has been started. */
	static MainCanvas opened(Phone p) {
		Phone.waitFor(() -> p.current() instanceof MainCanvas && p.midlet.network.thread != null, 3000);
		return p.midlet.mainCanvas;
	}
}
