/*
 * Exercises the Data key-value store over a database named "testdb", opened before and closed
 * after each test. Values must survive a close and reopen, and a rewritten key must keep a single
 * record. Unknown keys must read as null and 0, and deleteDB must leave an empty store behind.
 */
package com.dratavel.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Data.open(mContext, "testdb");
    }

    @After
    public void tearDown() {
        Data.close();
    }

    @Test
    public void valuesSurviveCloseAndReopen() {
        Data.writeString("dratavel_appcode", "abc");
        Data.writeInt("dratavel_hideIcon", 2);
        // Closing and reopening makes the reads below go through a fresh open of the same
        // database.
        Data.close();
        Data.open(mContext, "testdb");
        assertEquals("abc", Data.getString("dratavel_appcode"));
        assertEquals(2, Data.getInt("dratavel_hideIcon"));
    }

    @Test
    public void writingAKeyAgainReplacesItsRecord() {
        Data.writeString("docslogin", "first");
        Data.writeString("docslogin", "second");
        Data.close();
        Data.open(mContext, "testdb");
        assertEquals("second", Data.getString("docslogin"));
        // A separate SqlStore on the same database counts the records; a count of 1 shows the
        // second write replaced the first instead of adding a row.
        SqlStore store = new SqlStore(mContext);
        store.open("testdb");
        assertEquals(1, store.getNumRecords());
        store.close();
    }

    @Test
    public void unknownKeyReadsNullAndZero() {
        assertNull(Data.getString("never"));
        assertEquals(0, Data.getInt("never"));
    }

    @Test
    public void deleteDBRemovesTheStore() {
        Data.writeString("docsotk", "key");
        Data.deleteDB("testdb");
        Data.open(mContext, "testdb");
        assertNull(Data.getString("docsotk"));
    }
}
