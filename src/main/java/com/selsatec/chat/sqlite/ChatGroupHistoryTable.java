/*
 * Stores and reads group chat messages in the groupchat_msg SQLite table through one shared
 * instance built on ChatHistoryTable, with each row keyed by the owner account and the group id.
 * Inserts copy a Message into columns field by field. Reads map the same columns back in a fixed
 * index order and reset send and download states. Reads and age-based deletes share one retention
 * window on _update_time, so old rows stop showing and can then be removed. Revocation rewrites
 * the revoked message and flags the rows that quote it.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.selsatec.chat.Config;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

/**
 * 群聊信息存储表。
 */
public class ChatGroupHistoryTable extends ChatHistoryTable
{
	private static final String TAG = ChatGroupHistoryTable.class.getSimpleName();
	
	public static final String TABLE_NAME = "groupchat_msg";
	/**
	 * The single-chat table's global search also uses this column to filter and group the rows of
	 * this table, so renaming it changes the SQL of both tables.
	 */
	public static final String COLUMN_KEY_GID = "_gid";
	public static final String COLUMN_FINGER_PRINT_OF_PARENT = "finger_print_of_parent";
	
	// Database creation SQL statement
	public static final String DB_CREATE = "CREATE TABLE " 
			+ TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"
			
			+ ",_acount_uid TEXT  "
			
			+ "," + COLUMN_KEY_GID + " TEXT "
			+ ",_uid TEXT "
			
			+ ",senderDisplayName TEXT"
			+ ",date INTEGER"	
			+ ",msgType TEXT"	
			+ ",finger_print_of_protocal TEXT"			
			+ "," + COLUMN_FINGER_PRINT_OF_PARENT + " TEXT"
			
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
	private ChatGroupHistoryTable(Context context)
	{
		super(context);
	}
	
	/**
	 * The instance is created lazily on the first getInstance call and reused after that; the
	 * Context passed on later calls is ignored.
	 */
	private static ChatGroupHistoryTable instance = null;
	
	public static ChatGroupHistoryTable getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ChatGroupHistoryTable(context);
		}
		return instance;
	}
	
	/**
	 * Quotes a value as an SQL string literal so it can be spliced into where clauses.
	 * String.valueOf turns null into "null", so a null argument matches the text null, not SQL
	 * NULL.
	 */
	private static String sqlString(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Every read is limited to the owner account, and the caller's condition is appended with
	 * "and". The column order here fixes the cursor indexes that findHistory reads, so the two
	 * must change together.
	 */
	private Cursor queryHistoryImpl(String accountUidOfOwner, String whereCondition)
	{
		return super.query(new String[] { "_uid", "senderDisplayName", "date", "text", "finger_print_of_protocal", COLUMN_FINGER_PRINT_OF_PARENT, "msgType",
							"quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_status", "quote_content", "quote_type", "unread" },
							"_acount_uid=" + sqlString(accountUidOfOwner)  + (whereCondition == null?"":" and " + whereCondition));
	}
	
	/**
	 * 获取的聊天信息列表将根据GID作为查询条件依据。
	 * 
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param gid
	 * @return 返回的一律是按时间降序的列表
	 */
	public ArrayList<Message> findHistory(String accountUidOfOwner, String gid)
	{
		ArrayList<Message> cpList = new ArrayList<Message>();
		// The order by clause is carried inside the where string after the conditions, so it must
		// stay at the end of the selection. Only rows with _update_time later than today's date
		// minus the configured days are kept; for example, with a range of 7 the bound is
		// datetime(date, '-7 day').
		Cursor mCursor = queryHistoryImpl(accountUidOfOwner, COLUMN_KEY_GID +"="+sqlString(gid) +" and "+ "_update_time" + ">datetime('"+ ToolKits.getDate()+"','-"+Config.SQLITE_CHAT_MESSAGE_SOTRE_RANGE+" day')" +" "+ " order by " + "date" +" desc");

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast())
		{
			Message cp = new Message();
			
			cp.setSenderId(mCursor.getString(0));
			cp.setSenderDisplayName(mCursor.getString(1));
			cp.setDate(mCursor.getLong(2));
			cp.setText(mCursor.getString(3));
			cp.setFingerPrintOfProtocal(mCursor.getString(4));
			cp.setFingerPrintOfParent(mCursor.getString(5));
			// msgType is stored as text. A null or unparsable value becomes -1 here, while quote
			// status and quote type fall back to 0.
			cp.setMsgType(CommonUtils.getIntValue(mCursor.getString(6),-1));

			cp.setQuote_fp(mCursor.getString(7));
			cp.setQuote_sender_uid(mCursor.getString(8));
			cp.setQuote_sender_nick(mCursor.getString(9));
			cp.setQuote_status(CommonUtils.getIntValue(mCursor.getString(10), 0));
			cp.setQuote_content(mCursor.getString(11));
			cp.setQuote_type(CommonUtils.getIntValue(mCursor.getString(12),0));
			// Only the exact string "1" counts as unread, which matches insertHistory writing NULL
			// for read messages.
			cp.setUnread("1".equals(mCursor.getString(13)));
			
			// Every row read back is marked as sent, whatever its state was when it was stored.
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
	
	/**
	 * 新增一条历史记录。
	 * 
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param gid
	 * @param cme
	 * @return 新记录的行id，失败时为-1
	 */
	public long insertHistory(String accountUidOfOwner, String gid, Message cme)
	{
		// A row is written only for a non-null message whose text is null or a String. Anything
		// else is logged and -1 is returned, the same value a failed insert gives.
		if(cme!= null && (cme.getText() == null || cme.getText() instanceof String))
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("_acount_uid", accountUidOfOwner);
			
			initialValues.put(COLUMN_KEY_GID, gid);
			initialValues.put("_uid", cme.getSenderId());
			initialValues.put("senderDisplayName", cme.getSenderDisplayName());
			initialValues.put("date", cme.getDate());
			initialValues.put("text", cme.getText());
			initialValues.put("msgType", String.valueOf(cme.getMsgType()));
			initialValues.put("finger_print_of_protocal", cme.getFingerPrintOfProtocal());
			initialValues.put(COLUMN_FINGER_PRINT_OF_PARENT, cme.getFingerPrintOfParent());


			initialValues.put("quote_fp", cme.getQuote_fp());
			initialValues.put("quote_sender_uid", cme.getQuote_sender_uid());
			initialValues.put("quote_sender_nick", cme.getQuote_sender_nick());
			initialValues.put("quote_status", cme.getQuote_status());
			initialValues.put("quote_content", cme.getQuote_content());
			initialValues.put("quote_type", cme.getQuote_type());

			initialValues.put("unread", cme.isUnread()?"1":null);

			return super.insert(TABLE_NAME, null, initialValues);
		}
		else
		{
			Log.w(ChatGroupHistoryTable.class.getSimpleName(), "未知的text类型："+(cme == null ? null : cme.getText()));
			return -1;
		}
	}
	
	/**
	 * 删除本地聊天记录中超过自然天数要求的老记录。
	 * 
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param gid
	 */
	public long deleteOldHistory(String accountUidOfOwner, String gid)
	{
		// Uses <= against the same bound that findHistory filters with >, so each row is either
		// visible to findHistory or removable here, never both.
		return super.delete(TABLE_NAME, "_acount_uid" + "=" + sqlString(accountUidOfOwner) + " and "+ COLUMN_KEY_GID + "=" + sqlString(gid) + " and "+ "_update_time" + "<=datetime('" + ToolKits.getDate()+"','-"+Config.SQLITE_CHAT_MESSAGE_SOTRE_RANGE+" day')");
	}
	
	/**
	 * 完全删除某群的全部聊天记录（不论多久）。
	 *
	 * @param accountUidOfOwner 该设备上聊天记录的所有者UID
	 * @param gid
	 */
	public long deleteHistory(String accountUidOfOwner, String gid)
	{
		// There is no time condition, so every row of this owner and group is removed, however
		// recent.
		return super.delete(TABLE_NAME, "_acount_uid" + "=" + sqlString(accountUidOfOwner) + " and "+ COLUMN_KEY_GID + "=" + sqlString(gid));
	}

	/**
	 *
	 * @param currentLoginUserId 当前登录的UID
	 * @param fingerPrintForMessage 用于标识被撤回消息的数字指纹，对应 Message 中的fingerPrintOfParent字段
	 * @param revokedMeta 撤回消息的元数据
	 * @return 第一次更新影响的行数
	 */
	public long updateForRevoke(String currentLoginUserId, String fingerPrintForMessage, RevokedMeta revokedMeta) {
		// 撤回消息时，要同时修改类型消息为“消息撤回”，以及消息文本内容为撤回指令数据
		ContentValues args = new ContentValues();
		args.put("msgType", String.valueOf(91));
		args.put("text", RevokedMeta.toJSON(revokedMeta));

		// Group rows are matched on finger_print_of_parent, whereas the single-chat table matches
		// finger_print_of_protocal.
		String where = COLUMN_FINGER_PRINT_OF_PARENT + "=" + sqlString(fingerPrintForMessage);
		where = "_acount_uid" + "=" + sqlString(currentLoginUserId) + " and " + where;
		Log.i(TAG, "********************************** updateForRevoke-群聊 START");
		Log.i(TAG, "【消息撤回-群聊 1/2开始】updateForRevoke时where="+where);
		// Every matching row of this owner gets type 91 and the JSON of revokedMeta as its text.
		long efeectRow = super.update(TABLE_NAME, args, where);
		Log.i(TAG, "【消息撤回-群聊 1/2完成】影响行数=" + efeectRow);

		// 引用了被撤回消息的记录，标记其引用状态
		ContentValues args2 = new ContentValues();
		args2.put("quote_status", 1);

		String where2 = "quote_fp" + "=" + sqlString(fingerPrintForMessage);
		where2 = "_acount_uid" + "=" + sqlString(currentLoginUserId) + " and " + where2;
		Log.i(TAG, "【消息撤回-群聊 2/2开始】updateForRevoke时where="+where2);
		// The second pass sets quote_status to 1 on rows whose quote_fp is the revoked
		// fingerprint, and findHistory later reads this back into the Message. Its row count is
		// only logged.
		long efeectRow2 = super.update(TABLE_NAME, args2, where2);
		Log.i(TAG, "【消息撤回-群聊 2/2完成】影响行数=" + efeectRow2);
		Log.i(TAG, "********************************** updateForRevoke-群聊 END");

		// Only the first update's count is returned, so 0 means no revoked row matched, even if
		// some quoting rows were updated.
		return efeectRow;
	}
}
