/*
 * Keeps one-to-one chat messages in the chat_msg table, keyed by owner account and peer uid. It
 * uses the same lazy singleton, string escaping, retention window and two-step revoke as the group
 * table. The peer is stored in _uid and the sender in a separate senderId column. It also runs the
 * global message search. A summary query unions both chat tables and groups matching text messages
 * per peer or per group. A detail query lists up to 100 matches inside one chosen peer or group.
 * Both searches take the owner from the logged-in user, not from a parameter.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

public class ChatSingleHistoryTable extends ChatHistoryTable {
	private static final String TAG = ChatSingleHistoryTable.class.getSimpleName();

	public static final String TABLE_NAME = "chat_msg";

	// Database creation SQL statement
	public static final String DB_CREATE = "CREATE TABLE "
			+ TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"

			+ ",_acount_uid TEXT  "

			+ ",_uid TEXT  "
			+ ",senderId TEXT"
			+ ",senderDisplayName TEXT"
			+ ",date INTEGER"
			+ ",msgType TEXT"
			+ ",finger_print_of_protocal TEXT"
			+ ",text TEXT"

			+ ",quote_fp TEXT"
			+ ",quote_sender_uid TEXT"
			+ ",quote_sender_nick TEXT"
			+ ",quote_status INTEGER"
			+ ",quote_content TEXT"
			+ ",quote_type INTEGER"

			+ ",unread TEXT"
			+ ",_update_time TIMESTAMP default (datetime('now', 'localtime'))"
			+ ")";

	/**
	 * 私有构造函数（单例模式使用）。
	 *
	 * @param context
	 */
	private ChatSingleHistoryTable(Context context) {
		super(context);
	}

	/**
	 * The instance is created on the first getInstance call and kept; the Context given on later
	 * calls is not used.
	 */
	private static ChatSingleHistoryTable instance = null;

	public static ChatSingleHistoryTable getInstance(Context context) {
		if (instance == null) {
			instance = new ChatSingleHistoryTable(context);
		}
		return instance;
	}

	/**
	 * A null value is escaped as the literal text 'null' because String.valueOf converts it first.
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * The column order fixes the cursor indexes used in findHistory. Unlike the group table, the
	 * sender comes from senderId, not _uid.
	 */
	private Cursor queryHistoryImpl(String accountUidOfOwner, String whereCondition) {
		return super.query(new String[]{"senderId", "senderDisplayName", "date", "text", "finger_print_of_protocal", "msgType",
						"quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type", "unread"},
				"_acount_uid" + "=" + sqlString(accountUidOfOwner) + (whereCondition == null ? "" : " and " + whereCondition));
	}

	public ArrayList<Message> findHistory(String accountUidOfOwner, String uid) {
		ArrayList<Message> cpList = new ArrayList<>();

		// The order by clause is appended inside the where string, so it must stay last. Rows at
		// or before today's date minus the configured number of days are left out.
		Cursor mCursor = queryHistoryImpl(accountUidOfOwner, "_uid" + "=" + sqlString(uid) + " and " + "_update_time" + ">datetime('" + ToolKits.getDate() + "','-" + Config.SQLITE_CHAT_MESSAGE_SOTRE_RANGE + " day')" + " " + " order by " + "date" + " desc");

		// An empty cursor starts after the last row, so an empty list is returned.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			Message cp = new Message();

			cp.setSenderId(mCursor.getString(0));
			cp.setSenderDisplayName(mCursor.getString(1));
			cp.setDate(mCursor.getLong(2));
			cp.setText(mCursor.getString(3));
			cp.setFingerPrintOfProtocal(mCursor.getString(4));
			// A null or non-numeric msgType becomes -1; quote status and quote type default to 0
			// below.
			cp.setMsgType(CommonUtils.getIntValue(mCursor.getString(5), -1));

			cp.setQuote_fp(mCursor.getString(6));
			cp.setQuote_sender_uid(mCursor.getString(7));
			cp.setQuote_sender_nick(mCursor.getString(8));
			cp.setQuote_status(CommonUtils.getIntValue(mCursor.getString(9), 0));
			cp.setQuote_content(mCursor.getString(10));
			cp.setQuote_type(CommonUtils.getIntValue(mCursor.getString(11), 0));
			// Unread is true only for the stored string "1"; read messages are stored as NULL.
			cp.setUnread("1".equals(mCursor.getString(12)));

			// Loaded messages are always treated as sent, with the secondary status and download
			// status reset.
			cp.setSendStatus(Message.SendStatus.beReceived);
			cp.setSendStatusSecondary(Message.SendStatusSecondary.none);
			cp.getDownloadStatus().setStatus(0);// 读取数据库时，所有文件的下载状态直接设置为默认状态

			cpList.add(cp);
			mCursor.moveToNext();
		}
		mCursor.close();

		return cpList;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public long insertHistory(String accountUidOfOwner, String uid, Message cme) {
		// A null message, or text that is not a String, is only logged and gives -1.
		if (cme != null && (cme.getText() == null || (cme.getText() instanceof String))) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("_acount_uid", accountUidOfOwner);

			// _uid holds the conversation peer passed by the caller, which can differ from the
			// sender stored in senderId.
			initialValues.put("_uid", uid);
			initialValues.put("senderId", cme.getSenderId());
			initialValues.put("senderDisplayName", cme.getSenderDisplayName());
			initialValues.put("date", cme.getDate());
			initialValues.put("text", cme.getText());
			initialValues.put("msgType", String.valueOf(cme.getMsgType()));
			initialValues.put("finger_print_of_protocal", cme.getFingerPrintOfProtocal());

			initialValues.put("quote_fp", cme.getQuote_fp());
			initialValues.put("quote_sender_uid", cme.getQuote_sender_uid());
			initialValues.put("quote_sender_nick", cme.getQuote_sender_nick());
			initialValues.put("quote_status", cme.getQuote_status());
			initialValues.put("quote_content", cme.getQuote_content());
			initialValues.put("quote_type", cme.getQuote_type());

			initialValues.put("unread", cme.isUnread() ? "1" : null);

			return super.insert(TABLE_NAME, null, initialValues);
		} else {
			Log.w(ChatSingleHistoryTable.class.getSimpleName(), "未知的text类型：" + (cme == null ? null : cme.getText()));
			return -1;
		}
	}

	/**
	 * 删除本地聊天记录中超过自然天数要求的老记录。
	 *
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param uid
	 */
	public long deleteOldHistory(String accountUidOfOwner, String uid) {
		// Complements findHistory's > bound with <=, so every row is either shown or eligible for
		// deletion here.
		return super.delete(TABLE_NAME, "_acount_uid" + "=" + sqlString(accountUidOfOwner) + " and " + "_uid" + "=" + sqlString(uid) + " and " + "_update_time" + "<=datetime('" + ToolKits.getDate() + "','-" + Config.SQLITE_CHAT_MESSAGE_SOTRE_RANGE + " day')");
	}

	/**
	 * 完全删除与某人的全部聊天记录（不论多久）。
	 *
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param srcUid
	 */
	public long deleteHistory(String accountUidOfOwner, String srcUid) {
		// Removes all rows with this peer for the owner, with no age condition.
		return super.delete(TABLE_NAME, "_acount_uid" + "=" + sqlString(accountUidOfOwner) + " and " + "_uid" + "=" + sqlString(srcUid));
	}

	public long updateForRevoke(String currentLoginUserId, String fingerPrintForMessage, RevokedMeta revokedMeta) {
		// 撤回消息时，要同时修改类型消息为“消息撤回”，以及消息文本内容为撤回指令数据
		ContentValues args = new ContentValues();
		args.put("msgType", String.valueOf(91));
		args.put("text", RevokedMeta.toJSON(revokedMeta));

		// Single-chat rows are located by finger_print_of_protocal, the same column that search
		// results return as fp.
		String where = "finger_print_of_protocal" + "=" + sqlString(fingerPrintForMessage);
		where = "_acount_uid" + "=" + sqlString(currentLoginUserId) + " and " + where;
		Log.i(TAG, "********************************** updateForRevoke-单聊 START");
		Log.i(TAG, "【消息撤回 1/2开始】updateForRevoke时where=" + where);
		// Matching rows get type 91 and the revokedMeta JSON as their text.
		long efeectRow = super.update(TABLE_NAME, args, where);
		Log.i(TAG, "【消息撤回 1/2完成】影响行数=" + efeectRow);

		// 引用了被撤回消息的记录，标记其引用状态
		ContentValues args2 = new ContentValues();
		args2.put("quote_status", 1);

		String where2 = "quote_fp" + "=" + sqlString(fingerPrintForMessage);
		where2 = "_acount_uid" + "=" + sqlString(currentLoginUserId) + " and " + where2;
		Log.i(TAG, "【消息撤回 2/2开始】updateForRevoke时where=" + where2);
		// Rows quoting the revoked fingerprint get quote_status 1. Only this count's log shows how
		// many changed.
		long efeectRow2 = super.update(TABLE_NAME, args2, where2);
		Log.i(TAG, "【消息撤回 2/2完成】影响行数=" + efeectRow2);
		Log.i(TAG, "********************************** updateForRevoke-单聊 END");

		// The caller sees only the count of revoked rows, not of re-marked quotes.
		return efeectRow;
	}

	/**
	 * 全局搜索时，查询聊天消息记录表，获得满足搜索条件的"搜索结果聚合摘要"列表：
	 * 以每个单聊或群聊为一个单元，把该单元下所有满足搜索条件的消息
	 * 聚合为一条结果，用于显示搜索结果列表的一行。
	 *
	 * @param keyword
	 * @param limit
	 * @return 不会为null
	 */
	public ArrayList<MsgSummaryContentDTO> searchMessagesSummery(String keyword, int limit) {
		ArrayList<MsgSummaryContentDTO> cpList = new ArrayList<>();

		String owner = getAcountUidOfOwner();
		// When isStringEmpty rejects the keyword, or no local uid is known, an empty list is
		// returned without touching the database.
		if (CommonUtils.isStringEmpty(keyword, true) || owner == null) {
			Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword=" + keyword + ", localUid="+owner);
			return cpList;
		}

		// 结果列（外层查询无需where）
		String[] columns = new String[]{
				"chatType",    // 0 单聊，1 群聊
				"cnt",        // 单元内满足条件的记录数
				"dataId",    // 单元值，即_uid或_gid列中的值
				"date",        // 单元摘要中显示的时间
				"text",        // 单元摘要中显示的文本内容
				"fp"        // 单元中一条消息的指纹
		};

		// 以记录在_uid列或_gid列中的值，作为分组group by的字段
		String table = ""
				+ "("

				+ "\t\tSELECT "
				+ 0 + " as chatType, "
				+ "count(_uid) AS "
				+ columns[1] + ", _uid as " + columns[2] + ", date, text, finger_print_of_protocal as fp"
				+ "\t\tFROM " + ChatSingleHistoryTable.TABLE_NAME + " "
				+ "\t\tWHERE _acount_uid=" + sqlString(owner)
				+ " AND msgType=0"
				+ " AND text like ? "
				+ "\t\tGROUP BY _uid "

				+ "\t\tUNION all "

				+ "\t\tSELECT "
				+ 1 + " as chatType, "
				+ "count(" + ChatGroupHistoryTable.COLUMN_KEY_GID + ") AS " + columns[1] + ", "
				+ ChatGroupHistoryTable.COLUMN_KEY_GID + " as " + columns[2] + ", "
				+ "date, text, finger_print_of_protocal as fp"
				+ "\t\tFROM " + ChatGroupHistoryTable.TABLE_NAME + " "
				+ "\t\tWHERE _acount_uid=" + sqlString(owner)
				+ " AND msgType=0"
				+ " AND text like ? "
				+ "\t\tGROUP BY _gid "
				+ ")";
		// 两个子查询中的like条件使用同一个关键字参数
		String likeArg = "%" + keyword + "%";

		String orderBy = "date" + " DESC";
		// 仅用于日志输出的完整SQL
		String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, null, null, null, orderBy, null);
		Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL=" + sql);

		// The derived table built above is the FROM source, so no outer selection is needed. Its
		// two ? placeholders are bound in order to the same likeArg; for keyword "hi", both
		// subqueries filter on text like '%hi%'. Each subquery keeps only this owner's msgType 0
		// rows and groups them, so cnt is the match count per peer or group. date, text and fp
		// come from one row of that group as SQLite picks it. The merged results are then sorted
		// by that date, newest first.
		Cursor mCursor = db.getDb(false).query(table, columns, null, new String[]{likeArg, likeArg}, null, null, orderBy, limit > 0 ? String.valueOf(limit) : null);

		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			MsgSummaryContentDTO cp = new MsgSummaryContentDTO();

			// Indexes follow the columns array. chatType is the constant 0 for single-chat units
			// and 1 for group units, and it tells the caller which id dataId holds.
			cp.setChatType(mCursor.getInt(0));
			cp.setResultCount(mCursor.getInt(1));
			cp.setDataId(mCursor.getString(2));
			cp.setDate(mCursor.getLong(3));
			cp.setText(mCursor.getString(4));
			cp.setFp(mCursor.getString(5));

			Log.w(TAG, "** cp.toString()=" + cp.toString());

			cpList.add(cp);
			mCursor.moveToNext();
		}
		mCursor.close();

		return cpList;
	}

	/**
	 * 全局搜索时，查询某个单聊或群聊中满足搜索条件的聊天消息记录列表。
	 *
	 * @param searchResultChatType 0 单聊，1 群聊
	 * @param uidOrGid
	 * @param keyword 需要查询的关键字
	 * @return 不会为null
	 */
	public ArrayList<MsgDetailContentDTO> searchMessagesDetail(int searchResultChatType, String uidOrGid, String keyword) {
		ArrayList<MsgDetailContentDTO> cpList = new ArrayList<>();

		String owner = getAcountUidOfOwner();
		if (CommonUtils.isStringEmpty(keyword, true) || owner == null) {
			Log.w(TAG, "searchSomeoneMessages()时，无效的参数：keyword=" + keyword + ", uidOrGid=" + uidOrGid + ", localUid="+owner);
			return cpList;
		}

		String orderBy = "date" + " DESC";
		String[] columns = null;
		String table = null;
		String selection = null;
		// The chat type picks the table, the id column returned first and the equality filter; the
		// rest of the selection is shared.
		if (searchResultChatType == 0) {
			columns = new String[]{
					"_uid"
					, "senderId"
					, "senderDisplayName"
					, "date"
					, "text"
					, "finger_print_of_protocal"//指纹在这里也是用于定位查看谁的哪一条消息
			};//本次查询所需的字段名
			table = ChatSingleHistoryTable.TABLE_NAME;
			// The keyword is bound through the single ? placeholder, while owner and id are
			// spliced in as escaped literals.
			selection = "_acount_uid="+sqlString(owner)+" and _uid="+sqlString(uidOrGid)+" AND msgType=0 AND text like ?";
		} else if (searchResultChatType == 1) {
			columns = new String[]{
					ChatGroupHistoryTable.COLUMN_KEY_GID
					, "_uid"
					, "senderDisplayName"
					, "date"
					, "text"
					, "finger_print_of_protocal"
			};//本次查询所需的字段名
			table = ChatGroupHistoryTable.TABLE_NAME;
			selection = "_acount_uid="+sqlString(owner)+" and "+ChatGroupHistoryTable.COLUMN_KEY_GID+"="+sqlString(uidOrGid)+" AND msgType=0 AND text like ?";
		} else {
			// Any type other than 0 or 1 gives an empty list.
			Log.w(TAG, "searchSomeoneMessages()时，无效的searchResultChatType=" + searchResultChatType);
			return cpList;
		}

		// 仅用于日志输出的完整SQL
		String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, null, null, orderBy, "100");// 限制查询结果最多100条
		Log.i(TAG, "searchSomeoneMessages()方法内组织完成的SQL=" + sql);

		// This runs the same query as the logged SQL: this owner's matching text messages in one
		// conversation, newest first, at most 100 rows.
		Cursor mCursor = db.getDb(false).query(table
				, columns
				, selection
				, new String[]{"%" + keyword + "%"}
				, null
				, null
				, orderBy
				, "100"/*限制查询结果最多100条*/);

		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			MsgDetailContentDTO cp = new MsgDetailContentDTO();

			cp.setChatType(searchResultChatType);
			// Each detail row is a single message, so its count is fixed at 1, and chatType echoes
			// the requested type.
			cp.setResultCount(1);
			cp.setDataId(mCursor.getString(0));
			cp.setSenderId(mCursor.getString(1));
			cp.setSenderDisplayName(mCursor.getString(2));
			cp.setDate(mCursor.getLong(3));
			cp.setText(mCursor.getString(4));
			cp.setFp(mCursor.getString(5));

			Log.w(TAG, "** cp.toString()=" + cp.toString());

			cpList.add(cp);
			mCursor.moveToNext();
		}
		mCursor.close();

		return cpList;
	}
}
