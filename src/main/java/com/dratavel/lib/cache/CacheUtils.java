/*
 * Keeps a sorted in-memory map of notifications, saves it to and loads it from a serialized file
 * in the app's files directory, and keeps a current-entry cursor over that map. Paths come from
 * getCachePathname, which builds a file name from the account code and a normalised file name.
 * loadNotifications rebuilds the map from the file, keeping only entries that are not status 2 and
 * not past their end date; saveNotifications writes the whole map back. Both, and most readers,
 * hold mNotificationLocks. After a load or save the cursor is moved to the highest key.
 */
package com.dratavel.lib.cache;

import android.content.Context;

import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class CacheUtils {

    private static final String mClass = "CU";
    private static final boolean mUseExternalStorage = false;
    private static String mCacheDirPath = null;
    private static String mCacheRoot= null ;
    /**
     * Cursor into mNotifications used for navigation. It is reset to the last entry after each
     * load or save, and cleared by initNotifications and deleteNotifications.
     */
    static private Map.Entry<Long, Notification> mCurrentEntry;
    /**
     * Notifications sorted by key, ascending. It is null until initialised or after
     * deleteNotifications; an empty TreeMap after initNotifications.
     */
    static private NavigableMap<Long, Notification> mNotifications;
    static private final Object mNotificationLocks = new Object();
    /**
     * Message id that getLatestNotification leaves out when it picks the highest id.
     */
    public static final long BLOGMSGID = 2000000000000L;

    /**
     * Returns pUrl unchanged if it ends with .json or contains "http". Otherwise it prefixes the
     * server root with a trailing slash, for example root R and "news/list" give "R/news/list".
     * Without a server root the bare pUrl is returned. pAC is not used.
     */
    public static String getFullyQualifiedKey(String pAC, String pUrl) {
        if (pUrl.endsWith(".json")) return pUrl;
        if (pUrl.contains("http")) return pUrl;
        if (StartActivity.gAD != null && StartActivity.gAD.getServerroot() != null) {
            return Utils.addTrailingSlash(StartActivity.gAD.getServerroot()) + pUrl;
        }
        return pUrl;
    }

    public static String getCacheRoot() {
        return mCacheRoot;
    }

    /**
     * Returns the absolute path of the app's files directory and also stores it in mCacheDirPath,
     * which getCachePathname uses as the directory part. It returns null when no Context is
     * available. pRoot is not used.
     */
    private static String initCR(String pRoot) {
        Logger l = new Logger(mClass, "initCR");
        String cacheRoot;
        Context c = Utils.getContext();
        if (c == null) {
            l.error("Context not set");
            return null;
        }
        File filesDir = c.getFilesDir();
        mCacheDirPath = filesDir.getAbsolutePath();
        cacheRoot = filesDir.getAbsolutePath();
        return cacheRoot;
    }

    /**
     * Builds the path as directory, "/", an optional "pAC-" prefix, pPrefix, then the normalised
     * file name. For example, pAC "abc" with "notifications.ser" (base notifications, extension
     * ser) gives "<filesDir>/abc-notifications.ser". A pFile that already starts with the cache
     * root is returned as is, and a null pFile yields "".
     */
    public static String getCachePathname(String pAC, String pFile, String pRoot, String pPrefix) {
        Logger l = new Logger(mClass, "getCPN");
        String rv = null;
        if (pFile == null) {
            l.error("pFile is null");
            return "";
        }
        // The cache root is computed lazily on first use and then reused.
        if (mCacheRoot == null) {
            mCacheRoot = initCR(pRoot);
        }
        if (mCacheRoot == null) {
            l.error("mCacheRoot is still null");
        }
        if (mCacheRoot == null || !pFile.startsWith(mCacheRoot)) {
            StringBuilder sb = new StringBuilder();
            sb.append(mCacheDirPath);
            sb.append("/");
            // The account prefix is skipped for null, the literal string "null" and picker account
            // codes, so those all share one unprefixed file.
            if (pAC != null && !pAC.equals("null") && !Restapi.isPickerAC(pAC)) {
                sb.append(pAC).append("-");
            }
            if (pPrefix != null) sb.append(pPrefix);
            sb.append(normalisedFileNameForKey(pFile));
            rv = sb.toString();
        } else {
            rv = pFile;
            l.info(pFile + " is already has a cache root ");
        }
        return rv;
    }
    /**
     * Replaces spaces, slashes and colons in the base name with '-' and re-appends the extension.
     * For example, base "news feed" and extension "ser" become "news-feed.ser".
     */
    private static String normalisedFileNameForKey(String pOriginalFileName) {
        // File(Separator, splitChar)
        Filename f = new Filename(pOriginalFileName, '/', '.');
        String ext= f.extension();
        String base= f.withoutExtension();

        StringBuilder sb= new StringBuilder();
        for (int i= 0; i<base.length(); i++) {
            char c= base.charAt(i);
            if ((c == ' ') || (c == '/') || (c == ':')) {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        return sb+ "."+ ext;
    }

    /**
     * Writes the whole map to the account's notifications file and then moves the cursor to the
     * last entry. A null map is logged and nothing is written. Write errors are logged, not
     * thrown.
     */
    public static void saveNotifications(String pAC, String pCaller) {
        Logger l = new Logger(mClass, "saveNotifs >"+pCaller+"<");
        if (mNotifications == null) {
            l.error("Notifications is null");
            return;
        }
        synchronized (mNotificationLocks) {
            String nFn = getCachePathname(pAC,"notifications.ser","dratavel",null);
            try (FileOutputStream fos = new FileOutputStream(nFn)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mNotifications);
                oos.flush();
                oos.close();
            } catch (Exception e) {
                l.error("Exc: " + e.getMessage());
                DU.logExc("CU.saveNot", e, 10);
            }
            // This runs even when the write failed, so the cursor still moves to the last entry.
            resetCurrentToLast();
        }
    }

    /**
     * Formats today's date and parses it back, which drops the time of day so that only calendar
     * days are compared. It returns null if the parse fails.
     */
    private static Date getNowWithoutTime() {
        Logger l = new Logger(mClass, "getNowWithoutTime");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date now = null;
        try {
            now = sdf.parse(sdf.format(new Date()));
        } catch (Exception e) {
            l.error("exc " + e.getMessage());
        }
        return now;
    }

    /**
     * Same day-only truncation as getNowWithoutTime, applied to the given date.
     */
    private static Date getExpiryWithoutTime(Date pDate) {
        Logger l = new Logger(mClass, "getExpiryWithoutTime");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date now2 = null;
        try {
            now2 = sdf.parse(sdf.format(pDate));
        } catch (Exception e) {
            l.error("exc " + e.getMessage());
        }
        return now2;
    }

    /**
     * pEndDate is parsed as dd-MM-yy, for example "05-03-24". The result is false for null, blank
     * or unparseable input, or when today is after the end day. Any other end day, today or later,
     * gives true.
     */
    public static boolean hasCurrentDate(String pEndDate) {
        Logger l = new Logger(mClass, "hasCurrentDate");
        boolean hasCurrentDate = false;
        if (pEndDate != null && !pEndDate.trim().isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
            Date now = CacheUtils.getNowWithoutTime();
            try {
                Date endDate = sdf.parse(pEndDate);
                Date end = CacheUtils.getExpiryWithoutTime(endDate);
                if (now.after(end)) {
                    l.info("Message has expired");
                } else {
                    hasCurrentDate = now.equals(end);
                    hasCurrentDate = true;
                }
            } catch (Exception e) {
                l.error("Exc: " + e.getMessage() + " date >" + pEndDate + "<");
            }
        }
        return hasCurrentDate;
    }


    /**
     * Replaces the map with a fresh empty one, then copies in entries from the file that are not
     * status 2 and whose end date is not past. With no file the map stays empty and the cursor
     * null. Read errors are logged, leaving whatever was copied so far.
     */
    synchronized public static void loadNotifications(String pAC) {
        Logger l = new Logger(mClass, "loadNotifications");
        String nFn = getCachePathname(pAC,"notifications.ser","dratavel",null);
        l.info("==== NotificationFile >"+nFn+"<");
        synchronized (mNotificationLocks) {
            initNotifications("CU.loadNotif");
            FileInputStream fis = null;
            try {
                File f = new File(nFn);
                if (f.exists()) {
                    fis = new FileInputStream(f);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    @SuppressWarnings("unchecked")
                    NavigableMap<Long, Notification> notifs = (NavigableMap<Long, Notification>) ois.readObject();
                    if (notifs != null) {
                        for (Map.Entry<Long, Notification> entry : notifs.entrySet()) {
                            if (entry == null) {
                                // A null entry or value stops the whole scan, so later entries in
                                // the file are not loaded.
                                l.error("Entry is null"); break;
                            }
                            Notification n= entry.getValue();
                            if (n == null) {
                                l.error("Notification is null");
                                break;
                            } else {
                                if (n.getStatus() == 2) {
                                    l.info("ignore deleted notification "+entry.getKey());
                                } else if (CacheUtils.hasCurrentDate(n.getEndDate())) {
                                    if (entry.getKey() != null && n != null && mNotifications != null) {
                                        mNotifications.put(entry.getKey(), n);
                                    } else {
                                        l.error("entry.getKey or notification are null");
                                    }
                                } else {
                                    l.info("ignore expired notification "+entry.getKey());
                                }
                            }
                        }
                    }
                    else {
                        l.warn("["+pAC+"] Notifs are null");
                    }
                    ois.close();
                    // The cursor is set only after the file is read. With no file it stays null
                    // from initNotifications.
                    resetCurrentToLast();
                } else {
                    l.warn("No saved notifications");
                }
            } catch (Exception e) {
                l.error("Exc: " + e.getMessage());
                DU.logExc("CU.loadNot", e, 10);
            } finally {
                try { if (fis != null) fis.close(); } catch (IOException e) { l.error("Exc: " + e.getMessage()); }
            }
            if (mNotifications== null) {
                l.warn("mNotifications is null");
            }
        }
    }

    /**
     * Returns the latest id for each account in list order, comma-separated; for example, ids 15
     * and 0 give "15,0". A null list gives "".
     */
    public static String getLatestMsgIds(List<String> pACList) {
        StringBuilder sb= new StringBuilder();
        int sz= pACList == null? 0:pACList.size();
        for (int i=0; i<sz; i++) {
            long ll= CacheUtils.getLatestNotification(pACList.get(i));
            if (i>0) sb.append(',');
            sb.append(ll);
        }
        return sb.toString();
    }

    /**
     * Reads the account's file directly, not the in-memory map, and returns the highest message id
     * among entries that are not status 2, have a current end date and are not BLOGMSGID. It
     * returns 0 when there is no file, no such entry or an error.
     */
    public static long getLatestNotification(String pAC) {
        Logger l= new Logger(mClass, "getLateNotif");
        long maxId= 0;
        FileInputStream fis = null;
        ObjectInputStream ois= null;
        String nFn= getCachePathname(pAC,"notifications.ser", "dratavel",null);
        synchronized (mNotificationLocks) {
            try {
                File f = new File(nFn);
                if (f.exists()) {
                    fis= new FileInputStream(f);
                    ois= new ObjectInputStream(fis);
                    NavigableMap<Long, Notification> notifs = null;
                    try {
                        notifs = (NavigableMap<Long, Notification>) ois.readObject();
                    } catch (Exception eaa) {
                        // An unreadable file is removed so it is not read again
                        if (f.delete()) {
                            l.error("ReadObject Exc " + eaa.getMessage() + " - cleanedup by deleted existing");
                        } else {
                            l.error("ReadObject Exc " + eaa.getMessage() + " - unable to delete existing");
                        }
                    }
                    // If readObject failed, notifs stays null and this falls to the "No saved
                    // notifications" warning.
                    if (notifs != null) {
                        for (Map.Entry<Long, Notification> entry : notifs.entrySet()) {
                            if (entry == null) {
                                l.error("Entry is null");
                                break;
                            } else {
                                Notification n = entry.getValue();
                                if (n == null) {
                                    l.error("Notification is null");
                                    break;
                                } else {
                                    if (n.getStatus() == 2) {
                                        l.info("ignore deleted notification " + entry.getKey());
                                    } else if (CacheUtils.hasCurrentDate(n.getEndDate())) {
                                        long ll = n.getMsgId();
                                        if (ll == BLOGMSGID) {
                                            l.info("Ignore BLOG msg");
                                        } else {
                                            if (ll > maxId) maxId = ll;
                                        }
                                    } else {
                                        l.info("ignore expired notification " + entry.getKey());
                                    }
                                }
                            }
                        }
                    } else {
                        l.warn("[" + pAC + "] No saved notifications");
                    }
                }
            } catch (Exception e) {
                l.error("["+pAC+"] Exc: " + e.getMessage());
            }
            // The streams are closed by hand here, because both may have been opened before an
            // exception.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException eb) {
                    l.error("[" + pAC + "] Close OIS Exc: " + eb.getMessage());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException eb) {
                    l.error("[" + pAC + "] Close IFS Exc: " + eb.getMessage());
                }
            }
        }
        return maxId;
    }

    /**
     * Deletes the account's notifications file and sets both the map and the cursor to null.
     * Afterwards the getters return null or 0 until a load, update or put creates a map again.
     */
    public static void deleteNotifications(String pAC, String pCaller) {
        Logger l= new Logger(mClass, "deleteNotifications");
        String nFn= getCachePathname(pAC,"notifications.ser", "dratavel",null);
        l.info("["+pAC+"] by >"+pCaller+"< NotificationFile >"+nFn+"<");
        synchronized (mNotificationLocks) {
            try {
                File f = new File(nFn);
                if (f.exists()) {
                    f.delete();
                    l.warn("["+pAC+"] by >"+pCaller+"< NotificationFile >"+nFn+"< deleted");
                }
            } catch (Exception e) {
                DU.logExc("CU.deleteNot", e, 10);
            }
            mCurrentEntry = null;
            mNotifications = null;
        }
    }

    /**
     * Gives an empty map and clears the cursor without taking the lock; loadNotifications calls it
     * while already holding the lock.
     */
    public static void initNotifications(String pCaller) {
        Logger l= new Logger(mClass, "initNotifications");
        l.info("Caller: "+pCaller);
        mCurrentEntry = null;
        mNotifications = new TreeMap<>();
    }

    /**
     * Stores the notification under its message id, replacing any earlier one with that id. A null
     * argument is ignored, and a missing map is created.
     */
    public static void updateOrCreateNotification(Notification pNews) {
        Logger l = new Logger(mClass, "updateOrCreateNotification");
        if (pNews == null) {
            return;
        }
        synchronized (mNotificationLocks) {
            if (mNotifications == null) {
                mNotifications = new TreeMap<>();
            }
            try {
                long key = pNews.getMsgId();
                Notification previous = mNotifications.put(key, pNews);
                if (previous != null) {
                    l.info("store msg "+pNews.getMsgId());
                }
            } catch (Exception e) {
                l.error("Exc : " + e.getMessage());
            }
        }
    }


    /**
     * Unlike updateOrCreateNotification, the caller chooses the key. The value is not
     * null-checked.
     */
    public static void putNotification(long pKey, Notification pNews) {
        synchronized (mNotificationLocks) {
            if (mNotifications == null) {
                mNotifications = new TreeMap<>();
            }
            mNotifications.put(pKey, pNews);
        }
    }

    /**
     * Returns the entry with the highest key, or null when the map is null or empty.
     */
    public static Map.Entry<Long, Notification> getNotificationLastEntry() {
        Logger l = new Logger(mClass, "getNotificationLastEntry");
        synchronized (mNotificationLocks) {
            if (mNotifications == null) {
                l.error("Notifications are null");
                return null;
            }
            return mNotifications.lastEntry();
        }
    }

    /**
     * Takes no lock itself; callers inside the lock reach it while holding mNotificationLocks,
     * which Java allows to be re-entered.
     */
    public static void resetCurrentToLast() {
        mCurrentEntry = getNotificationLastEntry();
    }

    public static Map.Entry<Long, Notification> getNotificationFirstEntry() {
        synchronized (mNotificationLocks) {
            if (mNotifications == null) return null;
            return mNotifications.firstEntry();
        }
    }

    /**
     * Returns the entry with the next smaller key, or null at the start, for a null key or without
     * a map.
     */
    public static Map.Entry<Long, Notification> getNotificationLowerEntry(Long pKey) {
        Logger l= new Logger(mClass, "getNotificationLowerEntry");
        synchronized (mNotificationLocks) {
            if (mNotifications == null) return null;
            if (pKey == null) {
                l.error("pKey is null");
                return null;
            }
            return mNotifications.lowerEntry(pKey);
        }
    }

    public static Map.Entry<Long, Notification> getNotificationHigherEntry(Long pKey) {
        synchronized (mNotificationLocks) {
            if (mNotifications == null) return null;
            return mNotifications.higherEntry(pKey);
        }
    }

    /**
     * Counts entries whose status is not 2; entries of any other status are counted.
     */
    public static int getNotificationCount() {
        int cnt= 0;
        synchronized (mNotificationLocks) {
            if (mNotifications != null) {
                Set<Map.Entry<Long, Notification>> en = mNotifications.entrySet();
                for (Map.Entry<Long, Notification> e : en) {
                    Notification n = e.getValue();
                    if (n.getStatus() != 2) {
                        cnt++;
                    }
                }
            }
            return cnt;
        }
    }

    /**
     * Walks from the highest key down through lowerEntry, so the list is newest key first, with
     * status-2 entries left out. Without a map the list is empty.
     */
    public static ArrayList<Notification> getNotifications() {
        ArrayList<Notification> notifications= new ArrayList<>();
        synchronized (mNotificationLocks) {
            if (mNotifications != null) {
                synchronized (mNotificationLocks) {
                    Map.Entry<Long, Notification> entry = getNotificationLastEntry();
                    while (entry != null) {
                        Notification n= entry.getValue();
                        if (n.getStatus() != 2) {
                            notifications.add(n);
                        }
                        entry= getNotificationLowerEntry(entry.getKey());
                    }
                }
            }
            return notifications;
        }
    }

    /**
     * Counts status-2-free entries with keys below pEntry's key, walking upward from the first
     * entry. For example, keys 10 (status 2), 20 and 30 with pEntry at 30 give 1. A null pEntry
     * gives 0; a key not in the map counts every such entry.
     */
    public static int getNotificationPosition(Map.Entry<Long, Notification> pEntry) {
        synchronized (mNotificationLocks) {
            int pos = 0;
            Map.Entry<Long, Notification> first = getNotificationFirstEntry();
            while (first != null) {
                if (pEntry == null) {
                    break;
                }
                if (pEntry.getKey().equals(first.getKey())) {
                    break;
                }
                if (first.getValue().getStatus() != 2) {
                    pos++;
                }
                first = getNotificationHigherEntry(first.getKey());
            }
            return pos;
        }
    }

    /**
     * Sets the cursor to the first entry, in ascending key order, whose status is not 2 and whose
     * notification equals pNews by equals. If none matches, the cursor is left unchanged and an
     * error is logged.
     */
    public static void setCurrentNotification(Notification pNews) {
        Logger l = new Logger(mClass, "setCurrentNotification");
        synchronized (mNotificationLocks) {
            Map.Entry<Long, Notification> first = getNotificationFirstEntry();
            while (first != null) {
                Notification n = first.getValue();
                if (n.getStatus() != 2) {
                    if (n.equals(pNews)) {
                        mCurrentEntry = first;
                        return;
                    }
                }
                first = CacheUtils.getNotificationHigherEntry(first.getKey());
            }
            l.error("No match found for "+pNews.toPartialString());
        }
    }

    /**
     * Sets the cursor as given, without checking that the entry belongs to the current map.
     */
    public static void setNotificationCurrentEntry(Map.Entry<Long, Notification> pEntry) {
        synchronized (mNotificationLocks) {
            mCurrentEntry = pEntry;
        }
    }

    public static Map.Entry<Long, Notification> getNotificationCurrentEntry() {
        synchronized (mNotificationLocks) {
            return mCurrentEntry;
        }
    }

}
