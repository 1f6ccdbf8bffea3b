/*
 * Opens an SQLite database through SQLiteOpenHelper, using a file name from
 * NativeHelper.decode(989), and creates the Cards table the first time the file is made. The write
 * methods exesql, createTable, insert, delete and update each open a writable database, run one
 * statement and close it again. query leaves the database open and returns its cursor. Failures
 * are printed and swallowed, so callers get no error signal. onUpgrade does nothing.
 */
package com.galtenex.plus.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "vcard.db";

	private static final String TBL_NAME = "Cards";

	/**
	 * Raising this makes the framework call onUpgrade on an existing file, but that method is
	 * empty, so the table is left as it is.
	 */
	public static final int VERSION = 3;

	/**
	 * The table has column0 as an autoincrement integer key and column1 to column17 as text.
	 */
	private static final String CREATE_TBL = " create table  "
			+ TBL_NAME
			+ "(column0 integer primary key autoincrement,column1 text,column2 text,column3 text,column4 text,"
			+ "column5 text,column6 text,column7 text,column8 text,column9 text,column10"
			+ " text,column11 text,column12 text,column13 text,column14 text,column15 text," + "column16 text,column17 text) ";

	private SQLiteDatabase db;
	public static final String TAG = "DBHelper";

	public DBHelper(Context context) {
		// Nothing is opened here; the first getWritableDatabase call opens the file and runs
		// onCreate if the file is new.
		super(context, NativeHelper.decode(989), null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.loge(TAG, "[DBHelper.onCreate]");
		try {
			// Kept so close() has something to close. It is only set when onCreate runs; close()
			// also closes whatever database the helper itself has open.
			this.db = db;
			db.execSQL(CREATE_TBL);
		} catch (SQLException e) {
			// A failed create is only printed, so later statements against Cards fail inside their
			// own catch blocks.
			e.printStackTrace();
		}
	}

	public void exesql(String sql) {
		LogUtils.loge(TAG, "[DBHelper.exesql]");
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
			// Closing after each statement means every call pays the cost of reopening the
			// database.
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createTable(String sql) {
		LogUtils.loge(TAG, "[DBHelper.createTable]");
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void insert(String tableName, ContentValues values) {
		LogUtils.loge(TAG, "[DBHelper.insert]");
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The returned row id, or -1 on a failure inside SQLite, is dropped, so callers cannot
			// tell whether the insert worked.
			db.insert(tableName, null, values);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if opening or rawQuery throws, so callers must check for null. The database
	 * stays open so the cursor remains readable, and the caller must close the cursor.
	 */
	public Cursor query(String sql, String[] obj) {
		LogUtils.loge(TAG, "[DBHelper.query]");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getWritableDatabase();
			cursor = database.rawQuery(sql, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public void delete(String tableName, String whereClause, String[] whereArgs) {
		LogUtils.loge(TAG, "[DBHelper.delete]");
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(tableName, whereClause, whereArgs);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		LogUtils.loge(TAG, "[DBHelper.update]");
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.update(tableName, values, whereClause, whereArgs);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void close() {
		LogUtils.loge(TAG, "[DBHelper.close]");
		if (db != null) {
			db.close();
		}
		super.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		LogUtils.loge(TAG, "[DBHelper.onUpgrade]");
	}

}
