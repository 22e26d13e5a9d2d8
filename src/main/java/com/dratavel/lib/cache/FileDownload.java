/*
 * Downloads a URL to a cache file on an AsyncTask and reports percentage progress to a Callback;
 * when the download succeeds, it also loads png and jpg files into the shared in-memory bitmap
 * cache. The caller calls initialize before execute and passes the URL, the cache file name, an
 * optional temp name and an optional title. doInBackground streams the data, and on a failure it
 * deletes the files and publishes -1. onPostExecute runs only if mError was not set by the
 * background loop or by onCancelled; it renames the temp file, caches the bitmap and sends the
 * final 100 event.
 */
package com.dratavel.lib.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dratavel.edu.Callback;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class FileDownload extends AsyncTask<String, Integer, String> {
	static final String mClass = "FDL";

	public void initialize(String pAppCode, Callback pListener, long pExpectedSize) {
		mListener = pListener;
		mAppCode = pAppCode;
		mExpectedSize = (int) pExpectedSize;
		// A scale of 0 means the bitmap is decoded at full size (see loadBitmapFromCache).
		mScale = 0;
	}

	public void initialize(String pAppCode, Callback pListener, long pExpectedSize, int pScale) {
		mListener = pListener;
		mAppCode = pAppCode;
		mExpectedSize = (int) pExpectedSize;
		mScale = pScale;
	}

	protected void onPreExecute() {

		super.onPreExecute();
	}

	/**
	 * Returns null when the key is empty or the shared memory cache has not been created.
	 */
	private static Bitmap getBitmapFromMemCache(String appcode, String key) {
		Logger logger = new Logger(mClass, "getBitmapFromMemoryCache");
		Bitmap b;
		String fqKey;

		if (StrUtils.isEmpty(key)) {
			logger.warn("empty key");
			return null;
		}

		fqKey = CacheUtils.getFullyQualifiedKey(appcode, key);

		if (null != StartActivity.gMemoryCache) {
			b = StartActivity.gMemoryCache.get(fqKey);
		} else {
			logger.error("MemoryCache is null");
			b = null;
		}

		return b;
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the header, so a
	 * file that cannot be opened fails early. The second pass decodes the pixels, sub-sampled by
	 * mScale when it is nonzero; for example, a scale of 4 gives a quarter of the width and
	 * height.
	 */
	private Bitmap loadBitmapFromCache(String cfn) {
		Logger logger = new Logger(mClass, "loadBitmapFromCache");
		File scaledFile = null;
		Bitmap b;
		FileInputStream in;
		BitmapFactory.Options options;

		scaledFile = new File(cfn);

		if (null == cfn) {
			logger.error("Null filename");
			return null;
		}

		options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;

		try {
			in = new FileInputStream(scaledFile);

			BitmapFactory.decodeStream(in, null, options);

			in.close();
		}

		catch (Exception e) {
			logger.error("Failed to probe Cache " + cfn + " Exc: " + e.getMessage());
			return null;
		}

		if (mScale != 0)
			options.inSampleSize = mScale;
		options.inJustDecodeBounds = false;

		try {
			in = new FileInputStream(scaledFile);

			b = BitmapFactory.decodeStream(in, null, options);

			in.close();
		}

		catch (Exception e) {

			logger.error("Failed to open cache " + cfn);
			return null;
		}

		return b;
	}

	/**
	 * Stores only keys ending in .png or .jpg, and an entry that already exists under the same key
	 * is kept rather than replaced.
	 */
	private static void addBitmapToMemoryCache(String appcode, String key, Bitmap bitmap) {
		Logger logger = new Logger(mClass, "addBitmapToMemoryCache");

		String fqKey;
		Bitmap oldbitmap;

		if (key == null) {
			logger.error("NULL key");
			return;
		}

		if (null == bitmap) {
			logger.error("NULL bitmap ");
			return;
		}

		if (key.endsWith(".png") || key.endsWith(".jpg")) {
			fqKey = CacheUtils.getFullyQualifiedKey(appcode, key);

			if (null != fqKey) {
				oldbitmap = getBitmapFromMemCache(appcode, key);

				if (null == oldbitmap) {
					if (null != StartActivity.gMemoryCache) {
						StartActivity.gMemoryCache.put(fqKey, bitmap);
					} else {
						logger.error("MemoryCache is null");
					}
				}
			}
		}
	}

	protected String doInBackground(String... args) {
		Logger logger = new Logger(mClass, "doInBG");

		int count;
		InputStream input = null;
		OutputStream output = null;
		int prevPercent = 0;

		mError = false;
		mUseTempFile = false;

		if (null != args) {
			count = args.length;
		} else {
			count = 0;
		}

		try {

			// If args is missing or too short, this line or the next one throws; the generic catch
			// then takes over and the code runs the cleanup path.
			mUrl = args[0];

			mCacheFileName = args[1];

			if (count > 2) {
				mCacheFileTempName = args[2];

				if ((null != mCacheFileTempName) && mCacheFileTempName.length() > 0)
					mUseTempFile = true;
			}

			if (count > 3) {
				mTitle = args[3];
			} else {
				mTitle = mUrl;
			}

			logger.info(">" + args[0] + "< Cachefile >" + mCacheFileName + "< Title >" + mTitle + "<");

			// must encode spaces in URL

			URL url = new URL(mUrl);
			// The multi-argument URI constructor quotes characters that are illegal in a URL, so
			// "a b.png" becomes "a%20b.png".
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

			url = uri.toURL();

			mConnection = url.openConnection();

			mConnection.addRequestProperty("Cache-Control", "no-cache");

			// getContentLength returns -1 when the server sends no length, and in that case the
			// expected size from initialize is used instead.
			long httpLength = mConnection.getContentLength();

			if (httpLength < 1) {
				logger.warn(url + " HTTP Length < 0 : " + httpLength + " set to Expected " + mExpectedSize);
				httpLength = mExpectedSize;
			}

			// download the file

			input = url.openStream();

			input = new BufferedInputStream(input, 8192);

			if (mUseTempFile) {
				output = new FileOutputStream(mCacheFileTempName);
			} else {
				output = new FileOutputStream(mCacheFileName);
			}

			byte data[] = new byte[8192];
			long total = 0;
			int percent;

			// The loop ends on cancellation, on mError set by onCancelled, on a thread interrupt,
			// or at the end of the stream.
			while (!this.isCancelled()) {

				if (mError == true)
					break;

				if (Thread.interrupted())
					break;

				count = input.read(data);

				if (count == -1)
					break;

				total += count;

				if (httpLength > 0) {
					// Progress is published only when the whole percent changes; for example,
					// 40960 of 163840 bytes gives 25.
					percent = (int) ((total * 100) / httpLength);
				} else {
					// With no length, the value grows with the bytes read (8192 bytes gives 82)
					// and can exceed 100.
					percent = (int) (total / 100) + 1;
				}

				// without a known length every chunk is reported
				if (httpLength <= 0 || percent != prevPercent) {
					publishProgress(percent);

					prevPercent = percent;
				}

				output.write(data, 0, count);
			}

			logger.info(mUrl + " read " + total + " of filesize " + httpLength);

			// flushing output

			output.flush();

			// closing streams

			output.close();
			input.close();

			// The final cache name is returned even when the data went to the temp file, because
			// the rename happens in onPostExecute.
			return mCacheFileName;

		} catch (IOException e) {

			mError = true;

			logger.error(Thread.currentThread().getName() + " IO Exc" + ", url >" + args[0] + "< Msg " + e.getMessage() + " cause " + e.getCause());

		} catch (Exception e) {

			mError = true;

			logger.error(Thread.currentThread().getName() + " Exc: " + e.getMessage() + " cacheFile null");
		}

		try {
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		} catch (IOException e) {
			logger.error("Close Exc: " + e.getMessage());
		}

		// This point is reached only after an exception, and both the temp file and the final file
		// are removed.
		if (mUseTempFile)
			deleteFile(mCacheFileTempName);
		deleteFile(mCacheFileName);

		// onProgressUpdate passes -1 on to the listener as the failure signal.
		publishProgress(-1);

		return null;
	}

	/**
	 * Failures are only logged, so the cleanup paths never throw from here.
	 */
	private void deleteFile(String fn) {
		Logger logger = new Logger(mClass, "deleteFile");
		File file;
		boolean del = false;

		try {
			file = new File(fn);
			del = file.delete();

			if (del) {
				logger.info("Deleted file >" + fn + "<");
			} else {
				logger.warn("Failed to Delete file >" + fn + "<");
			}
		}

		catch (Exception e) {
			logger.error("Exc: " + e.getMessage());
		}
	}

	/**
	 * A failed rename is only logged, and onPostExecute then goes on to read the final name
	 * anyway.
	 */
	private void renameFile(String oldn, String newn) {
		Logger logger = new Logger(mClass, "renameFile");
		File file;
		File newFile;
		boolean rename = false;

		logger.info("Old >" + oldn + "< new >" + newn + "<");

		try {
			file = new File(oldn);
			newFile = new File(newn);

			rename = file.renameTo(newFile);

			if (!rename) {
				logger.warn("Failed to rename file >" + oldn + "< to >" + newn + "<");
			}
		}

		catch (Exception e) {
			logger.error("Exc: " + e.getMessage());
		}
	}

	@Override
	protected void onCancelled(String result) {

		Logger logger = new Logger(mClass, "onCancelled");

		if (null != mConnection) {
			mConnection = null;
		}

		// Setting mError stops a background loop that is still running, at its next check.
		mError = true;

		// The partial file is removed: the temp file, else the file under the cache name.
		if (mUseTempFile)
			deleteFile(mCacheFileTempName);
		else
			deleteFile(mCacheFileName);
	}

	protected void onProgressUpdate(Integer... progress) {
		int percent = progress[0];

		if (mListener != null) {

			// A value of 100 is dropped here, so the listener's 100 event comes only from
			// onPostExecute and carries the file name instead of the URL.
			if (percent != 100) {
				mListener.eventReceived(percent, mUrl, mTitle);
			}
		}

	}

	/**
	 * result is the cache file name that doInBackground returned.
	 */
	protected void onPostExecute(String result) {
		Logger logger = new Logger(mClass, "onPostExecute");

		Bitmap b;

		if (mError)
			return;

		if (mUseTempFile)
			renameFile(mCacheFileTempName, mCacheFileName);

		if (mCacheFileName.endsWith(".png") || mCacheFileName.endsWith(".jpg")) {
			b = loadBitmapFromCache(mCacheFileName);
			if (null != b) {
				// The memory cache is keyed by the URL, not by the file name, so the extension
				// check in addBitmapToMemoryCache applies to the URL.
				addBitmapToMemoryCache(mAppCode, mUrl, b);
			} else {
				logger.error("Failed to Read bitmap >" + result + "<");
			}
		}

		publishProgress(100);

		if (mListener != null) {
			mListener.eventReceived(100, result, mTitle);
		} else {
			logger.warn("Listener is null");
		}
	}

	String mUrl;
	String mCacheFileName;
	String mCacheFileTempName;
	/**
	 * doInBackground replaces this with the fourth argument, or with the URL, once the arguments
	 * are read.
	 */
	String mTitle = "FILEDOWNLOAD";
	String mAppCode;

	int mExpectedSize;
	int mScale;

	boolean mError;
	boolean mUseTempFile;

	Callback mListener;

	URLConnection mConnection;

}
