/*
 * Stand-in for the IM SDK client library (no registry here serves it): one data packet of the
 * IM link. Its fields are also the JSON keys of the packet line on the socket (see PROTOCOL.md,
 * "IM socket protocol"). Type 2 is common (app) data; typeu is the app's own message type; a packet
 * with qos set waits for a "received" packet carrying the same fingerprint (fp).
 */
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {
	private int type;
	private String from;
	private String to;
	private String fp;
	private int typeu;
	private boolean qos;
	private String dataContent;

	public Protocal(int type, String dataContent, String from, String to, boolean qos, String fp, int typeu) {
		this.type = type;
		this.dataContent = dataContent;
		this.from = from;
		this.to = to;
		this.qos = qos;
		this.fp = fp;
		this.typeu = typeu;
	}

	/** A new unique fingerprint for a message. */
	public static String genFingerPrint() {
		return UUID.randomUUID().toString();
	}

	public int getType() {
		return type;
	}

	public String getFp() {
		return fp;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public int getTypeu() {
		return typeu;
	}

	public boolean isQoS() {
		return qos;
	}

	public String getDataContent() {
		return dataContent;
	}
}
