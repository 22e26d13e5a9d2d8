package com.dratavel.edu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.bumptech.glide.Glide;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Displays a navigable list of links for the current app
 */
public class ChoicesActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback, AdapterView.OnItemClickListener,
                                                                                                        NetworkController.ResultListener, com.dratavel.lib.restapi.Callback {
    /**
     * Shared cache singleton. While a file request is running it is also published as
     * StartActivity.gCache, and eventReceived clears that reference on completion.
     */
    static private MoCache     mCache = MoCache.getInstance();
	/**
	 * Levels above the one shown, newest on top. It is static and reassigned in each onCreate, so
	 * it holds only the latest instance's history.
	 */
	static private Stack<Vector<Link>> mStack; 
	ServicesAdapter   mAdapter;
	/**
	 * Level currently shown. It is static because ServicesAdapter, a static nested class, reads it
	 * for both its count and its rows.
	 */
	static private Vector<Link>  mCurrentLinks;
	String            mTitle;
	WebView           mDescWV;
	boolean           mShowFile;
	/**
	 * Optional PDF path or URL from the launching Intent; when it is set, onCreate opens it as
	 * soon as the list is built.
	 */
	String            mFilename;
	String            mFileBeingDownloaded;
	String            mDocTitle;
	private static final String   mClass             = "ChoicesActivity";
	/**
	 * Set only when a cached PDF is opened while offline.
	 */
	String                mSelectedItemTitle;
	
	/**
	 * Request code that ties the CALL_PHONE prompt raised in makeACall to its case in
	 * onRequestPermissionsResult.
	 */
	private static final int REQ_CALL_PERMS  = 50;
	/**
	 * Number to call once the call permission is granted
	 */
	String mPhoneNumber;
	
	/**
	 * Row colours read by the static ServicesAdapter. onCreate sets mBackground to transparent and
	 * uses it for odd rows, or for all rows; mRowBackground is used for even rows in the
	 * alternating style.
	 */
	static private int           mBackground;
	static private int           mRowBackground;
	
	
	/**
	 * Shows the website
	 * @param uri: the website
	 * @param name: Caption to use for the web site
	 */
	public void showWebsite(String uri, String name) {
		Logger logger = new Logger(mClass, "showWebsite");
		
		// Reports work in progress through StartActivity; onResume calls
		// StartActivity.workFinished to end it once this activity is in front again.
		StartActivity.working(this, "ChoiceActivity", this);
		
        Intent i = new Intent();
        i.setClass(this, WebViewActivity.class);
        i.putExtra("uri", uri);
        i.putExtra("name", name);
        
        logger.info("Called >" + uri + "<");
        startActivity(i); 
	}

	
	/**
	 * Response when a document download has progressed in the local cache
	 * The function shows the downloaded file if the status is > 99 (100)
	 * Shows error message if the status is negative
	 */
	@Override
    public void eventReceived(int completeness, String file, String title) {
	    Logger logger = new Logger(mClass, "eventReceived");
		
		// Only a completeness above 99 opens the document. Values from 0 to 99 are progress and
		// are ignored here, while negative values mean the fetch failed.
		if (completeness > 99) {
			logger.info(completeness + " >" + file + "< Title >" + title + "<");
			
			// The global cache reference is held only while a request runs, so it is dropped
			// before the viewer starts.
			StartActivity.gCache = null;
			try {
				// The file string from the cache becomes the Intent data URI for MuPDFActivity;
				// any exception is caught and logged, so the list stays up.
				Uri uri = Uri.parse(file);
				Intent intent = new Intent();
	            intent.setClass(this, MuPDFActivity.class);
	            if (title != null) {
	            	intent.putExtra("title", title);
	            }
	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setData(uri);
	            startActivity(intent);
			} catch (Exception e) {
				logger.error("Exc: " + e.getMessage() + " file >" + file + "<");
				DU.logExc("Exc", e, 16);
			}
		} else if (completeness < 0) {
			logger.warn("Failed to retrieve " + file + " completeness " + completeness);
			Toast.makeText(getApplicationContext(), getString(R.string.notavailable), Toast.LENGTH_LONG).show();
		} 
	}
	
	
	@Override
	public void onRequestPermissionsResult(int           requestCode,
	                                       @NonNull String[]      permissions,
	                                       @NonNull int[]         grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger logger = new Logger(mClass, "onRequestPermissionsResult");
		
		switch (requestCode) {
          case REQ_CALL_PERMS: {
	        // Even after a grant, the permission is checked again before dialling the number that
	        // makeACall stored in mPhoneNumber, because the number cannot travel through the
	        // permission request.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	          if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) 
	                                                                           == PackageManager.PERMISSION_GRANTED) {
                String url = "tel:" + mPhoneNumber;
			    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);
            } else {
        	    logger.error("Still no permission to call");
            }
	      } else {
          	Toast.makeText(getApplicationContext(), "The app does not have permission to make a call", Toast.LENGTH_LONG)
          	                                                                                                       .show();
          	logger.error("Permission was not granted");
          }
          return;
	    }
      }
    }

	
    /**
     * Issues a call request to the OS for the entered phone number
     * present the user with a permission pop up to make a call
     * @pre : requires application permission android.permission.CALL_PHONE
     * @param phoneNumber : phone number as text
     * @return 
     */
	private boolean makeACall(String phoneNumber) {
		Logger logger = new Logger(mClass, "makeACall");
		
		// Stored before any prompt, so onRequestPermissionsResult can dial it once the user
		// answers.
		mPhoneNumber   = phoneNumber;
		
		if (StartActivity.gAD != null) {
			logger.info("PhoneNo >" + StartActivity.gAD.getContactno() + "<");
		}
		if (mPhoneNumber != null) {
            // Without CALL_PHONE the user is prompted, and the call is placed later from
            // onRequestPermissionsResult; with it, the ACTION_CALL Intent dials at once. A null
            // number does nothing, and true is returned in every case.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
        	    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL_PERMS);
            } else {
            	String url = "tel:" + mPhoneNumber;
    			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
    			startActivity(intent);
            }
		}
		return true;
	}
	
	private boolean sendEmail(String eMailAddress) {
		Logger logger = new Logger(mClass, "sendEmail");
		
		logger.info("address >" + eMailAddress + "<");
		
	    // Builds an ACTION_SEND Intent of type message/rfc822 with the address as a one-element
	    // EXTRA_EMAIL array and shows it through a chooser; true is returned whatever happens.
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { eMailAddress });
	    emailIntent.setType("message/rfc822");
	    startActivity(Intent.createChooser(emailIntent, "Send email"));
	    
		return true;
	}
	

	/**
	 * Start another activity showing a progress symbol
	 */
	public void showProgress(String calledFrom) {
		
		// Puts ProgressActivity above this screen while a PDF that is not yet cached downloads.
		Intent i = new Intent();
        i.setClass(this, ProgressActivity.class);
        i.setAction("android.intent.action.VIEW");
        startActivity(i);
	}

    /**
     * Process clicking on a leaf node within the list of services offered by the current app
     * @param link the selected leaf
     */
	private void selectedLeafNode(Link link) {
		Logger logger = new Logger(mClass, "selectedLeafNode");
		
		logger.info("URL >" + link.mUrlString + "<");
		if (link != null && link.mUrlString != null) {
			if (link.mUrlString.equalsIgnoreCase("app://showlocation")) {
				logger.info("Show Location");
				locationActivity();
			} else if (link.mUrlString.equalsIgnoreCase("app://familydocs")) {
				logger.info("Family Docs");
			    familyDocsView();
			} else if (link.mUrlString.startsWith("app://map")) {
				String name    = null;
				String addr1   = null;
				String addr2   = null;
				String lat     = null;
				String lon     = null;
				String strParams = null;
				
				int idx = link.mUrlString.indexOf('=');
				if (idx != -1) {
				    strParams = link.mUrlString.substring(idx+1);
					String toks[] = strParams.split(",");
					if (toks.length == 5) {
						name  = toks[0];
						addr1 = toks[1];
						addr2 = toks[2];
						lat   = toks[3];
						lon   = toks[4];
						logger.info("Show map: name >" + name + "< addr1 >" + addr1 + "< addr2 >" + addr2 + "< lat >" + lat + "< lon >" + lon + "<");
					    mapActivity(name, addr1, addr2, lat, lon);
					} else {
						logger.error("undexpected no of map params " + toks.length + " expected 5");
					}
				} else {
					logger.error("Unable to parse any map details");
				}
			} else if (link.mUrlString.startsWith("app://gcal")) {
				logger.info("Show GCAL ");
				int idx = link.mUrlString.indexOf('=');
				if (idx != -1) {
					String  calId = link.mUrlString.substring(idx+1);
					logger.info("CalId >" + calId + "<");
					
					if (calId != null && !calId.trim().isEmpty()) {
						// The shown level is pushed before the calendar is requested.
						// onRestapiResult can then replace mCurrentLinks on success or pop this
						// entry on failure, and back returns here; meanwhile the list is redrawn
						// with the same level.
						mStack.push(mCurrentLinks);
						logger.info("Stack has " + mStack.size() + " after push prior to gcal");
								
						showHideDescription();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					    gCalView(calId);
					}
				} else {
					logger.error("Missing calId");
				}
			} else if (link.mUrlString.startsWith("app://call")) {
				int idx = link.mUrlString.indexOf('=');
				// With no '=', indexOf gives -1 and substring(0) passes the whole URL on as the
				// number; only a blank result is rejected.
				String no = link.mUrlString.substring(idx+1);
					
				logger.info("no >" + no + "<");
				
				if (no != null && !no.trim().isEmpty()) {
				    makeACall(no.trim());
				} else {
					logger.warn("Empty phone Number");
				}
			} else if (link.mUrlString.startsWith("app://email")) {
				int idx = link.mUrlString.indexOf('=');
				String email = link.mUrlString.substring(idx+1);
					
				logger.info("no >" + email + "<");
				
				if (email != null && !email.trim().isEmpty()) {
				    sendEmail(email.trim());
				} else {
					logger.warn("Empty email");
				}
			} else {
				// Other URLs depend on connectivity. Online, a PDF goes to the cache and anything
				// else opens in the web view; offline, only a PDF already in the cache can be
				// shown.
				boolean network = CheckNetworkState.isOnline(this);
				logger.info("network " + network);

				if (network) {
                    if (link.mUrlString.endsWith(".pdf")) {
    			    	mDocTitle = link.mName;
					    logger.info("HAS NETWORK and IS PDF >" + link.mUrlString + "< Title " + mDocTitle + "<");
						// The progress screen appears only when the file must be downloaded; for a
						// cached file, Dratavel.gProgressActivity is set to null instead.
						if (!mCache.inCache(StartActivity.gAppCode, link.mUrlString)) {
							showProgress("selectedLeafNode");
						} else {
							Dratavel.gProgressActivity = null;
						}
						StartActivity.gCache = mCache;
					    // The result arrives later through eventReceived, with this activity as
					    // listener; a false return means the request could not start and is
					    // reported as lost coverage.
					    boolean ok = StartActivity.gCache.requestFile(StartActivity.gAppCode, link.mUrlString, this, link.mSize, mDocTitle);
					    if (ok == false) {
						    logger.warn("Network coverage lost, failed to retrieve >" + link.mUrlString + "<");
						    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show(); 
					    }
				    } else {                
                        logger.info("WEBSITE >" + link.mUrlString + "<");
                        showWebsite(link.mUrlString, link.mName);
				    }
				} else {
					if (link.mUrlString.endsWith(".pdf") && mCache.inCache(StartActivity.gAppCode, link.mUrlString)) {
						StartActivity.gCache = mCache;
					    mSelectedItemTitle = link.mName;
					    mDocTitle          = link.mName;
					    logger.info("NO NETWORK,IS PDF >" + link.mUrlString + "< Title " + mDocTitle + "< CHECK CACHE");
					    boolean ok = StartActivity.gCache.requestFile(StartActivity.gAppCode, link.mUrlString, this, link.mSize, link.mName);
					    if (ok == false) {
						    logger.warn("Network coverage lost, failed to retrieve >" + link.mUrlString + "<");
						    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show(); 
					    }
					} else {
					    logger.warn("No network coverage to retrieve >" + link.mUrlString + "<");
					    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show(); 
					}
				}
			}
		} else {
			logger.error("Null Leaf String");
			return;
		}
	}

	/**
	 * Creates a new Vector of links as a subset of those passed in vecLinks
	 * a link is included in the new list based on the user type compared to the link user types
	 * @param  usertype is the current user type
	 * @param  vecLinks : list of links to scan
	 * @return filtered list of links
	 */
	private Vector<Link> filterLinks(int usertype, Vector<Link> vecLinks) {
		// A link with mUserTypes 0 is kept for every user. Otherwise both values are treated as
		// bit sets, and the link is kept when they share a bit. For example, usertype 4 keeps a
		// link with types 6 (4 & 6 = 4) and drops one with types 3 (4 & 3 = 0). A null list gives
		// an empty result, and the order of links is kept.
		Vector<Link> vecFiltered = new Vector<Link>();
		
		if (vecLinks != null) {
			  Link link = null;
			  for (int i=0;i<vecLinks.size();i++) {
				  link = vecLinks.elementAt(i);
				  if (link.mUserTypes == 0) 
					  vecFiltered.add(link);
				  else if ((link.mUserTypes & usertype) > 0) 
					  vecFiltered.add(link);
			  }
		}
		
		return vecFiltered;
	}


    /**
     * Show / Hide the html description taken from the first of the current links
     */
	private void showHideDescription() {
		Logger logger = new Logger(mClass, "showHideDesc");
		
		// Only the first link of the level supplies the description above the list; a null or
		// empty level leaves the web view as it was.
		if (mCurrentLinks == null) {
			logger.warn("mCurrentLinks is null");
			return;
		}
		if (mCurrentLinks.isEmpty() == true) {
			logger.warn("mCurrentLinks.size <  1");
			return;
		}
		
		Link firstlink   = mCurrentLinks.elementAt(0);
		
		if (firstlink != null && mDescWV != null) {
		  String strDesc = firstlink.getDescription();
		  // A blank description hides the web view with GONE, so it takes no space above the list.
		  if (strDesc != null && !strDesc.trim().isEmpty()) { 
			// The fragment is wrapped in a minimal HTML document and loaded as UTF-8. The
			// background is made transparent so the layout colour set in onCreate shows through.
			String strBody = "<html><body>" + strDesc + "</body></html>";
			mDescWV.loadData(strBody, "text/html; charset=utf-8", "utf-8");
			mDescWV.setBackgroundColor(Color.TRANSPARENT);
			mDescWV.setVisibility(View.VISIBLE);
	      } else {
	    	  mDescWV.setVisibility(View.GONE);
	      }
		} else {
			logger.warn("firstlink " + firstlink + " mDescWV " + mDescWV);
		}
	}

	/**
     * Tints the up arrow of the action bar with the nav bar text colour
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger logger = new Logger(mClass, "onCreateOptionsMenu");
		
		try {
			// Gray is used when no app description is loaded.
			int    textColour = Color.GRAY;
		    String strColour = "#"; 
		    if (StartActivity.gAD != null) {
		    	textColour = StartActivity.gAD.getNavBarTextColour();
		    } else {
		    	textColour = Color.GRAY;
		    }
		    
		    // toHexString of an ARGB int gives the alpha pair first, and substring(2) drops it.
		    // For Color.GRAY, 0xFF888888, the string ff888888 becomes #888888.
		    strColour += Integer.toHexString(textColour).substring(2);

		    Context 	context   =	Utils.getContext();
		    Drawable 	upArrow   = ContextCompat.getDrawable(context, R.drawable.nui_leftarrow);
	        // SRC_ATOP tints only the arrow's drawn pixels. Any exception is logged, and the
	        // default up indicator stays.
	        upArrow.setColorFilter(Color.parseColor(strColour), PorterDuff.Mode.SRC_ATOP);
		    getSupportActionBar().setHomeAsUpIndicator(upArrow);
		} catch(Exception e) {
			logger.error("Exc; " + e.getMessage());	
		}
		
		return true;
	}

	
	/**
	 * OnCreate
	 * @Desc:  Shows the list of links from StartActivity.gCurrentChoicesList and opens a passed in file directly
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Logger logger = new Logger(mClass, "onCreate");
        
        mShowFile = false;
        
        // gShowChoiceStyle 1 selects the choicestyle1 screen layout; the same flag also picks the
        // row layout in ServicesAdapter.
        if (StartActivity.gShowChoiceStyle == 1) {
        	logger.info("USING choicestyle1.xml");
            setContentView(R.layout.choicestyle1);
        } else {
        	logger.info("USING services.xml");
            setContentView(R.layout.services);
      	}

        RelativeLayout RLLayout = findViewById(R.id.se_details);
        int black = 0;
        int white = Color.WHITE;
        // Fallbacks used when no app description is loaded: a white screen and rows, a gray bar
        // and black bar text.
        int ChoiceViewBG = white;
        mRowBackground = white;
        int NavBar     = Color.GRAY;       // default as fallback
        int NavBarText = Color.BLACK; // default as fallback
		if (StartActivity.gAD != null) {
			ChoiceViewBG = StartActivity.gAD.getChoiceViewBackgroundColour();
			// A background value of 0 from the app description is replaced by white.
			if (black == ChoiceViewBG) {
				logger.warn("Black, so Defaulting ChoiceViewBG to white");
				ChoiceViewBG = white;
			} else {}
			
			mRowBackground = StartActivity.gAD.getMenuButtonBackgroundColourInt();
			NavBar     = StartActivity.gAD.getNavBarColour();
			NavBarText = StartActivity.gAD.getNavBarTextColour();
		} else {}
		
		if (null != RLLayout) {
		    RLLayout.setBackgroundColor(ChoiceViewBG);
		} else {}
		// mBackground is static and read by the adapter, so it is set here before any row is
		// drawn.
		mBackground = Color.TRANSPARENT;
        
        // A fresh launch reads the title and filename from the Intent extras. A recreation reads
        // the pair stored by onSaveInstanceState, so a named file is requested again after
        // recreation.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mTitle = null;
            } else {
                mTitle = extras.getString("title");
                mFilename = extras.getString("filename");
            }
        } else {
            mTitle = (String) savedInstanceState.getSerializable("title");
            mFilename = (String) savedInstanceState.getSerializable("filename");
        }


        Toolbar toolbar = findViewById(R.id.choicetoolbar);
        if (null != toolbar) {
            Window window = getWindow();
            if (null != window) {
                // The status bar takes the nav bar colour. Translucency is cleared and system bar
                // backgrounds are enabled so that setStatusBarColor takes effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(NavBar);
            } else {}
        	StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
        	toolbar.setTitleTextColor(NavBarText);
        	toolbar.setBackgroundColor(NavBar);
        	toolbar.setTitle(mTitle);
        	StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
        	setSupportActionBar(toolbar);
        	if (null != getSupportActionBar()) {
        		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        		getSupportActionBar().setDisplayShowHomeEnabled(true);
        	} else {}
        	
        	// Both the toolbar arrow and system back go through onBackPressed, so either one
        	// climbs a level before it leaves the screen.
        	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChoicesActivity.this.onBackPressed();
				}
			});
        } else {
        	logger.error("Unable to retrieve choicetoolbar");
        }
        
        // Each creation starts with no parent levels, so back from the top level leaves the
        // activity.
        mStack = new Stack<Vector<Link>>();

        mDescWV = findViewById(R.id.servicesDesc);
	    if (mDescWV != null) {
		   mDescWV.setBackgroundColor(ChoiceViewBG);
	    }
        mFileBeingDownloaded = null;
        
        // The level shown is the global list object itself, not a copy.
        mCurrentLinks = StartActivity.gCurrentChoicesList;
        if (mCurrentLinks != null) {

        	showHideDescription();
        	
    	    ListView lv = (ListView) findViewById(R.id.servicesList);
    	    
    	    if (lv == null) {
    		  logger.error("lv is null");
    	  	  return;
    	    } else { }
    	    
    	    mAdapter = new ServicesAdapter(this, android.R.layout.simple_expandable_list_item_1);
    	    
    	    // A visible separator is a 2 pixel gray line; without one, rows are spaced by a 10
    	    // pixel transparent divider.
    	    if (StartActivity.gShowChoiceSeparatorLine) {
    	    	lv.setDivider(new ColorDrawable(Color.GRAY));
    	    	lv.setDividerHeight(2);
    	    } else {
    	    	lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
    	    	lv.setDividerHeight(10);
    	    }
    	    
            // Assign adapter to ListView
    	    lv.setAdapter(mAdapter);
    	    
            // ListView Item Click Listener
    	    lv.setOnItemClickListener(this);
            
		    
		    logger.info("Title >" + mTitle + "< Filename >" + mFilename + "<");
		    // A filename from the Intent is opened right after the list is built. A PDF is
		    // requested from the cache, with the progress screen only when it is uncached and the
		    // device is online; anything else opens as a website.
		    if (mFilename != null && !mFilename.trim().isEmpty()) {
			    boolean network = CheckNetworkState.isOnline(this);
			    
			    logger.info("network " + network);
			    
			    if (mFilename.endsWith(".pdf")) {
		    	    logger.info("IS PDF >" + mFilename + "<");
					if (!mCache.inCache(StartActivity.gAppCode, mFilename) && network) {
						showProgress("onCreate");
					} else {
						Dratavel.gProgressActivity = null;
					}
					StartActivity.gCache = mCache;
				    // Marks this launch as file-only, so onResume finishes the activity.
				    mShowFile = true;
				    // requestFile is called here whether or not the device is online, with a fixed
				    // size in place of a Link's mSize; a false return is reported as no network.
				    boolean ok = StartActivity.gCache.requestFile(StartActivity.gAppCode, mFilename, this, 82000L, mTitle);
				    if (ok == false) {
					    logger.warn("Network coverage lost, failed to retrieve >" + mFilename + "<");
					    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show(); 
				    }
			    } else {
			    	logger.info("WEBSITE >" + mFilename + "<");
			    	showWebsite(mFilename, mTitle);
			    }
		    }
        } else {
		    logger.error("Null choices");
		    // Without a list there is nothing to show, so the activity closes at once.
		    finish();
        }
   	}

	/**
	 * Keeps the title and file name that onCreate reads back when the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("title", mTitle);
		outState.putSerializable("filename", mFilename);
	}

	/**
	 * Pop the stack to retrieve the callers level and process that
	 * When no stack presented - as in first level - finish, because we can get no further back, so the user may as well exit
	 * @caller: user operation - back button
	 */
	@Override
	public void onBackPressed() {
		
		Logger logger = new Logger(mClass, "onBackPressed");
		logger.info("Stack has " + mStack.size());
		
		// Back on a sub-level restores the parent and redraws the list; the default back, which
		// closes the screen, runs only at the top level.
		if (mStack != null && !mStack.isEmpty()) {
			mCurrentLinks = mStack.pop();
			if (mCurrentLinks != null) {
			  showHideDescription();			  
			  mAdapter.notifyDataSetChanged();
			} else { }
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Issue a request to launch a calendar view on the calId
	 * @param calId (Google calendar id)
	 */
	private void gCalView(String calId) {
		Logger logger = new Logger(mClass, "gCalView");

		// The calendar's events come back in onRestapiResult on this activity.
		if (calId != null && !calId.trim().isEmpty()) {
		    StartActivity.gRestapi.reqGCal(calId, "CV.gCalView", this);
		} else {
			logger.warn("empty gcal id");
		}
	}

	@Override
	/**
	 * Shows a calendar's events (request 19) as a level; back returns to the one pushed before
	 */
	public void onRestapiResult(int RequestCode, int resultCode, JSONObject jsonResponse) {
		Logger logger = new Logger(mClass, "onRestapiResult");
		
		logger.info("RequestCode " + RequestCode + " resultCode " + resultCode);
		// Code 19 with a body replaces the level with the links that Model.linksOf builds from it.
		// Code 19 without a body pops the entry that selectedLeafNode pushed; that entry still
		// matches mCurrentLinks, which was not changed. Other codes are only logged.
		if (RequestCode == 19 && jsonResponse != null) {
			mCurrentLinks = Model.getInstance().linksOf(jsonResponse);
			showHideDescription();
			mAdapter.notifyDataSetChanged();
		} else if (RequestCode == 19) {
			mStack.pop();
			Toast.makeText(getApplicationContext(), getString(R.string.notavailable), Toast.LENGTH_LONG).show();
		}

	} // End of onRestapiResult


	/**
	 * Handles the result of a network request
	 */
	@Override
	public void onResult(int       reqCode, 
						 boolean   success,
			             JSONObject json,
			             VolleyError error, 
			             ProgressDialog progressDialog) {
		
		Logger logger     = new Logger(mClass, "onResult");
		
		logger.info("-----------------------------------------");
		
		String strJson = null;
		if (json != null) {
			strJson = json.toString();
		}
		
		if (success) {
			logger.info("ReqCode " + reqCode + " success " + success
					                                 + " json >" + strJson + "<");
		} else {
			// statusCode stays 0 when the error carries no HTTP response, so only a real 401 takes
			// the early branch.
			int statusCode = 0;
	        if(error!=null && error.networkResponse != null) {
	                statusCode = error.networkResponse.statusCode;
	        }
	        
	        // A 401 dismisses the dialog itself and returns. Any other failure shows the login
	        // message and falls through to the shared dismiss below.
	        if (statusCode == 401)  {
    	        logger.error("StatusCode " + statusCode + " Password incorrect");
		        Toast.makeText(this, "No permission to view.", Toast.LENGTH_LONG).show();
		        if (progressDialog != null && progressDialog.isShowing()) {
		          progressDialog.dismiss();
			    }
		        return;
		    }
	        
	        logger.error("Error for ReqCode " + reqCode + " success " + success + " json >" + strJson + "< ");
	        
	        Toast.makeText(this, "Unrecognised or disabled login / Password, please correct and try again", Toast.LENGTH_LONG).show();
		}
	
		if (progressDialog != null && progressDialog.isShowing()) {
		    progressDialog.dismiss();
		}
	} // End of onResult
	

	@Override
	public void onResume() {
		super.onResume();

		// Ends the working indicator started in showWebsite when this screen returns to the front.
		StartActivity.workFinished();

		// Redraws the rows in case the shared level changed while another screen was in front.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		// onResume follows onCreate, so an activity launched with a filename finishes on its first
		// resume, right after it starts the file request, and does not stay behind the file.
		if (mShowFile) {
			finish();
		}
    }  
	
	@Override
	/**
	 * Cancel listener (touch the dialog outside dialog)
	 */
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog ends the working indicator and also closes this screen.
		StartActivity.workFinished();
		
		finish();
	}
	

	public void onBackClick(View v) {
		 
		onBackPressed();
	}	
	
	
	public void onMenuClick(View v) { }


	/**
	 * A link has been clicked
	 * A link holding sub links opens that level, pushing the current level on the stack
	 * Otherwise the link is opened as a leaf, or as a note when it only holds text
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Logger logger = new Logger(mClass, "onItemClicked");
		
		// A non-null mLinks makes the row a folder even when it is empty. The level is still
		// pushed and entered, and an empty one shows the noitems toast, with back returning to the
		// parent.
		Vector<Link> newLinks = mCurrentLinks.elementAt(position).mLinks;
		if (newLinks != null) {
			mStack.push(mCurrentLinks);
			logger.info("Stack has " + mStack.size() + " after push");
			
			mCurrentLinks = newLinks;
			if (mCurrentLinks == null || mCurrentLinks.isEmpty()) {
				logger.warn("No items in current folder >" + mTitle + "<");
				Toast.makeText(getApplicationContext(), R.string.noitems, Toast.LENGTH_LONG).show();
			} else {
				
			}

			showHideDescription();			
			mAdapter.notifyDataSetChanged();
		} else {
			// Here the order decides: a link whose isLeaf is true only logs, one with a URL goes
			// to selectedLeafNode, one with only text opens as a note, and one with neither shows
			// a message.
			Link link = mCurrentLinks.elementAt(position);
			if (link == null) {
				logger.error("Current link is null");
			} else if (link.isLeaf()) {
				logger.info("isLeaf");
			} else if (link.mUrlString != null) {
				selectedLeafNode(link);
			} else if (link.mText != null) {
				noteView(link.getText(), link.mName);
			} else {
				Toast.makeText(getApplicationContext(), "Missing Document Link", Toast.LENGTH_LONG).show();
				logger.error("Url is null for >" + link.mName + "<");
			}
		}
	}
	
	

    /**
     * Creates an Intent for the NoteviewActivity
     * @param: text to display in this intent
     */
	public void noteView(String Text, String title) {
		
		Logger logger = new Logger(mClass, "urlView");
		
		try {
            Intent i = new Intent();
            i.setClass(this, NoteviewActivity.class);
            // A null text is replaced by a fixed message; a null title is still put as the extra
            // and only logged.
            if (Text != null) {
                i.putExtra("uri", Text);
            } else {
                i.putExtra("uri", "note content is unavailable");
                logger.error("Text is null");
            }
            if (title != null) {
                i.putExtra("name", title);
            } else {
                i.putExtra("name", title);
                logger.error("Title is null");
            }
            
            startActivity(i);
		} catch (Exception e) {
			logger.error("Exc: " + e.getMessage());
		}
	}
	    
	
	
	/**
	 * Create an Intent for the ResultMapView
	 */
	public void locationActivity() { 
		// Without an app description the single ContactDetails stays unfilled, but the map still
		// opens.
		ContactDetails cd = new ContactDetails();
		if (StartActivity.gAD != null) {
			cd.setAddress(StartActivity.gAD.getAppAddress1());
			cd.setCity(StartActivity.gAD.getAppAddress2());
			cd.setCompany(StartActivity.gAD.getFullname());
		}
	    
    	ArrayList<ContactDetails> list = new ArrayList<ContactDetails>();
    	list.add(cd);
    	// The one-element list travels through the static setter, not the Intent, and is set
    	// before the activity starts.
    	ResultMapViewActivity.setResultList(list);
    	
    	Intent i = new Intent();
        i.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(i);		
	}
	
	/**
	 * Create an Intent for the ResultMapView for a map link
	 */
	public void mapActivity(String  aName,
			                String  addr1, 
			                String  addr2, 
			                String  lat, 
			                String  lon) { 
		// Latitude and longitude are passed on unchecked, as the strings split from the link.
		ContactDetails cd = new ContactDetails();
		cd.setAddress(addr1);
		cd.setCity(addr2);
		cd.setLatitude(lat);
		cd.setLongitude(lon);
		cd.setCompany(aName);
	
	    
    	ArrayList<ContactDetails> list = new ArrayList<ContactDetails>();
    	list.add(cd);
    	ResultMapViewActivity.setResultList(list);
    	
    	Intent i = new Intent();
        i.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(i);		
	}
	
	/**
	 * Create an Intent for a viewer of FamilyDocs
	 */
	public void familyDocsView() {
		
		Logger logger = new Logger(mClass, "familyDocsView");
		logger.info("called");

        Intent i = new Intent();
        // Starts DocsLoginActivity with no extras.
        i.setClass(this, DocsLoginActivity.class);
        startActivity(i);
	}
	
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
       
     try {
    	 
	    Runtime info = Runtime.getRuntime();
	    
	    info.freeMemory();
	    info.totalMemory(); 
	 	
      } catch (Exception e) {
    	DU.logExc("Exc", e, 16);
      }
    }

    /**
     * Menu providers are not registered for this activity
     */
    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) { }
	
	/**
	 * List adapter over the current links
	 */
	private static class ServicesAdapter extends BaseAdapter {
	    Context mContext;
	    private LayoutInflater  mInflater;
		
		/**
		 * Holds the elements of a single row in expanded list
		 */
		static class ViewHolder {
			ImageView   icon;
			TextView    name;
			TextView    date;
			ImageView   typeIndicator;
			/**
			 * Records whether this row was inflated from the calendar layout, so getView reuses a
			 * view only for a link of the same kind.
			 */
			boolean     showingCal;
		}
		
		public ServicesAdapter(Context context, int id) {
			  mContext = context;
		      mInflater = LayoutInflater.from(context);
		}

	    @Override
	    public int getCount() {
	  	   // The count follows the static mCurrentLinks, so it changes as soon as the activity
	  	   // assigns a new level; notifyDataSetChanged must follow each change.
	  	   int count = 0;
		   if (mCurrentLinks != null) {
			   count = mCurrentLinks.size();
		   } else { }
		   
		   return count;
	    }

	    @Override
	    public long getItemId(int position) {
	    	return position;
	    }

	    @Override
	    public Object getItem(int position) {
	    	// Returns the position itself rather than a Link; onItemClick reads mCurrentLinks by
	    	// position instead.
	    	return position;
	    }
	    

	    /**
	     * Implements a ViewHolder pattern
	     * The convertView is only reused when it shows the same kind of row (calendar or not),
	     * otherwise a new row is inflated
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
    	  ViewHolder holder;

	      Logger logger = new Logger("Choices", "getView");

	      Link link = null;
	      
	      int noOfLinks = 0;
	      if (mCurrentLinks != null) {
	    	  noOfLinks = mCurrentLinks.size();
	      } else { }
	      
	      // A position outside the current level returns the recycled view unchanged, and that
	      // view can be null.
	      if (position < 0 || position >= noOfLinks) {
	    	  logger.error("Unexpected position " + position + " noOfLinks " + noOfLinks);
	    	  return convertView;
	      }
	      
	      link = mCurrentLinks.elementAt(position);
	      
		  String name    = link.mName;
	      
	      // The icon URL comes from the link's relative icon name; calendar rows show that same
	      // field as date text instead.
	      String sUrl = StartActivity.prepIconName(link.mRelativeIconName);
		  
	      boolean existing = false;

	      /* Check if the existing row matches the calendar kind of this link */
    	  if (null != convertView) {
    		  holder         = (ViewHolder) convertView.getTag();
    		  boolean isCal  = link.isCalendar();
    		  if (isCal) {
    			  if (holder.showingCal) {
    				  existing = true;
    			  } else { }
    		  } else if (!holder.showingCal) {
    			  existing = true;
    		  } else { }
    	  } else { }
		
    	  // 24 is the style used when no app description is loaded. Styles 1 and 2 use lv_content,
    	  // the Lato typeface and row colours, and styles 1 to 3 allow icon tinting.
    	  int AppStyle = 24;
    	  if (StartActivity.gAD != null) {
    		  AppStyle = StartActivity.gAD.getAppStyle();
    	  } else { }
    	  
    	  // Calendar rows use cal_choicestyle. Other rows use lv_content for AppStyle 1 or 2, or
    	  // otherwise lv_choicestyle1 or lv_choicestyle0 according to gShowChoiceStyle.
    	  if (!existing) { /* Inflate */
    		  if (link.isCalendar()) {
    			  convertView = mInflater.inflate(R.layout.cal_choicestyle, null);
    		  } else {
    			  if (AppStyle == 1 || AppStyle == 2) {
    			     convertView = mInflater.inflate(R.layout.lv_content, null);
    			  } else {
    				 if (StartActivity.gShowChoiceStyle == 1) {
    					 convertView = mInflater.inflate(R.layout.lv_choicestyle1, null); 
    				 } else {
    					 convertView = mInflater.inflate(R.layout.lv_choicestyle0, null); 
      			     }
    			  }
    		  }
		
    		  holder         = new ViewHolder();
    		  holder.name    = (TextView) convertView.findViewById(R.id.lv_serviceName);
    		  if (link.isCalendar()) {
    			  holder.showingCal = true;
    		  } else {
    			  holder.showingCal = false;
    		  }
    		  if (AppStyle == 1 || AppStyle == 2) {
    		    holder.name.setTypeface(StartActivity.gLato);
    		  } else {}
    		  // Child views are made unfocusable so the row as a whole keeps receiving ListView
    		  // item clicks.
    		  holder.name.setFocusable(false); 
    		  holder.name.setFocusableInTouchMode(false); 
        	  if (link.isCalendar()) {
        		  holder.icon = null;
        		  holder.date = (TextView) convertView.findViewById(R.id.iv_date);
        		  if (holder.date == null) {
        			  logger.error("Failed to set date holder for calendar");
        		  } else {
        		      holder.date.setTypeface(StartActivity.gLato);
        		  }
        	  } else {
    		      holder.icon    = (ImageView) convertView.findViewById(R.id.iv_icon);  
    		      holder.icon.setFocusable(false);
    		      holder.icon.setFocusableInTouchMode(false);
        	  }
    		  TextView lblArrow = (TextView) convertView.findViewById(R.id.lbl_arrow);  
    		  if (lblArrow != null) {
    		      lblArrow.setFocusable(false);
    		      lblArrow.setFocusableInTouchMode(false);
    		  } else {}
    		  holder.typeIndicator = (ImageView) convertView.findViewById(R.id.type_indicator);
    		  if (lblArrow != null) {
    		      lblArrow.setVisibility(View.INVISIBLE);
    		  } else {}
    		  convertView.setTag(holder);
    	  } else {/* Its already inflated so just refill */
    		  // On reuse the icon or date view is looked up again for this link; a calendar row
    		  // sets its icon to null.
    		  holder = (ViewHolder) convertView.getTag();
    		  if (link.isCalendar()) {
        		  holder.icon = null;
        		  holder.date = (TextView) convertView.findViewById(R.id.iv_date);
        		  if (holder.date == null) {
        			  logger.error("Failed to set date holder for calendar");
        		  } else {
        		      holder.date.setTypeface(StartActivity.gLato);
        		  }
        	  } else {
          		  holder.icon       = (ImageView) convertView.findViewById(R.id.iv_icon);
        		  if (holder.icon != null) {
        			  holder.icon.setFocusable(false); 
           		      holder.icon.setFocusableInTouchMode(false);
        		  } else {}
        	  }
    	  }
    	  if (AppStyle == 1 || AppStyle == 2) {
			 if (StartActivity.gShowChoiceStyle == 1) {
				// In the alternating style, position 0 takes mRowBackground, position 1 takes
				// mBackground (transparent), position 2 takes mRowBackground again, and so on.
				if (position % 2 == 0) {
			      convertView.setBackgroundColor(mRowBackground);
				} else {
				  convertView.setBackgroundColor(mBackground);
				}
			 } else {
    		   convertView.setBackgroundColor(mBackground);
			 }
    	  } else {}
		
    	  // Names pass through StrUtils.convertUTF8ToString before display.
    	  holder.name.setText(StrUtils.convertUTF8ToString(name));
    	  StartActivity.setDefaultFont(holder.name);
		
    	  // The checks run in order and the first match wins: note text beats sub-links, and
    	  // sub-links beat URL schemes. For example, a link with both text and sub-links shows the
    	  // note indicator. These tests read mRelativeUrlString, while clicks route on mUrlString.
    	  if (holder.typeIndicator != null) {
		    if (link.isCalendar()) {
      		   holder.typeIndicator.setImageResource(android.R.color.transparent); 
		    } else {
		      if (link.getText() != null && !link.getText().isEmpty()) {
		    	  holder.typeIndicator.setImageResource(R.drawable.ind_note); 
			  } else if (link.mLinks != null && !link.mLinks.isEmpty()) {
      		    holder.typeIndicator.setImageResource(R.drawable.nui_folderindicator);       
			  } else if (link.mRelativeUrlString.startsWith("http")) {
      		    holder.typeIndicator.setImageResource(R.drawable.nui_linkindicator);       
			  } else if (link.mRelativeUrlString.startsWith("app://familydocs")) {
			    holder.typeIndicator.setImageResource(R.drawable.ind_note); 
	          } else if (link.mRelativeUrlString.startsWith("app://call")) {
			    holder.typeIndicator.setImageResource(R.drawable.ind_phone); 
	          } else if (link.mRelativeUrlString.startsWith("app://email")) {
			    holder.typeIndicator.setImageResource(R.drawable.ind_email); 
	          } else if (link.mRelativeUrlString.startsWith("app://map")) {
			    holder.typeIndicator.setImageResource(R.drawable.ind_map); 
	          } else if (link.mRelativeUrlString.startsWith("app://showlocation")) {
			    holder.typeIndicator.setImageResource(R.drawable.ind_map);
	          } else if (link.isLeaf()) {
		    	holder.typeIndicator.setImageResource(android.R.color.transparent);
		      } else {		    	  
    		    holder.typeIndicator.setImageResource(R.drawable.nui_documentindicator);       
		      }
		    }
    	  } else {}
		
    	  if (link.isCalendar()) {
    		  if (holder.date != null) {
    		      holder.date.setText(link.mRelativeIconName);
    		  } else {
    			  logger.error("Calendar but date field not available");
    		  }
          } else {
		    // With an icon name, AppStyle 1 to 3 tint the icon with the nav bar colour when
		    // gEnableChoiceTinting is set and otherwise clear the filter. Glide then loads the URL
		    // with a downloading placeholder; without an icon name the image is cleared.
		    if (link.mRelativeIconName != null && !link.mRelativeIconName.isEmpty()) {
			  if (AppStyle == 1 || AppStyle == 2 || AppStyle == 3) {
			    if (StartActivity.gEnableChoiceTinting && StartActivity.gAD != null) {
				   holder.icon.setColorFilter(StartActivity.gAD.getNavBarColour());
			    } else {
				  if (holder.icon != null) {
			        holder.icon.setColorFilter(null);  
				  } else {}
			    }
			  } else { }
		      Glide.with(mContext).load(sUrl).placeholder(R.drawable.downloading).into(holder.icon);
		    } else {
			  holder.icon.setImageDrawable(null);
		    }
          }
    	  return convertView;
	    }
	}
	
}
