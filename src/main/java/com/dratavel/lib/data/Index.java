/*
 * Maps each key to a two-element array, with the record ID at index 0 and the type at index 1.
 * Lookups by key are hashed, while removal by record ID scans every entry.
 */
package com.dratavel.lib.data;

import com.dratavel.lib.diag.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * In-memory index of the store: record key to record ID and type.
 */
public class Index {
	private final static String mClass = "Index";
	// key -> {record ID, type}
	private final HashMap<String, int[]> mEntries = new HashMap<String, int[]>();

	public void addEntry(int aRecID, String aKey, int aType) {
		// A key added again overwrites its earlier entry, so each key holds one record ID.
		mEntries.put(aKey, new int[] {aRecID, aType});
	}

	public void deletedRecordKey(int aRecID) {
		Iterator<int[]> it = mEntries.values().iterator();
		while(it.hasNext()) {
			// Every key pointing at this ID is removed; removing through the iterator avoids a
			// ConcurrentModificationException.
			if(it.next()[0] == aRecID)
				it.remove();
		}
	}

	// -1 for an unknown key
	public int getRecordID(String aKey) {
		int[] entry = mEntries.get(aKey);
		return entry == null ? -1 : entry[0];
	}

	public void reInit() {
		mEntries.clear();
	}

	public void printIndex() {
		Logger log = new Logger(mClass, "printIndex");

		for(Map.Entry<String, int[]> e : mEntries.entrySet())
			log.info(e.getKey() + " -> " + e.getValue()[0] + " type " + e.getValue()[1]);
	}
}
