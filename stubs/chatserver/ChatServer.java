/*
 * The replacement chat server the app talks to (plain Java: JDK + Gson). One process serves the
 * REST calls, uploads, downloads and pages over HTTP and the IM link over TCP, both on 127.0.0.1,
 * and keeps its data in memory and in a data folder. Run: java chatserver.ChatServer [httpPort
 * [imPort [dataDir]]] (or -Dchat.server.http.port / chat.server.im.port / chat.server.data;
 * defaults 8080, 7901, ./chatserver-data); tests use start(...) and stop() in-process.
 */
package chatserver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public final class ChatServer {
	private final ServerLog log;
	private final ImServer im;
	private final HttpApi http;
	private final CountDownLatch stopped = new CountDownLatch(1);

	private ChatServer(ServerLog log, ImServer im, HttpApi http) {
		this.log = log;
		this.im = im;
		this.http = http;
	}

	/** Starts both listeners on 127.0.0.1 with the data kept in dataDir (made if missing). */
	public static ChatServer start(int httpPort, int imPort, File dataDir) throws IOException {
		// images (thumbnails, group avatars) are drawn without any display
		System.setProperty("java.awt.headless", "true");
		if (!dataDir.isDirectory() && !dataDir.mkdirs())
			throw new IOException("cannot make the data folder " + dataDir);
		ServerLog log = new ServerLog(dataDir);
		Store store = new Store(dataDir);
		FileStore files = new FileStore(dataDir, store, log);
		ImServer im = new ImServer(store, log);
		im.start(imPort);
		HttpApi http = null;
		try {
			http = new HttpApi(store, files, log, httpPort);
			RestApi rest = new RestApi(store, im, files, new Gifts(store), log, "http://127.0.0.1:" + http.port());
			http.start(rest);
		} catch (IOException | RuntimeException e) {
			if (http != null)
				http.stop();
			im.stop();
			log.close();
			throw e;
		}
		log.info("started: HTTP 127.0.0.1:" + http.port() + ", IM 127.0.0.1:" + im.port() + ", data " + dataDir.getAbsolutePath());
		return new ChatServer(log, im, http);
	}

	/** Closes both listeners and every IM session. */
	public void stop() {
		http.stop();
		im.stop();
		log.info("stopped");
		log.close();
		stopped.countDown();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chat.server.http.port", 8080);
		int imPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("chat.server.im.port", 7901);
		File data = new File(args.length > 2 ? args[2] : System.getProperty("chat.server.data", "chatserver-data"));
		ChatServer server = start(httpPort, imPort, data);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.stopped.await();
	}
}
