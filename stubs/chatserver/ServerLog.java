/*
 * The chat server's log: every line goes to standard output and to server.log in the data folder
 * (tests read the SMS codes from there, as no SMS can be sent).
 */
package chatserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ServerLog {
	private final PrintWriter file;

	ServerLog(File dataDir) throws IOException {
		file = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dataDir, "server.log"), true), StandardCharsets.UTF_8), true);
	}

	synchronized void info(String s) {
		String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [chatserver] " + s;
		System.out.println(line);
		file.println(line);
	}

	void warn(String s, Throwable t) {
		info("WARN " + s + (t == null ? "" : ": " + t));
	}

	synchronized void close() {
		file.close();
	}
}
