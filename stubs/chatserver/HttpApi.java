/*
 * The chat server's HTTP side (com.sun.net.httpserver on 127.0.0.1): POST /rest_post (RestApi),
 * small uploads (raw body, props as URL-encoded headers user_uid / file_name), chunked uploads of
 * big files and short videos, the binary / big-file / short-video downloads, the static pages
 * /pages/*.html and /apk/<versionCode>.apk. Paths and parameters are those of the app's Config and
 * PROTOCOL.md.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address. handle routes each request by its path. /rest_post passes
 * the UTF-8 body to RestApi.handle. Uploads save the raw body, or one chunk, through FileStore.
 * Downloads stream a file from an offset. The constructor only binds the port, so start must run
 * before any request, because rest and the executor are set there. Avatar, photo and pvoice
 * uploads also update the Store while holding its monitor. Each exchange is closed in finally, and
 * a failure becomes a 500 carrying the exception text.
 */
final class HttpApi {
	private final Store store;
	private final FileStore files;
	private final ServerLog log;
	private final HttpServer server;
	private ExecutorService pool;
	private RestApi rest;

	/** Binds the port (not yet serving). */
	HttpApi(Store store, FileStore files, ServerLog log, int port) throws IOException {
		this.store = store;
		this.files = files;
		this.log = log;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
	}

	void start(RestApi rest) {
		this.rest = rest;
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "chatserver-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			switch (path) {
				case "/rest_post":
					if (!post) {
						send(ex, 405, "text/plain", "POST only");
						return;
					}
					String reply = rest.handle(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					send(ex, 200, "application/json; charset=UTF-8", reply);
					return;
				case "/ImageUploader":
					upload(ex, FileStore.IMAGE);
					return;
				case "/AvatarUploader":
					upload(ex, FileStore.AVATAR);
					return;
				case "/PhotoUploader":
					upload(ex, FileStore.PHOTO);
					return;
				case "/PVoiceUploader":
					upload(ex, FileStore.PVOICE);
					return;
				case "/VoiceUploader":
					upload(ex, FileStore.VOICE);
					return;
				case "/LocationPreviewUploader":
					upload(ex, FileStore.LOCATION);
					return;
				case "/ShortVideoThumbUploader":
					upload(ex, FileStore.SHORTVIDEO_THUMB);
					return;
				case "/BigFileUploader":
					chunk(ex, false);
					return;
				case "/ShortVideoUploader":
					chunk(ex, true);
					return;
				case "/BinaryDownloadController":
					binary(ex, q);
					return;
				case "/BigFileDownloader":
					sendFile(ex, files.bigFile(q.get("file_md5")), parseLong(q.get("skip_length")));
					return;
				case "/ShortVideoDownloader":
					sendFile(ex, files.shortVideo(q.get("file_name"), q.get("file_md5")), 0);
					return;
				case "/ShortVideoThumbDownloader":
					// the sender uploads the thumb as <video md5>.jpg; receivers ask with their local name <ms>_<md5>.jpg
					sendFile(ex, files.file(FileStore.SHORTVIDEO_THUMB, q.get("video_file_md5") + ".jpg"), 0);
					return;
				default:
					if (path.startsWith("/pages/")) {
						String page = Pages.page(path.substring("/pages/".length()));
						if (page != null)
							send(ex, 200, "text/html; charset=UTF-8", page);
						else
							send(ex, 404, "text/plain", "no such page");
					} else if (path.startsWith("/apk/")) {
						sendFile(ex, files.apk(path.substring("/apk/".length())), 0);
					} else {
						send(ex, 404, "text/plain", "not found");
					}
			}
		} catch (IOException | RuntimeException e) {
			log.warn("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed", e);
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (IOException | RuntimeException ignored) {
				// the reply had already begun
			}
		} finally {
			ex.close();
		}
	}

	// ---- uploads -------------------------------------------------------------------------------

	/** A header sent by the app (URL-encoded UTF-8), or null. */
	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		if (v == null)
			return null;
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	private void upload(HttpExchange ex, String kind) throws IOException {
		String uid = header(ex, "user_uid");
		String name = header(ex, "file_name");
		File f = files.file(kind, name);
		if (f == null) {
			send(ex, 400, "text/plain", "bad or missing file_name");
			return;
		}
		long size;
		try (InputStream in = ex.getRequestBody()) {
			size = files.save(f, in);
		}
		if (FileStore.IMAGE.equals(kind) || FileStore.PHOTO.equals(kind))
			files.makeThumbnail(f);
		if (FileStore.AVATAR.equals(kind) || FileStore.PHOTO.equals(kind) || FileStore.PVOICE.equals(kind)) {
			synchronized (store) {
				Store.User u = store.user(uid);
				if (u != null) {
					if (FileStore.AVATAR.equals(kind)) {
						u.avatarFileName = name;
						for (Store.Group g : store.groupsOf(uid))
							files.groupAvatarChanged(g.gid);
					} else {
						store.addBinary(uid, FileStore.PHOTO.equals(kind) ? 0 : 1, name, size);
					}
					store.save();
				}
			}
		}
		log.info("upload " + kind + "/" + name + " (" + size + " bytes) from " + uid);
		send(ex, 200, "text/plain", "1");
	}

	private void chunk(HttpExchange ex, boolean video) throws IOException {
		int chunk = (int) parseLong(header(ex, "chunk"));
		int chunks = (int) parseLong(header(ex, "chunks"));
		try (InputStream in = ex.getRequestBody()) {
			files.putChunk(video, header(ex, "file_md5"), header(ex, "file_name"), chunk, chunks, in);
		} catch (IOException e) {
			send(ex, 400, "text/plain", e.getMessage());
			return;
		}
		send(ex, 200, "text/plain", "1");
	}

	// ---- downloads -----------------------------------------------------------------------------

	private void binary(HttpExchange ex, Map<String, String> q) throws IOException {
		String action = q.get("action");
		String name = q.get("file_name");
		File f = null;
		if ("gavartar_d".equals(action)) {
			if (name != null && name.endsWith(".jpg"))
				f = files.groupAvatar(name.substring(0, name.length() - 4));
		} else if ("uavatar_d".equals(action)) {
			if (name == null || name.isEmpty()) {
				synchronized (store) {
					Store.User u = store.user(q.get("avatar_uid"));
					name = u == null ? null : u.avatarFileName;
				}
			}
			f = files.file(FileStore.AVATAR, name);
		} else {
			String kind = null;
			if ("image_d".equals(action))
				kind = FileStore.IMAGE;
			else if ("voice_d".equals(action))
				kind = FileStore.VOICE;
			else if ("location_d".equals(action))
				kind = FileStore.LOCATION;
			else if ("photo_d".equals(action))
				kind = FileStore.PHOTO;
			else if ("pvoice_d".equals(action))
				kind = FileStore.PVOICE;
			if (kind != null)
				f = files.file(kind, name);
		}
		sendFile(ex, f, 0);
	}

	/** The file's bytes from offset skip (404 when there is no such file). */
	private void sendFile(HttpExchange ex, File f, long skip) throws IOException {
		if (f == null || !f.isFile() || skip < 0 || skip > f.length()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		long len = f.length() - skip;
		ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
		ex.sendResponseHeaders(200, len == 0 ? -1 : len);
		if (len == 0)
			return;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			raf.seek(skip);
			byte[] buf = new byte[64 * 1024];
			long left = len;
			int n;
			while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".gif"))
			return "image/gif";
		if (n.endsWith(".webp"))
			return "image/webp";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".amr"))
			return "audio/amr";
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null)
			return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
