/*
 * Starts the replacement chat server (stubs/chatserver) once per test JVM on free loopback ports and
 * points the app's Config at it through the system properties Config reads.
 */
package com.selsatec.chat.testing;

import java.io.File;
import java.net.ServerSocket;

import chatserver.ChatServer;

public final class TestServer
{
	private TestServer() {}

	public static synchronized void ensureStarted()
	{
		// set once per JVM; another Robolectric sandbox finds the server already listening
		if (System.getProperty("chat.server.http.port") != null)
			return;
		try
		{
			int http = freePort(), im = freePort();
			File data = new File(System.getProperty("chat.test.dir", "target"), "test-chatserver-" + System.nanoTime());
			ChatServer.start(http, im, data);
			System.setProperty("chat.server.host", "127.0.0.1");
			System.setProperty("chat.server.http.port", String.valueOf(http));
			System.setProperty("chat.server.im.port", String.valueOf(im));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("the chat server did not start", e);
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
