/*
 * Shows download progress for the current App. The constructor registers the instance in
 * Dratavel.gProgressActivity, and updates arrive through updateActivity. onCreate uses a cached
 * image as the bar background when available and greys the bar. A value of -1 or above 99 closes
 * the screen; other values update the bar and label; back cancels the download in
 * StartActivity.gCache before closing.
 */
package com.dratavel.edu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.DU;

public class ProgressActivity extends UpdatableActivity 
	{
    static final String mClass = "ProgressActivity";
	TextView mLabel;
	ProgressBar mBar;
	/**
	 * Holds the last value passed to setCurrentProgress; it starts at 1.
	 */
	int mStatus=1;
	 private Handler handler = new Handler();
	
	
	public ProgressActivity()
		{
		// The newest instance replaces any earlier one in Dratavel.gProgressActivity, so updates
		// reach the most recently created screen.
		Dratavel.gProgressActivity = this;
		} // constructor
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
		{
		Logger logger = new Logger(mClass, "onCreate");
		logger.info("Called");
														
		try 
			{
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.progress);

			this.mLabel = (TextView)findViewById(R.id.textView1);
			this.mBar = (ProgressBar) findViewById(R.id.progressBar1);

			mBar.setBackgroundResource (R.drawable.progress); // Non-animated progress bar

			// Let's try and change the background of the progress bar to show our image
			MoCache mo = MoCache.getInstance();
			// The App's cached image is requested at 150 by 150; if it is null, the drawable
			// resource set above stays as the background.
			Bitmap bm = mo.getBitmapFromCache(StartActivity.gAppCode,
					"commonfiles/progress.png", 150, 150, 1);
			if (bm != null) {
				Drawable background = new BitmapDrawable(getResources(), bm);
				this.mBar.setBackground(background); // Loaded Bitmap
				logger.info ("Loaded progress bM");
			} else {
				logger.warn ("Failed to load progress BM");
			}

			mBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			// A secondary progress of 100 fills the secondary track.
			mBar.setSecondaryProgress(100);
			} // try
			catch (Exception e) {
				logger.error("Exc: " + e.getMessage());
				DU.logExc("Exc", e, 16);
		}
    } // onCreate
    
    @Override
    public void onBackPressed()
    	{
    	super.onBackPressed();
    	Logger logger = new Logger(mClass, "onBackPressed");
		logger.info("called");
    	
		if (StartActivity.gCache != null)
			StartActivity.gCache.cancelDownload();
		
    	finish();
    	} // onBackPressed
    

    
    public void setCurrentProgress (int bar, String activity)
    	{
    	Logger logger = new Logger(mClass, "setCurrentProgress");

    	mStatus = bar;

		mBar.setProgress(mStatus);

    	// The label shows the same number as the bar, for example 42 becomes "42%".
    	mLabel.setText(mStatus+"%");

    	} // setCurrentProgress
    
	
	@Override
	public void updateActivity (int percent, String app) {
		Logger logger = new Logger (mClass, "updateActivity");
		// -1 reports a failed download and closes the screen without updating the bar.
		if (percent == -1) {
			logger.error ("Failed to retrieve >" + app + "<");
			finish();
			return;
		}
		if (percent > 99) {
			logger.info ("=== finished download ===");
			finish();
			return;
		}
		setCurrentProgress (percent, app);

	} // updateActivity

	} // progressActivity
