/*
 * Stores keyed, typed records as encoded strings in an SQL-backed store and keeps an in-memory
 * index from key to record ID. A write starts with writeHeader, which opens a fresh byte buffer
 * and writes the key and type. The write overloads then append fields, and commit encodes the
 * buffer and inserts or updates the row. A read starts with readHeader, which decodes one row and
 * reads its key and type, after which readInt and readString consume the remaining fields in the
 * order they were written. loadDB rebuilds the index by parsing the header of every stored row.
 */
package com.dratavel.lib.data;

import android.content.Context;
import android.database.Cursor;

import com.dratavel.lib.data.data.StringEncoder;
import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

// Sqlite DB wrapper with buffering on write
public class DB {
	private final static String mClass = "DB";
	private SqlStore mSqlStore = null;
	private ByteArrayInputStream mBAIS = null;

	DataInputStream mInputStream = null;
	private String mKey=null;
	/**
	 * ID of the record last opened by readHeader or last committed; -1 until either succeeds.
	 */
	private int mRecID=-1;
	private int mType;

	// Buffer class variables
	private static boolean mResetDB = false;
	/**
	 * Write buffer created anew by each writeHeader, so writeHeader must come before any write
	 * overload or commit.
	 */
	private ByteArrayOutputStream mBaos;
	private DataOutputStream mOutputStream;

	/**
	 * Target row of the pending write: -1 makes commit insert a new row, any other value makes
	 * commit overwrite that row.
	 */
	private int mBufRecID;
	private int mBufRecType;
	private String mBufRecKey;
	private String mDBname;
	private int mNoRecords;
	/**
	 * Holds key, record ID and type per record; filled by commit on insert and by loadDB, pruned
	 * by deleteRecord.
	 */
	private Index mIndex=new Index();

	// To control database access
	private Semaphore mWriteSemaphore = new Semaphore(1);

	public void open(Context context, String aName)
	{
		Logger log = new Logger(mClass, "open");

		// Failures are only logged, so the caller is not told that open failed.
		try {
			mSqlStore = new SqlStore(context);
			mSqlStore.open(aName);
			mDBname = aName;
			mResetDB = false;
		}
		catch(Exception ex) {
			log.error("RS EXC");
		}
	}

	public void close()
	{
		Logger log = new Logger(mClass, "close");

		if(mSqlStore != null) {
			try {
			mSqlStore.close();
			}
			catch(Exception ex) {
				log.error("RS EXC: " + ex.getMessage());
			}

			// If reset db = true clear db
			if(mResetDB)
				deleteDB(mDBname);
		}
	}

	public void deleteDB(String aName) {

		Logger log = new Logger(mClass, "deleteDB");

		// aName is used only in the log; the store removed is the one held in mSqlStore.
		log.info("Delete >" + aName + "<");
		try {
			mSqlStore.deleteRecordStore();
			mSqlStore.close();
		}
		catch(Exception ex) {
			log.error("EXC: " + ex.getMessage());
		}
	}

	public boolean write(String str)
		{
			// Writes a length-prefixed modified UTF-8 string that readString reads back; a null
			// writes nothing and returns false.
			if(str == null) {
				System.out.println("Null String");
				return false;
			}

			try{
				mOutputStream.writeUTF(str);

			} catch(IOException ioe){
				System.out.println("IO EXC" + ioe.getMessage());
				return false;
			}

			return true;
		}

	public boolean write(byte aByte) {
		try{
			mOutputStream.writeByte(aByte);

		} catch(IOException ioe){
			return false;
		}

		return true;
	}

	public boolean write(int aInt) {
		Logger log = new Logger(mClass, "write");

		try{
			mOutputStream.writeInt(aInt);

		} catch(IOException ioe){
			log.error("IO EXC : " + ioe.getMessage());
			return false;
		}

		return true;
	}

	public boolean write(long aLong) {
		try{
			mOutputStream.writeLong(aLong);

		} catch(IOException ioe){
			return false;
		}

		return true;
	}

	public boolean writeHeader(String aKey, int aType, boolean aNew) {
		Logger log = new Logger(mClass, "writeHeader");

		mBaos = new ByteArrayOutputStream();
		mOutputStream = new DataOutputStream(mBaos);

		// aNew skips the index lookup and forces an insert; otherwise the lookup result decides
		// whether commit overwrites or inserts.
		if(aNew == true)
			mBufRecID = -1;
		else
			mBufRecID = existingKey(aKey);

			try {
				mBufRecKey = aKey;
				mBufRecType = aType;

				// Header layout shared with readHeader and loadDB: writeUTF key then a 4-byte
				// type, so key "ab" with type 5 gives bytes 00 02 61 62 00 00 00 05.
				mOutputStream.writeUTF(aKey);
				mOutputStream.writeInt(aType);

			} catch(IOException ioe){
				log.error("IO EXC");
				return false;
			}

		return true;
	}


	// return record ID
	public int commit()
	{
		Logger log = new Logger(mClass, "commit");

		// The whole buffer, header included, becomes a single row value once StringEncoder turns
		// it into text.
		byte[] rawData = mBaos.toByteArray();

		try {
			String strData = StringEncoder.encode(rawData);

			// The index gains an entry only on a successful insert; the update branch leaves the
			// existing entry, so a changed type is not reflected there until loadDB runs.
			if(mBufRecID == -1) {
				mBufRecID = (int)mSqlStore.addRecord(strData);

				if(mBufRecID != -1)
					mIndex.addEntry(mBufRecID, mBufRecKey, mBufRecType);
			}
			else
				mSqlStore.setRecord(mBufRecID, strData);

			// A failed insert, where addRecord gives -1, also reaches here, so commit returns -1
			// in that case as well as on exceptions.
			mRecID = mBufRecID;
		}
		catch(Exception ex) {
			log.error("RS EXC");
			return -1 ;
		}

		return mRecID;
	}

	// Prepare for reading header
	public boolean readHeader(int aRecID)
	{
		Logger log = new Logger(mClass, "readHeader");
		boolean bRet = false;

		try {
			byte[] data=null;

			String strData = mSqlStore.getRecord(aRecID);

			// A missing row or undecodable data leaves bRet false and keeps the previous read
			// stream.
			if(strData != null)
				data = StringEncoder.decode(strData);

			if(data != null)
			{
				mBAIS = new ByteArrayInputStream(data);
				mRecID = aRecID;
				mInputStream = new DataInputStream(mBAIS);

					// Success depends only on the key; the type is read regardless and becomes 0
					// when the record is too short.
					if((mKey = readString()) != null)
						bRet = true;

					mType = readInt();
				}

		}
		catch (Exception e) {
			return bRet;
		}

		return bRet;
	}

	public String getKey()
	{
		return mKey;
	}

	public int getType()
	{
		return mType;
	}

	/**
	 * Gives 0 when the stream runs out or fails, which a caller cannot tell apart from a stored 0.
	 */
	public int readInt() {
		int res = 0;

		try {
			res = mInputStream.readInt();
		} catch(IOException ioe){
		}

		return res;
	}

	/**
	 * Gives null before any readHeader has opened a stream or when the next field cannot be read.
	 */
	public String readString() {
		String res=null;

		if(mInputStream != null) {
			try {
				res = mInputStream.readUTF();
			} catch(IOException ioe){
			}
		}

		return res;
	}

	/**
	 * Unlike the other write overloads this reports nothing; an IO error is only logged.
	 */
	public void write(byte[] aBuf, int offset, int len) {
		Logger log = new Logger(mClass, "writeByteBuf()");

		try {
			mOutputStream.write(aBuf, offset, len);
		}
		catch(IOException ioe) {
			log.error("IO EXC : " + ioe.getMessage());
		}
		return ;
	}

	/**
	 * The index entry is removed only after the store delete returns; if that throws, the index is
	 * untouched and false is returned.
	 */
	public  boolean deleteRecord(int aRecordID) {

		try {
			mSqlStore.deleteRecord(aRecordID);
			mIndex.deletedRecordKey(aRecordID);
		}
		catch(Exception ex) {
			return false;
		}
		return true;
	}

		// Check if passed key exists, returns rec id
	public int existingKey(String aKey) {
		return mIndex.getRecordID(aKey);
	}

	public void loadDB() {
		Logger log = new Logger(mClass, "loadDB");
		Cursor mRSet = null;
		// Kept across rows: a row without data reuses the last decoded one
		byte[] data=null;

		// The index is cleared first, so if the count fails the method returns with an empty
		// index.
		mIndex.reInit();
		try {
			mNoRecords = mSqlStore.getNumRecords();
		} catch(Exception ex) {
			return;
		}

		try {
			mRSet = mSqlStore.fetchAllRecords();
		} catch(Exception ex) {
			// cursor stays null
		}

if(mRSet != null) {
		while(mRSet.moveToNext())
		{
			// Get record ID
			int recID = mRSet.getInt(0);

			String strData=null;

			strData = mRSet.getString(1);

			if(strData != null)
				data = StringEncoder.decode(strData);

			if(data == null)
				continue;

			ByteArrayInputStream bais=null;
			DataInputStream dis=null;

				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				String key = null;
				int readType = 0;
				// Rows too short for a key and type are skipped and get no index entry.
				try {

					key = dis.readUTF();
					readType = dis.readInt();

				} catch(IOException ioe){
					continue;
				}

				mIndex.addEntry(recID, key, readType);
			}

		mRSet.close();
}
		else
			log.warn("DB Cursor is null");
	}

	// Acquire DB to write a record
	public void acquire() {
		Logger log = new Logger(mClass, "acquire");

		try{
			// Blocks until the single permit is free; each acquire should be paired with one
			// release.
			mWriteSemaphore.acquire();
		}
			catch(Exception e) {
				log.error("err:" + e.getMessage());
			}
		}

	// Release DB after write
	public void release() {
		// Each call returns one permit, so calls must match acquire one for one.
		mWriteSemaphore.release();
	}

	/**
	 * Walks the rows the same way loadDB does but leaves the index as it is, then prints the index
	 * once after the walk.
	 */
	public void printDB() {
		Logger log = new Logger(mClass, "printDB()");
		Cursor mRSet = null;
		// Kept across rows: a row without data reuses the last decoded one
		byte[] data=null;

		try {
			mNoRecords = mSqlStore.getNumRecords();
		} catch(Exception ex) {
			return;
		}

		try {
			mRSet = mSqlStore.fetchAllRecords();
		} catch(Exception ex) {
			// cursor stays null
		}

if(mRSet != null) {
		while(mRSet.moveToNext())
		{
			// Get record ID
			int recID = mRSet.getInt(0);

			String strData=null;

			strData = mRSet.getString(1);

			if(strData != null)
				data = StringEncoder.decode(strData);

			if(data == null)
				continue;

			ByteArrayInputStream bais=null;
			DataInputStream dis=null;

				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				String key = null;
				int readType = 0;
				try {

					key = dis.readUTF();
					readType = dis.readInt();

				} catch(IOException ioe){
					continue;
				}
			}

			mIndex.printIndex();

		mRSet.close();
}
	}
}
