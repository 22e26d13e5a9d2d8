/*
 * Every public method first checks that open has run; if it has not, the method logs a warning and
 * does nothing, so reads before open return null or 0, just as for an unknown key. Reads and
 * writes are bracketed by acquire and release on the one shared DB, and writes call commit before
 * releasing.
 */
package com.dratavel.lib.data;

import android.content.Context;

import com.dratavel.lib.diag.Logger;

/**
 * Static face of the app's key/value store on DB: each value is one record, the header (key and
 * type) then the value. Writing a key again replaces its record.
 */
public class Data {
	private final static String mClass = "Data";
	private final static int TYPE_STRING = 1;
	private final static int TYPE_INT = 2;
	private static DB mDB = null;

	public static void open(Context context, String aName) {
		mDB = new DB();
		mDB.open(context, aName);
		mDB.loadDB();
	}

	public static void close() {
		if(opened("close"))
			mDB.close();
	}

	public static void deleteDB(String aName) {
		if(opened("deleteDB"))
			mDB.deleteDB(aName);
	}

	// Null for a key never written
	public static String getString(String aKey) {
		String res = null;

		if(opened("getString")) {
			mDB.acquire();
			if(mDB.readHeader(mDB.existingKey(aKey)))
				res = mDB.readString();
			mDB.release();
		}
		return res;
	}

	// 0 for a key never written
	public static int getInt(String aKey) {
		int res = 0;

		if(opened("getInt")) {
			mDB.acquire();
			if(mDB.readHeader(mDB.existingKey(aKey)))
				res = mDB.readInt();
			mDB.release();
		}
		return res;
	}

	public static void writeString(String aKey, String aValue) {
		if(opened("writeString")) {
			mDB.acquire();
			// The last argument is true only when existingKey reports -1, meaning the key has no
			// record yet.
			mDB.writeHeader(aKey, TYPE_STRING, mDB.existingKey(aKey) == -1);
			mDB.write(aValue);
			mDB.commit();
			mDB.release();
		}
	}

	public static void writeInt(String aKey, int aValue) {
		if(opened("writeInt")) {
			mDB.acquire();
			mDB.writeHeader(aKey, TYPE_INT, mDB.existingKey(aKey) == -1);
			mDB.write(aValue);
			mDB.commit();
			mDB.release();
		}
	}

	private static boolean opened(String aMethod) {
		// A warning rather than an exception, so callers get the default result instead of a
		// crash.
		if(mDB == null)
			new Logger(mClass, aMethod).warn("Data not open");
		return mDB != null;
	}
}
