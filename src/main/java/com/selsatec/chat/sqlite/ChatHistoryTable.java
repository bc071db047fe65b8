/*
 * Common base of the two chat message tables (one-to-one chat_msg and group groupchat_msg). Both
 * keep rows per owner account and per conversation id (peer uid or group id) and share the
 * columns finger_print_of_protocal and unread, so deleting by fingerprint and changing the unread
 * flag are written once here. The per-table reads and writes are declared so that the message
 * caches can work on either table.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.ArrayList;

public abstract class ChatHistoryTable extends TableRoot
{
	public ChatHistoryTable(Context context)
	{
		super(context);
	}

	/** Stored messages of one conversation, newest first, within the kept time range. */
	public abstract ArrayList<Message> findHistory(String accountUidOfOwner, String id);

	/** Stores one message of a conversation; returns the new row id or -1. */
	public abstract long insertHistory(String accountUidOfOwner, String id, Message cme);

	/** Deletes a conversation's messages older than the kept time range. */
	public abstract long deleteOldHistory(String accountUidOfOwner, String id);

	/** Deletes all messages of a conversation. */
	public abstract long deleteHistory(String accountUidOfOwner, String id);

	/**
	 * Deletes the owner's message with this protocol fingerprint.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteHistoryWithFp(String accountUidOfOwner, String fp)
	{
		if (accountUidOfOwner == null || fp == null)
			return 0;
		return db.getDb(true).delete(getTableName(), "_acount_uid=? and finger_print_of_protocal=?"
				, new String[]{accountUidOfOwner, fp});
	}

	/**
	 * Sets the unread flag ("1", or NULL for read) of the message with this protocol fingerprint.
	 *
	 * @return the number of rows changed
	 */
	public long updateUnread(String fp, boolean unread)
	{
		if (fp == null)
			return 0;
		ContentValues values = new ContentValues();
		values.put("unread", unread ? "1" : null);
		return db.getDb(true).update(getTableName(), values, "finger_print_of_protocal=?", new String[]{fp});
	}
}
