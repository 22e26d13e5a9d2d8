/*
 * Saves a map of AppSummary objects to a cache file and reads it back with Java object
 * serialization. saveApps filters the map before writing it, loadApps returns the whole map or
 * null, and delete removes a cache file built from an app code and key. loadApps and saveApps both
 * build the path with a null app code and "dratavel", so a given key always maps to the same file
 * for them.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.AppSummary;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.DU;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Persist {
	public static final String mClass = "Persist";

	public static void delete(String appcode, String key) {

		Logger logger = new Logger(mClass, "delete");
		File file;

		String cfn = CacheUtils.getCachePathname(appcode, key, "dratavel", null);

		try {
			file = new File(cfn);
			if (file.exists()) {
				// The return value of delete is ignored, so the message is logged even if the file
				// stays.
				file.delete();
				logger.info("File >" + cfn + "< deleted");
			}
		}

		catch (Exception e) {
			DU.logExc(mClass + ".delete", e, 10);
		}

	}

	/**
	 * Returns null when the file is missing, cannot be read, or holds something that is not a
	 * HashMap; each of these cases is only logged.
	 */
	public static HashMap<String, AppSummary> loadApps(String key, String ind) {

		Logger logger = new Logger(mClass, "loadApps");
		HashMap<String, AppSummary> apps = null;
		File infile;
		String cfn;
		FileInputStream fis = null;
		ObjectInputStream ois;

		cfn = CacheUtils.getCachePathname(null, key, "dratavel", null);

		logger.info(ind + ": Filename >" + key + "< cfn >" + cfn + "<");

		try {

			infile = new File(cfn);

			if (infile.exists()) {

				fis = new FileInputStream(infile);

				ois = new ObjectInputStream(fis);

				apps = (HashMap<String, AppSummary>) ois.readObject();

				if (apps == null) {
					logger.warn("[" + StartActivity.gAppCode + "] No persisted Apps");
				}

				ois.close();
			}

			else {

				logger.warn(key + " - No saved selections");

			}

		} catch (Exception e) {
			logger.error("[" + StartActivity.gAppCode + "] Exc: " + e.getMessage());
			DU.logExc(mClass + ".loadApps", e, 30);
		} finally {
			// The file stream is closed here even when reading fails partway through.
			try { if (fis != null) fis.close(); } catch (IOException e) { logger.error("Exc: " + e.getMessage()); }
		}

		return apps;

	}

	/**
	 * A null or empty map writes nothing and leaves any existing file as it is.
	 */
	public static void saveApps(String key, HashMap<String, AppSummary> apps, String ind) {

		Logger logger = new Logger(mClass, "saveApps");

		HashMap<String, AppSummary> apps2Save = null;

		Set<Map.Entry<String, AppSummary>> entries = null;

		AppSummary app;

		if (null == apps) {

			logger.error("[" + StartActivity.gAppCode + "] Null apps");

			return;

		}

		if (apps.isEmpty()) {

			logger.error("[" + StartActivity.gAppCode + "] No apps");
			return;
		}

		// filter out picker apps and entries without an app code

		apps2Save = new HashMap<String, AppSummary>();

		entries = apps.entrySet();

		String cfn;
		ObjectOutputStream out;

		if (null != entries) {
			for (Map.Entry<String, AppSummary> entry : entries) {
				app = entry.getValue();

				if (null == app) {
					logger.error("App is null");
					continue;
				}

				if (null == app.getAppCode()) {
					logger.warn("AppCode is null");
					continue;
				}

				// Entries are keyed again by app code, so the keys of the input map are ignored,
				// and if two entries share an app code, the one iterated last wins.
				switch (app.getAppCode()) {

				case "s-dratavel":
				case "p-dratavel":
					logger.warn("Filter picker >" + app.getAppCode() + "<");
					break;
				default:
					apps2Save.put(app.getAppCode(), app);
					break;
				}
			}

			cfn = CacheUtils.getCachePathname(null, key, "dratavel", null);

			// The existing file is overwritten; if every entry was filtered out, an empty map is
			// still written.
			try (FileOutputStream fos = new FileOutputStream(new File(cfn))) {
				out = new ObjectOutputStream(fos);
				out.writeObject(apps2Save);
				out.flush();
				out.close();

				logger.info("[" + StartActivity.gAppCode + "] " + apps2Save.size() + " saved to >" + cfn + "<");

			} catch (Exception e) {

				logger.error("[" + StartActivity.gAppCode + "] Exc: " + e.getMessage());
				DU.logExc(mClass + ".apps2Save", e, 10);
			}

		} else {
			logger.warn("entrySet is null");
		}
	}
}
