/*
 * Shows a web page or raw iframe markup inside an activity, styled with the app's navigation-bar
 * colours. It also watches for a completion URL that carries a handset id and app code back from
 * the web flow. onCreate reads the intent extras and sets login cookies before loading anything.
 * It then wires a WebViewClient whose onPageFinished parses any "?finished-" URL, stores the
 * resulting app code and opens the menu activity. StartActivity.workFinished is called after
 * creation, on every resume and before every close path.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

public class WebViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener{
    /**
     * Tag passed to every Logger created in this class.
     */
    private static final String mClass = "WVA"; // WebViewActivity
    private CookieManager   mCookieManager;
    private WebView         mWebView;
    private String          mURI;
    /**
     * Toolbar and status-bar background, defaulting to light grey in onCreate unless
     * StartActivity.gAD supplies a colour.
     */
    private int             mNavbarBG;
    private int             mNavbarFG;
    /**
     * True only when the "enableback" extra is exactly the string "true"; controls whether the up
     * arrow is displayed.
     */
    private boolean         mEnableBack;

    /**
     * Colours the status bar and toolbar with mNavbarBG and installs the toolbar as the support
     * action bar. It relies on setContentView having run, because the toolbar is looked up by id
     * and nothing happens if it is missing.
     */
    void setNavBar(String title){
        Toolbar tb = findViewById(R.id.wvtoolbar);
        if(tb != null){
            Window window = getWindow();
            if(window != null){
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(mNavbarBG);
            }
            StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato );
            tb.setTitle(title);
            if(StartActivity.gAD != null) {
                tb.setBackgroundColor(mNavbarBG);
                tb.setTitleTextColor(mNavbarFG);
            }
            tb.setBackgroundColor(mNavbarBG);
            StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato );
            setSupportActionBar(tb);
            ActionBar ab = getSupportActionBar();
            // The up arrow is only made visible when back is enabled, but the navigation click
            // listener below is attached either way.
            if (mEnableBack && ab != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass,"onCreateOptionsMenu");
        try {
            // Turns the ARGB int into an RGB hex string by dropping the two alpha digits. For
            // example, opaque black 0xFF000000 gives "ff000000", which becomes "#000000".
            String cStr =  Integer.toHexString(mNavbarFG);
            // A string of two or fewer characters has no RGB part left after stripping alpha, so
            // white is used instead.
            if(cStr == null || cStr.length() <= 2){
                logger.warn("cStr is null");
                cStr = "#FFFFFF";
            } else {
                cStr = "#" + cStr.substring(2);
            }
            // Tints the back-arrow drawable with the foreground colour and makes it the up
            // indicator. Any parsing or lookup exception is logged and the menu still reports
            // true.
            Drawable backArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            int color = Color.parseColor(cStr);
            if(backArrow != null){
                backArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            if(getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(backArrow);
            }
        } catch (Exception e) {
            logger.error("Exc; "+e.getMessage());
        }
        return true;
    }

    /**
     * Stores a cookie for the given URL through the shared CookieManager; it is a logged no-op
     * when the manager was not obtained.
     */
    private void setCookie( String theURL, String theCookie){
        Logger logger = new Logger(mClass,"setCookie");
        if(mCookieManager != null) {
            mCookieManager.setCookie(theURL, theCookie);
            logger.warn("set cookie for >" + theURL + "<");
        } else {
            logger.error("CookieManager is null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCookieManager = CookieManager.getInstance();
        mNavbarBG = Color.LTGRAY;
        mNavbarFG = Color.BLACK;
        if(StartActivity.gAD != null){
            mNavbarBG = StartActivity.gAD.getNavBarColour();
            mNavbarFG = StartActivity.gAD.getNavBarTextColour();
        }
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the next line.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview);
        Logger logger = new Logger(mClass,"onCreate");
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webprogressBar);
        Intent intent = getIntent();
        // mURI is dereferenced below without a null check, so callers must always supply the "uri"
        // extra.
        mURI = intent.getStringExtra("uri");
        String title = intent.getStringExtra("name");
        String sValue = intent.getStringExtra("enableback");
        if(sValue != null && sValue.equals("true")) {
            mEnableBack = true;
        } else {
            mEnableBack = false;
        }
        String docsLogin = Data.getString("docslogin");
        logger.info(">"+title+"< enableBack "+mEnableBack);
        logger.info("Login set "+(docsLogin != null)+" URL >"+mURI+"<");
        // Cookies are set before the page is loaded so the first request can carry the stored
        // login id, for example "loginid=abc; path=/".
        if(docsLogin != null) {
            String theCookie = "loginid=" + docsLogin + "; path=/";
            setCookie(mURI, theCookie);
            setCookie("https://portal.example/registration/SampleCollege", theCookie);
        }
        // Raw iframe markup is loaded as HTML data rather than as a URL
        boolean isFrame = mURI.startsWith("<iframe");

        // Runs after setContentView so the toolbar view exists.
        setNavBar(title);

        mWebView = findViewById(R.id.webViewField);
        WebSettings settings = mWebView.getSettings();
        if(settings != null) {
            // JavaScript and DOM storage are enabled for the loaded content; a null settings
            // object only produces a warning.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        } else {
            logger.warn("Websettings is null");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger logger = new Logger(mClass,"onReceiveError");
                logger.warn("ErrCode "+errorCode+" >"+description+"< + url >"+failingUrl+"<");
            }
            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger logger = new Logger(mClass,"onReceivedHttpError");
                // A 404 is only logged. Every other HTTP error status is also shown to the user in
                // a toast with its code and URL.
                if(errorResponse.getStatusCode()==404){
                    logger.info("=== HTTP Code "+errorResponse.getStatusCode()+" >"+errorResponse.getReasonPhrase()+"<");
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                    String msg = "Received HTTP code: " + errorResponse.getStatusCode() + " " + request.getUrl();
                    logger.error("===== >" + msg + "< =====");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    logger.info("--- Close WVA view ---");
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                logger.error("WebViewClient onReceivedSslError");
            }
            private String ensureHTTPS(String origURL){
                Logger logger = new Logger(mClass,"ensureHTTPS");
                if(origURL == null){
                    logger.error("Null url");
                    return null;
                } else if(!origURL.startsWith("https")) {
                    origURL = origURL.replace("http://","https://");
                }
                return origURL;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, ensureHTTPS(url), favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger logger = new Logger(mClass,"onPageFinished ");
                if(mCookieManager != null) {
                    logger.info("HasCookies "+mCookieManager.hasCookies()+" Url >"+url+"<");
                }
                super.onPageFinished(view, ensureHTTPS(url));
                // The marker must appear after position 0 to count. The text after it is split on
                // ';' into rows, and each row is split on ','.
                int ePos = url.indexOf("?finished-");
                if(ePos > 0){
                    String sArgs = url.substring(ePos + "?finished-".length());
                    String[] params = sArgs.split(";");
                    String ac = null;
                    for(int row = 0; row < params.length; row++){
                        String param = params[row];
                        if(param == null){
                            StartActivity.workFinished();
                            showMenuView("WVA:260");
                            logger.info("--- Close WVA view ---");
                            finish();
                            return;
                        }
                        String[] bits = param.split(",");
                        // Row 0 must be "pid,appcode". A positive pid is stored as
                        // StartActivity.gHandsetId in its original string form.
                        if(row == 0) {
                            if (bits.length == 2) {
                                String pidStr = bits[0];
                                long pid = StrUtils.getLong(pidStr, "onPageFinish");
                                ac = bits[1];
                                if(pid > 0){
                                    logger.info("OnFinish: PID "+pid);
                                    StartActivity.gHandsetId = pidStr;
                                }
                                logger.info("PID "+pid);
                            } else {
                                logger.error("Failed to find 2 params in row 0 of >"+url+"<");
                            }
                        } else {
                            // Later rows are "appcode,prefix,name", and each one overwrites ac, so
                            // the last row wins. For example, "?finished-42,abc;def,p,A+B" gives
                            // pid 42 and a final ac of "def", with the name decoded as "A B".
                            if (bits.length == 3) {
                                // App code, prefix, name
                                ac = bits[0];
                                String prefix = bits[1];
                                String name = decodeName(Uri.decode(bits[2]));
                                logger.warn("AC >"+ac+"< Prefix >"+prefix+"< Name >"+name+"<");
                            } else {
                                logger.error("Failed to find 3 params after finished? in >"+url+"<");
                            }
                        }
                    }
                    logger.info("==== AC is NOW >"+ac+"<");
                    // Once every row is parsed, the model is cleared and the new app code is kept
                    // in memory and in Data. The change flag is raised before the menu is shown
                    // and this view is closed.
                    Model.cleanForNewApp();
                    StartActivity.gAppCode = ac;
                    Data.writeString("dratavel_appcode", StartActivity.gAppCode);
                    StartActivity.gAppsHaveChanged = true;
                    StartActivity.workFinished();
                    showMenuView("WVA:260");
                    logger.info("--- Close WVA view ---");
                    finish();
                }
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {
                Logger logger = new Logger(mClass, "onReceivedHttpAuthRequest");
                // Defers to the default handling and only logs the host.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                logger.info(" host >" + host + "<");
            }
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                Logger logger = new Logger(mClass, "onReceivedClientCertRequest");
                super.onReceivedClientCertRequest(view, request);
                logger.info("host >" + request.toString() + "<");
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Mirrors page-load progress in the bar and hides the bar once loading reaches
                // 100.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Permission requests from page content are only logged; the request object is
                // neither granted nor denied here.
                logger.info("Permission "+request.toString());
            }
        });
        if(isFrame){
            logger.info("iFrame loadUrl >" + mURI+"<");
            // Markup is loaded as HTML data with a null base URL, so it is not fetched through the
            // cookie-bearing URL path above.
            mWebView.loadDataWithBaseURL(null, mURI, "text/html", "utf-8", null);
        } else {
            logger.info("URI >" + mURI + "<");
            mWebView.loadUrl(mURI);
        }
        StartActivity.workFinished();
    }
    /**
     * Returns an empty string for null input. Each '+' becomes a space and double quotes are
     * dropped, so "A+\"B\"" becomes "A B".
     */
    private String decodeName(String fullName) {
        StringBuilder cleaned = new StringBuilder();
        int len = fullName != null ? fullName.length() : 0;
        for(int i = 0; i < len; i++ ){
            char ch = fullName.charAt(i);
            if( ch == '+') {
                cleaned.append(' ');
            } else if(ch != '"') {
                cleaned.append(ch);
            }
        }
        return cleaned.toString();
    }
    /**
     * Opens V2MenuViewActivity and finishes this activity; msg identifies the caller in the log.
     */
    private void showMenuView(String msg) {
        Logger logger = new Logger(mClass,"showMenuView");
        logger.info(msg+": === From >"+msg+"< ===");
        Intent myIntent = new Intent(this, V2MenuViewActivity.class);
        this.startActivity(myIntent);
        this.finish();
    }

    /**
     * Closes the activity when invoked as a view click handler, without calling workFinished.
     */
    public void onBackClick(View view) {
        Logger logger = new Logger(mClass,"onBackClicked");
        logger.info("Called");
        this.finish();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        StartActivity.workFinished();
    }
    @Override
    public void onCancel(DialogInterface dialog) { Logger logger = new Logger(mClass,"onCancel");
        logger.error("Cancel called");
        StartActivity.workFinished();
        finish();
    }

    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {}
}
