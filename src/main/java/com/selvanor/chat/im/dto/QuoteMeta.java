/*
 * Holds the details of a quoted message: its fingerprint, sender uid and nickname, type, status
 * and content. Each field has a plain getter and setter, and setQuoteMeta copies all six at once
 * from another instance, so a holder can take over a whole quote in one call.
 */
package com.selvanor.chat.im.dto;

public class QuoteMeta implements java.io.Serializable {

	protected String quote_fp;
	protected String quote_sender_uid;
	protected String quote_sender_nick;
	protected int quote_type;//引用内容的消息类型
	protected int quote_status;
	protected String quote_content;
	
	public String getQuote_fp() {
		return quote_fp;
	}
	public void setQuote_fp(String quote_fp) {
		this.quote_fp = quote_fp;
	}
	public String getQuote_sender_uid() {
		return quote_sender_uid;
	}
	public void setQuote_sender_uid(String quote_sender_uid) {
		this.quote_sender_uid = quote_sender_uid;
	}
	public String getQuote_sender_nick() {
		return quote_sender_nick;
	}
	public void setQuote_sender_nick(String quote_sender_nick) {
		this.quote_sender_nick = quote_sender_nick;
	}
	
	public int getQuote_status() {
		return quote_status;
	}
	public void setQuote_status(int quote_status) {
		this.quote_status = quote_status;
	}
	public String getQuote_content() {
		return quote_content;
	}
	public void setQuote_content(String quote_content) {
		this.quote_content = quote_content;
	}
	public int getQuote_type() {
		return quote_type;
	}
	public void setQuote_type(int quote_type) {
		this.quote_type = quote_type;
	}
	/**
	 * A null argument leaves every field unchanged rather than clearing them; otherwise all six
	 * fields are overwritten, including any nulls and zeros in qm.
	 */
	public void setQuoteMeta(QuoteMeta qm) {
		if (qm != null) {
			this.quote_fp = qm.getQuote_fp();
			this.quote_sender_uid = qm.getQuote_sender_uid();
			this.quote_sender_nick = qm.getQuote_sender_nick();
			this.quote_status = qm.getQuote_status();
			this.quote_content = qm.getQuote_content();
			this.quote_type = qm.getQuote_type();
		}
	}
	
}
