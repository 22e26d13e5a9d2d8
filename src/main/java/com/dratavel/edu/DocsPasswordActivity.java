/*
 * Takes a password for the login remembered by StartActivity or by the store. It combines the
 * password with the app code, handset ID and version code into a Basic Authorization header, and
 * hands that to NetworkController, which reports back to onResult on this same activity. The
 * screen stays open after a failure, so the user can retype and resend as often as needed. The
 * Continue button and the menu's save item both go through login(), so the empty check and the
 * header building happen in one place.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Screen for entering the password of the saved login (docotkview layout). It sends the password
 * login, request 3, whose reply holds the family's documents; on success it opens DocsViewActivity,
 * or returns RESULT_OK when started with "cat".
 */
public class DocsPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private static final String mClass = "DocsPasswordActivity";
    private String mLogin;
    /**
     * Non-null only when the caller passed a "cat" extra; it switches onResult from opening the
     * documents to returning a result.
     */
    private String mCatCodeFromProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        setContentView(R.layout.docotkview);
        NoteviewActivity.setupToolbar(this, R.id.do_toolbar, "Password");
        mCatCodeFromProfile = getIntent().getStringExtra("cat");

        // The in-memory login from StartActivity wins, and the stored "docslogin" value is read
        // only when that is null.
        mLogin = StartActivity.gDocLogin != null ? StartActivity.gDocLogin : Data.getString("docslogin");
        logger.info("login >" + mLogin + "< cat >" + mCatCodeFromProfile + "<");
        TextView tv = findViewById(R.id.do_login);
        tv.setText("Login: " + mLogin);
        EditText et = findViewById(R.id.do_otk);
        et.setHint("Password");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void inform(String text) {
        Logger logger = new Logger(mClass, "inform");
        logger.info("Msg >" + text + "<");
        Snackbar.make(findViewById(R.id.do_coord_ly), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * "Basic " + Base64 of "appCode/vs-login/password:handsetId/versionCode", as DocsViewActivity
     * builds it.
     */
    private String getBasicAuth(String password) {
        Logger logger = new Logger(mClass, "getBasicAuth");
        int verCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (Exception e) {
            logger.error("INfo Exc: " + e.getMessage());
        }
        // Basic splits at the colon, so the app code, login and password travel as the user-id,
        // and the handset and version travel as the password part. With app code "ab", login "jo",
        // password "pw", handset "h1" and version 7, the text is "ab/vs-jo/pw:h1/7".
        String auth = StartActivity.gAppCode + "/vs-" + mLogin + "/" + password + ":" + StartActivity.gHandsetId + "/" + verCode;
        // NO_WRAP keeps the Base64 on one line, since a header value may not contain line breaks.
        return "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Shared by the Continue button and the save menu item: an empty password is refused before
     * any request.
     */
    private void login() {
        Logger logger = new Logger(mClass, "login");
        EditText et = findViewById(R.id.do_otk);
        // Surrounding spaces are dropped, so a password of only spaces counts as empty.
        String password = et.getText().toString().trim();
        if (password.isEmpty()) {
            inform("Please enter your password");
            return;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getBasicAuth(password));
        logger.info("Send to server");
        // Request code 3 is what onResult receives back; this activity is passed as both the
        // context and the listener, so the reply returns here.
        NetworkController.getInstance().connect(this, 3, Request.Method.GET, headers, null, this);
    }

    public void onOtkContinueClick(View view) {
        login();
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.savepassword) {
            login();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Success opens the documents (or returns RESULT_OK to a profile caller); a 401 means a wrong
     * password, and the user may retry here.
     */
    @Override
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd) {
        Logger logger = new Logger(mClass, "onResult");
        // Any dialog NetworkController supplied is closed before result handling, so it never
        // outlives the request.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (success) {
            logger.info("ReqCode " + reqCode + " json >" + json + "<");
            if (mCatCodeFromProfile != null) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                // This activity is not finished here, so backing out of the documents returns to
                // the password screen.
                startActivity(new Intent(this, DocsViewActivity.class));
            }
            return;
        }
        int statusCode = 0;
        // With no network response, as on a Volley timeout or no connection, statusCode stays 0
        // and the general message is shown.
        if (error != null && error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }
        logger.error("ReqCode " + reqCode + " statusCode " + statusCode);
        if (statusCode == 401) {
            inform("The password is incorrect. Please re-enter.");
        } else {
            inform("Unrecognised or disabled login / password, please correct as necessary and try again");
        }
    }
}
