/*
 * Serves files and bitmaps from three places: the shared bitmap memory cache
 * StartActivity.gMemoryCache, files at cache paths built from an app code and a key, and the app's
 * assets. requestFile answers its Callback at once on a cache hit, starts a FileDownload when
 * online, or copies from assets when offline. loadToCache and loadBmpToCache queue requests that
 * downloadPoll starts while fewer than two are counted in process. Downloads report to
 * eventReceived, which forwards final results to the latest listener and polls the queue again.
 * Bitmap getters try memory, then the file cache, and some also try assets, adding each hit to
 * memory.
 */
package com.dratavel.lib.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.SearchOrder;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provide methods for retrieving resources from AssetManager, via Cache of Files or Bitmaps  
 *
 */
public class MoCache implements Callback
{
    /**
     * Lock and reference used by notifyReplyReceived, which clears mWaitRef under this lock when
     * the reported filename equals it; while mWaitLock is null that method does nothing.
     */
    private Object			mWaitLock;
    private long			mWaitTime;
    private String			mWaitRef;

    /**
     * App code of the last requestFile call on this instance; eventReceived passes it to
     * downloadPoll, so queued requests started from there run under this code, or under null if
     * requestFile was never called.
     */
    private String mAppCode;
 
    /**
     * Static tag passed as the class name to every Logger created here, including those in the
     * static helpers.
     */
    private static String mClass = "Cache";

    /**
     * Lazily created shared instance for getInstance. The public constructor can still make other
     * instances; each has its own listener and AssetManager field but shares the static queue and
     * counter below.
     */
    private static MoCache cache;
    /**
     * Filled lazily by hasAssetManager from Utils.getContext(); stays null until a context is
     * available, and every asset method retries the lookup first.
     */
    AssetManager mAssetManager;
    /**
     * Static FIFO of pending DownloadReq entries shared by all instances, filled by loadToCache
     * and loadBmpToCache and drained one entry per call by downloadPoll.
     */
    private static Queue<DownloadReq> mDownloadQueue = new ArrayDeque<>();
    /**
     * Count of downloads started by downloadPoll that have not yet reported an error or 100;
     * eventReceived decrements it but never below zero.
     */
    private static AtomicInteger mDownloadsInProcess = new AtomicInteger(0);
    
    /**
     * Cache paths already queued by loadToCache or loadBmpToCache. Entries are only added and
     * checked in this class, so a given path is queued at most once per instance, even after its
     * download has ended.
     */
    HashSet mRequestedSet = new HashSet(); 
    /**
     * Download most recently started by requestFile, kept so cancelDownload can stop it; downloads
     * started by downloadPoll are not stored here.
     */
    FileDownload mDownload;
    /**
     * Callback that receives final results; each requestFile, loadToCache and loadBmpToCache call
     * overwrites it, so only the latest caller is told about any download that finishes
     * afterwards.
     */
    Callback mListener;
    
    /**
     * Creates the shared instance on the first call; its constructor makes a first attempt to
     * fetch the AssetManager.
     */
    public static MoCache getInstance()
    {
        if (cache == null) {
            cache = new MoCache();
        }
        return cache;
    }
    
    /**
     * constructor
     */
    public MoCache()
    {
    	// An early attempt only; if Utils has no context yet, mAssetManager stays null and later
    	// asset methods call hasAssetManager again.
    	hasAssetManager("constructor");
    }
    
    /**
     * Initialise the AssetManager for this class, if not yet set. It must be done after Utils context is set
     * @return true if AssetManager is available, false otherwise 
     */
    private boolean hasAssetManager(String caller)
    {
    	// Returns true once mAssetManager is set. A null context or a null AssetManager leaves the
    	// field null so the next caller retries; the caller string only goes into the log.
    	boolean res = false;
        Logger log = new Logger(mClass, "initAssetManager");

    	if (this.mAssetManager == null) {
        	if (Utils.getContext() != null) {
    			this.mAssetManager = Utils.getContext().getAssets();
    			if (mAssetManager != null ) {
    				log.info("Initialised, caller: "+caller);
    				res = true;
    			}
    			else {
    				log.error("Failed to get AssetManager, caller "+caller);
    			}
    		}
    		else {
    			log.error("Stored context is null, caller "+caller);
    		}
    	}
    	else {
    		log.info("Already initialised, caller: "+caller);
    		res = true;
    	}
    	return res;
    }
    
    /**
     * handle File Download Result
     * 
     * @param result 	success or error number, less than 0 if error occurred
     */
    @Override
    public void eventReceived( int result, String filename, String param)
    {
    	Logger log = new Logger( mClass, "eventRcv");
        // Every result, intermediate progress values included, goes to the progress activity when
        // one is set.
        if (Dratavel.gProgressActivity != null) {
        	Dratavel.gProgressActivity.updateActivity(result, filename);
        }
       
        if (mListener != null) {
        	// only final results (error or completion) are passed on
        	if  ( (result <0) ||(result > 99)  ){
        		// Dropping gProgressActivity after a final result stops later progress values from
        		// reaching a finished screen; it is only dropped when a listener is registered.
        		mListener.eventReceived(result, filename, param);
        		Dratavel.gProgressActivity = null;
        	}
        }
     
        // Only an error or exactly 100 frees a download slot; results of 101 and above reach the
        // listener but neither decrement the counter nor poll the queue.
        if ( (result < 0 )  || (result == 100 )) {
			// The guard keeps the count at zero or more, because downloads started by requestFile
			// also report here without ever having been counted.
			if (mDownloadsInProcess.get() > 0) {
				mDownloadsInProcess.decrementAndGet();
			}
        	// Lets a queued request take the slot just freed, under the app code of the last
        	// requestFile call.
        	downloadPoll(this.mAppCode);

        	// Releases a waiter whose mWaitRef equals the reported filename.
        	notifyReplyReceived( filename  );
        }
    }
   
    public  String getFQCachePath( String appcode, String filename)
    {
    	// Uses first segment "dratavel" and no prefix, the same path form that requestFile and
    	// saveToCache use.
    	return getFQCachePath( appcode, filename, "dratavel", null);
    }
    
    /**
     * Builds the key for fn under appcode, then turns it into a path; first and prefix are passed
     * through unchanged, and requestFile uses the prefix "tmp-" for its in-progress name.
     */
    public  String getFQCachePath( String appcode, String fn, String first, String prefix )
    {
    	String key = CacheUtils.getFullyQualifiedKey( appcode, fn);
    	return CacheUtils.getCachePathname( appcode, key, first, prefix);
    }
    
    /**
     * Expects a path that is already resolved; no key is derived here. It is true only for an
     * existing regular file, so a directory at that path counts as absent.
     */
    boolean existInCache( String fqfn)
    {
        Logger log = new Logger(mClass, "exists");
        boolean res = false;
        File file = new File( fqfn );
        res = (file.exists() && file.isFile());
        return res;
    }
    
    /**
     * Checks whether a file is in the file cache; accepts a plain filename or a full cache pathname
     */
    public boolean inCache(String appcode, String plainfilename)
    {
        Logger log = new Logger( mClass, "inCache");
        boolean res = false;
        String fqfn = null;
      
        if (plainfilename == null) {
        	log.error("Null filename");
        	return res;
        }

        // A name that already starts with the cache root is used as is, so callers may pass a path
        // from getFQCachePath without it being resolved a second time; any other name, or every
        // name when the root is null, is resolved here.
        if  ( CacheUtils.getCacheRoot() != null ) {
        	if (plainfilename.startsWith( CacheUtils.getCacheRoot())) {
        		fqfn = plainfilename;
        	}
        }
        
        if (fqfn == null) {
        	fqfn = getFQCachePath( appcode, plainfilename );
        }	
        
        res = existInCache( fqfn);

        return res;
    }
    
    /**
     * Request a file: served from cache if present, downloaded if online, otherwise taken from assets
     *
     * @return false if offline and the file is not in assets, true otherwise
     */
    public boolean requestFile(String appcode, String filename, Callback act, long size, String param)
    {
        boolean res = true;
        
        Logger log = new Logger( mClass, "requestFile");
        // Stored for eventReceived, which passes it on to downloadPoll.
        mAppCode = appcode;
        log.info("Filename >" + filename + "< expectedSize "+size+" Title >"+param+"<");

        // The final and in-progress names share the key and differ only by the "tmp-" prefix; the
        // download receives both.
        String key = CacheUtils.getFullyQualifiedKey( appcode, filename );
        String localfilename = CacheUtils.getCachePathname( appcode, key, "dratavel", null);
        String localfilename_inprogress = CacheUtils.getCachePathname( appcode, key, "dratavel", "tmp-");
        
        // Set before any branch, so even an immediate cache hit is reported to this caller.
        mListener     = act;
        
        File f = new File(localfilename);
        if ( (f.exists() == true) &&
        	 (f.isFile() == true))  {
        	
        	// A cached file is reported synchronously with 100 and its path, before requestFile
        	// returns.
        	if ( mListener != null ) {
        		mListener.eventReceived(  100, localfilename, param );
        	}
        }
        else if (CheckNetworkState.isOnline( Utils.getContext())) {
	      	
        	// Kept in mDownload so cancelDownload can stop it; its results arrive later through
        	// eventReceived, which forwards final ones to mListener.
        	mDownload = new FileDownload();
	    	   	
        	mDownload.initialize(appcode, this, size);
		    if ( mDownload != null  ) {
		    	// Passes the remote filename, final path, in-progress path and param, and runs on
		    	// the shared thread pool so it can overlap other tasks.
		    	mDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename, localfilename, localfilename_inprogress, param);
		    }
		    else{
		    	log.error("mDownLoad is null");
		    }	
	    	   	
        }
        else {
        	// Offline, the asset name is rebuilt from the filename and extension parts that
        	// Filename yields for the '/' and '.' separators, so any directory part of the request
        	// is not used for the asset lookup.
        	Filename fname = new Filename( filename, '/', '.');
        	String assetname = fname.filename() + "." + fname.extension();
        	
        	log.warn("No network coverage to retrieve, try assets for >"+filename+"< last >"+assetname);
        	
        	if ( existInAssets(  assetname )) {
        		log.info("Try for version in assets >"+assetname+ "<" );
        		// The copy is written under the "assets" path form rather than the requested cache
        		// path; the listener gets 100 with that path, or -1 with null if the copy failed.
        		String assetpath = copyFileFromAssetsToCache( appcode, assetname );
        		
        		if ( mListener != null ) {
            		mListener.eventReceived(  assetpath != null ? 100 : -1, assetpath, param );
            	}
        	}
        	else {
        		// Only this branch returns false; cached, downloading and asset-backed requests
        		// return true even if the download later fails.
        		res = false;
        	}
        }

        return res;
    }
 
    /**
     * Checks if a document is present
     * @param appCode
     * @param filename
     * @return	true if file exist, false otherwise	
     */
    public boolean   docExists(String appCode, String filename)
    {
    	boolean res = false;
    	
    	Logger log = new Logger( mClass, "docExists");
	
    	long fsize = -1;
    	
    	// Uses the same key and "dratavel" path form that requestFile checks. Unlike existInCache,
    	// any existing entry at the path counts, a directory included; fsize stays -1 when absent
    	// and is only logged.
    	String  key = CacheUtils.getFullyQualifiedKey( appCode, filename );
    	String cfn = CacheUtils.getCachePathname( appCode, key, "dratavel", null);
    	File f = new File(cfn);
    	
    	if ( f.exists() ) {
    		res = true;
    		fsize = f.length();
    	}	
    	
    	log.info("FN >"+filename+"< cfn >"+cfn+"< Exists: "+res+" len "+fsize);
    	return res;
    }
    
    
    /**
     * Saves byte array to cache
     *
     * @param bytearray	content to save
     * @param fqfn	filename to store under
     * @return path	pathname the file was saved to, null if the array is empty or the write failed
     */
    public  String saveToCache(String appcode, byte[] bytearray, String fqfn )
    {
      
    	Logger log = new Logger( mClass, "saveFile");
    	// bytearray must not be null, since its length is read for this log line before any check.
    	log.info("Filename >" + fqfn + "< expectedSize "+bytearray.length);
    	
    	String cfn = null;
        // An empty array writes nothing and returns null.
        if (bytearray.length > 0) {
        	// The path is derived the same way requestFile derives it, so a later requestFile for
        	// the same name is served from this file.
        	String  key = CacheUtils.getFullyQualifiedKey( appcode, fqfn );
        	cfn = CacheUtils.getCachePathname( appcode, key, "dratavel", null);
        
        	log.info("cfn >"+ cfn+"<");
        	// try-with-resources closes the stream on success and failure alike; on failure cfn is
        	// reset so the caller receives null.
        	try (OutputStream os = new FileOutputStream(cfn)) {
                os.write(bytearray, 0, bytearray.length);
                os.flush();
           	} catch (Exception ex) {
                log.error("Failed to save to >"+cfn+"<" +  " exc: " + ex.getMessage());
                cfn = null;
            }
       	}
        return cfn;
    }
    
    /**
     * Saves text to cache using UTF8 charset
     *
     * @param txt	text to save
     * @param fqfn	filename to store under
     * @return path	pathname the file was saved to, null if the text is empty
     */
    public  String saveToCache(String appcode, String txt, String fqfn)
    {
      
    	Logger log = new Logger( mClass, "saveToCache");
    
    	String cfn = null;
        // Null or empty text writes nothing and returns null.
        if (txt != null  && txt.length()> 0) {
       
        	String  key = CacheUtils.getFullyQualifiedKey( appcode, fqfn );
        
        	cfn = CacheUtils.getCachePathname( appcode, key, "dratavel", null);

        
        	// Text is written as UTF-8. A failed write is only logged; the computed path is still
        	// returned.
        	try {
            	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(cfn), "UTF8");
                BufferedWriter bw = new BufferedWriter(outputStreamWriter);
                bw.write(txt);
                bw.close();
            } 
           catch (Exception ex) {
                log.error("Failed to save to >"+cfn+"<" +  " exc: " + ex.getMessage());
            }
        }
        return cfn;
    }
    
    /**
     * Stop ongoing file download  
     */
    public void cancelDownload()
    {
    	Logger log = new Logger( mClass, "cancelDownload");
    	log.warn("called");
    	// Only the download started by the latest requestFile can be stopped here; queued requests
    	// and downloads started by downloadPoll are not tracked. Clearing the field makes a
    	// repeated call do nothing.
    	if (mDownload != null ) {
    		mDownload.cancel(true);
    		mDownload = null;
    	}
    }
    
    private static void addBitmapToMemoryCache(String appcode, String url, Bitmap bitmap)
    {
    	// Static so that BitmapLoadTask can call it through the class name. Nothing is stored for
    	// a null url or bitmap, or while gMemoryCache does not exist.
    	Logger log = new Logger( mClass, "addBitmapToMemoryCache");
    	if (url != null) {
    		if( bitmap != null) {
    			
    			String  key = CacheUtils.getFullyQualifiedKey( appcode, url );

    			if (key != null) {
    	    		// A lookup that already finds a bitmap skips the put, so an existing entry is
    	    		// kept rather than replaced.
    	    		if (getBitmapFromMemCache( appcode, key) == null) {
    	    			if (StartActivity.gMemoryCache != null) {
    	    				StartActivity.gMemoryCache.put( key, bitmap);
    	    			}
    	    			else {
    	    				log.error("MemoryCache is null");
    	    			}
    	            }	
    	    	}			
    		}
    		else {
    			log.error("NULL bitmap ");
    		}
    	}
    	else {
    		log.error("NULL key");
    	}	
        return;
    }
    
    public static Bitmap getBitmapFromMemCache(String appcode, String Key) 
    {
        // Static lookup shared by every bitmap getter; it returns null for an empty key, a missing
        // gMemoryCache or a miss.
        Logger log = new Logger( mClass, "getBitmapFromMemoryCache");
    	Bitmap bm = null;
        
        if ( StrUtils.isEmpty(Key)) {
        	log.warn("empty key");
        	return bm;
        }
        // Qualified with appcode the same way addBitmapToMemoryCache and clearMemoryCacheOf
        // qualify their names.
        String  key = CacheUtils.getFullyQualifiedKey( appcode, Key );
    	if (StartActivity.gMemoryCache != null) {
    		bm = StartActivity.gMemoryCache.get(key);	
    	}
    	else {
    		log.error("MemoryCache is null");
    	}	
    	return bm;
    }

    /**
     * delete cached files
     */
    public void clearCache( String appcode)
    {
   	
    	 Logger log = new Logger( mClass, "clearCache");
    	 log.warn("called");
     
         // Names come from Context.fileList, the app's private files directory, and each one is
         // resolved to its cache path under appcode before deleting.
         Context mContext = Utils.getContext();
         if ( mContext == null ) {
         	log.error("Context not set");
        	 return;
         }
        
     	 int count = 0;
         String[] files = mContext.fileList();
         
         if ( (files != null) && (files.length > 0)) {

         	for (String file : files) {
         		log.info(count+" >" +file +"<");
             	// Names ending in .json or .ser are kept; the counter still advances so the logged
             	// index matches the position in the list.
             	if (file.endsWith(".json") ||
             		file.endsWith(".ser") ) {
             		count++;
             		continue;
             	}	
             	String fqfn = getFQCachePath( appcode, file);
             	File f = new File(fqfn);
                log.info(count+" >" +fqfn +"< deleting ... of file size "+ f.getTotalSpace());

                // The file at the resolved path is deleted; when nothing is there the delete
                // returns false and is logged as a failure.
                boolean del = f.delete();
                if (del) {
                	log.info(count+" >" +fqfn +"< deleted");
                }
                else {
                	log.error("Failed to delete >"+fqfn+"<");
                }
                count++;
            }
        }
        else {
        	log.info("no files to clear");
        }	
        return;
    }
    
    /**
     * delete cached files
     */
    public void clearCacheFully( String appcode )
    {
    	 Logger log = new Logger( mClass, "clearCacheFully");
    	 // appcode appears only in this log line.
    	 log.warn("["+appcode+"]");
     
         Context mContext = Utils.getContext();
         if ( mContext == null ) {
         	log.error("Context not set");
        	 return;
         }
        
      	 int count = 0;
         String[] files = mContext.fileList();
         
         if ( (files != null) && (files.length > 0)) {
         	for( int scan =0; scan < files.length; scan++ ) {
         		String file = files[scan];
         		// Only names containing "dratavel" are deleted, and they are resolved with a null
         		// appcode.
         		if (file == null ||
         		     file.contains("dratavel") == false ) {
         			log.info(count+" >" +file +"< ignore");
         			count++;
         			continue;
         		}	
            
         		log.info(count+" Try to delete >" +files[scan] +"<");
         		String fqfn = getFQCachePath( null,  files[scan]);
         		// A name that getFQCachePath cannot map to a path is logged and skipped instead of
         		// deleted.
         		if (fqfn != null){
         			File f = new File(fqfn);
         			
         			boolean del = f.delete();
         			if (del) {
                 		log.info(count+" >" +fqfn +"< deleted");
                 	}
                 	else {
                 		log.error(count+" Failed to delete >"+fqfn+"<");
                 	}
         		}
         		else {
         			log.info(count+" cfn null for >" +files[scan]+"<");
         		}
         		count++;
              
         	}
         }
         else {
         	log.info("no files to clear");
         }
          return;
    }
    
    /**
     * delete cached files whose name contain certain substring
     */
    public void clearByContent( String substr)
    {
    	 Logger log = new Logger( mClass, "clearByContent");
    	 log.warn("["+substr+"]");
     
         Context mContext = Utils.getContext();
         // Same scan as clearCacheFully but matching a caller-chosen substring; substr must not be
         // null, because String.contains throws on null.
         if ( mContext == null ) {
         	log.error("Context not set");
        	 return;
         }
        
         String[] files = mContext.fileList();
         
         if ( (files != null) && (files.length > 0)) {
         	for( int scan =0; scan < files.length; scan++ ) {
         		String file = files[scan];
         		if (file == null ||
         		     file.contains(substr) == false ) {
         			continue;
         		}	
            
         		String fqfn = getFQCachePath( null,  files[scan]);
         		
         		if (fqfn != null){
         			File f = new File(fqfn);
         			
         			boolean del = f.delete();
         			if (del) {
                 		// The logged index here is the position in the file list, which includes
                 		// the names that were skipped.
                 		log.info(scan+" >" +fqfn +"< deleted");
                 	}
                 	else {
                 		log.error(scan+" Failed to delete >"+fqfn+"<");
                 	}
         		}
         		else {
         			log.info(scan+" cfn null for >" +files[scan]+"<");
         		}
         	}
         }
         else {
         	log.info("no files to clear");
         }
         return;
    }
     
    /**
     * clear memory cache of bitmaps
     */
    public static void clearMemoryCache()
    {
    	Logger log = new Logger( mClass, "clearMemoryCache");
    	log.info("Called");
    	// Empties the shared bitmap cache for all keys and app codes at once; does nothing before
    	// gMemoryCache exists.
    	if (StartActivity.gMemoryCache != null) {
    		StartActivity.gMemoryCache.evictAll();
    	}	
    	return;
    }
    
    
    /**
     * clear entry from memory cache of bitmaps
     */
    public void clearMemoryCacheOf(String appcode, String bmp)
    {
    	Logger log = new Logger( mClass, "clearMemoryCacheOf");
    	if ( bmp == null) {
    		return;
    	}
    		// Derives the key the same way addBitmapToMemoryCache does, so passing the url used to
    		// add a bitmap removes that entry; a null name returns before any lookup.
    		String  key = CacheUtils.getFullyQualifiedKey( appcode, bmp );
    		log.info("Remove >"+bmp+"< Key >"+key+"< from MemCache");
    		if ( StartActivity.gMemoryCache != null ) {
    			StartActivity.gMemoryCache.remove( key );
    		}
    	return;
    }
    
    private static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        //Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Relies on outHeight and outWidth already filled by a bounds-only decode; stays 1 when
        // the image fits inside the requested size.
        int inSampleSize = 1;

        // Example: a 4000x3000 landscape image for 1000x500 gives heightRatio 6 and widthRatio 4,
        // so 6; a 1200x3000 portrait image for 400x500 gives widthRatio 3. A zero requested size
        // makes that ratio Infinity, which Math.round turns into Integer.MAX_VALUE.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight );
            final int widthRatio = Math.round((float) width / reqWidth );

            // landscape images are scaled by height, others by width
            inSampleSize = width > height ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Load bitmap from assets
     *
     * @param filename  filename
     * @param height desired heigth of bitmap
     * @param width desired width of bitmap
     * @param scale sample size, -1 to calculate it from the desired size
     * @return
     */
    private Bitmap loadBitmapFromAssets( String filename, int height, int width, int scale)
    {
        Logger log = new Logger( mClass, "loadBitmapFromAssets");
        
        if (filename == null) {
        	log.error("Null filename");
        	return null;
        }
 	
        if (hasAssetManager("loadBMFromAsset") == false) {
        	return null;
        }
        
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds into options; the stream is then reopened for the
        // real decode because the first pass has consumed it.
        options.inJustDecodeBounds = true;

        try {
            is = mAssetManager.open( filename );

            BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
        catch (Exception e) {
        	// Any failure here, a missing asset included, returns null before the real decode is
        	// tried.
        	log.error("Failed to probe Asset "+filename+" Exc: "+e.getMessage());
        	return null;
        }

        // With scale -1 the computed size is raised by one, so a ratio of 6 becomes 6 + 1 = 7 and
        // an image that fits becomes 2; any other scale is used as given.
        options.inSampleSize = (scale==-1)? (calculateInSampleSize( options, width, height)+1): scale;
        
        options.inJustDecodeBounds = false;
        
        Bitmap bmp;
        
        try {
            is = mAssetManager.open( filename );
            bmp = BitmapFactory.decodeStream(is, null, options);

            is.close();
        }
        catch (Exception e) {
        	log.error("Failed to open Asset "+filename);
        	bmp = null;
        }
        
        return bmp;
    }

   
    
    /**
     * Load bitmap from file cache
     *
     * @param filename  filename
     * @param height desired heigth of bitmap
     * @param width desired width of bitmap
     * @param scale sample size
     * @return
     */
    private Bitmap loadBitmapFromCache( String filename, int height, int width, int scale)
    {
        Bitmap bmp;
       
        Logger log = new Logger( mClass, "loadBitmapFromCache");
        
        File loadFile = new File(filename);
        
        if (filename == null) {
        	log.error("Null filename");
        	return null;
        }
        
        // Existence is only logged here; a missing file makes the FileInputStream fail, and the
        // method returns null.
        if (loadFile.exists()) {
        	log.info(">"+filename+"< "+loadFile.length()+" bytes ");
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream is;
        try {
            is = new FileInputStream(loadFile);

            BitmapFactory.decodeStream(is, null, options);
            is.close();

        }
        catch (Exception e) {
        	log.error("Failed to probe Cache "+filename+" Exc: "+e.getMessage());
        	return null;
        }
                
        // Unlike the assets loader, -1 is not replaced by a computed size; BitmapFactory treats
        // sample sizes below 1 as 1, so the probed bounds do not change the result.
        options.inSampleSize = scale;
        
        options.inJustDecodeBounds = false;
        
        try {
            is = new FileInputStream(loadFile);

            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
        catch (Exception e) {
        	log.error("Failed to open cache "+filename);
        	bmp = null;
        }
      
        return bmp;
    }
    
    /**
     * Asynchronously load bitmap
     * 
     * @param appcode
     * @param viewholder
     * @param filename
     * @param height
     * @param width
     */
    public void asyncGetBitmap( String appcode, ImageView viewholder, String filename, int height, int width, int scale)
    {
    	Logger log = new Logger( mClass, "asyncGetBitMap");
    	Bitmap bmp;
    	
    	// A memory hit is set on the view at once on the calling thread; otherwise a
    	// BitmapLoadTask searches the file cache and then assets, and sets the view in
    	// onPostExecute.
    	bmp = getBitmapFromMemCache(  appcode, filename);
    	if (bmp != null) {
    		log.info(">"+filename+"< BS "+bmp.getByteCount()+" BH"+bmp.getHeight()+" BW "+bmp.getWidth());
    		if( viewholder != null) {
    			viewholder.setImageBitmap( bmp );
    		}
    		else{
    			log.error(""+filename+" in Cache - no imageview");
    		}	
    	}
    	else {
    		BitmapLoadTask task;
    		try {
    			task = new BitmapLoadTask( appcode, viewholder, height, width, scale);
    			task.execute(filename);
    		} 
    		catch (Exception e) {
    			// Failures while starting the task are only logged, and the view keeps its current
    			// image.
    			log.error("Exc: "+e.getMessage());
    		}
    	}
    }

    /**
     * Retrieve bitmap from memory cache, otherwise start an AsyncTask and take its result if already available
     *
     * @param filename
     * @param height
     * @param width
     * @param scale
     * @return
     */
    public Bitmap syncGetBitmapByName( String appcode, ImageView viewholder, String filename, int height, int width, int scale)
    {
        Logger log = new Logger( mClass, "syncGetBitmapByName");
        Bitmap bmp = getBitmapFromMemCache(  appcode, filename);
    	if (bmp == null) {
            BitmapLoadTask task = new BitmapLoadTask( appcode, viewholder, height, width, scale);
            task.execute(filename);
            // getBitmap returns mBitmap, which is only set in onPostExecute; if that has not run
            // yet this is null, and the bitmap reaches the view and memory cache when the task
            // completes.
            bmp = task.getBitmap();

            if (bmp != null) {
                addBitmapToMemoryCache( appcode, filename, bmp);
            }
            else{
                log.warn("bitmap for "+filename+" is null");
            }
        }
        return bmp;
    }

    
    /**
     * Get the bitmap from memory cache, file cache or assets, and add it to the memory cache.
     * 
     * @param appcode
     * @param url
     * @param height
     * @param width
     * @param scale
     * @return
     */
    public Bitmap syncGetBitmap( String appcode, String url, int height, int width, int scale)
    {
       
    	Logger log = new Logger( mClass, "syncGetBitMap");
        Bitmap bmp = null;
        String fqfn;
        
        // Search order: memory cache, then the file cache through inCache, then assets; each hit
        // found below memory is added to the memory cache.
        if ( (bmp = getBitmapFromMemCache(  appcode, url)) == null) {
            log.info("Not in memcache, look for >"+url+" from filecache");
            
            boolean hit = inCache( appcode, url);
            if (hit) {
            	fqfn = getFQCachePath( appcode, url);
            	
            	bmp = loadBitmapFromCache( fqfn, height, width, scale);
                if (bmp != null) {
                    addBitmapToMemoryCache( appcode, url , bmp);
                    log.info("Found in filecache >"+ url+" - ADD to MEMCACHE");
                }
            }
         }

        // Reached both when neither cache held the bitmap and when the cached file existed but
        // failed to decode.
        if (bmp == null) {
           log.info("Not in memcache, look for >"+url+" from assets");
            // url is used directly as the asset name, while the file cache resolves it through
            // appcode.
            bmp = loadBitmapFromAssets(  url, height, width, scale);
            if (bmp != null) {
                addBitmapToMemoryCache( appcode, url, bmp);
            }
            else{
                log.error(url+" is not in assets");
            }
        }
        else {
        	log.info(">"+url+"< BS "+bmp.getByteCount()+" BH"+bmp.getHeight()+" BW "+bmp.getWidth());
        	
        }
        return bmp;
    }
 
   
    
    /**
     * Get the bitmap from memory cache or file cache.
     * 
     * @param appcode
     * @param	key
     * @return
     */
    public  Bitmap getBitmapFromCache( String appcode, String Key) 
    {
        Logger log = new Logger( mClass, " getBitmapFromCache");
        Bitmap bm = null;

        	// Memory and file cache only, no assets. The cached file is decoded at full size with
        	// decodeFile, without a sample size.
        	bm = getBitmapFromMemCache( appcode, Key);
        	if ( bm == null) {
        		boolean hit = inCache( appcode, Key );
        	
        		if (hit) {
        			String fqfn = getFQCachePath( appcode, Key);
        			try {
        				bm = BitmapFactory.decodeFile( fqfn );
        			}
        			catch (Exception e) {
        				log.error("Failed to decode Cachefile "+Key+" Exc: "+e.getMessage());
        				return null;
        			}
        			
        			if (bm != null ) {
        				addBitmapToMemoryCache( appcode, Key, bm);
        			}
        		}
        	}
        return bm;
    }
    
    /**
     * Get the bitmap from memory cache or file cache.
     * 
     * @param appcode
     * @param	url
     * @return
     */
    public  Bitmap getBitmapFromCache( String appcode, String url, int height, int width, int scale) 
    {
        Logger log = new Logger( mClass, " getBitmapFromCache");
        Bitmap bm = null;

        // Same lookup as the two-argument version, but the file is decoded through
        // loadBitmapFromCache with the given scale.
        bm = getBitmapFromMemCache( appcode, url);
        if ( bm == null) {
        	boolean hit = inCache( appcode, url);
        	
        	if (hit) {
        		String fqfn = getFQCachePath( appcode, url);
        		bm = loadBitmapFromCache( fqfn, height, width, scale);
        		if (bm != null ) {
        			addBitmapToMemoryCache( appcode, url, bm);
        		}
        	}
        }
        return bm;
    }
   
    /**
     * Task to load bitmap, executed within AsyncTask 
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> 
    {
        /**
         * A weak reference, so a task that outlives its view does not keep it reachable; null when
         * no view was given.
         */
        private  final WeakReference<ImageView> imageViewReference;
        private int height = 0;
        private int width = 0;
        private int scale;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after the
         * background step has finished.
         */
        private String name;
        private String appcode;
        /**
         * Null until onPostExecute stores the result, null results included; getBitmap reads it.
         */
        private Bitmap mBitmap;

        public BitmapLoadTask(String appcode, ImageView viewholder, int height, int width, int scale) 
        {
        	if (viewholder == null) {
        		imageViewReference = null;
        	}
        	else {
        		imageViewReference = new WeakReference< ImageView >(viewholder);
        	}
        	
            this.height = height;
        	this.width = width;
        	this.scale = scale;
        	this.appcode = appcode;
        	mBitmap = null;
        }

        @Override
        protected Bitmap doInBackground(String... names) 
        {
            Bitmap bmp = null;
            Logger log;
            String fqfn;
            
            log = new Logger("BM_Load", "doInBG");

            // Only the first name is used; any further arguments are ignored.
            name = names[0];
            
            // Same "dratavel" path form as requestFile; no memory-cache check is made, since both
            // callers check memory before starting the task.
            fqfn = getFQCachePath( appcode, name);
     
            if ( MoCache.this.existInCache( fqfn) ) {
            	bmp = loadBitmapFromCache(fqfn, height, width, scale );
            }
            else {
	            if (MoCache.this.existInAssets(name)) {
	            	 bmp = MoCache.this.loadBitmapFromAssets( name, height, width, scale);
	            }	
            }
            
            if (bmp == null) {
            	log.warn("Failed to find "+name+" in cache or assets");
            }	
            
            return bmp;
        }

        @Override
        protected void onPostExecute( Bitmap bitmap) {

            Logger log = new Logger("BitmapLoadTask", "onPostExecute");

            // Runs on the UI thread, so the view can be set here; it is skipped when no view was
            // given or the view has been collected.
            if (bitmap != null ) {
                MoCache.addBitmapToMemoryCache( appcode, name, bitmap);

                ImageView iview=null;
                if (imageViewReference != null) {
                    iview = imageViewReference.get();
                    if (iview != null) {
                        iview.setImageBitmap(bitmap);
                    }
                }
            }
            else {
            	log.warn( name+" not found");
            }
            
            mBitmap = bitmap;
            
        }
        
    	public Bitmap getBitmap()
    	{
    		return mBitmap;
    	}
    }

    /**
     * One queued download: mFQFN holds the qualified key passed to FileDownload as its source
     * name, mCFN the target cache path, and mScale defaults to 0 in the two-argument constructor.
     */
    class DownloadReq {
        String  mFQFN;
        String  mCFN;
        int		mScale;


        public DownloadReq( String fqfn, String cfn)
        {
            mFQFN = fqfn;
            mCFN = cfn;
            mScale  = 0;
        }

        public DownloadReq( String fqfn, String cfn, int scale)
        {
            mFQFN = fqfn;
            mCFN = cfn;
            mScale = scale;
        }


    }

    /**
     * Notify Cache that reply has been received
     *
     * @param mapkey
     */
    public void notifyReplyReceived(String mapkey)
    {

        Logger log = new Logger( mClass, "notifyReplyReceived");
        // Compares the reported name with mWaitRef under mWaitLock and clears it on a match, which
        // a waiter holding the same lock can observe.
        if (mWaitLock != null ) {
            synchronized ( mWaitLock ) {
                if ( (mWaitRef != null)  && mWaitRef.equals(mapkey)) {
                    Date curtime = new Date();

                    mWaitRef = null;

                }
            }
        }
    }

    /**
     * request load file to cache
     *
     * @param appcode
     * @param fqfn		fully qualified filename if used, plain filename if no subdirectories used
     * @param reload	if true, redownload file
     * @param size
     * @param id
     * @param act
     */
    public void loadToCache( String appcode, String fqfn, boolean reload, long size, String id, Callback act)
    {
        Logger log = new Logger( mClass, "loadToCache");
        mListener = act;

        String cfn = getFQCachePath( appcode, fqfn);

        boolean fexist = false;
        
        // Without reload the download is skipped when the cache path exists or when id names an
        // asset; with reload both checks are bypassed.
        if (reload == false) {
            if ( existInCache( cfn)) {
                fexist = true;
            }
            else if (id != null) {
            	if (existInAssets( id ) ){
            		fexist = true;	
            	}
            }
        }
        
        if (fexist == false ){
            // Prevents queueing the same path twice on this instance, which also blocks reload
            // requests for a path queued earlier.
            if (mRequestedSet.contains(cfn)) {
                log.info(cfn +" DL already requested");
                return;
            }
            else {
                mRequestedSet.add(cfn);
            }

            String key = CacheUtils.getFullyQualifiedKey( appcode, fqfn);

            // The entry pairs the qualified key as download source with cfn as target.
            DownloadReq req = new DownloadReq( key, cfn );
            mDownloadQueue.add( req);

            // Starts the request at once if a slot is free; otherwise it waits until eventReceived
            // polls again after a download ends.
            downloadPoll(appcode  );
        }
    }


    /**
     * request load file to cache as bitmap
     *
     * @param appcode
     * @param fqfn		fully qualified filename if used, plain filename if no subdirectories used
     * @param reload	if true, redownload file
     * @param size
     * @param id
     * @param act
     */
    public void loadBmpToCache(String appcode, String fqfn, boolean reload, long size, String id, Callback act, int bmscale )
    {
        // Same flow as loadToCache, except that bmscale is recorded in the request and the asset
        // hit and reload cases are logged.
        Logger log = new Logger( mClass, "loadBmpToCache");
        mListener = act;

        String cfn = getFQCachePath( appcode, fqfn);


        boolean fexist = false;
        
        if (reload == false) {
            if ( existInCache( cfn)) {
                fexist = true;
            }
            else if (id != null) {
            	if (existInAssets( id ) ){
            		log.info("File >"+id+"< in assets");
            		fexist = true;	
            	}
            }
        }
        else {
            log.warn("Overwrite cached >"+fqfn+"<, if any");
        }
        
        if (fexist == false ){
            if (mRequestedSet.contains(cfn)) {
                log.info(cfn +" DL already requested");
                return;
            }
            else {
                mRequestedSet.add(cfn);
            }

            String key = CacheUtils.getFullyQualifiedKey( appcode, fqfn);
            DownloadReq req = new DownloadReq( key,  cfn, bmscale  );
            mDownloadQueue.add( req);
            log.info("Add "+key+"> to queue at "+mDownloadQueue.size()+", inProcess "+mDownloadsInProcess.get());
            
            downloadPoll(appcode );
        }
    }
    
    
    /**
     * Start the next queued download, if fewer than two are in process
     *
     * @param appcode
     */
    private void downloadPoll(String appcode)
    {
        Logger log = new Logger( mClass, "downloadPoll");
        FileDownload down;

        // Starts at most one request per call, so each finished download frees one slot and starts
        // one successor. Example: with two counted, a new request only queues; when one reports
        // 100 the count drops to 1 and this call starts the queued one.
        if ((mDownloadsInProcess.get() < 2 ) && (mDownloadQueue.size() > 0)) {
            DownloadReq req = mDownloadQueue.poll();
            if (req != null) {
            	// Clearing gProgressActivity keeps queued downloads from sending progress to a
            	// screen opened for another request.
            	Dratavel.gProgressActivity = null;
            	down = new FileDownload();
                down.initialize( appcode, this, 10000000);

                try {
                    // Only key and target path are passed, without the in-progress path and param
                    // that requestFile supplies. The counter rises only if the start did not
                    // throw; a failed start leaves no slot taken, and the polled request is
                    // dropped.
                    down.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req.mFQFN, req.mCFN);
                    mDownloadsInProcess.incrementAndGet();
                }
                catch (Exception e) {
                    log.error("Exc : " +e.getMessage()+" >"+req.mFQFN+"<, >"+req.mCFN+"<");
                }

            }
        }
    }

    /**
     * load file content as UTF-8 string
     *
     * @param fn
     * @return
     */
    public String loadFile( String fn)
    {

        String res = null;
        Logger log = new Logger( mClass, "loadFile");
        InputStream is;
        StringBuilder total = null;
        // Reads fn as UTF-8 line by line, appending '\n' after each line, so "a\r\nb" returns
        // "a\nb\n" and an empty file returns "".
        File file = new File( fn );

        try {
            is = new FileInputStream(file);
            total = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = r.readLine();

            while (line != null) {
                total.append(line);
                total.append('\n');
                line = r.readLine();
            }
            is.close();
        }
        catch (Exception e) {
            log.error( "Exc: " + e.getMessage());
        }

        // total is null only when opening failed; a failure in the middle of reading returns the
        // lines read so far.
        if (total != null ) {
            res = total.toString();
        }
        else {
            log.warn("Null String");
        }
        return res;
    }


    boolean existInAssets( String fn)
    {
        boolean res = false;

        Logger log = new Logger(mClass, "existsInAssets");
        InputStream is;

    	
        // Without an AssetManager every asset counts as absent.
        if (hasAssetManager("existsInAssets")== false) {
        	return false;
        }
       

        // Presence is probed by opening the asset; an IOException means it is not there and is not
        // logged.
        try {
            is = mAssetManager.open(fn);
            res = true;
            is.close();
        }
        catch (IOException e) {
            // not in assets
        }
        catch (Exception e) {
            log.error( "Exc: " + e.getMessage());
        }
        return res;
    }
    /**
     * load file from assets
     *
     * @param filename
     * @return
     */
    String loadFileFromAssets( String filename)
    {

        String res = null;
        Logger log = new Logger( mClass, "loadFileFromAssets");
        InputStream is;
        StringBuilder total = null;

    	
        // Returns null without an AssetManager or when the asset cannot be opened; otherwise lines
        // are joined with '\n' as in loadFile.
        if (hasAssetManager("loadFileFromAssets")== false) {
        	return null;
        }
        
        try {
            is = mAssetManager.open(filename);
            total = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = r.readLine();

            while (line != null) {
                total.append(line);
                total.append('\n');
                line = r.readLine();
            }
            is.close();
        }
      	catch (Exception e) {
            log.warn( "LoadAssets Exc : " + e.getMessage());
        }

        if (total != null) {
            res = total.toString();
        }	
        return res;
    }

       /**
     * copy file from assets to cache
     *
     * @param filename
     * @return
     */
    String copyFileFromAssetsToCache(String appcode, String filename)
    {
        Logger log = new Logger( mClass, "copyFileFromAssetsToCache");
        // The path is built from StartActivity.gAppCode with first segment "assets", not from the
        // appcode argument. It is computed before the AssetManager check; null is returned when no
        // AssetManager is available or the copy fails.
        String cfn = CacheUtils.getCachePathname( StartActivity.gAppCode, filename, "assets", null);
        File cfnf = new File( cfn );
    	
           
        if (hasAssetManager("copyFileFromAssets")== false) {
        	return null;
        }  
        
        // Copies in 1 KB chunks; both streams close through try-with-resources, and any failure
        // returns null.
        try (InputStream in = mAssetManager.open(filename);
             OutputStream out = new FileOutputStream( cfnf )) {

            byte[] buffer = new byte[1024];
            int rsize;
            while ((rsize = in.read(buffer)) != -1) {
                out.write(buffer, 0, rsize);
            }

        }
        catch (Exception e) {
            log.warn( "CopyAssets Exc : " + e.getMessage() );
            return null;
        }

        return cfn;
    }


    /**
     * Lookup cached file and delete the file
     * @param	appcode
     * @param fn
     */
    public void deleteCachedFile( String appcode, String fn)
    {
        Logger log = new Logger( mClass, "deleteCachedFile");
        // The resolved path is passed to inCache, which accepts it as is when it starts with the
        // cache root; the delete result is only logged.
        String cfn = getFQCachePath( appcode, fn);

    	if ( inCache( appcode, cfn)) {
        
        	File f = new File(cfn);
        	if (f.exists()) {
        		log.info("Filename >"+fn+"<  in cache >"+cfn+"< DELETED: "+f.delete());
        	}
        }
    	else {
    		log.info("Filename >"+fn+"<  is not in cache ");
    	}	
        return;
    }
    
    /**
     * Get file content as string from preferred source, specifying search order between cache and assets
     *
     * @param	appcode
     * @param fn		name of the file to load
     * @param order	search order
     * @return
     */
    public String getFileAsString( String appcode, String fn, SearchOrder order)
    {
    	String str = null;
        Logger log = new Logger( mClass, "getFileAsStr");
    	String cfn;
    	
    	// LOADCACHEONLY returns the cached text or null and never falls back to assets.
    	if (order == SearchOrder.LOADCACHEONLY ) {
    		cfn = getFQCachePath( appcode, fn);
    		if ( inCache( appcode, cfn )) {
    			str = loadFile( cfn);
    		}	
    		return str;
    	}
    	else if (order == SearchOrder.CHECKCACHEFIRST) {
    		// CHECKCACHEFIRST falls back to assets on a miss; any other order goes straight to
    		// assets without looking at the cache.
    		cfn = getFQCachePath( appcode, fn);
    		if ( inCache( appcode, cfn) ) {
    			return loadFile( cfn);
    		}	
    		log.info("["+appcode+"] >"+cfn+" is NOT incache");
    	}
    
    	 // fn must not be null here. json/defaults.json is never read from assets, so for that
    	 // name only a cache hit can return text.
    	 if ( fn.equals("json/defaults.json")) {
        	log.warn("["+appcode+"] do not check assets for defaults.json");
        	return null;
     	}
    	// Asset names are used exactly as given in fn, without appcode.
    	str = loadFileFromAssets( fn);
    	if (str == null) {
    		log.warn(fn+" not in cache or assets");
    	}
       	return str;
    }
     
}
