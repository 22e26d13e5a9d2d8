/*
 * Handles incoming Firebase Cloud Messaging traffic through static state held by StartActivity. A
 * data payload carries an app code under "ac" and a message id under "i". While an app is active,
 * a known code that differs from gAppCode is stored in gApp and gPushAC with gChangeApp set. A
 * broadcast then carries the message id to the receiver for the current code, and StartActivity is
 * brought forward. With no active app the code is only persisted for the next run; new tokens go
 * to gPushToken.
 */
package com.dratavel.edu;

import static com.dratavel.edu.StartActivity.gApp;
import static com.dratavel.edu.StartActivity.gAppCode;
import static com.dratavel.edu.StartActivity.gApplication;
import static com.dratavel.edu.StartActivity.gChangeApp;
import static com.dratavel.edu.StartActivity.gIsActive;
import static com.dratavel.edu.StartActivity.gPushAC;
import static com.dratavel.edu.StartActivity.gPushToken;
import static com.dratavel.edu.StartActivity.getApp;

import android.content.Intent;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Callback;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Receives Firebase messages; a data payload can switch the current app in StartActivity's static
 * state, tells the menu screen by broadcast and then brings StartActivity to the front.
 */
public class FB extends FirebaseMessagingService implements Callback {
    private static final String  mClass       = "FB";
    /**
     * Last message id parsed from a payload; a payload without "i" broadcasts the previous value,
     * 0 on a fresh service instance.
     */
    private              long    mMsgId       = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger logger = new Logger(mClass, "onMsgRcv");
        logger.info("MsgTyp >" + remoteMessage.getMessageType() + "< MsgID " + remoteMessage.getMessageId());
        // Taken at receipt so a non-numeric "i" falls back to the time the message arrived.
        Date dtNow = new Date();

        if (remoteMessage.getNotification() != null) {
            String t = remoteMessage.getNotification().getTitle();
            String m = remoteMessage.getNotification().getBody();
            logger.info(remoteMessage.getFrom() + " title >" + t + "<" + m + "<");
        } else {
            logger.info("No Notification ");
        }
        if (remoteMessage.getFrom() != null) {
            logger.info(" From >" + remoteMessage.getFrom() + "<");
        }
        // Only a data payload drives the app switch and broadcast; a notification-only message is
        // just logged.
        if ((remoteMessage.getData().size() > 0)) {
            logger.info("Payload >" + remoteMessage.getData() + "<");
            Map<String, String> data = remoteMessage.getData();
            Set<String> keys = data.keySet();
            String key;
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                key = iter.next();
                logger.info("key >" + key + "< value >" + data.get(key) + "<");
            }

            String appCode = data.get("ac");

            logger.warn("Active " + gIsActive + " AC >" + appCode + "<");
            // With no active app nothing is broadcast and StartActivity is not shown; the code is
            // written under two keys for the next start.
            if (!gIsActive) {
                logger.warn("No app active - do not retrieve msgs / but set current AC for next run");
                Data.writeString("dratavel_appcode", appCode); // sett for next run
                Data.writeString("PushAvail", appCode); // selected push - for next run
                return;
            }

            if (appCode != null) {
                // An unknown code ends handling here, so no broadcast is sent and StartActivity is
                // not shown for it.
                AppSummary app = getApp(appCode, "NRecv");
                if (app == null) {
                    logger.warn("No matching app for >" + appCode + "<is currently connected, ignore");
                    return;
                } else {
                    // Globals change only when the code differs from the current one; gChangeApp
                    // marks the switch. The menu's receiver moves gAppCode to gPushAC.
                    if (!gAppCode.equals(appCode)) {
                        logger.warn("==== CHANGE APP TO >" + appCode + "<");
                        gApp = app;
                        gPushAC = appCode;
                        gChangeApp = true;
                        Data.writeString("dratavel_appcode", appCode);
                    }
                }
            } else {
                logger.warn("No AppCode in payload");
            }

            String msgID = data.get("i");
            if (msgID != null) {
                try {
                    // "1234" gives 1234; "abc" throws and the id becomes dtNow in epoch
                    // milliseconds.
                    mMsgId = Long.parseLong(msgID);
                    logger.info("==== MsgID " + mMsgId + "<");
                } catch (Exception e) {
                    logger.error("Parse Exc: " + e.getMessage() + "setting MsgId to current Datetime");
                    mMsgId = dtNow.getTime();
                }
            }

            // The action is built from gAppCode, which this method never changes, so on a switch
            // the broadcast still reaches the receiver registered under the code that was current
            // before it.
            logger.info("==== return to activities ===");
            // The menu screen registers for this action, not exported, so the package is set
            sendBroadcast(new Intent("com.dratavel." + gAppCode).setPackage(getPackageName()).putExtra("messageid", mMsgId));
            showSA();
        } else {
            logger.warn("payload is empty");
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger logger = new Logger( mClass, "onNewToken");
        logger.info( "Refreshed token: " + token );
        // The token is only kept in the static field here; nothing in this class sends it
        // anywhere.
        gPushToken = token; // new token value from FB
    }

    @Override
    public void onRestapiResult(int requestCode, int resultCode, JSONObject jsonObject) {
        Logger logger = new Logger(mClass, "onRestapiResult");
        logger.info("ReqCode " + requestCode + " resultCode " +resultCode);
        // The request and result codes and the JSON body are only logged; any result just brings
        // StartActivity forward.
        showSA();
    }

    private void showSA() {
        Logger logger = new Logger(mClass, "showSA");
        if (gApplication != null) {
            Intent intent = new Intent(gApplication, StartActivity.class);
            // NEW_TASK is needed because the start comes from the application context, not an
            // activity; REORDER_TO_FRONT reuses a running StartActivity instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            gApplication.startActivity(intent);
        } else {
            logger.error("gApplication is null");
        }
    }
}
