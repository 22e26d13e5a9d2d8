/*
 * Checks a one-time key against the server, together with the saved login read from Data under
 * "docslogin". The check is a GET carrying a Basic Authorization header. The Continue button and
 * the save menu item both hide the keyboard and run checkOTK, which stores the key under "docsotk"
 * and registers this activity as the result listener. On success, onResult opens
 * DocsResetPasswordActivity and then finishes with RESULT_OK. Failures keep the screen open behind
 * a snackbar that waits for the user.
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
import android.widget.TextView;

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
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsResetSupportActivity
        extends AppCompatActivity
        implements DialogInterface.OnCancelListener,
                   NetworkController.ResultListener
    {

        /**
         * Tag passed to every Logger created in this class.
         */
        private final String     mClass="DocsOTKActivity";
        /**
         * Only forwarded to DocsResetPasswordActivity, and only when a category was received.
         */
        private int mLoginType;
        /**
         * Read from the "cat" extra; it also decides whether either extra is forwarded in
         * docsSetPassword.
         */
        private String mCatCodeFromProfile;
        private int    mNavbarBG, mNavbarFG;


        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Defaults are set first so that a null StartActivity.gAD still leaves usable
                // colours.
                mNavbarBG=Color.LTGRAY;
                mNavbarFG=Color.BLACK;
                if(StartActivity.gAD!=null){
                     mNavbarBG=StartActivity.gAD.getNavBarColour();
                     mNavbarFG=StartActivity.gAD.getNavBarTextColour();
                     }
                Logger l = new Logger(mClass, "onCreate");
                // This layout must supply do_toolbar, do_login, do_otk and do_coord_ly, which the
                // methods below look up.
                setContentView(R.layout.docotkview);

                Intent i = getIntent();
                if (i != null) {
                        mLoginType = i.getIntExtra("logintype", DocsLoginActivity.LOGINTYPE_VIEWDOCS);
                        mCatCodeFromProfile = i.getStringExtra("cat");
                        }
                else {
                        mCatCodeFromProfile = null;
                        mLoginType = DocsLoginActivity.LOGINTYPE_VIEWDOCS;
                   }

                // Setup Toolbar...
                Toolbar toolBar = (Toolbar) findViewById(R.id.do_toolbar);
                if (toolBar != null) {
                        Window window = getWindow();
                        if (window != null) {
                                // The translucent flag is cleared and system bar drawing is
                                // enabled, so that the status bar colour is applied.
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(mNavbarBG);
                                }
                        toolBar.setTitleTextColor(mNavbarFG);
                        StartActivity.applyFontForToolbarTitle(toolBar, StartActivity.gLato);
                        toolBar.setTitleTextColor(mNavbarFG);
                        toolBar.setBackgroundColor(mNavbarBG);
                        toolBar.setTitle("Setup password");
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
                // Get the saved login
                String login = Data.getString("docslogin");
                if (login != null) {
                        l.info("login >" + login + "<");
                        TextView v = (TextView) findViewById(R.id.do_login);
                        if (v != null)
                                v.setText("Login: " + login);
                        else
                                l.error("No login field");
                    }
                else {
                        l.error("No login value");
                     }
            }


        /**
         * Builds "Basic " plus Base64 of "appCode/login/otk:handsetId/versionCode"; the version is
         * 0 if the package lookup fails.
         */
        private String getBasicAuth(String login,String otk){

            Logger l=new Logger(mClass, "getBasicAuth");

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
                // Logs the login, handset id and build number, but not the key.
                l.info("Login >"+login+"< PhoneId >"+StartActivity.gHandsetId+"< Build >"+versionCode+"<");
                return "Basic " + base64;

            }



            /**
             * Hides the soft keyboard using the focused view's window token, or the token of a new
             * View when nothing has focus.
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
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }




            /**
             * Long snackbar used for the input checks in checkOTK.
             */
            private void inform(String msg){
                    Logger l=new Logger(mClass, "inform");
                    l.info("Msg >"+msg+"<");
                View v=findViewById(R.id.do_coord_ly);
                Snackbar.make(v,msg,Snackbar.LENGTH_LONG).show();
            }




        /**
         * Shows a snackbar that stays until Continue is tapped; onResult uses it for every server
         * failure, and the action only logs the click.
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
                // This overrides the LENGTH_LONG passed to make, so the bar stays until dismissed.
                b.setDuration(Snackbar.LENGTH_INDEFINITE);
                b.show();
                l.warn("SHOW SnackBar");
            }
            else
                l.error("Failed to find CL");
        }

    //
    // Main section
    //




        /**
         * Called when the continue button is clicked
         * @param view
         */

        public void onOtkContinueClick(View view){
                Logger l=new Logger(mClass,"onOtkContinueClick");
                l.info("pressed");
                hideKeyboard(this);
                checkOTK();
            }




        /**
         * Reads the login back from the label and removes the six-character "Login:" prefix. For
         * example, "Login: jo" becomes " jo" and then "jo" after trimming. It then requires a
         * non-blank key and sends both to the server. A blank login or key shows a message and
         * stops before any request.
         */
        private void checkOTK(){


            /** Get the login */
            Logger l=new Logger(mClass,"checkOtk");
            TextView login=(TextView)findViewById(R.id.do_login);
            String loginAt=null;
            if(login!=null)
                loginAt=login.getText().toString();
            else
                l.error("No login field");
            if(loginAt.startsWith("Login:"))
                loginAt=loginAt.substring(6);
            l.info("login >"+loginAt+"< ");
            if(loginAt==null || loginAt.trim().length()<1){
                inform("Please enter your login");
            return;
            }
            loginAt=loginAt.trim();


            /**  Get the OTK**/
            EditText otk=(EditText) findViewById(R.id.do_otk);
            String otkAt=null;
            if(otk!=null)
                otkAt=otk.getText().toString();

            if(otkAt==null || otkAt.trim().length()<1) {
            inform("Please enter your one-time-key");
            return;
            }
            otkAt=otkAt.trim();
            //
            String v2Login="v2-"+loginAt;
                    l.info("login >"+v2Login+"<");
            HashMap<String,String> map=new HashMap<String,String>();
            map.put("Authorization", getBasicAuth(v2Login,otkAt));
            // The key is written to Data before the request goes out, so it is kept even if the
            // server rejects it.
            Data.writeString("docsotk", otkAt);
            l.info("Send to server");
            // Request 9 (login v2), method 0
            NetworkController.getInstance().connect(this,9,Request.Method.GET,map,null,this);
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
                onBackPressed();
            }



        /**
         * Handle events for the device back button
         */
        @Override
        public void onBackPressed() {
                new Logger(mClass,"onBackClick");
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
            }


        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling a dialog tells StartActivity the work is over before closing the screen.
            StartActivity.workFinished();
            finish();
            }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                Logger l = new Logger(mClass, "OnOptionsItemsSelected");
                int i = item.getItemId();
                // The save item runs the same key check as the Continue button.
                if (i == R.id.savepassword) {
                    l.info("Save password pressed");
                    hideKeyboard(this);
                    checkOTK();
                    return true;
                    }
                l.warn("Unhandled Menu option: "+i);
                return super.onOptionsItemSelected(item);
            }


        @Override
        public boolean onCreateOptionsMenu(Menu menu){

            /** Add the 'save' toolbar */
            Logger l = new Logger(mClass, "onCreateOptionsMenu");
            getMenuInflater().inflate(R.menu.save,menu);

            //
            // Dynamically change the left icon
            try {
                // Dropping two characters removes the alpha byte; for Color.BLACK, "ff000000"
                // becomes "#000000". Any failure in this block is caught below.
                String s = "#" + Integer.toHexString(mNavbarFG).substring(2);
                Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
                upArrow.setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            catch (Exception e) {
                l.error("Exc; " + e.getMessage());
                }


            return true;
            }



        /**
         * Handles the reply to the key check. Success logs the student, household and question
         * globals and moves on. A 401 shows a key-specific message and returns early. Any other
         * failure, including one with no response (status 0), shows a general message and falls
         * through to the dismiss at the end.
         */
        @Override
        public void onResult(int requestCode, boolean success, JSONObject j, VolleyError ve, ProgressDialog progress) {

            Logger l = new Logger(mClass, "onResult");
            String json = null;
            if (j != null)
                json = j.toString();

            if (success) {
                l.info("ReqCode " + requestCode + " success " + success + " json >" + json+"<");
                l.info("SID " + StartActivity.gStudentId + " HID " + StartActivity.gHouseholdId + " Quest >"+ StartActivity.gDocQuestion+"<");
                }
           else {
                int statusCode = 0;
                if (ve != null)
                    if (ve.networkResponse != null) {
                        statusCode = ve.networkResponse.statusCode;
                        }

                if (statusCode == 401) {
                    l.error("StatusCode " + statusCode + " OTK code incorrect");
                    if (progress != null && progress.isShowing())
                        progress.dismiss();
                    informAndWait("The One-Time-Key is incorrect. Please re-enter.");
                    return;
                    }
                l.error("Error for ReqCode " + requestCode + " success " + success + " json >" + json+"<");
                informAndWait("Unrecognised or disabled login / One-Time-Key, please correct as necessary and try again");
               }

            if(success) {
                try {
                        // The password screen is started before returnOkResult finishes this one,
                        // so going back from it does not land here.
                        docsSetPassword();
                        returnOkResult();
                    }
                  catch(Exception  e){
                        // If starting the next screen throws, returnOkResult is skipped and this
                        // screen stays open.
                        l.error("Exc "+e.getMessage());
                    }
                 }

            if (progress != null && progress.isShowing())
                progress.dismiss();
            }



        /**
         * Called when authentication of the login and OTK was deemed a success server side
         */
        public void docsSetPassword(){
                Logger l= new Logger(mClass, "docsView");
                l.info("Called");

                Intent i = new Intent();
                // Extras are added only when a category exists; without them,
                // DocsResetPasswordActivity falls back to LOGINTYPE_VIEWDOCS.
                if(mCatCodeFromProfile!=null){
                        i.putExtra("cat",mCatCodeFromProfile);
                        i.putExtra("logintype",mLoginType);
                    }
                i.setClass(this, DocsResetPasswordActivity.class);
                startActivity(i);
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
