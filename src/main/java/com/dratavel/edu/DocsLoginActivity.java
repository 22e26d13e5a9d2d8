/*
 * Takes a school login, asks the server whether it exists, and opens the next screen based on the
 * HTTP status that comes back. onCreate styles the toolbar and reads the login type, category and
 * title from the intent. If a stored FID, a stored docslogin and an autologin value of "true" are
 * all present, it opens DocsAutologinActivity; otherwise it pre-fills the login field.
 * onInitialContinueClick checks the entry, saves it and sends a GET with a Basic auth header.
 * onResult then routes 200 and 202 to DocsPasswordActivity, 401 to DocsOTKActivity and 404 to an
 * error snackbar, updating the stored autologin flag each time. When a category code came in,
 * child screens are started for a result, which onActivityResult passes back to this activity's
 * caller.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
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
import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DocsLoginActivity  extends AppCompatActivity implements DialogInterface.OnCancelListener , NetworkController.ResultListener {
    private  final String mClass = "DocsLogin";
    /**
     * These values travel as the "logintype" extra here and in DocsOTKActivity; LOGINTYPE_VIEWDOCS
     * (0) is the default whenever the extra is missing.
     */
    public static final int LOGINTYPE_VIEWDOCS = 0;
    public static final int LOGINTYPE_CHECKLOGIN = 1;
    /**
     * Read from the stored "FID" value for the current app code; auto-login is attempted only when
     * this and mLogin are both non-null.
     */
    private String mHID;
    private String mAutoLogin;
    private String mLogin;
    private int    mNavbarFG;
    private int    mNavbarBG;
    /**
     * Non-null only when the intent carried a "cat" extra. It decides whether child screens are
     * started for a result and whether onActivityResult forwards that result and finishes.
     */
    private String  mCatCodeFromProfile;
    private String  mTitle;
    private int     mLoginType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fallback colours, used when StartActivity.gAD is null.
        mNavbarBG = Color.LTGRAY;
        mNavbarFG = Color.BLACK;
        if ( StartActivity.gAD != null ) {
            mNavbarBG = StartActivity.gAD.getNavBarColour();
            mNavbarFG = StartActivity.gAD.getNavBarTextColour();
        }
        Logger logger = new Logger(mClass, "onCreate");

        setContentView(R.layout.docinitial);

        Intent intent = getIntent();
        if ( intent != null ) {
            // Missing extras leave the login type at VIEWDOCS and the category and title at null.
            mLoginType = intent.getIntExtra("logintype",LOGINTYPE_VIEWDOCS);
            mCatCodeFromProfile = intent.getStringExtra("cat");
            mTitle = intent.getStringExtra("title");
        }
        else {
            mCatCodeFromProfile = null;
            mLoginType = LOGINTYPE_VIEWDOCS;
            mTitle = null;
        }
        logger.info("mCatCodeFromProfile >"+mCatCodeFromProfile+"< loginType "+mLoginType);

        Toolbar tb = findViewById(R.id.di_toolbar);
        if ( tb != null ) {
            //noinspection deprecation
            tb.setTitleTextColor(mNavbarFG);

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
            logger.info("mTitle >"+mTitle+"<");
            // A null title falls back to the fixed text "Correspondence".
            if ( mTitle != null )
                tb.setTitle(mTitle);
            else
                tb.setTitle("Correspondence");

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

            // The auto-login and pre-fill steps sit inside the toolbar check, so if di_toolbar is
            // not found neither happens.
            mHID = StartActivity.getDataForAC(StartActivity.gAppCode, "FID");
            mLogin = Data.getString("docslogin");
            mAutoLogin = StartActivity.getDataForAC(StartActivity.gAppCode, "autologin");
            logger.info("Autologin >"+mAutoLogin+"< Login >" + mLogin + "< HID >" + mHID + "<");

            // Auto-login needs the HID and login to be present and autologin to equal "true"
            // exactly; null or any other text falls through to pre-filling the field. This
            // activity does not finish after starting the auto-login screen, so it stays
            // underneath it.
            boolean doAuto = false;
            if ((mHID != null) && (mLogin != null)) {
                if (mAutoLogin != null) {
                    if (mAutoLogin.equals("true")) {
                        logger.info("Auto login for >" + mLogin + "< HID >" + mHID + "<");

                        docAutoLoginView();
                        doAuto = true;
                    }
                }
            }
            if ( !doAuto ) {
                if (mLogin != null) {
                    EditText etv = this.findViewById(R.id.di_login);
                    if (etv != null) {
                        etv.setText(mLogin);
                    }
                }
            }
        }
        else {
            logger.error("Unable to retrieve toolbar");
        }

    }

    /**
     * Builds "<gAppCode>/<login>/<password>:<gHandsetId>/<verCode>", encodes it as UTF-8 Base64
     * and prefixes "Basic ". For example, app code A, login ---jsmith, password ---, handset H and
     * version 12 give "A/---jsmith/---:H/12". verCode stays 0 if the package lookup throws.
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
            byte[] bytes = auth.getBytes(StandardCharsets.UTF_8);

            // NO_WRAP keeps the encoded value on one line, so it can sit in a single header value.
            base64EncodedCredentials = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch ( Exception e ) {
            logger.error("Encode Exc: "+e.getMessage());

        }
        return "Basic " + base64EncodedCredentials;
    }

    /**
     * The (View) parameter matches the form of a layout android:onClick handler.
     */
    public void onInitialContinueClick(View view) {
        Logger logger = new Logger(mClass, "onInitialContinueClick");
        logger.info("==== CONTINUE pressed ====");
        String login = null;
        boolean goodLogin = false;
        EditText etv = this.findViewById(R.id.di_login);
        if ( etv != null ) {
            login = etv.getText().toString();
            if (login != null)
                login = login.trim();
            logger.info("Login >" + login + "<");
            // A login made only of spaces trims to empty and is treated as not entered.
            if (!login.isEmpty()) {
                goodLogin = true;
            }
        }

        // Runs before both branches, so the keyboard is dismissed whether the login is rejected or
        // sent.
        hideKeyboard(this);

        if ( !goodLogin ) {
            Snackbar.make(findViewById(R.id.di_coord_ly), "Please enter your login", Snackbar.LENGTH_LONG).show();
        }
        else {
            // Is the login a an email address?
            boolean isEmail = login.contains("@");

            if ( isEmail ) {
                Snackbar.make(findViewById(R.id.di_coord_ly), "You must use the login provided by the school. An Email address is not acceptable login", Snackbar.LENGTH_LONG).show();
                logger.warn("Login >"+login+"< looks like an email address, reject");
                return;
            }
            Map<String,String> headers = new HashMap<String, String>();
            // Only the login is checked at this step: "---" is prefixed to the entered login and
            // "---" is sent as the password.
            String bauth = getBasicAuth("---"+login, "---");
            headers.put("Authorization", bauth);
            // Save the login
            StartActivity.gDocLogin = login;
            logger.info("Save loginname >"+login+"<");
            Data.writeString("docslogin",login);

            // Sends a GET with request code 19, no body, and this activity as the listener, whose
            // onResult handles the reply.
            NetworkController.getInstance().connect(this, 19, Request.Method.GET, headers, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }
    /**
     * Also reached from the toolbar navigation button and from onBackClick; finish() follows
     * super.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        this.finish();
    }
    private void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = DocsLoginActivity.this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Cancelling the dialog signals StartActivity.workFinished() and closes this screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        this.finish();
    }
    /**
     * The body is empty, so providers passed to this three-argument overload are not added.
     */
    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner, Lifecycle.State state) {
    }
    /**
     * No extras are attached, so the category and login type are not passed to the auto-login
     * screen.
     */
    public void docAutoLoginView() {
        Logger logger = new Logger(mClass, "docAutoLoginView");

        logger.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsAutologinActivity.class);
        startActivity(intent);
    }
    /**
     * With a category code, the category and login type are forwarded and request code 50 is used,
     * so onActivityResult runs when the password screen returns. Without one, the screen is
     * started normally and nothing comes back here.
     */
    public void docPasswordView() {
        Logger logger = new Logger(mClass, "docPasswordView");

        Intent intent = new Intent();
        intent.setClass(this,  DocsPasswordActivity.class);
        if ( mCatCodeFromProfile != null ) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype",mLoginType);
            logger.info("startForResult ");
            startActivityForResult(intent, 50);
        }
        else {
            logger.info("startActivity ");
            startActivity(intent);

        }
    }
    /**
     * Same pattern as docPasswordView, using request code 55.
     */
    public void docOtkView() {
        Logger logger = new Logger(mClass, "docOtkView");
        logger.info("Called");
        Intent intent = new Intent();
        intent.setClass(this, DocsOTKActivity.class);

        if ( mCatCodeFromProfile != null ) {
            intent.putExtra("cat",mCatCodeFromProfile);
            intent.putExtra("logintype",mLoginType);
            logger.info("startForResult ");
            startActivityForResult(intent, 55);
        }
        else {
            startActivity(intent);

        }
    }


    /**
     * requestCode is not checked, so a return from either child (50 or 55) is forwarded while a
     * category code is held. Clearing the code first means only the first result is forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger logger = new Logger(mClass, "onActivityResult");
        if ( resultCode == RESULT_OK ) {
            logger.info("ReqCode "+requestCode+" RESULT_OK");
        }
        else {
            logger.info("ReqCode "+requestCode+" resultCode "+resultCode);
        }
        if ( mCatCodeFromProfile != null ) {
            mCatCodeFromProfile = null;
            mLoginType = LOGINTYPE_VIEWDOCS;
            // Return to register
            result(resultCode);
        }
    }



    /**
     * Returns the child's own result code with an empty Intent. For example, a child that ends
     * RESULT_OK makes this activity's caller also receive RESULT_OK.
     */
    private void result(int resultCode) {
        Logger logger = new Logger(mClass, "result");
        logger.info("Return to register "+resultCode);
        Intent data = new Intent();
        setResult(resultCode, data);
        finish();
    }
    @Override
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd) {
        Logger logger = new Logger(mClass, "onResult");

        // Starts from StartActivity.gHttpCode and is replaced by the error response's status when
        // one is present. On a reply with no error, the routing below therefore depends on
        // gHttpCode.
        int statusCode = StartActivity.gHttpCode;
        if ( error != null ) {
            if ( error.networkResponse != null ) {
                NetworkResponse response = error.networkResponse;
                statusCode = response.statusCode;
            }
        }
        logger.info("ReqCode "+reqCode+" success "+success+" StatusCode "+statusCode);
        if ( statusCode == 200 ) {
            // Login exists, is there a password and return of reset email address
            logger.info("has password and reset email");
            StartActivity.gHasResetEmail = true;
            // optString returns an empty string when "email" is absent.
            StartActivity.gResetEmail = json.optString("email");
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "LV.onRes");
            logger.info("ResetEmail >"+StartActivity.gResetEmail+"<");

            try {
                docPasswordView();
            }
            catch( Exception e ) {
                logger.error("Exc "+e.getMessage());
            }
        }
        else if ( statusCode == 202 ) {
            // Login exists, but no return of reset email address
            StartActivity.gResetEmail = null;
            logger.info("has no reset email");
            StartActivity.gHasResetEmail = false;
            // Both 200 and 202 store autologin "true", so a later onCreate takes the auto-login
            // path if the FID and login are also stored.
            StartActivity.setDataForAC(StartActivity.gAppCode, "true", "autologin", "LV.onRes202");
            try {
                docPasswordView();
            }
            catch( Exception e ) {
                logger.error("Exc "+e.getMessage());
            }

        }
        else if ( statusCode == 401 ) {
            // Login exists, but no password or reset email address set
            StartActivity.gResetEmail = null;
            logger.info("has no password or email set");
            StartActivity.gHasResetEmail = false;
            // Stores autologin "false" and sends the user to enter a one-time key instead of a
            // password.
            StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "LV.onRes401");
            try {
                docOtkView();
            }
            catch( Exception e ) {
                logger.error("Exc "+e.getMessage());
            }
        }
        else if ( statusCode == 404 ) {
            // Login does not exist report error
            StartActivity.gResetEmail = null;
            logger.error("Unrecognised Login, ReqCode " + reqCode + " success " + success + "< statusCode "+statusCode);
            // Autologin is set to "false" and the user stays on this screen to correct the login.
            StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "LV.onRes404");
            CoordinatorLayout cl = findViewById(R.id.di_coord_ly);
            if ( cl != null ) {
                Snackbar sb = Snackbar
                        .make(cl, "Unrecognised Login, please correct and try again", Snackbar.LENGTH_LONG);
                sb.setAction("Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("SB Clicked");
                    }
                });
                // LENGTH_INDEFINITE replaces the LONG duration, so the message stays until the
                // Continue action is tapped; the action only logs.
                sb.setDuration(Snackbar.LENGTH_INDEFINITE);
                sb.show();
                logger.warn("SHOW SnackBar");
            }
            else {
                logger.error("Failed to find CL");
            }
        }


        // Runs for every status, including codes not matched above (for example 500), which
        // otherwise leave the screen unchanged.
        if (pd != null) {
            if (pd.isShowing() )
                pd.dismiss();
        }
    }

}
