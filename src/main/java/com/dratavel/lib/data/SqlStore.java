/*
 * Wraps one private SQLite database with a single table. open must be called before any method
 * except close, because the others use the database it opens. Record IDs come from AUTOINCREMENT,
 * so a deleted record's ID is never handed out again, and values are bound as parameters.
 */
package com.dratavel.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * One SQLite table of records, each an integer ID and the encoded record text.
 */
public class SqlStore {
	private final static String TABLE = "records";
	private final Context mContext;
	private SQLiteDatabase mDb = null;
	private String mName;

	public SqlStore(Context context) {
		mContext = context;
	}

	public void open(String aName) {
		mName = aName;
		mDb = mContext.openOrCreateDatabase(aName, Context.MODE_PRIVATE, null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
	}

	public void close() {
		if(mDb != null && mDb.isOpen())
			mDb.close();
	}

	public void deleteRecordStore() {
		// Closing first releases the database before its file is deleted.
		close();
		mContext.deleteDatabase(mName);
	}

	// Returns the new record ID, -1 on failure
	public long addRecord(String aData) {
		ContentValues values = new ContentValues();
		values.put("data", aData);
		return mDb.insert(TABLE, null, values);
	}

	public void setRecord(int aRecID, String aData) {
		mDb.execSQL("UPDATE " + TABLE + " SET data = ? WHERE id = ?", new Object[] {aData, aRecID});
	}

	// Null when there is no such record
	public String getRecord(int aRecID) {
		Cursor c = mDb.rawQuery("SELECT data FROM " + TABLE + " WHERE id = ?", new String[] {String.valueOf(aRecID)});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally {
			// The finally block closes the cursor on both the found path and the missing path.
			c.close();
		}
	}

	public void deleteRecord(int aRecID) {
		mDb.execSQL("DELETE FROM " + TABLE + " WHERE id = ?", new Object[] {aRecID});
	}

	public int getNumRecords() {
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int)DatabaseUtils.queryNumEntries(mDb, TABLE);
	}

	// Column 0 is the record ID, column 1 the encoded data
	public Cursor fetchAllRecords() {
		// The caller owns the returned cursor and must close it.
		return mDb.rawQuery("SELECT id, data FROM " + TABLE, null);
	}
}
