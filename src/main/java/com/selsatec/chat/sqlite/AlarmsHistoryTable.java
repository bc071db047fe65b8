/*
 * Stores alarm history rows in SQLite, each tagged with the account uid from getAcountUidOfOwner,
 * so reads and writes touch only the current account's rows. Work goes through one instance from
 * getInstance, which calls the TableRoot query, insert, update and delete helpers. Every public
 * method first fetches the account uid and returns early, with an empty list, -1 or 0, when it is
 * null. A row is identified by account, alarmType and dataId, which constructUpdateCondition and
 * deleteHistory build into where clauses with single quotes doubled. Boolean flags are stored as
 * text, "1" for true and null for false.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 提醒历史记录表（按当前登录账号区分数据）。
 */
public class AlarmsHistoryTable extends TableRoot {
	private static final String TAG = AlarmsHistoryTable.class.getSimpleName();


	/**
	 * Chooses which is_always_top filter and which sort column findHistory uses.
	 */
	public enum FindHistotyType {
		OnlyAlwaysTopRecords,	// 仅置顶记录
		OnlyNotAlwaysTopRecords,// 仅非置顶记录
		IncludeAll,				// 全部记录
	}

	public static final String TABLE_NAME = "alarms_history";
	public static final String DEFAULT_UPDATE_TIME_FUNCTION = "(datetime('now', 'localtime'))";
	public static final String UPDATE_TIME_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	private static final String COLUMN_KEY_ID = "_id";
	public static final String COLUMN_KEY_ALARM$TYPE = "alarmType";
	public static final String COLUMN_KEY_DATA$ID = "dataId";
	
	public static final String COLUMN_KEY_TITLE = "title";
	public static final String COLUMN_ALARM$CONTENT = "alarm_content";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_FLAG$NUM = "flag_num";
	/** 需攜帶額外參數的，用此欄位攜帶 */
	@Deprecated
	public static final String COLUMN_EXTRA$STRING1 = "extra_string1";
	
	@Deprecated
	private static final String COLUMN_KEY_UPDATE$TIME = "_update_time";
	/**
	 * Holds a numeric timestamp. Inserts set it to the alarm's date and top or content updates set
	 * it to ToolKits.getTimeStamp(), so pinned rows sort by their last change.
	 */
	private static final String COLUMN_KEY_UPDATE$TIME2025 = "_update_time2025";
	
	/** 置顶标识：1=置顶，null=未置顶。 */
	public static final String COLUMN_IS$ALWAYS$TOP = "is_always_top";
	public static final String COLUMN_IS$AT$ME = "is_at_me";
	/** 是否有语音消息未读：1=是，null=否。 */
	public static final String COLUMN_VOICE_MSG_UNREAD = "voice_msg_unread";

	/**
	 * _update_time gets a local datetime default on insert, while _update_time2025 has no default
	 * and is filled by the code.
	 */
	public static final String DB_CREATE = "CREATE TABLE "
			+ TABLE_NAME + " ( "
			+ COLUMN_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "_acount_uid" + " TEXT  ,"
			+ COLUMN_KEY_ALARM$TYPE + " TEXT,"
			+ COLUMN_KEY_DATA$ID + " TEXT  ,"
			+ COLUMN_KEY_TITLE + " TEXT,"
			+ COLUMN_ALARM$CONTENT + " TEXT,"
			+ COLUMN_DATE + " INTEGER,"
			+ COLUMN_FLAG$NUM + " TEXT,"
			+ COLUMN_EXTRA$STRING1 + " TEXT,"
			+ COLUMN_IS$ALWAYS$TOP + " TEXT,"
			+ COLUMN_IS$AT$ME + " TEXT,"
			+ COLUMN_VOICE_MSG_UNREAD + " TEXT,"
			+ COLUMN_KEY_UPDATE$TIME2025
			+ " INTEGER,"
			+ COLUMN_KEY_UPDATE$TIME
			+ " TIMESTAMP default " + DEFAULT_UPDATE_TIME_FUNCTION
			+ ")";

    private static AlarmsHistoryTable instance = null;
    private AlarmsHistoryTable(Context ctx){
        super(ctx);
    }

    /**
     * The Context from the first call is kept in the instance, and Contexts passed to later calls
     * are ignored.
     */
    public static AlarmsHistoryTable getInstance(Context ctx) {
        if (null == instance) {
            instance = new AlarmsHistoryTable(ctx);
        }
        return instance;
    }

	/**
	 * 转义SQL字符串值中的单引号.
	 */
	private static String escapeSqlValue(String value) {
		// Doubling a quote keeps it inside the literal: "O'Neil" becomes "O''Neil". Null is
		// returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 查询历史记录.
	 */
	private Cursor queryHistoryImpl(String acountUidOfOwner, String condition) {
		// The selected column order fixes the cursor indexes 0 to 9 that findHistory reads.
		return query(new String[] {COLUMN_KEY_ALARM$TYPE
			, COLUMN_KEY_DATA$ID
			, COLUMN_KEY_TITLE
			, COLUMN_ALARM$CONTENT
			, COLUMN_DATE
			, COLUMN_FLAG$NUM
			, COLUMN_EXTRA$STRING1
			, COLUMN_IS$ALWAYS$TOP
			, COLUMN_IS$AT$ME
			, COLUMN_VOICE_MSG_UNREAD
			},
				"_acount_uid"+"='"+escapeSqlValue(acountUidOfOwner)+"'" +
						(condition==null?"":(" and "+condition)));
	}

	/**
	 * 查询历史记录.
	 * 
	 * @return 记录列表，无当前账号时为空列表
	 */
	public ArrayList<AlarmDto> findHistory(FindHistotyType findHistotyType) {
		ArrayList<AlarmDto> cpList = new ArrayList<>();

		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return cpList;

		String condition = "";
		// Each condition carries its own order by after the filter, because queryHistoryImpl only
		// joins it to the account test with "and". A null findHistotyType throws
		// NullPointerException at this switch.
		switch (findHistotyType) {
			case OnlyAlwaysTopRecords: {
				// 置顶记录按最近更新时间戳排序
		        condition = " "+COLUMN_IS$ALWAYS$TOP+" is not null order by "+
		        			COLUMN_KEY_UPDATE$TIME2025+" asc";
		        break;
			}
			case OnlyNotAlwaysTopRecords: {
		        condition = " "+COLUMN_IS$ALWAYS$TOP+" is null order by "+
		        			COLUMN_DATE+" asc";
				break;
			}
			case IncludeAll: {
		        condition = " 1=1 order by "+
		        			COLUMN_DATE+" asc";
				break;
			}
			default:
				break;
		}
		Cursor mCursor = queryHistoryImpl(acountUidOfOwner, condition);
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// Each row is parsed inside its own try, so one bad row is logged and skipped while
			// the rest are still read.
			try {
				AlarmDto cp = new AlarmDto();
				// 列下标与queryHistoryImpl()中的列顺序一致
				cp.setAlarmType(CommonUtils.getIntValue(mCursor.getString(0)
					, 0));
				cp.setDataId(mCursor.getString(1));
				cp.setTitle(mCursor.getString(2));
				cp.setAlarmContent(mCursor.getString(3));
				cp.setDate(mCursor.getLong(4));
				cp.setFlagNum(mCursor.getString(5));
				// 已废弃字段，读取后不再使用
				mCursor.getString(6);
				// Only the exact text "1" reads as true, so null and the "0" written by
				// clearAllUnread both become false.
				cp.setAlwaysTop("1".equals(mCursor.getString(7)));
				cp.setAtMe("1".equals(mCursor.getString(8)));
				cp.setVoiceMsgUnread("1".equals(mCursor.getString(9)));

				cpList.add(cp);

				Log.i(TAG, cp.toString());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			mCursor.moveToNext();
		}
		mCursor.close();

		return cpList;
	}

	/**
	 * 插入新历史纪录.
	 *
	 * @param amd
	 * @return 被插入的数据id
	 */
	public long insertHistory(AlarmDto amd) {
		// 先取出有效uid，uid为空也不用执行
		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return -1L;

		if (amd != null) {
			ContentValues initialValues = new ContentValues();
			// is_always_top is not set here, so a new row starts unpinned (null) and shows up
			// under OnlyNotAlwaysTopRecords.
			initialValues.put("_acount_uid", acountUidOfOwner);
			initialValues.put(COLUMN_KEY_ALARM$TYPE, String.valueOf(amd.getAlarmType()));
			initialValues.put(COLUMN_KEY_DATA$ID, amd.getDataId());
			initialValues.put(COLUMN_KEY_TITLE, amd.getTitle());
			initialValues.put(COLUMN_ALARM$CONTENT, amd.getAlarmContent());
			initialValues.put(COLUMN_DATE, amd.getDate());
			initialValues.put(COLUMN_FLAG$NUM, amd.getFlagNum());
			initialValues.put(COLUMN_IS$AT$ME, amd.isAtMe()?"1":null);
			// 仅在为true时存"1"
			initialValues.put(COLUMN_VOICE_MSG_UNREAD, amd.isVoiceMsgUnread()?"1":null);
			initialValues.put(COLUMN_KEY_UPDATE$TIME2025
					, amd.getDate());

			// The id comes from TableRoot.insert. -1 is also this method's own result for a
			// missing account or a null amd.
			return super.insert(TABLE_NAME, null, initialValues);
		} else {
			return -1L;
		}
	}

	/**
	 * 更新历史纪录.
	 *
	 * @param amd
	 * @return 被修改的记录的条数
	 */
	public long updateHistory(AlarmDto amd) {
		// 先取出有效uid，uid为空也不用执行
		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return -1L;

		if (amd != null) {
			ContentValues updateValues = new ContentValues();
			updateValues.put(COLUMN_KEY_TITLE, amd.getTitle());
			updateValues.put(COLUMN_ALARM$CONTENT, amd.getAlarmContent());

			updateValues.put(COLUMN_DATE, amd.getDate());
			updateValues.put(COLUMN_FLAG$NUM, amd.getFlagNum());
			updateValues.put(COLUMN_IS$ALWAYS$TOP, amd.isAlwaysTop()?"1":null);
			updateValues.put(COLUMN_IS$AT$ME, amd.isAtMe()?"1":null);
			updateValues.put(COLUMN_VOICE_MSG_UNREAD, amd.isVoiceMsgUnread()?"1":null);

			updateValues.put(COLUMN_KEY_UPDATE$TIME2025, ToolKits.getTimeStamp());

			// 可读格式的更新时间
			SimpleDateFormat df  = new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN);
			updateValues.put(COLUMN_KEY_UPDATE$TIME, df.format(new Date())
			);

			// String.valueOf never yields null, so alarmType is always part of the condition. A
			// null dataId is left out: type 3 with dataId null gives "_acount_uid='u1' and
			// alarmType='3'", which updates every type-3 row of that account.
			String where = constructUpdateCondition(acountUidOfOwner, String.valueOf(amd.getAlarmType())
				, amd.getDataId());
			return super.update(TABLE_NAME, updateValues, where);

		} else {
			return -1L;
		}
	}

	private String constructUpdateCondition(String acountUidOfOwner
			, String alarmType
			, String dataId) {
		// alarmType、dataId为null时不作为条件
		String where = "_acount_uid"+"='"+escapeSqlValue(acountUidOfOwner)+"'"
			+(alarmType == null ? "" : " and " + COLUMN_KEY_ALARM$TYPE + "='" + escapeSqlValue(alarmType) + "'")
			+(dataId == null ? "" : " and " + COLUMN_KEY_DATA$ID + "='" + escapeSqlValue(dataId) + "'");

		return where;
	}

	/**
	 * 更新置顶状态.
	 *
	 * @param amd
	 * @return 被修改的记录的条数
	 */
	public long updateAlwaysTop(AlarmDto amd) {
		// 先取出有效uid，uid为空也不用执行
		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return -1L;

		if (amd != null) {
			ContentValues updateValues = new ContentValues();
			updateValues.put(COLUMN_IS$ALWAYS$TOP, amd.isAlwaysTop()?"1":null);

			// Refreshing _update_time2025 moves a newly pinned or unpinned row to the end of the
			// ascending order used for pinned records.
			updateValues.put(COLUMN_KEY_UPDATE$TIME2025, ToolKits.getTimeStamp());
			// 可读格式的更新时间
			SimpleDateFormat df  = new SimpleDateFormat(UPDATE_TIME_DATE_PATTERN);
			updateValues.put(COLUMN_KEY_UPDATE$TIME, df.format(new Date())
			);

			String where = constructUpdateCondition(acountUidOfOwner, String.valueOf(amd.getAlarmType())
				, amd.getDataId());
			return super.update(TABLE_NAME, updateValues, where);

		} else {
			return -1L;
		}
	}

	/**
	 * 更新voice_msg_unread.
	 *
	 * @param amd
	 * @return 被修改的记录的条数
	 */
	public long updateVoiceMsgUnread(AlarmDto amd) {
		// 先取出有效uid，uid为空也不用执行
		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return -1L;

		if (amd != null) {
			ContentValues updateValues = new ContentValues();
			// The timestamp columns are left alone here, so clearing the voice flag does not
			// change where a pinned row sorts.
			updateValues.put(COLUMN_VOICE_MSG_UNREAD, amd.isVoiceMsgUnread()?"1":null);

			String where = constructUpdateCondition(acountUidOfOwner, String.valueOf(amd.getAlarmType())
				, amd.getDataId());
			return super.update(TABLE_NAME, updateValues, where);

		} else {
			return -1L;
		}
	}

	/**
	 * 清除当前账号全部记录的未读数和@我标识.
	 */
	public long clearAllUnread() {
		// 先取出有效uid，uid为空也不用执行
		String acountUidOfOwner = getAcountUidOfOwner();
		if (acountUidOfOwner == null)
			return -1L;

		ContentValues updateValues = new ContentValues();
		updateValues.put(COLUMN_FLAG$NUM, "0");
		updateValues.put(COLUMN_IS$AT$ME, "0");

		// With both keys null the where clause is only the account test, so every row of the
		// current account is reset.
		String where = constructUpdateCondition(acountUidOfOwner, null
			, null);
		return super.update(TABLE_NAME, updateValues, where);
	}

	/**
	 * 删除历史纪录.
	 * 
	 * @param alarmType
	 * @param objectId
	 * @return 被删除的记录的条数
	 */
	public long deleteHistory(int alarmType, String objectId) {
		// 先取出有效uid，uid为空也不用执行删除
		String localUid = getAcountUidOfOwner();
		// Unlike the update methods this returns 0, not -1, when there is no account.
		if (localUid == null)
			return 0L;

		// alarmType is an int and goes in unescaped. A null objectId is matched with "is null",
		// so it matches rows stored without a dataId.
		return super.delete(TABLE_NAME, 
				("_acount_uid"+"='"+escapeSqlValue(localUid)+"' and "+
				COLUMN_KEY_ALARM$TYPE+"='"+alarmType+"' and "+
				COLUMN_KEY_DATA$ID+(objectId == null ? " is null" : "='"+escapeSqlValue(objectId)+"'")));
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
