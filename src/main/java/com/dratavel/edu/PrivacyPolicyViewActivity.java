/*
 * Privacy screen that styles its toolbar and three buttons from the shared App data in
 * StartActivity.gAD, then sends each button click to an action. The policy button opens a web page
 * in WebViewActivity. The show-data button builds parallel key and value lists and hands them to
 * InfoActivity. The delete button asks for confirmation, then clears server data, local files,
 * stored strings, cache entries and the database for the current App code. The server request
 * reports back through onRestapiResult, which closes the screen; onCancel, when used as a dialog
 * cancel listener, also signals StartActivity.workFinished and closes it.
 */
package com.dratavel.edu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Callback;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

// Privacy menu: view the privacy policy, show which data is stored, and delete the App's data
public class PrivacyPolicyViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback {
    /**
     * Tag passed to every Logger created in this class, paired with a per-method name.
     */
    private static final String mClass = "PMV";
    private static final int REQ_CALL_PERMS = 50;

    /**
     * Navbar background and text colours start as light grey and black in onCreate and are
     * replaced from gAD when App data exists.
     */
    private int mNavbarBG;
    private int mNavbarFG;
    private static int mBackground;
    private static int mRowBackground;
    /**
     * Parallel lists where entry n of mAboutKeys labels entry n of mAboutValues; being static,
     * they are shared by every instance and rebuilt on each clickShowData call.
     */
    static ArrayList<String> mAboutKeys;
    static ArrayList<String> mAboutValues;
    String mTitle;

    /**
     * Appends at the same index in both lists so they stay aligned; the value comes first in the
     * argument list and the key second.
     */
    private void add(String value, String key) {
        mAboutKeys.add(key);
        mAboutValues.add(value);
    }

    //----------------------------------------------------------------------------------------------------------------
    // Show What data is stored on the mobile, for the current dratavel App
    //----------------------------------------------------------------------------------------------------------------
    public void clickShowData(View v) {
        Logger logger = new Logger(mClass, "clickShowData");

        logger.info("Called");

        // New lists on every call, so repeated clicks do not add duplicate rows to those sent
        // earlier.
        mAboutKeys = new ArrayList<>();
        mAboutValues = new ArrayList<>();

        String desc = getString(R.string.usagedesc);

        // Keys G1 to G8 tag the eight usage descriptions in display order; for example the
        // notifications text sits at index 2 in both lists.
        add(getString(R.string.usagecategories), "G1");

        add(getString(R.string.usagedevice), "G2");

        add(getString(R.string.usagenotifications), "G3");

        add(getString(R.string.usageprofiledate), "G4");


        add(getString(R.string.usagelanguage), "G5");

        add(getString(R.string.usagecountry), "G6");

        add(getString(R.string.usagemetrics), "G7");

        add(getString(R.string.usageemail), "G8");

        // A separator key with a single-space value ends the list as its ninth row.
        add(" ", "----");

        // InfoActivity receives the title, the two lists under "keys" and "values", and the
        // introductory text under "desc".
        Intent i = new Intent();
        i.setClass(this, InfoActivity.class);
        i.putExtra("title", getString(R.string.Showyourdata));
        i.putStringArrayListExtra("keys", mAboutKeys);
        i.putStringArrayListExtra("values", mAboutValues);
        i.putExtra("desc", desc);
        startActivity(i);
    } // clickShowData

    // todo, support dark themes / mustn't assume white background (for the toolbar)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        // Tint the home (back) arrow with the navbar text colour
        try {
            // Integer.toHexString of an opaque ARGB colour gives eight digits, and substring(2)
            // drops the alpha pair: opaque black 0xFF000000 gives "ff000000", then "#000000",
            // which Color.parseColor accepts.
            String rgb = "#" + Integer.toHexString(mNavbarFG).substring(2);
            Context context = Utils.getContext();
            Drawable d = ContextCompat.getDrawable(context, R.drawable.nui_leftarrow);
            // SRC_ATOP keeps the arrow's shape and paints it in the navbar text colour.
            d.setColorFilter(Color.parseColor(rgb), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(d); // set a custom icon for the default home button
        }
        catch (Exception e) {
            // Any failure, such as a missing drawable or action bar, is only logged and the menu
            // is still created.
            logger.error("Exc; " + e.getMessage());
        } // try
        return true;
    } // onCreateOptionsMenu


    // ---------------------------------------------------------------------------------------------------------------
    // onCreate
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger logger = new Logger(mClass, "onCr");
        mNavbarBG = Color.LTGRAY;
        mNavbarFG = Color.BLACK;
        mBackground = Color.TRANSPARENT;
        mRowBackground = Color.WHITE;
        int strokeColour = Color.LTGRAY;

        // Now retrieve some details from the App Data (Navbar colour, theme etc)
        if (StartActivity.gAD != null) {
            // The outline colour below follows the navbar colour when App data exists, otherwise
            // it stays light grey.
            mNavbarBG = StartActivity.gAD.getNavBarColour();
            mNavbarFG = StartActivity.gAD.getNavBarTextColour();
            strokeColour = StartActivity.gAD.getNavBarColour();
            mRowBackground = StartActivity.gAD.getMenuButtonBackgroundColourInt();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacymenuview);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.privacymenuview);
        if (layout != null) {
            layout.setBackgroundColor (Color.WHITE); // todo: dark theme
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.pmv_toolbar);
        if (toolbar == null) {
            logger.error("Unable to retrieve toolbar");
        } else {
            // Clearing the translucent flag and enabling system bar backgrounds lets
            // setStatusBarColor take effect, so the status bar matches the toolbar.
            Window window = this.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(mNavbarBG);
            } // window

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            toolbar.setTitleTextColor(mNavbarFG);
            toolbar.setBackgroundColor(mNavbarBG);
            toolbar.setTitle(getString(R.string.privacy));
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            // Making the toolbar the support action bar lets onCreateOptionsMenu later replace its
            // home arrow through getSupportActionBar.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // The toolbar's navigation arrow goes through onBackPressed, the same path as the
            // system back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } // if we were able to find the toolbar


        // --------------------------------------------------------------------------------------------------------------
        // View Privacy Policy
        // --------------------------------------------------------------------------------------------------------------
        Button btn = null;
        // The cast below assumes the layout gives each button a GradientDrawable background; it is
        // recoloured white with a 5 px corner radius and a 1 px outline in the stroke colour.
        btn = (Button) findViewById(R.id.pmv_privacypolicy);
        if (btn != null) {
            btn.setTextColor (Color.BLACK);
            GradientDrawable shape = (GradientDrawable) btn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, strokeColour);
        } else logger.info("policyButton - not found");



        // --------------------------------------------------------------------------------------------------------------
        // Show Data Button
        // --------------------------------------------------------------------------------------------------------------
        btn = (Button) findViewById(R.id.pmv_showdata);
        if (btn != null) {
            btn.setTextColor (Color.BLACK);
            GradientDrawable shape = (GradientDrawable) btn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, strokeColour);
        } else logger.info("showButton - not found");

        // --------------------------------------------------------------------------------------------------------------
        // Clear Data Button
        // --------------------------------------------------------------------------------------------------------------
        btn = (Button) findViewById(R.id.pmv_cleardata);
        if (btn != null) {
            btn.setTextColor (Color.BLACK);
            GradientDrawable shape = (GradientDrawable) btn.getBackground();
            shape.setColor(Color.WHITE);
            shape.setCornerRadius(5);
            shape.setStroke(1, strokeColour);
        } else logger.info("ClearButton - not found");


        // The disclaimer text is replaced only when both App data and the label exist; otherwise
        // the layout's own text remains.
        TextView lbl; // let's set the Disclaimer
        lbl = (TextView) findViewById(R.id.pmv_lbl_disclaimer);
        if (StartActivity.gAD != null) {
            if (lbl != null) {
                String disclaimer = StartActivity.gAD.getDisclaimer();
                lbl.setText (disclaimer);
            }
        }
    } // onCreate

    //----------------------------------------------------------------------------------------------------------------
    // Click on Privacy Policy
    //----------------------------------------------------------------------------------------------------------------
    public void clickPrivacyPolicy(View v) {
        Logger logger = new Logger(mClass, "clickPrivacyPolicy");
        // The App's own policy page, else this fixed page.
        String uri = "https://docs.sampleorg.example/sample-privacy-policy.html";
        String name = "Sample Privacy Policy";
        // When gAD holds a non-empty policy address, it and the localised privacy title replace
        // the fixed page and name.
        if (StartActivity.gAD != null && !StrUtils.isEmpty(StartActivity.gAD.getPrivacyPolicy())) {
            uri = StartActivity.gAD.getPrivacyPolicy();
            name = getString(R.string.privacy);
        }
        showWebSite (uri, name);
    } // clickPrivacyPolicy


    //----------------------------------------------------------------------------------------------------------------
    // Opens the website in the WebViewActivity
    //----------------------------------------------------------------------------------------------------------------
    private void showWebSite(String uri, String name) {
        Logger logger = new Logger(mClass, "showWebsite");
        Intent i = new Intent();
        i.setClass (this, WebViewActivity.class);
        i.putExtra("uri", uri);
        i.putExtra("name", name);
        // The back flag is passed as the string "true" under the "enableback" key, not as a
        // boolean extra.
        i.putExtra("enableback", "true");
        logger.info("Called >" + uri +"<");
        startActivity(i);
    } // showWebSite

    private void clearServerData() {
        Logger logger = new Logger(mClass, "clearServerData");
        logger.info("called");
        // This activity is passed as the Callback, so the result arrives later in onRestapiResult.
        StartActivity.gRestapi.reqClearData(StartActivity.gAppCode, "LV.clearServerData", this);
    } // clearServerData

    //----------------------------------------------------------------------------------------------------------------
    // Clear data was clicked
    //----------------------------------------------------------------------------------------------------------------
    public void clickDeleteData(View v) {
        final Logger logger = new Logger(mClass, "clickDeleteData");
        String msg = getString (R.string.deletedatasummary);

        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        // The prefix is resolved before the dialog is built; a null prefix returns early, so no
        // dialog appears and nothing is deleted.
        final String prefix = StartActivity.getAppPrefix("PV.clickDeleteData", true);
        if (prefix == null) {
            logger.error ("No prefix");
            return;
        }

        builder.setTitle(getString (R.string.Deletedata));
        builder.setMessage (msg);
        // Every deletion step below runs in this click handler once the user confirms.
        builder.setPositiveButton(R.string.Deletedata, new DialogInterface.OnClickListener(){
            public void onClick (DialogInterface dialog, int which) {

                // The server request is sent first; its reply later closes this activity,
                // independent of the local steps that follow.
                clearServerData();

                // Remove all notifications for the current App
                CacheUtils.deleteNotifications (StartActivity.gAppCode, "privacy.deleteData");


                Persist.delete(StartActivity.gAppCode, "results.dat");

                // Delete the groups.ser and users.ser file
                Persist.delete(StartActivity.gAppCode, "groups.ser");
                Persist.delete(StartActivity.gAppCode, "users.ser");

                try {
                    // A failure to drop the App's send flag is logged, and the remaining deletions
                    // still run.
                    StartActivity.gSendEnabled.remove(StartActivity.gAppCode);
                } catch (Exception e) {
                    logger.error("SE Exc: >" + StartActivity.gAppCode + "< " + e.getMessage());
                }


                StartActivity.removeAppIcon(Utils.getContext(), StartActivity.gAppCode);

                StartActivity.deleteApp(StartActivity.gAppCode);

                // Most stored values are overwritten with a single space rather than removed.
                // dratavel_apiid is the exception and gets an empty string.
                Data.writeString("registerid", " ");
                Data.writeString("LastProfileResetDate", " ");

                Data.writeString("regemail", " ");
                Data.writeString("regfirstname", " ");
                Data.writeString("regsurname", " ");
                Data.writeString("regcontactno", " ");
                Data.writeString("registrationcode", " ");
                Data.writeString("desc", " ");
                Data.writeString("usercode", " ");
                Data.writeString("username", " ");
                logger.info("Clear License");
                Data.writeString("license", " ");
                Data.writeString("dratavel_apiid", "");

                // Docs links (so clear them)
                Data.writeString("docslogin", " ");
                Data.writeString("docsotk", " ");

                // Per-App values are blanked with a single space under the current App code,
                // matching the global strings above.
                StartActivity.setDataForAC (StartActivity.gAppCode, " ", "PRIVATEGRPS", "PRV.delete");
                StartActivity.setDataForAC (StartActivity.gAppCode, " ", "FID", "PRV.delete");
                StartActivity.setDataForAC (StartActivity.gAppCode, " ", "YEARTAGS", "PRV.delete");
                StartActivity.setDataForAC (StartActivity.gAppCode, " ", "autologin", "PRV.delete");


                Data.writeString("LastProfileResetDate", " ");
                Data.writeString("locale", " ");

                // For example, a prefix of "abc" clears cached content for "abc.dratavel.com".
                String dir = prefix + ".dratavel.com";
                logger.info("Clearing for >" + dir +"<");

                MoCache.getInstance().clearByContent(dir);
                // The App's models and files from any server are cached under names starting
                // with its code.
                MoCache.getInstance().clearByContent(StartActivity.gAppCode + "-");
                MoCache.getInstance().deleteCachedFile (StartActivity.gAppCode, "json/defaults.json");
                StartActivity.deleteApp (StartActivity.gAppCode);

                // The in-memory App data gets fixed push tint and navbar colours, and the selected
                // users and groups are dropped, so screens built afterwards do not show the
                // deleted App's choices.
                if (StartActivity.gAD != null) {
                    StartActivity.gAD.setPushTintColour("#000000");
                    StartActivity.gSelectedUsers = null;
                    StartActivity.gSelectedGroupNames = null;
                    StartActivity.gAD.setNavBarColour("#2c94c5");
                    StartActivity.gAD.setNavBarTextColour("#ffffff");
                }

                // Both the icon removal and this icon change are made before gAllowIconChange is
                // turned off.
                StartActivity.changeAppIcon(Utils.getContext(), false, StartActivity.gAppCode, "Priv.clickDelete");

                Data.writeString("currTheme", " ");
                // The hide-icon flag is stored as 1 and icon changes are disallowed for the rest
                // of the session.
                Data.writeInt ("dratavel_hideIcon", 1);
                StartActivity.gAllowIconChange = false;

                Data.writeString("dratavel_appcode", " ");
                // apps.ser is deleted with a null App code, unlike the per-App files earlier,
                // which use the current App code.
                Persist.delete(null, "apps.ser");

                // The database name is the build flavor returned by Dratavel.getFlavor.
                String db = Dratavel.getFlavor();
                logger.info("Deleting DB >" + db + "<");
                Data.deleteDB(db);

                // The full name is read before resetData runs and gAppCode is replaced, so the
                // message still names the deleted App; without App data it is empty.
                String fullname = StartActivity.gAD != null ? StartActivity.gAD.getFullname() : "";
                String txt = getString(R.string.datadeleted) + " " +
                        StrUtils.convertUTF8ToString(fullname +
                                ". Note that it may take up to 45 seconds for the App to be fully reset. \n\n");

                // Clear up any global variables that hang around
                StartActivity.resetData(false/*resetApiid*/, "PrivacyPolicy");
                StartActivity.gAppCode = "deleteApp"; // If this app can't be found then it probably means the App is defunct (the app icon has been deleted even)
                StartActivity.gApps = null;

                // The toast uses the activity as its context; the screen stays open until the
                // server reply finishes it.
                Toast.makeText(PrivacyPolicyViewActivity.this, txt, Toast.LENGTH_LONG).show();

            }
        });

        String txt = getString (R.string.cancel);
        // Cancel only logs; the dialog closes on its own and nothing is deleted.
        builder.setNegativeButton(txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger.info("Cancel clicked");
            }
        });

        builder.show();
    } // clickDeleteData( v )



    /* ============================================================
     * METHOD onBackPressed
     * ============================================================ */
    @Override
    public void onBackPressed() {
        // onBackClick and the toolbar arrow both end up here.
        super.onBackPressed();
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("finish activity");
        finish();

    }

    /* ============================================================
     * METHOD onResume
     * ============================================================ */
    @Override
    public void onResume() {
        super.onResume();

        // StartActivity.workFinished is called each time this screen resumes, including the first
        // time it is shown.
        StartActivity.workFinished();
    } // onResume

    /* ============================================================
     * METHOD onCancel
     * ============================================================ */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Signals that work has finished, then closes the screen.
        StartActivity.workFinished();
        finish();
    }

    /**
     * Layout click handler that behaves like the toolbar arrow and the system back key.
     */
    public void onBackClick(View v) {

        // This should have the same affect as if the Android 'back' key was pressed
        onBackPressed();
    } // onBackClick

    public void onMenuClick (View v) {
        Logger logger = new Logger(mClass, "onMenuClick");
    } // onMenuClick (v)

    /*-------------------------------------------------------------------------------------------------------------------
    Called from Restapi when a request to clear the server data has finished.
     -------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onRestapiResult(int reqCode, int resultCode, JSONObject jMsg) {

        // Any result code, success or failure, is only logged before the screen closes.
        Logger logger = new Logger(mClass, "onRestapiResult");
        logger.info("RequestCode  resultCode " + resultCode);

        finish();
    } // onRestapiResult


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Exceptions from the runtime memory queries are logged through DU.logExc and do not
        // propagate.
        try {
            final Runtime rt = Runtime.getRuntime();
            rt.freeMemory();
            rt.totalMemory();
        } catch (Exception e) {
            DU.logExc("Exc", e, 16);
        } // try
    } // onTrimMemory

    /**
     * The empty body means providers added through this three-argument form are not registered.
     */
    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {}

} // class PMV
