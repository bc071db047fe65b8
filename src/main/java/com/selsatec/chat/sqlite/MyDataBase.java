/*
 * Manages the app's local SQLite database file through one shared SQLiteOpenHelper, handed out by
 * a reference-counted open()/close() pair. Callers call open(), get a readable or writable
 * database with getDb(), and call close() once for each open(). The helper is closed only when the
 * last holder releases it. Schema creation and upgrade go through createAllTables and
 * dropAllTables, which build and remove three message tables.
 */
package com.selsatec.chat.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 本地 sqlite 数据库表的结构管理类.
 *
 */
public class MyDataBase {
	public static final String TAG = MyDataBase.class.getSimpleName();

	private final static String DB_NAME = "rainbowchat_pro.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
	 * recreates every table.
	 */
	private final static int DB_VERSION = 16;

	private static MyDataBase sInstance = null;
	// 当前 open() 的引用计数，归零时才真正关闭数据库
	private static int current = 0;

	private DatabaseHelper mOpenHelper = null;

	private MyDataBase(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; every call, the first
	 * included, adds one to the count that close() later takes back.
	 */
	public static synchronized MyDataBase open(Context context) {
		if (sInstance == null) {
			sInstance = new MyDataBase(context);
		}

		current++;
		return sInstance;
	}

	public void close() {
		synchronized (MyDataBase.class) {
		current--;
		// For example, after two open() calls the first close() leaves the count at 1 and does
		// nothing; the second drops it to 0 and closes the helper, so the next open() builds a
		// fresh instance.
		if (current <= 0) {
			try {
				if (sInstance != null) {
					mOpenHelper.close();
					sInstance = null;
				}
			} catch (Exception ee) {
				Log.w(TAG, ee);
			} finally {
				// Resets the count to zero even if closing threw, so extra close() calls cannot
				// leave it negative.
				current = 0;
			}
		}
		}
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mOpenHelper;
	}

	public SQLiteDatabase getDb(boolean writeable) {
		if (writeable)
			return mOpenHelper.getWritableDatabase();
		else
			return mOpenHelper.getReadableDatabase();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Create Database.");

			MyDataBase.createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			Log.d(TAG, "Upgrade Database.");

			// Version numbers are ignored: any upgrade discards all three tables with their rows
			// and rebuilds them through createAllTables.
			MyDataBase.dropAllTables(db, oldV, newV);
			onCreate(db);
		}
	}

	/* 数据库表结构的创建 */
	/**
	 * 建表.
	 * @see #DB_VERSION 数据库版本
	 * @param db 目标数据库
	 */
	public static void createAllTables(SQLiteDatabase db) {
		Log.d(TAG, "新建数据库表结构.");

		db.execSQL(// 聊天消息记录表
				"CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,unread TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL(// 警报消息记录表
				"CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,is_at_me TEXT,voice_msg_unread TEXT,_update_time2025 INTEGER,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
		db.execSQL(// 群聊消息记录表
				"CREATE TABLE groupchat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_gid TEXT ,_uid TEXT ,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,finger_print_of_parent TEXT,text TEXT,quote_fp TEXT,quote_sender_uid TEXT,quote_sender_nick TEXT,quote_status INTEGER,quote_content TEXT,quote_type INTEGER,unread TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
	}

	/** 删表. */
    public static void dropAllTables(SQLiteDatabase db, int oldV, int newV) {
    	Log.d(TAG , "开始删除之前的数据库表结构.");

		db.execSQL("DROP TABLE IF EXISTS chat_msg");
		db.execSQL("DROP TABLE IF EXISTS alarms_history");
		db.execSQL("DROP TABLE IF EXISTS groupchat_msg");
    }
}
