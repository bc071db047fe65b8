/*
 * Base of the app's SQLite table classes. open() takes a reference on the shared MyDataBase
 * (reference counted there) and close() gives it back, so every open() needs one close(). Between
 * the two, subclasses read and write their table through the protected helpers below; where
 * strings are built by the subclasses and may end with an " order by ..." clause.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

public abstract class TableRoot
{
	private final Context context;

	/** The shared database, set by open(). */
	protected MyDataBase db = null;

	public TableRoot(Context context)
	{
		// 表对象是单例，只保存Application，避免持有Activity
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void open()
	{
		db = MyDataBase.open(context);
	}

	public void close()
	{
		if (db != null)
			db.close();
	}

	/** Name of the table this class works on. */
	public abstract String getTableName();

	/**
	 * Selects the given columns of this table; the where text is used as written (it may carry an
	 * order by clause after the conditions).
	 */
	protected Cursor query(String[] columns, String where)
	{
		String sql = "SELECT " + TextUtils.join(",", columns) + " FROM " + getTableName()
				+ (where == null || where.trim().length() == 0 ? "" : " WHERE " + where);
		return db.getDb(false).rawQuery(sql, null);
	}

	protected long insert(String table, String nullColumnHack, ContentValues values)
	{
		return db.getDb(true).insert(table, nullColumnHack, values);
	}

	protected long update(String table, ContentValues values, String where)
	{
		return db.getDb(true).update(table, values, where, null);
	}

	protected long delete(String table, String where)
	{
		return db.getDb(true).delete(table, where, null);
	}

	/** The uid of the logged-in user, who owns the rows; null when nobody is logged in. */
	protected String getAcountUidOfOwner()
	{
		MyApplication app = MyApplication.getInstance2();
		UserEntity u = (app == null || app.getIMClientManager() == null) ? null : app.getIMClientManager().getLocalUserInfo();
		return u != null ? u.getUser_uid() : null;
	}
}
