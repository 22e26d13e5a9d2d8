/*
 * Logs in to the documents service as soon as the screen is created. onCreate reads the FID value
 * stored for the current app code and the saved docs login, puts them into headers with a Basic
 * authorization value, and sends a GET as request 28 through NetworkController, with this activity
 * receiving the result. A successful request 28 opens DocsViewActivity. A failure with HTTP 401
 * turns autologin off for the app code and opens DocsLoginActivity. Other failures are only
 * logged. Back and dialog cancel both close the screen, and cancel first calls
 * StartActivity.workFinished.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class DocsAutologinActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {

    private String mHID;
    private String mLogin;
    private final String mClass="DocsAutoLoginAct";

    @Override
    public void onCreate(final Bundle icicle) {

        super.onCreate(icicle);
        final Logger logger=new Logger(mClass, "onCreate");
        // Either value may be null. It is still put into the headers below, which a HashMap
        // accepts.
        mHID= StartActivity.getDataForAC(StartActivity.gAppCode,  "FID");
        mLogin= Data.getString("docslogin");

        logger.info("DocLogin >"+ StartActivity.gDocLogin +"< Login >"+ mLogin+"< HID >"+ mHID+"<");

        //**************
        //* Basic Auth *
        //**************
        HashMap<String, String> headers = new HashMap<>();
        // The header is built from the current app code, the platform label and the secret
        // argument.
        headers.put("Authorization",
                this.getBasicAuth(StartActivity.gAppCode,
                        "android",
                        "YOUR_API_SECRET")
        );
        headers.put("HID", mHID);
        headers.put("login", mLogin);

        // The request code 28 comes back in onResult, where it decides that the docs view opens. A
        // GET sends no body, hence the null.
        NetworkController.getInstance().connect(this, 28,
                Request.Method.GET,
                headers, null,
                this);
    }

    /**
     * Utility method to get the Basic Authentication header data
     */
    public String getBasicAuth(String ac, String platform, String secret) {
        final Logger logger = new Logger(mClass, "getBasicAuth2");
        String auth;
        // versionCode stays 0 when the package lookup throws or returns null, and the header still
        // goes out with that 0.
        int versionCode = 0;

        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            logger.error("INfo Exc: " + e.getMessage());
        }

        // A null app code is replaced by Restapi.determineAppCode() before the credentials are
        // built.
        if(ac == null) ac =Restapi.determineAppCode();

        // The credentials take the form ac/platform/secret:handset/version. For example, "A1",
        // "android", "s", handset "h9" and version 7 give "A1/android/s:h9/7". The text before the
        // colon is the user part of Basic authentication, and the text after it is the password
        // part.
        auth = ac  + "/" + platform + "/" + secret +":" +
                StartActivity.gHandsetId +"/"
                + versionCode;
        try {
            // NO_WRAP keeps Base64 from adding line breaks, which would make the value invalid as
            // a single header line.
            auth = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            logger.info("Encode Exc: "+e.getMessage());
            auth = null;
        }
        auth = "Basic " + auth;
        return auth;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void onBackClick(View view) {
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
    /**
     * On cancel has been called.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        StartActivity.workFinished();
        this.finish();
    }

    private void docsView() {
        final Intent intent = new Intent();
        intent.setClass(this, DocsViewActivity.class);
        startActivity(intent);
    }
    /**
     * Shows the login view to change the password for online requests.
     */
    private void showloginView() {
        new Logger(mClass, "loginView").info("Called");
        // Autologin is stored as "false" for the current app code before the login screen opens.
        StartActivity.setDataForAC(StartActivity.gAppCode, "false", "autologin", "ALV.showLogin");
        final Intent intent = new Intent();
        intent.setClass(this, DocsLoginActivity.class);
        // The login screen is started without a request code, so its result does not come back
        // through onActivityResult.
        startActivity(intent);
    }

    /**
     * Result of activity for docs login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Logger logger = new Logger(mClass, "onActivityResult");

        if (resultCode == RESULT_OK) {
            logger.info("ReqCode " + requestCode + " RESULT_OK");
        } else {
            logger.info("ReqCode " + requestCode + " resultCode " + resultCode);
        }
    }

    /**
     * On result from the web service request.
     */
    @Override
    public void onResult(int reqCode, boolean success, JSONObject response, VolleyError volleyError, ProgressDialog progressDialog) {
        final Logger logger=new Logger(mClass, "onResult");
        logger.info("Req "+reqCode + " success "+success);

        String jsonString = null;
        // A successful call may still carry no body. jsonString then stays null and is logged as
        // the text null.
        if (response != null) jsonString = response.toString();

        if (success) {
            logger.info("ReqCode " + reqCode + " success " + success + " json >" + jsonString+"<");
            // ---------------------
            // LOGIN
            // ---------------------
            if(reqCode == 28) {
                logger.info("HID Login has been successful - show docs now");
                this.docsView();
            }

            logger.info("DocsEmail >"+ StartActivity.gDocsEmail +"<");

            // Show items, for given reqCode
            this.showDocs(success, response, reqCode);

        } else {
            // --------------------------------
            // SignIn Request has been failing
            // --------------------------------
            int statusCode = 0;
            // statusCode stays 0 when there is no error object or no network response, and such
            // failures fall through to the generic error log.
            if(volleyError != null) {
                if(volleyError.networkResponse != null) {
                    statusCode = volleyError.networkResponse.statusCode;
                }
            }

            // Only HTTP 401 leads to the login screen, where new credentials can be entered.
            if(statusCode == 401) {
                logger.error("StatusCode "+volleyError.networkResponse.statusCode+" Password incorrect");
                this.showloginView();
            } else {
                logger.error("Error for ReqCode " + reqCode + " success "+success+" json >" + jsonString + "< ");
            }
        }
    }

    /**
     * Show the docs or do nothing.
     */
    private void showDocs(final boolean success, final JSONObject response, final int reqCode) {

        final Logger logger=new Logger(mClass,"showDocs");

        // All three conditions must hold: a success, a non-null response, and request code 3.
        if (success && response != null && reqCode == 3) {
            try {
                this.docsView();
            } catch (Exception e) {
                logger.error("Exc "+e.getMessage());
            }
        }
    }
}
