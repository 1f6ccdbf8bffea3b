/*
 * Keeps one shared SQLiteOpenHelper for a Cards table, with a file name from
 * NativeHelper.decode(588). getInstance builds it on first use, and reGetInstance closes it and
 * builds a new one. Each read or write stores the database it opened in the static mDB and leaves
 * it open, so cursors from query stay usable until close() runs. isClose() reports on that same
 * field. Write failures are printed and swallowed, while the two query methods rethrow.
 */
package com.galtenex.plus.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;

import app.strings.NativeHelper;

public class SqlcipherDBOp extends SQLiteOpenHelper {

	public final static String DB_NAME = "vcard.db";

	public final static String TBL_NAME = "Cards";
	/**
	 * At 1, with an empty onUpgrade, no migration ever runs.
	 */
	public static final int VESION_CODE = 1;

	/**
	 * The columns are column0 to column10 and column14 to column17, so the column layout differs
	 * from the table DBHelper creates.
	 */
	public static final String CREATE_TBL = " create table "
			+ TBL_NAME
			+ "(column0 integer primary key autoincrement,column1 text,column2 text,column3 text,column4 text,"
			+ "column5 text,column6 text,column7 text,column8 text,column9"
			+ " text,column10 text,column14 text,column15 text,"
			+ "column16 blod,column17 blod) ";

	private static SqlcipherDBOp mSqlcipherDBOp;
	private final Context mContext;
	/**
	 * Static so that it outlives an instance that reGetInstance replaces.
	 */
	private static SQLiteDatabase mDB;
	public static final String TAG = "SqlcipherDBOp";
	/**
	 * Set to true only when this instance's onCreate runs, which happens when the database file
	 * did not exist before.
	 */
	public boolean EXE_SQL = false;
	public String mSecret, mSecretID;

	private SqlcipherDBOp(Context context) {
		super(context, NativeHelper.decode(588), null, VESION_CODE);
		mContext = context;

		// If reading the Android ID fails, mSecretID stays null and any exception message is shown
		// as a long toast.
		try {
			mSecretID = com.galtenex.plus.utils.AndroidUtility
					.getAndroidId(mContext);
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null)
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG)
						.show();
		}
	}

	public static SqlcipherDBOp getInstance(Context context) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.getInstance]");
		// Only the context from the first call is kept; contexts passed to later calls are
		// ignored.
		if (mSqlcipherDBOp == null) {
			mSqlcipherDBOp = new SqlcipherDBOp(context);
		}
		return mSqlcipherDBOp;
	}

	public static SqlcipherDBOp reGetInstance(Context context) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.reGetInstance]");
		if (mSqlcipherDBOp != null) {
			// close() only closes mDB. The old instance is then dropped, and a new one is built
			// with the given context.
			mSqlcipherDBOp.close();
			mSqlcipherDBOp = null;
		}
		if (mSqlcipherDBOp == null) {
			mSqlcipherDBOp = new SqlcipherDBOp(context);
		}
		return mSqlcipherDBOp;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.onCreate]");
		try {
			mDB = db;
			EXE_SQL = true;
			db.execSQL(CREATE_TBL);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void exesql(String sql) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.exesql]");
		try {
			// Each write replaces mDB and leaves it open, as a cursor from query may still read the
			// same database; close() closes it.
			mDB = getWritableDatabase();
			mDB.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createTable(String sql) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.createTable]");
		try {
			mDB = getWritableDatabase();
			mDB.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public long insert(String tableName, ContentValues values) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.insert]");
		long id = 0;
		try {
			mDB = getWritableDatabase();
			// The result is the new row id, -1 if SQLite rejects the row, or 0 if an exception was
			// thrown first.
			id = mDB.insert(tableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public Cursor query(String sql, String[] obj) throws Exception {
		LogUtils.loge(TAG, "[SqlcipherDBOp.query]");
		try {
			mDB = getReadableDatabase();
			return mDB.rawQuery(sql, obj);
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the write methods, query rethrows, so the caller sees the failure. The caller
			// must also close the returned cursor.
			throw e;
		}
	}

	public Cursor query(String sql, String[] obj, String sortField)
			throws Exception {
		LogUtils.loge(TAG, "[SqlcipherDBOp.query]");
		try {
			mDB = getReadableDatabase();
			return mDB.rawQuery(sql, obj);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void delete(String tableName, String whereClause, String[] whereArgs) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.delete]");
		try {
			mDB = getWritableDatabase();
			mDB.delete(tableName, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.update]");
		int count = 0;
		try {
			mDB = getWritableDatabase();
			// The result is the number of rows changed, or 0 when an exception was caught.
			count = mDB.update(tableName, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public void close() {
		LogUtils.loge(TAG, "[SqlcipherDBOp.close]");
		if (mDB != null) {
			// After this, the next get*Database call reopens the file, because the helper reopens
			// a cached database that is no longer open.
			mDB.close();
			mDB = null;
		}
	}

	public boolean isClose() {
		LogUtils.loge(TAG, "[SqlcipherDBOp.isClose]");
		// Returns true only while mDB is set and open, so it is false before any call and after
		// close().
		if (mDB != null && mDB.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.checkColumnExist]");
		boolean result = false;
		Cursor cursor = null;
		try {
			// an empty result still reports the table's column names
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			result = cursor != null && cursor.getColumnIndex(columnName) != -1;
		} catch (Exception e) {
			AndroidUtility.logError("checkColumnExist",
					"checkColumnExists1..." + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.onUpgrade]");
	}

	public void rekey(String OLD_SECRET, String NEW_SECRET) {
		LogUtils.loge(TAG, "[SqlcipherDBOp.rekey]");
	}

}
