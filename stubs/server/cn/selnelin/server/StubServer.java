/*
 * STAND-IN for the app's server, which can't be had: a small working replacement of
 * haoapp/index.php/Interface/port (also under app/), fsr/hytxl.php, the uploaded pictures
 * (files/) and the pictures it hands out (img/), on the JDK's HTTP server with its data in
 * memory, seeded from stubs/server/seed.json. Each act is one entry of the acts maps,
 * registered by the *Acts classes beside this one.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cn.selnelin.server.StubServer [-Dstub.port=PORT]
 */
package cn.selnelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

	/** One act: returns the reply body (a String, a JSONObject or a JSONArray). */
	public interface Act {
		Object run(Req r) throws Exception;
	}

	public final Db db;
	/** acts of haoapp/index.php/Interface/port (and app/index.php/Interface/port) */
	public final Map<String, Act> acts = new HashMap<String, Act>();
	/** acts of fsr/hytxl.php */
	public final Map<String, Act> fsrActs = new HashMap<String, Act>();
	final File uploads;
	private final HttpServer http;

	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 9000));
		System.out.println("server replacement listening on " + s.url());
	}

	private StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		db = new Db(new File(System.getProperty("stub.seed", "stubs/server/seed.json")), "http://127.0.0.1:" + http.getAddress().getPort() + "/");
		uploads = Files.createTempDirectory("stub-uploads").toFile();
		AccountActs.register(this);
		CommunityActs.register(this);
		ForumActs.register(this);
		ShopActs.register(this);
		AppLifeActs.register(this);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
	}

	/** The address the app's InternetHandler.SERVER_URL takes: http://127.0.0.1:PORT/ */
	public String url() {
		return db.base;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] out;
			String type = "text/html; charset=utf-8";
			if (path.startsWith("/img/")) {
				out = png(path.hashCode());
				type = "image/png";
			} else if (path.startsWith("/files/")) {
				File f = new File(uploads, new File(path).getName());
				if (!f.exists()) {
					reply(ex, 404, "", type);
					return;
				}
				out = Files.readAllBytes(f.toPath());
				type = "image/jpeg";
			} else {
				Map<String, Act> map = path.endsWith("/Interface/port") ? acts : path.endsWith("/fsr/hytxl.php") ? fsrActs : null;
				Req r = new Req(this, ex);
				Act act = map == null ? null : map.get(r.p("act"));
				if (act == null) {
					reply(ex, 404, "", type);
					return;
				}
				Object result;
				synchronized (db) {
					result = act.run(r);
				}
				out = String.valueOf(result).getBytes("UTF-8");
			}
			reply(ex, 200, out, type);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				reply(ex, 500, String.valueOf(e), "text/plain");
			} catch (Exception ignored) {
			}
		}
	}

	private static void reply(HttpExchange ex, int code, Object body, String type) throws Exception {
		byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(b);
			os.close();
		}
		ex.close();
	}

	/** A small one-colour PNG: the pictures the server hands out. */
	static byte[] png(int seed) throws Exception {
		int w = 16, h = 16;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int c = 0; c < 3; c++)
					raw[y * (1 + w * 3) + 1 + x * 3 + c] = (byte) (seed >> (c * 8));
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(bos, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		chunk(bos, "IDAT", idat);
		chunk(bos, "IEND", new byte[0]);
		return bos.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream bos, String type, byte[] data) throws Exception {
		bos.write(ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] t = type.getBytes("US-ASCII");
		bos.write(t);
		bos.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		bos.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** One request: its parameters (query string, form body or multipart), files and session. */
	public static class Req {
		final StubServer server;
		final HttpExchange ex;
		final Map<String, String> params = new HashMap<String, String>();
		/** uploaded pictures image[0..8], in order, as the URLs the server now serves them under */
		public final List<String> images = new ArrayList<String>();

		Req(StubServer server, HttpExchange ex) throws Exception {
			this.server = server;
			this.ex = ex;
			parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = readAll(ex.getRequestBody());
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (ct.startsWith("multipart/")) {
					multipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
				} else {
					parse(new String(body, "ISO-8859-1"));
				}
			}
		}

		/** A parameter, "" when absent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public boolean has(String name) {
			return params.containsKey(name);
		}

		/** An int parameter, def when absent or not a number. */
		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Logs the user in: the reply sets a session cookie, which the app keeps and sends back (no act reads it). */
		public void login() {
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + Long.toHexString(Double.doubleToLongBits(Math.random())) + "; path=/");
		}

		private void parse(String raw) throws Exception {
			if (raw == null || raw.isEmpty())
				return;
			for (String kv : raw.split("&")) {
				if (kv.isEmpty())
					continue;
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq);
				String v = eq < 0 ? "" : kv.substring(eq + 1);
				params.put(decode(k), decode(v));
			}
		}

		/** URL-decodes as UTF-8, or as GBK where the bytes are not UTF-8 (the yellow-pages search sends GBK). */
		private static String decode(String s) throws Exception {
			String latin = URLDecoder.decode(s, "ISO-8859-1");
			byte[] b = latin.getBytes("ISO-8859-1");
			try {
				return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(b)).toString();
			} catch (CharacterCodingException e) {
				return new String(b, "GBK");
			}
		}

		private void multipart(byte[] body, String boundary) throws Exception {
			String all = new String(body, "ISO-8859-1");
			String delim = "--" + boundary;
			for (String part : all.split(java.util.regex.Pattern.quote(delim))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				String data = part.substring(headEnd + 4);
				if (data.endsWith("\r\n"))
					data = data.substring(0, data.length() - 2);
				String name = attr(head, "name");
				String fileName = attr(head, "filename");
				if (name == null)
					continue;
				byte[] bytes = data.getBytes("ISO-8859-1");
				if (fileName != null) {
					String stored = System.nanoTime() + "_" + new File(fileName).getName();
					FileOutputStream fos = new FileOutputStream(new File(server.uploads, stored));
					fos.write(bytes);
					fos.close();
					images.add(server.url() + "files/" + stored);
				} else {
					params.put(name, new String(bytes, "UTF-8"));
				}
			}
		}

		private static String attr(String head, String key) {
			int at = head.indexOf(key + "=\"");
			if (at < 0)
				return null;
			int from = at + key.length() + 2;
			return head.substring(from, head.indexOf('"', from));
		}

		private static byte[] readAll(InputStream in) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}
}
