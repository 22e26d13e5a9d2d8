/*
 * Lets the user enter a one-time key for the stored login; DocsLoginActivity opens this screen
 * when its login check returns 401. onCreate styles the toolbar and shows "Login: <stored
 * docslogin>" in a text view. Both the continue button and the save menu item run checkOTK, which
 * strips that prompt, checks both fields, prefixes "v2-" to the login, stores the key and sends a
 * GET with a Basic auth header. In onResult, success opens DocsResetPasswordActivity and finishes
 * with RESULT_OK; failure shows a snackbar that stays until dismissed. The category and login type
 * received from DocsLoginActivity are only passed on to the reset screen.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocsOTKActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private  final String mClass = "DocsOTKActivity";
    /**
     * Read from the intent in onCreate and used only as extras for DocsResetPasswordActivity.
     */
    private int mLoginType;
    /**
     * mNavbarFG is also used in onCreateOptionsMenu to tint the up arrow.
     */
    private int mNavbarFG, mNavbarBG;
    private String  mCatCodeFromProfile;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        mNavbarBG = Color.LTGRAY;
        mNavbarFG = Color.BLACK;
        if ( StartActivity.gAD != null ) {
            mNavbarBG = StartActivity.gAD.getNavBarColour();
            mNavbarFG = StartActivity.gAD.getNavBarTextColour();
        }

        setContentView(R.layout.docotkview);

        Intent intent = getIntent();
        if ( intent != null ) {
            // Missing extras leave the login type at VIEWDOCS and the category at null.
            mLoginType = intent.getIntExtra("logintype",DocsLoginActivity.LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = intent.getStringExtra("cat");
        }
        else {
            mCatCodeFromProfile = null;
            mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
        }


        Toolbar tb = findViewById(R.id.do_toolbar);
        if ( tb != null ) {
            Window window = this.getWindow();
            if (window != null) {
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                //noinspection deprecation
                window.setStatusBarColor(mNavbarBG);
            }

            //noinspection deprecation
            tb.setTitleTextColor(mNavbarFG);
            // Apply the title font
            StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato);
            //noinspection deprecation
            tb.setTitleTextColor(mNavbarFG);
            tb.setBackgroundColor(mNavbarBG);
            tb.setTitle("Setup password");

            setSupportActionBar(tb);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }


            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        else {
            logger.error("Unable to retrieve toolbar");
        }

        // The login is shown with a "Login: " prefix. checkOTK reads it back from this text view
        // and strips the prefix, so this view is where the request's login comes from. If nothing
        // is stored, the view keeps its layout text.
        String login = Data.getString("docslogin");
        if ( login != null ) {
            logger.info("login >" + login + "<");
            TextView tv = findViewById(R.id.do_login);
            if (tv != null) {
                String prompt = "Login: "+login;
                tv.setText(prompt);

            }
            else {
                logger.error("No login field");
            }
        }
        else {
            logger.error("No login value");
        }
    }

    /**
     * Uses the same "<gAppCode>/<login>/<password>:<gHandsetId>/<verCode>" layout as
     * DocsLoginActivity. getBytes("UTF-8") declares a checked exception, which the catch absorbs.
     * The log line records the login, handset and version, not the key.
     */
    private String getBasicAuth(final String login, final String password) {
        String base64EncodedCredentials = null;
        Logger logger = new Logger(mClass, "getBasicAuth");
        int verCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null) {
                verCode = pInfo.versionCode;
            }
        }
        catch ( Exception e ) {
            logger.error("INfo Exc: "+e.getMessage());
        }
        String auth = StartActivity.gAppCode+"/"+login + "/" + password + ":"+StartActivity.gHandsetId+"/"+verCode;

        try {
            base64EncodedCredentials = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch ( Exception e ) {
            logger.error("Encode Exc: "+e.getMessage());

        }
        logger.info("Login >"+login+"< PhoneId >"+StartActivity.gHandsetId+"< Build >"+verCode+"<");
        return "Basic " + base64EncodedCredentials;
    }
    private void hideKeyboard(Activity activity) {
        Logger logger = new Logger(mClass, "hideKeyboard");
        logger.info("called");

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = DocsOTKActivity.this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Shows a short LENGTH_LONG message for validation errors.
     */
    private void inform(String text) {

        Logger logger = new Logger(mClass, "inform");
        logger.info("Msg >"+text+"<");
        Snackbar.make(findViewById(R.id.do_coord_ly), text, Snackbar.LENGTH_LONG).show();
    }
    /**
     * Keeps the message on screen until the Continue action is tapped; the action only logs. Used
     * for server rejections.
     */
    private void informAndWait(String text) {

        final Logger logger = new Logger(mClass, "inform");
        logger.info("Msg >"+text+"<");
        CoordinatorLayout cl = findViewById(R.id.do_coord_ly);
        if ( cl != null ) {
            Snackbar sb = Snackbar
                    .make(cl, text, Snackbar.LENGTH_LONG);
            sb.setAction("Continue", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.info("SB Clicked");
                }
            });
            sb.setDuration(Snackbar.LENGTH_INDEFINITE);
            sb.show();
            logger.warn("SHOW SnackBar");
        }
        else {
            logger.error("Failed to find CL");
        }

    }


    public void onOtkContinueClick(View view) {
        Logger logger = new Logger(mClass, "onOtkContinueClick");
        logger.info("pressed");
        hideKeyboard(DocsOTKActivity.this);
        checkOTK();
    }

    /**
     * Validates the login and key, builds the auth header, stores the key and sends the request;
     * each validation failure shows a message and returns before anything is sent.
     */
    private void checkOTK() {
        Logger logger = new Logger(mClass, "checkOtk");
        String login = null;
        String otk = null;

        TextView tv = findViewById(R.id.do_login);
        if (tv != null) {
            login = tv.getText().toString();
        }
        else {
            logger.error("No login field");
        }
        logger.info("Login >"+login+"<");
        // Trim prompt from the initial part
        if ( login.startsWith("Login:") ) {
            logger.info("Strip prompt");
            // "Login:" is six characters, so "Login: jsmith" becomes " jsmith", and the trim below
            // gives "jsmith".
            login = login.substring(6);
        }
        logger.info("login >" + login + "< ");
        // A login made only of spaces counts as empty and stops the request.
        if ( (login == null) || (login.trim().length() < 1) ) {
            String msg = "Please enter your login";
            inform(msg);
            return;
        }
        else {
            login = login.trim();
        }

        EditText etv = DocsOTKActivity.this.findViewById(R.id.do_otk);
        if ( etv != null ) {
            otk = etv.getText().toString();
        }
        // The key gets the same rule: blank or whitespace-only input stops here, and otherwise it
        // is trimmed.
        if ( (otk == null) || (otk.trim().length() < 1) ) {
            String msg = "Please enter your one-time-key";
            inform(msg);
            return;
        }
        else {
            otk = otk.trim();
        }
        // Prepend v2- to the login
        login = "v2-"+login;
        // After trimming, "jsmith" becomes "v2-jsmith", so the header encodes
        // "<app>/v2-jsmith/<key>:<handset>/<ver>".
        logger.info("login >"+login+"<");
        Map<String,String> headers = new HashMap<String, String>();
        String bauth = getBasicAuth(login, otk);
        headers.put("Authorization", bauth);

        // Save the one-time-key
        Data.writeString("docsotk",otk);
        // The key is stored before the server replies, so a key that is later rejected stays under
        // "docsotk".
        logger.info("Send to server");
        // Sends a GET with request code 9 and no body; the reply goes to onResult.
        NetworkController.getInstance().connect(this, 9, Request.Method.GET, headers, null, this);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        this.finish();
    }

    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner, Lifecycle.State state) {
    }


    @Override

    public void onCancel(DialogInterface dialog) {

        // Cancelling the dialog signals StartActivity.workFinished() and closes this screen.
        StartActivity.workFinished();
        this.finish();
    }
    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");

        // The save menu item runs the same steps as the continue button.
        if (item.getItemId() == R.id.savepassword) {
            logger.info("Save password pressed");
            hideKeyboard(DocsOTKActivity.this);
            checkOTK();
            return true;
        }
        logger.warn("Unhandled Menu option: "+item.getItemId());

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu poMenu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save, poMenu);
        try {

            // For an opaque colour, toHexString gives eight digits and substring(2) drops the
            // alpha byte. For example, Color.BLACK (0xFF000000) gives "ff000000", which becomes
            // "#000000".
            String hexColor = "#"+Integer.toHexString(mNavbarFG).substring(2);

            Context context = Utils.getContext();
            Drawable upArrow = ContextCompat.getDrawable(context, R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        catch(Exception e) {
            logger.error("Exc; "+e.getMessage());
        }
        return true;
    }
    @Override
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd) {
        Logger logger = new Logger(mClass, "onResult");

        String jsonStr = null;
        if ( json != null )
            jsonStr = json.toString();

        if ( success ) {
            logger.info("ReqCode "+reqCode+" success "+success+" json >"+jsonStr+"<");
            logger.info("SID "+StartActivity.gStudentId+" HID "+StartActivity.gHouseholdId+" Quest >"+StartActivity.gDocQuestion+"<");
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "OTK.onRes200");
        }
        else {
            // Autologin is stored as "true" on failure as well as on success.
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "OTK.onRes4XX");
            // Stays 0 when there is no network response, which leads to the generic message below.
            int statusCode = 0;
            if ( error != null ) {
                if ( error.networkResponse != null ) {
                    NetworkResponse response = error.networkResponse;
                    statusCode = response.statusCode;
                }
            }
            // Dismisses the dialog here because the early return skips the dismissal at the end of
            // the method.
            if ( statusCode == 401 ) {
                logger.error("StatusCode "+error.networkResponse.statusCode+" OTK code incorrect");
                if ( pd != null ) {
                    if ( pd.isShowing() ) {
                        pd.dismiss();
                    }
                }
                informAndWait("The One-Time-Key is incorrect. Please re-enter.");
                return;
            }
            logger.error("Error for ReqCode " + reqCode + " success " + success + " json >" + jsonStr + "<");
            informAndWait("Unrecognised or disabled login / One-Time-Key, please correct as necessary and try again");
        }
        // On success, the reset screen is started and then this activity finishes with RESULT_OK.
        // That result reaches DocsLoginActivity (request 55) only when it started this screen for
        // a result, which happens when a category code was present; DocsLoginActivity then
        // forwards it.
        if (success) {
            try {
                this.docsSetPassword();
                this.returnOkResult();
            }
            catch( Exception e ) {
                logger.error("Exc "+e.getMessage());
            }
        }


        if (pd != null) {
            if (pd.isShowing() )
                pd.dismiss();
        }
    }

    /**
     * Extras are attached only when a category code is held. The reset screen is started normally,
     * so its result does not come back to this activity.
     */
    public void docsSetPassword() {
        Logger logger = new Logger(mClass, "docsView");
        logger.info("Called");

        Intent intent = new Intent();
        if ( mCatCodeFromProfile != null) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype", mLoginType);
        }
        intent.setClass(this, DocsResetPasswordActivity.class);
        startActivity(intent);


    }
    /**
     * Finishes with RESULT_OK and an empty Intent, so a caller waiting for a result sees success.
     */
    private void returnOkResult() {
        Logger logger = new Logger(mClass, "returnOkResult");
        logger.info("Return to register");
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }
}
