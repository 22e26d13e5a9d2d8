/*
 * Sets up process-wide state before any activity runs: it opens the Data store for the fixed
 * flavour, starts Firebase and requests a messaging token, then builds the Restapi client from the
 * build number, device id and version, all kept in StartActivity static fields. The application
 * itself is the Restapi callback, and onRestapiResult only logs, handling the get-model reply by
 * logging a preview of the stored model JSON. A configuration change reruns initApp but not
 * initRestApi.
 */
package com.dratavel.edu;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class Dratavel extends Application
    implements
    com.dratavel.lib.restapi.Callback
{
    public static String        KEY_COLOUR_SETTINGS     = "colour_settings";

    public static String        mAppName                = "Dratavel";

    public static UpdatableActivity gProgressActivity = null;

    public Dratavel () {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger logger = new Logger(mAppName, "onCreate");

        logger.info("=== STARTED ===");

        initApp(true);
        initRestApi();
    }

    /**
     * gUDID is assigned before getBuildNo so that its log line shows the device id, and getBuildNo
     * runs before the Restapi constructor so that gAppVersion is already filled in when it is
     * passed.
     */
    public void initRestApi() {
        Logger logger = new Logger(mAppName, "inRestApi");

        StartActivity.gNetController    = NetworkController.getInstance();
        StartActivity.gUDID             = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

        int buildNo = getBuildNo();

        logger.info("=== Initialise RestAPI ===");

        StartActivity.gRestapi = new Restapi(buildNo, StartActivity.gUDID, StartActivity.gAppVersion, this);
    }


    /**
     * -1 marks the build number as unread; the package info is read only while it is -1, so later
     * calls return the cached value. If the lookup fails the value stays -1 and the next call
     * tries again.
     */
    public int getBuildNo() {
        Logger logger = new Logger(mAppName, "getBuildNo");

        if(StartActivity.gBuildNo == -1) {
            try {
                PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

                StartActivity.gBuildNo = pinfo.versionCode;
                StartActivity.gAppBuild = pinfo.versionCode;
                StartActivity.gAppVersion = pinfo.versionName;
                StartActivity.gAppPackagename = pinfo.packageName;

                logger.info("Build " + StartActivity.gBuildNo + " Version " + StartActivity.gAppVersion + " Package " + StartActivity.gAppPackagename + " UDID " + StartActivity.gUDID);
            } catch (Exception exc) {
                logger.error("Exc: " + exc.getMessage());
            }
        }
        return StartActivity.gBuildNo;
    }

    /**
     * isColdStart only changes the log line; every call reopens Data and requests a fresh
     * messaging token.
     */
    private void initApp(boolean isColdStart) {
        final Logger logger = new Logger(mAppName, "initApp");

        if(isColdStart == true) {
            logger.info("=== COLDSTART === ActivityAlias>" + getFlavor() + "<");
        } else {
            logger.info("=== RESTART === ActivityAlias>" + getFlavor() + "<");
        }

        Utils.setContext(getApplicationContext());

        logger.info("=== Init for PUSH Notifications === ");

        Data.open(this, getFlavor());

        // The init provider does this on a device; here it must run before FirebaseMessaging.
        FirebaseApp.initializeApp(this);

        // The token arrives asynchronously; until it does, or if the request fails,
        // StartActivity.gPushToken keeps its previous value.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        logger.error("Fetching FCM registration token failed " + task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();

                    logger.info("FB token >" + token + "<");
                    StartActivity.gPushToken = token;
                }
            });
    }

    public static String getFlavor() {
        String flavor       = "app_dratavel_school";

        return flavor;
    }

    /**
     * True only for exactly "app_dratavel_school"; calling equals on the literal makes a null
     * argument give false.
     */
    public static boolean isFlavor(String string) {
        boolean result      = false;

        if("app_dratavel_school".equals(string)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger logger = new Logger(mAppName, "onConfigurationChanged");

        logger.info("=== called ===");

        // Passes false so the log marks this as a restart rather than a cold start.
        initApp(false);
    }

    /**
     * Only request 15 is handled. modIdx is -1 when there is no reply object and 0 when the reply
     * lacks "modelIdx". The warning branch runs only for Model.MODELDEFAULTS with result 1 and
     * logs at most the first 100 characters of that model's stored JSON, so a 250-character string
     * is cut to 100, or "EMPTY JSON" when it is null; any other combination logs the no-content
     * error.
     */
    @Override
    public void onRestapiResult(int requestCode, int res, JSONObject jobj) {
        Logger logger = new Logger("Dratavel", "onRestapiRes");

        logger.info("RequestCode " + requestCode + " resultCode " + res);

        switch(requestCode) {
            // get-model request
            case 15:
                int modIdx = -1;

                if(jobj != null) {
                    modIdx = jobj.optInt("modelIdx");
                }

                logger.info("GetModel modIdx " + modIdx);

                logger.info("[" + StartActivity.gAppCode + "] HTTP " + StartActivity.gHttpCode + " >" + modIdx + "<");

                if ((modIdx == Model.MODELDEFAULTS) && (res == 1)) {
                    String json = StartActivity.gModelJson[modIdx];
                    String name = Model.getModelName(modIdx);

                    logger.info("modIdx " + modIdx);

                    String pre = json;

                    if(pre != null) {
                        int len = pre.length();

                        if(len > 100) {
                            len = 100;
                        }
                        pre = pre.substring(0,len);
                    } else {
                        pre = "EMPTY JSON";
                    }

                    logger.warn("Invalid Model content >" + modIdx + "< name >" + name + "< json >" + pre + "<");
                } else {
                    logger.error(" No Content is available at this time");
                }
                break;

            default:
                logger.warn("Unexpected request " + requestCode);
                break;
        }
    }
}
