/*
 * Stand-in for the IM SDK client library (no registry here serves it): where the IM server
 * listens and how often the link is checked. The SDK's link reads these when it connects.
 */
package net.x52im.mobileimsdk.android.conf;

public class ConfigEntity {
	public static String serverIP = "127.0.0.1";
	public static int serverPort = 7901;

	private static SenseMode senseMode = SenseMode.MODE_5S;

	/** Keep-alive pace of the link: a keep-alive every interval, link dropped after timeout of silence. */
	public enum SenseMode {
		MODE_5S(5000, 15000);

		public final int keepAliveIntervalMs;
		public final int networkTimeoutMs;

		SenseMode(int keepAliveIntervalMs, int networkTimeoutMs) {
			this.keepAliveIntervalMs = keepAliveIntervalMs;
			this.networkTimeoutMs = networkTimeoutMs;
		}
	}

	public static void setSenseMode(SenseMode mode) {
		senseMode = mode;
	}

	public static SenseMode getSenseMode() {
		return senseMode;
	}
}
