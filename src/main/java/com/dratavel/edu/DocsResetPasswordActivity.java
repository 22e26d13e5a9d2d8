/*
 * Collects a new password (entered twice) and a recovery email, checks them on the device, and
 * sends them to the server as a PUT with a Basic Authorization header built from StartActivity
 * globals. onCreate reads the login type and category from the launching intent, then colours the
 * toolbar and status bar. The Continue button and the save menu item both hide the keyboard and
 * run savePassword, which registers this activity as the listener, so the reply arrives in
 * onResult. A 401 or 406 reply shows a snackbar and keeps the screen open; success goes through
 * docsView.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsResetPasswordActivity
        extends AppCompatActivity
        implements DialogInterface.OnCancelListener,
                   NetworkController.ResultListener
    {

        /**
         * Tag passed to every Logger created in this class.
         */
        private final String mClass="DocsResetPwdActivity";
        /**
         * Shown by onResult when the server answers 406.
         */
        private final String mWeakPassword="The password is too weak. We recommend that you avoid common words, names and addresses. "+
            "Long passwords of more than nine characters are best";
        /**
         * Decides in docsView whether success opens the documents view or returns to the caller;
         * defaults to LOGINTYPE_VIEWDOCS when the intent has no "logintype" extra.
         */
        private int mLoginType;
        /**
         * Filled from the "cat" extra; this class only logs it.
         */
        private String mCatCodeFromProfile;
        /**
         * Toolbar and status bar colours; start as light grey on black and are replaced by
         * StartActivity.gAD values when that object exists.
         */
        private int    mNavbarBG, mNavbarFG;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Defaults are set first so that a null StartActivity.gAD still leaves usable
                // colours for the toolbar and the up arrow.
                mNavbarBG=Color.LTGRAY;
                mNavbarFG=Color.BLACK;
                if(StartActivity.gAD!=null){
                     mNavbarBG=StartActivity.gAD.getNavBarColour();
                     mNavbarFG=StartActivity.gAD.getNavBarTextColour();
                     }
                Logger l = new Logger(mClass, "onCreate");
                // The layout must be set before the findViewById calls below, or they return null.
                setContentView(R.layout.docresetpasswordview);

                Intent i = getIntent();
                if (i != null) {
                        // If the "logintype" extra is missing, the default is LOGINTYPE_VIEWDOCS,
                        // so a success later starts DocsViewActivity.
                        mLoginType = i.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
                        mCatCodeFromProfile = i.getStringExtra("cat");
                        }
                else {
                        mCatCodeFromProfile = null;
                        mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
                        }
                l.info("mCatCodeFromProfile " + mCatCodeFromProfile + " loginType " + mLoginType);
                // Setup Toolbar...
                Toolbar toolBar = (Toolbar) findViewById(R.id.drp_toolbar);
                if (toolBar != null) {
                        Window window = getWindow();
                        if (window != null) {
                                // The translucent flag is cleared and system bar drawing is
                                // enabled, so that setStatusBarColor takes effect.
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(mNavbarBG);
                                }
                        toolBar.setTitleTextColor(mNavbarFG);
                        StartActivity.applyFontForToolbarTitle(toolBar, StartActivity.gLato);
                        toolBar.setTitleTextColor(mNavbarFG);
                        toolBar.setBackgroundColor(mNavbarBG);
                        toolBar.setTitle("Set Password");
                        // Installing the toolbar as the action bar lets it host the menu from
                        // onCreateOptionsMenu and the up arrow enabled below.
                        setSupportActionBar(toolBar);
                        if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                getSupportActionBar().setDisplayShowHomeEnabled(true);
                                }
                        // This catches the navigation event (the little affordance, < , at the very top)
                        // and makes it call the same back function as our Back button on the Nav Bar
                        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                    });
                    }
                else {
                        l.error("Unable to retrieve toolbar");
                    }
            }

        /**
         * Hides the soft keyboard using the window token of the focused view. When nothing has
         * focus, a new View built on the given activity supplies the token instead; that is the
         * only use of the parameter.
         */
        private void hideKeyboard(Activity activity) {

                Logger l=new Logger(mClass, "hideKeyboard");
                l.info("called");
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                //Find the currently focused view, so we can grab the correct window token from it.
                View view = getCurrentFocus();
                //If no view currently has focus, create a new one, just so we can grab a window token from it
                if (view == null) {
                        view = new View(activity);
                    }
                // A flags value of 0 means the keyboard is hidden whatever way it was opened.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }


        /**
         * Shows a long snackbar on do_coord_ly; every validation message and server error in this
         * class goes through here.
         */
        private void inform(String msg){
            Logger l=new Logger(mClass, "inform");
            l.info("Msg >"+msg+"<");
            View v=findViewById(R.id.do_coord_ly);
            Snackbar.make(v,msg,Snackbar.LENGTH_LONG).show();
            }




        /**
         * Shows a snackbar that stays until its Continue action is tapped; the action only logs
         * the click.
         */
        private void informAndWait(String msg){
            final Logger l=new Logger(mClass, "inform");
            l.info("Msg >"+msg+"<");
            CoordinatorLayout cl=(CoordinatorLayout)findViewById(R.id.do_coord_ly);
            if(cl!=null){
                Snackbar b=Snackbar.make(cl,msg,Snackbar.LENGTH_LONG);
                b.setAction("Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        l.info("SB Clicked");
                        }
                    });
                // This overrides the LENGTH_LONG passed to make, so the bar remains until
                // dismissed.
                b.setDuration(Snackbar.LENGTH_INDEFINITE);
                b.show();
                l.warn("SHOW SnackBar");
                }
            else
                l.error("Failed to find CL");
            }


        /**
         * Builds "Basic " plus Base64 of "appCode/login/otk:handsetId/versionCode". For example,
         * app code A, login vs-jo, otk 42, handset H and version 7 give the source
         * "A/vs-jo/42:H/7".
         */
        private String getBasicAuth(String login,String otk){

                Logger l=new Logger(mClass, "getBasicAuth");

                // Stays 0 if the package lookup throws, so the header is still built.
                int versionCode = 0;
                try {
                        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        if (pinfo != null)
                                versionCode = pinfo.versionCode;
                        }
                catch (Exception e) {
                        l.error("INfo Exc: " + e.getMessage());
                    }
                //
                String  userAuth = StartActivity.gAppCode  +"/" + login + "/" + otk;
                String  userPswd = StartActivity.gHandsetId + "/" + versionCode;
                String  userSrc  = userAuth + ":" + userPswd;
                String base64 = null;

                try {
                        // NO_WRAP keeps the encoded value on one line, because a line break would
                        // split the header value.
                        base64 = Base64.encodeToString(userSrc.getBytes("UTF-8"), Base64.NO_WRAP);
                    }
                catch (Exception e) {
                        l.error("Encode Exc: " + e.getMessage());
                        base64 = null;
                    }
                return "Basic " + base64;

            }






        /**
         * Called when the continue button is clicked
         * @param view
         */

        public void onOtkContinueClick(View view){
            Logger l=new Logger(mClass,"onOtkContinueClick");
            l.info("pressed");
            // The same keyboard-then-save sequence runs from the save menu item in
            // onOptionsItemSelected.
            hideKeyboard(this);
            savePassword();
        }


        /**
         * Runs the checks in this order: first password not blank, second not blank, at least
         * eight characters, the two equal, email not blank. The first check that fails shows its
         * message and returns before any request is made. Passwords are compared after trimming,
         * so "pass1234 " matches "pass1234". "abcdefg" (7 characters) is rejected at the length
         * check.
         */
        private void savePassword(){

            Logger l = new Logger(mClass, "save");


            /** Get passwords **/
            TextInputEditText p1 = (TextInputEditText) findViewById(R.id.drp_pwd1);
            String pwd1 = null;
            if (p1 != null)
                pwd1 = p1.getText().toString();
            //
            if (pwd1 == null || pwd1.trim().length() < 1) {
                inform("Please enter your password");
                return;
                }
            pwd1 = pwd1.trim();
            TextInputEditText p2 = (TextInputEditText) findViewById(R.id.drp_pwd2);
            String pwd2 = null;
            if (p2 != null)
                pwd2 = p2.getText().toString();
            if (pwd2 == null || pwd2.trim().length() < 1) {
                inform("Please re-enter your password");
                return;
                }
            pwd2 = pwd2.trim();

            //
            if (pwd1.length() < 8) {
                inform("Passwords must have at least eight characters");
                return;
                }
            if (!pwd1.equals(pwd2)) {
                inform("Passwords do not match, please try again");
                return;
                }

            String email = null;
            EditText e1 = (EditText) findViewById(R.id.drp_email);
            if (e1 != null)
                email = e1.getText().toString();
            if (email == null || email.trim().length() < 1) {
                inform("Please provide an email that can be used to send you a new one-time-key, should you need to reset your password");
                return;
                }
            email = email.trim();


            // Now ask the server to do the biz
            String householdId = "" + StartActivity.gHouseholdId;
            HashMap<String, String> map = new HashMap<String, String>();
            String studentId = "" + StartActivity.gStudentId;
            l.info("DocLogin >" + StartActivity.gDocLogin + "<");
            // The login slot of getBasicAuth gets gDocLogin with "vs-" in front, and the otk slot
            // gets the student id.
            map.put("Authorization", getBasicAuth("vs-" + StartActivity.gDocLogin, studentId));
            // The password, email and household id go into the same map as the Authorization entry
            // that is handed to connect.
            map.put("password", pwd1);
            map.put("email", email);
            map.put("householdid", householdId);
            // Request 21 (update password), method 2
            NetworkController.getInstance().connect(this, 21, Request.Method.PUT, map, null, this);


            }



        @Override
        public void onResume() {
                super.onResume();
            }



        /**
         * Handle events for the custom back button on the navbar
         * @param v
         */

        public void onBackClick(View v){
                // Sends the navbar button to onBackPressed, so it, the toolbar arrow and the
                // device back key all close the screen the same way.
                onBackPressed();
            }



        /**
         * Handle events for the device back button
         */
        @Override
        public void onBackPressed() {
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
            }


        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling a dialog tells StartActivity the work is over before closing the screen.
            StartActivity.workFinished();
            finish();
            }

        //
        // Menu stuff
        //

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                Logger l = new Logger(mClass, "OnOptionsItemsSelected");
                int i = item.getItemId();
                // Only the save item is handled here; any other id goes to the superclass.
                if (i == R.id.savepassword) {
                    l.info("Save password pressed");
                    hideKeyboard(this);
                    savePassword();
                    return true;
                    }
                l.warn("Unhandled Menu option: "+i);
                return super.onOptionsItemSelected(item);
            }


          @Override
          public boolean onCreateOptionsMenu(Menu menu){

                  /** Add the 'save' toolbar */
                  Logger l = new Logger(mClass, "onCreateOptionsMenu");
                  // Returning true at the end of this method is what makes the inflated save menu
                  // visible.
                  getMenuInflater().inflate(R.menu.save,menu);

                  //
                  // Dynamically change the left icon
                  try {
                          // toHexString of the ARGB colour is cut by two characters to drop the
                          // alpha byte; for Color.BLACK, "ff000000" becomes "#000000".
                          String s = "#" + Integer.toHexString(mNavbarFG).substring(2);
                          Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
                          upArrow.setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_ATOP);
                          // Any failure in this block, including a null action bar, is caught and
                          // logged, so the menu still appears with the default arrow.
                          getSupportActionBar().setHomeAsUpIndicator(upArrow);
                      }
                  catch (Exception e) {
                          l.error("Exc; " + e.getMessage());
                      }


                  return true;
                  }



        /**
         * Handles the reply to the update request. On failure the status code is read from the
         * Volley error, or stays 0 when there is no network response. 401 and 406 close the
         * progress dialog and return early. Other codes show a generic message and fall through to
         * the shared dismiss at the end. Success calls docsView.
         */
        @Override
        public void onResult(int requestCode, boolean success, JSONObject j, VolleyError ve, ProgressDialog progress) {

            Logger l = new Logger(mClass, "onResult");
            String json = null;
            if (j != null)
                json = j.toString();

            if (success) {
                l.info("ReqCode " + requestCode + " success " + success + " json >" + json+"<");
                }
           else {
               int statusCode = 0;
               if (ve != null)
                   if (ve.networkResponse != null) {
                       statusCode = ve.networkResponse.statusCode;
                       }
               l.info("StatusCode " + statusCode + " Msg >" + ve.toString()+"<");

               // The early returns have to close the progress dialog themselves, because they skip
               // the dismiss at the end of the method.
               if (statusCode == 401) {
                   l.error("OTK code incorrect");
                   if (progress != null && progress.isShowing())
                       progress.dismiss();
                   inform("The One-Time-Key is incorrect. Please re-enter.");
                   return;
                   }
               else if (statusCode == 406) {
                    l.error("406 - weak password");
                   if (progress != null && progress.isShowing())
                       progress.dismiss();
                   inform(mWeakPassword);
                   return;
                   }
                l.error("Error " + statusCode + " for ReqCode " + requestCode + " success " + success + " json >" + json+"<");
                // A 500 reply shows "500 : unexpected validation error."; a failure with no
                // response shows "0 : ...".
                inform(statusCode+" : unexpected validation error.");
               }

            if(success) {
                try {
                        docsView();
                    }
                  catch(Exception  e){
                        // An exception from docsView is only logged, so the progress dialog below
                        // is still closed.
                        l.error("Exc "+e.getMessage());
                    }
                 }

            if (progress != null && progress.isShowing())
                progress.dismiss();

            }



        /**
         * When the login type is LOGINTYPE_CHECKLOGIN, this returns RESULT_OK and finishes. Any
         * other type starts DocsViewActivity and leaves this screen on the back stack.
         */
        public void docsView(){
                Logger l= new Logger(mClass, "docsView");
                l.info("mLoginType "+mLoginType);

                if (mLoginType != DocsLoginActivity.LOGINTYPE_CHECKLOGIN) {
                        Intent i = new Intent();
                        i.setClass(this, DocsViewActivity.class);
                        startActivity(i);
                    }
                else {
                        returnOkResult();
                    }
            }




        /**
         * Returns an OK result to the calling activity
         */
        private void returnOkResult(){
                Logger l=new Logger(mClass,"returnOkResult");
                l.info("Return to register");
                Intent i=new Intent();
                // The result intent carries no extras; the caller sees only RESULT_OK.
                setResult(RESULT_OK, i);
                finish();
            }


        /**
         * Overridden with an empty body, so menu providers added with a lifecycle owner and state
         * are not registered.
         */
        @Override
        public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {}



    } /** End class **/
