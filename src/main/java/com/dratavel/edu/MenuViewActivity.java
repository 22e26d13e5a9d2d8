/*
 * Runs the main menu screen of an app built from server-supplied defaults: it picks one of several
 * layouts by the app's style, fills up to nine icon buttons, shows a swipeable panel of cached
 * push messages and keeps a toolbar spinner for switching between the user's apps. Nearly all
 * shared state is static on StartActivity (the current app code, its defaults gAD, the menu items,
 * gRestapi), and this screen both reads and rewrites it. Server requests go out through gRestapi,
 * and their replies come back in onRestapiResult by request code: 10 for messages, 15 for a model
 * or the defaults, 19 for a calendar and 29 for a page address for a scope. Button presses route
 * by item type to model lists, web pages, calendars, documents or a contact dialog, mostly by
 * starting another activity. Before leaving for another screen the code usually calls keepActive,
 * because onStop finishes and removes the task when it stops with that flag unset.
 */
package com.dratavel.edu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class MenuViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback, View.OnTouchListener, NetworkController.ResultListener, com.dratavel.lib.restapi.Callback, AdapterView.OnItemSelectedListener {
    /**
     * Cache entry shown in the message panel, or null when there is none. Swiping, deleting,
     * expanding and the arrows all start from it, and navigation mirrors each new entry into
     * CacheUtils with setNotificationCurrentEntry, because showNotification reads the entry back
     * from there.
     */
    Map.Entry<Long, Notification> mCurrentEntry;
    DisplayMetrics mMetrics;
    /**
     * Position of mCurrentEntry from CacheUtils.getNotificationPosition and the count from
     * getNotificationCount, both refreshed by showNotification; showHideArrows compares the two to
     * decide which arrows are active.
     */
    int mCurrentNotification;
    int mNonDeletedNotifications;
    /**
     * Grid row and column read by prepButton for the style 1 borders. addButtons zeroes both
     * before each fill, and each double-width button that finishes loading moves mRow on by one
     * and puts mCol back to 0.
     */
    int mCol = 0;
    int mRow = 0;
    /**
     * Built by the field initializer, so it uses the looper of the thread that creates the
     * activity; spinAppearance posts the spinner styling to it.
     */
    private Handler mHandler = new Handler();
    private int mBackPressedCount = 0;
    /**
     * Button height and width in pixels from calcCellSizes. addButtons replaces them with half the
     * screen width when the defaults set a menu border.
     */
    private int mCellHeight;
    private int mCellWidth;
    /**
     * Tint for the arrows, delete button and timestamp, and the colour of the message title.
     * onCreate sets both from the defaults when push tinting is on, and to black otherwise.
     */
    private int mTBColour;
    private int mTitleColour;
    /**
     * Copy of the app names shown in the spinner. Positions in it match spinner positions, which
     * onItemSelected and onResume rely on when they look an app up by name.
     */
    private List<String> mAppList;
    private String mCurrCaption;
    /**
     * App code last shown. While it is null, the first spinner selection only records the app;
     * after that, a selection whose app code differs starts a switch.
     */
    private String mLastAC;
    /**
     * mAA adapts mAppList for mAppSpinner. Setting mAppSpinner to null makes the next navBar build
     * a fresh spinner and list, which showApp does after a switch.
     */
    private ArrayAdapter mAA;
    private Spinner mAppSpinner;
    /**
     * Set whenever this screen or a push broadcast switches the current app.
     */
    private boolean mChangedAC = false;
    /**
     * Layout style last applied. onResume compares it with the defaults and rebuilds the layout
     * only when they differ. applyStyle stores it only on its final branches (styles 2, 3, 11 or
     * an unknown value), because the other branches return before the assignment.
     */
    private int mCurAppStyle = -1;
    /**
     * Number saved by makeACall so the permission callback can still place the call once access is
     * granted.
     */
    private String mPhoneNumber;
    /**
     * Three times the configured menu border width when one is set, else 0; addButtons recomputes
     * it on every fill.
     */
    private int mBorderWidth;
    /**
     * Link, caption and calendar address of the last button pressed. Its click listener sets them
     * just before handleClick reads them.
     */
    private String mUrl;
    private String mUrlTitle;
    private String mCalId;
    /**
     * Model list last loaded from a model reply (request 15) and handed to choiceView.
     */
    public Vector<Link> mCurrModel;
    /**
     * Size that setSize receives for double-width buttons, usually the full usable width (see
     * calcCellSizes).
     */
    private int mDoubleCellSize;
    /**
     * When true, the next onStop treats the stop as a move to another screen of the app and clears
     * the flag; when false, onStop finishes and removes the task. keepActive sets it before steps
     * that start other screens or requests.
     */
    private boolean mKeepActive;
    /**
     * Set once initView has run; onRestart calls initView only while it is still false.
     */
    private boolean mViewInitialised;
    /**
     * Created in onCreate, and onTouch passes it every touch of the message web view, so onTouch
     * relies on onCreate having run.
     */
    private GestureDetector gestureDetector;
    /**
     * Scopes for reqTransfer. The server's reply (request 29) carries the scope back, and
     * onRestapiResult uses it to pick the page title and whether the web page allows going back.
     */
    public static final int SCOPE_T2NV = 1;
    public static final int SCOPE_REGISTRATION = 2;
    public static final int SCOPE_PROFILE = 3;
    public static final int SCOPE_APPS = 4;
    /**
     * Request code that ties the CALL_PHONE request in makeACall to onRequestPermissionsResult.
     */
    private static final int REQ_CALL_PERMS = 50;
    private static final String mClass = "MVA";
    private MoCache mCache = MoCache.getInstance();
    private final int mMaxSearchWidth = 440;
    /**
     * Registered as a field so that registration happens before the activity starts, which the
     * Activity Result API requires. The grant or refusal of POST_NOTIFICATIONS is stored in
     * StartActivity.gCanReceivePushes.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            StartActivity.gCanReceivePushes = true;
        } else {
            StartActivity.gCanReceivePushes = false;
        }
    });
    /**
     * Parallel lists of About labels and values, rebuilt by getAboutData and sent to InfoActivity
     * as two string-list extras; index i of one belongs with index i of the other.
     */
    static ArrayList<String> mAboutKeys;
    static ArrayList<String> mAboutValues;

    /**
     * A fling counts as a swipe only when it is more horizontal than vertical and both its
     * horizontal distance and its horizontal speed exceed 100 (pixels, and pixels per second). For
     * example, dx 150, dy 40 and vx 300 is a right swipe and shows the next notification, while dx
     * 90 is ignored whatever the speed.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        public GestureListener() {
        }

        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            if (Math.abs(distanceX) <= Math.abs(distanceY) || Math.abs(distanceX) <= SWIPE_DISTANCE_THRESHOLD || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                return false;
            }
            if (distanceX > 0.0f) {
                MenuViewActivity.this.onSwipeRight();
            } else {
                MenuViewActivity.this.onSwipeLeft();
            }
            return true;
        }
    }

    /**
     * The left swipe and left arrow both step to the entry with the next higher key, and the right
     * swipe and right arrow to the next lower key. Deleted entries are skipped, and nothing
     * happens at either end.
     */
    public void onSwipeLeft() {
        showPreviousNotification();
    }

    public void onClickLeft(View view) {
        showPreviousNotification();
    }

    public void onClickRight(View view) {
        showNextNotification();
    }

    public void onSwipeRight() {
        showNextNotification();
    }

    /**
     * Registered on the notification web view. Returning false leaves every event to the view's
     * own onTouchEvent too, which scrolls and reports a double tap.
     */
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Marks the next onStop as in-app navigation so the task survives; the caller name is only
     * logged.
     */
    private void keepActive(String caller) {
        Logger logger = new Logger(mClass, "keepActive");
        this.mKeepActive = true;
        logger.info("+++ ---------------- " + caller + "  true ---------------- +++");
    }

    /**
     * Spinner selection handler. It first restyles the selected text like spinStyle, then maps the
     * chosen name to an app. A name with no app is either the final action entry or ignored. A
     * real app that differs from mLastAC is switched to, and the first selection, while mLastAC is
     * null, only records the app.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemSelected");
        // Child 0 is the view showing the current selection; it may be null before the spinner is
        // laid out.
        TextView tv = (TextView) parent.getChildAt(0);
        if (tv != null) {
            // Opaque black nav text keeps the spinner text black; anything else turns it
            // white.
            if (StartActivity.gAD.getNavBarTextColour() == Color.BLACK) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(Color.WHITE);
            }
            tv.setTextSize(20.0f);
        } else {
            logger.warn("[" + StartActivity.gAppCode + "+++ TV is null");
        }
        AppSummary pApp = StartActivity.getAppByName(this.mAppList.get(position), false);
        if (pApp == null) {
            logger.error("app is null");
            // The last entry opens the page that adds and deletes apps.
            if (this.mLastAC != null && "Add or delete schools".equals(this.mAppList.get(position))) {
                // Moving back to the first entry keeps the action entry from staying selected; the
                // server is then asked for the app editing page (scope 4).
                parent.setSelection(0);
                keepActive("editApps");
                StartActivity.gRestapi.reqTransfer(SCOPE_APPS, this);
            }
        } else if (this.mLastAC != null) {
            if (!this.mLastAC.equals(pApp.getAppCode())) {
                logger.info("+++ change to >" + pApp.getAppCode() + "< last >" + this.mLastAC + "<");
                keepActive("onItemSelected");
                changeToApp(pApp);
                // Copied from gAppCode, not from pApp. If changeToApp did not switch (for example
                // while offline), mLastAC keeps the old code even though the spinner shows the new
                // name.
                this.mLastAC = StartActivity.gAppCode;
            }
        } else {
            this.mLastAC = pApp.getAppCode();
        }
    }

    /**
     * Switches the current app and asks for its defaults, returning true only when that request
     * went out. Choosing the app already current, being offline (which shows a toast) or having a
     * null gRestapi returns false. The switch clears cached notifications and shared data, stores
     * and persists the new code and resets two list colours before the request. The redraw for the
     * new app follows when the defaults reply (request 15) reaches showApp.
     */
    private boolean changeToApp(AppSummary pApp) {
        Logger logger = new Logger(mClass, "change2App");
        StartActivity.reloadApps("MVA.change2App");
        if (pApp != null) {
            if (pApp.getAppCode().equals(StartActivity.gAppCode)) {
                logger.info("pApp AC >" + pApp.getAppCode() + "< == existing >" + StartActivity.gAppCode + "< SO " + this.mKeepActive);
            } else if (CheckNetworkState.isOnline(this)) {
                logger.info("pApp AC >" + pApp.getAppCode() + "< change from >" + StartActivity.gAppCode + "< SO " + this.mKeepActive);
                this.mChangedAC = true;
                CacheUtils.initNotifications("MVA.change2App");
                StartActivity.resetData(false, "MVA.change2App");
                StartActivity.gAppCode = pApp.getAppCode();
                StartActivity.gApp = StartActivity.getApp(StartActivity.gAppCode, "MVA.change2App");
                StartActivity.gMenuButtonV6BgColour = Common.toRGB("#FFFFFF", "menuButV6");
                StartActivity.gPushListV6TextColour = Common.toRGB("#000000", "pushListV6");
                Data.writeString("dratavel_appcode", StartActivity.gAppCode);
                if (StartActivity.gRestapi != null) {
                    StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "MVA.change2App", this);
                    return true;
                }
                logger.error("gRestApi is not set");
            } else {
                Toast.makeText(this, "No network connection available, hence unable to change apps at this time", Toast.LENGTH_LONG).show();
            }
        } else {
            logger.info("No App");
        }
        return false;
    }

    /**
     * Redraws the screen for the current app of the list: its defaults (pAD, a defaults reply,
     * else those of the list), style, buttons and spinner; the messages reply then fills the panel.
     */
    private void showApp(AppDefaults pAD) {
        // Returns without drawing when the current code matches no app.
        AppSummary pApp = StartActivity.getApp(StartActivity.gAppCode, "MVA.showApp");
        if (pApp == null) {
            new Logger(mClass, "showApp").error("No app >" + StartActivity.gAppCode + "<");
            return;
        }
        if (pAD != null) {
            // Stored first, so the following steps see the received defaults rather than those the
            // app already held.
            pApp.setDefaults(pAD);
        }
        StartActivity.appSelect(pApp, "MVA.showApp");
        Model.getInstance().loadAppDefaults("MVA.showApp");
        this.mLastAC = StartActivity.gAppCode;
        // Cleared so that navBar, called from initView, builds a new spinner for the refreshed
        // list. calcCellSizes comes first because the new style may size cells differently.
        this.mAppSpinner = null;
        calcCellSizes();
        initView("MVA.showApp");
    }

    public void onNothingSelected(AdapterView<?> parent) {
        new Logger(mClass, "nothing Selected").warn("called");
    }

    /**
     * Maps positions 0 to 8 to the nine button views of the layouts. Any other index yields -1,
     * which prepButton's load callback skips, so menu items past the ninth are never shown.
     */
    private int getMenuRID(int iIndex) {
        Logger logger = new Logger(mClass, "getMenuRID");
        switch (iIndex) {
            case 0:
                return com.dratavel.dratavel.R.id.menu_button0;
            case 1:
                return com.dratavel.dratavel.R.id.menu_button1;
            case 2:
                return com.dratavel.dratavel.R.id.menu_button2;
            case 3:
                return com.dratavel.dratavel.R.id.menu_button3;
            case 4:
                return com.dratavel.dratavel.R.id.menu_button4;
            case 5:
                return com.dratavel.dratavel.R.id.menu_button5;
            case 6:
                return com.dratavel.dratavel.R.id.menu_button6;
            case 7:
                return com.dratavel.dratavel.R.id.menu_button7;
            case 8:
                return com.dratavel.dratavel.R.id.menu_button8;
            default:
                logger.error("Unexpected index " + iIndex);
                return -1;
        }
    }

    /**
     * Lays out gNoOfMenuItems buttons, each through prepButton. A positive menu border width
     * overrides calcCellSizes with square cells of half the screen width: on a 1080 px wide screen
     * the cells are 540 and a double button 1080, and a border width of 2 gives mBorderWidth 6.
     */
    private void addButtons() {
        Logger logger = new Logger(mClass, "addButtons");
        this.mRow = 0;
        this.mCol = 0;
        this.mBorderWidth = 0;
        if (StartActivity.gAD.getMenuBorderWidth() > 0) {
            this.mCellHeight = this.mMetrics.widthPixels / 2;
            this.mCellWidth = this.mCellHeight;
            this.mDoubleCellSize = this.mMetrics.widthPixels;
            this.mBorderWidth = StartActivity.gAD.getMenuBorderWidth() * 3;
        }
        if (StartActivity.gMoMenuItems == null) {
            logger.error("[" + StartActivity.gAppCode + "] Null Menu buttons");
            return;
        }
        int i = 0;
        // gMoMenuItems must hold at least gNoOfMenuItems entries, since every index below that
        // count is read.
        while (i < StartActivity.gNoOfMenuItems) {
            prepButton(StartActivity.gMoMenuItems.get(i), getMenuRID(i), i);
            i++;
        }
    }

    /**
     * Builds one menu button. Its caption is the string resource named after the title with spaces
     * and right quotes removed, or the title itself when no such resource exists. The icon loads
     * through Glide and only the load callback fills in the button, so a button becomes visible
     * and clickable only once its icon arrives, and buttons may complete in any order.
     */
    private void prepButton(final MoMenuItem menuItem, final int rid, final int index) {
        Logger logger = new Logger(mClass, "prepButton");
        if (menuItem == null) {
            logger.error("MenuItem is null");
            return;
        }
        String urlIcon = StartActivity.prepIconName(menuItem.getIconName());
        String caption = getStringResourceByName(StrUtils.convertUTF8ToString(menuItem.getTitle()));
        if (caption == null) {
            caption = StrUtils.convertUTF8ToString(menuItem.getTitle());
        }
        final int itemType = menuItem.getItemType();
        final String buttonCaption = caption;
        // The button is only set up once its icon has been loaded
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            public void onLoadCleared(Drawable p1) {
            }

            // Glide delivers this on the main thread once the bitmap is ready. Because mRow is
            // shared, the row a button sees depends on which double buttons finished loading
            // before it.
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (rid != -1) {
                    final MoButtonView button = (MoButtonView) MenuViewActivity.this.findViewById(rid);
                    if (button == null) {
                        logger.error("Button is null for " + menuItem.getTitle());
                        return;
                    }
                    // Style 1 draws grid lines as per-side borders: a top line on every button
                    // when the message panel is in the first row, otherwise only on row 1; a right
                    // line on single buttons in column 0; and a bottom line whenever the panel is
                    // not in the first row.
                    if (StartActivity.gAD.getAppStyle() == 1) {
                        if (StartActivity.gShowPushPanelFirstRow) {
                            button.showTopBorder();
                        } else if (MenuViewActivity.this.mRow == 1) {
                            button.showTopBorder();
                        }
                    }
                    if (StartActivity.gAD.getAppStyle() == 1 && MenuViewActivity.this.mCol == 0 && !menuItem.isDouble()) {
                        button.showRightBorder();
                    }
                    if (StartActivity.gAD.getAppStyle() == 1 && menuItem.isFillButton()) {
                        button.fillButton();
                    }
                    if (StartActivity.gAD.getAppStyle() == 1 && !StartActivity.gShowPushPanelFirstRow) {
                        button.showBottomBorder();
                    }
                    // Double buttons take the double-cell size and move the shared grid position
                    // to the start of the next row.
                    if (menuItem.isDouble()) {
                        MenuViewActivity.this.mRow++;
                        MenuViewActivity.this.mCol = 0;
                        button.setSize(MenuViewActivity.this.mCellWidth, MenuViewActivity.this.mDoubleCellSize, menuItem, index);
                    } else {
                        button.setSize(MenuViewActivity.this.mCellHeight, MenuViewActivity.this.mCellWidth, menuItem, index);
                    }
                    button.setTextColour(StartActivity.gAD.getMenuButtonTextColourInt());
                    button.setBorderColour(StartActivity.gAD.getMenuButtonBorderColourInt());
                    button.setImageBitmap(resource);
                    button.setCaption(buttonCaption);
                    button.setIndex(index);
                    button.setVisibility(View.VISIBLE);
                    // Style 1 colours the button plainly. The other styles, except 3, expect the
                    // layout's background to be a GradientDrawable and recolour its fill and 1 px
                    // stroke; a different background type is caught and logged.
                    if (StartActivity.gAD.getAppStyle() == 1) {
                        button.setBackgroundColor(StartActivity.gAD.getMenuButtonBackgroundColourInt());
                    } else if (StartActivity.gAD.getAppStyle() != 3) {
                        try {
                            GradientDrawable gd = (GradientDrawable) button.getBackground();
                            gd.setColor(StartActivity.gAD.getMenuButtonBackgroundColourInt());
                            gd.setStroke(1, StartActivity.gAD.getMenuButtonBackgroundColourInt());
                        } catch (Exception e) {
                            logger.error("Gradient Exc: " + e.getMessage());
                        }
                    }
                    // The parish flavour then tints the background with the item's own colour,
                    // over whatever the style set.
                    if (MenuViewActivity.this.isParish()) {
                        int colour = menuItem.getBG();
                        try {
                            button.getBackground().setTint(colour);
                        } catch (Exception e2) {
                            logger.error("Gradient Exc: " + e2.getMessage());
                        }
                    }
                    button.setClickable(true);
                    // The listener keeps the item's url, caption and type from load time, so a
                    // click uses the item as it was when its icon arrived.
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // handleClick reads the page (type 30) or calendar (23) of the button pressed
                            MenuViewActivity.this.mUrlTitle = buttonCaption;
                            MenuViewActivity.this.mUrl = MenuViewActivity.this.mCalId = menuItem.getUrl();
                            MenuViewActivity.this.handleClick(itemType, buttonCaption);
                        }
                    });
                }
            }
        };
        Glide.with(this).asBitmap().load(urlIcon).placeholder(com.dratavel.dratavel.R.drawable.downloading).into(target);
    }

    /**
     * True only for the parish build flavour; several layouts, the cell sizes and the per-item
     * tint depend on it.
     */
    private boolean isParish() {
        if (Dratavel.isFlavor("app_dratavel_parish365")) {
            return true;
        }
        return false;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
     * versions skip this. The rationale case and the plain case launch the same request, and its
     * answer lands in requestPermissionLauncher.
     */
    private void askNotificationPermission() {
        Logger logger = new Logger(mClass, "askNotificationPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                logger.info("HAS PUSH PERMISSION");
            } else if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                logger.info("SHOULD ASK FOR PERMISSION");
                this.requestPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            } else {
                logger.info("ASK FOR PERMISSION");
                this.requestPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        }
    }

    /**
     * Opens the list of a numbered model according to its status. A loaded model opens at once, an
     * unused one shows a toast, and one still to load is requested from the server, with the list
     * opening when request 15 returns. The caption is saved first because that reply opens the
     * list under mCurrCaption. An index of -1 does nothing.
     */
    private void handleModel(String pCaption, int pModelIndex) {
        Logger logger = new Logger(mClass, "handleModel");
        this.mCurrCaption = pCaption;
        if (pModelIndex != -1) {
            switch (Model.gModelStatus[pModelIndex]) {
                case loaded:
                    // A loaded status for which loadModel returns no data only logs.
                    Vector<Link> choices = Model.loadModel(pModelIndex);
                    if (choices != null) {
                        choiceView(this.mCurrCaption, choices);
                        return;
                    } else {
                        logger.error("Unable to retrieve model: " + pModelIndex);
                        return;
                    }
                case notUsed:
                    Toast.makeText(this, "Content is not available at this time", Toast.LENGTH_LONG).show();
                    return;
                case load:
                    String modelName = Model.getModelName(pModelIndex);
                    if (modelName == null || modelName.trim().isEmpty()) {
                        logger.error("ModelName not retrieved for pModelIndex " + pModelIndex);
                        return;
                    }
                    // Offline or without gRestapi, no request is made and a toast says why.
                    if (StartActivity.gRestapi == null || !CheckNetworkState.isOnline(this)) {
                        logger.warn("RestApi not initialised or no network");
                        Toast.makeText(this, "No network connection available, hence content is not available at this time", Toast.LENGTH_LONG).show();
                    } else if (StartActivity.gAppCode != null) {
                        StartActivity.gRestapi.reqModel(StartActivity.gAppCode, modelName, "MVA.handleMod", this);
                    } else {
                        logger.error("App Code not set for >" + modelName + "<");
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Routes a button press by item type: 0 opens the contact dialog, 23 a calendar, 30 a web
     * page, 40 the family documents login (online only), and 10 to 18 the models 0 to 8 through
     * handleModel. Any type not listed does nothing.
     */
    private void handleClick(int itemType, String caption) {
        if (itemType != 0) {
            if (itemType != 23) {
                if (itemType != 30) {
                    if (itemType != 40) {
                        switch (itemType) {
                            case 10:
                                handleModel(caption, 0);
                                return;
                            case 11:
                                handleModel(caption, 1);
                                return;
                            case 12:
                                handleModel(caption, 2);
                                return;
                            case 13:
                                handleModel(caption, 3);
                                return;
                            case 14:
                                handleModel(caption, 4);
                                return;
                            case 15:
                                handleModel(caption, 5);
                                return;
                            case 16:
                                handleModel(caption, 6);
                                return;
                            case 17:
                                handleModel(caption, 7);
                                return;
                            case 18:
                                handleModel(caption, 8);
                                return;
                            case 19:
                                handleModel(caption, 7);
                                return;
                            default:
                                return;
                        }
                    } else if (CheckNetworkState.isOnline(this)) {
                        familyDocsView(false);
                    } else {
                        Toast.makeText(this, "No network connection available, hence cannot show documents at this time", Toast.LENGTH_LONG).show();
                    }
                } else {
                    webView(this.mUrl, this.mUrlTitle);
                }
            } else {
                this.mCurrCaption = caption;
                gCalView(this.mCalId);
            }
        } else {
            contactUsView();
        }
    }

    /**
     * Takes everything after the first '=' of the item url as the calendar id, so a url ending in
     * "?id=abc" asks for "abc". A missing '=' or a blank id sends nothing. gRestapi must be set,
     * and the events return as request 19.
     */
    private void gCalView(String calId) {
        Logger logger = new Logger(mClass, "gCalView");
        // The calendar id follows the '=' in the configured URL
        int index = calId.indexOf('=');
        if (index != -1) {
            String gcalId = calId.substring(index + 1);
            if (gcalId == null || gcalId.trim().isEmpty()) {
                logger.info("empty gcal id");
            } else {
                StartActivity.gRestapi.reqGCal(gcalId, "MV.gCalView", this);
            }
        } else {
            logger.warn("missing or incorrect format gcal id >" + calId + "<");
        }
    }

    /**
     * Looks up a string resource named like the text with spaces and right single quotes removed,
     * so "Contact Us" becomes ContactUs. Null gives "", and when no such resource exists or the
     * lookup throws, the text comes back unchanged.
     */
    private String getStringResourceByName(String aString) {
        Logger logger = new Logger(mClass, "getStringResourceByName");
        String packageName = getPackageName();
        if (aString == null) {
            return "";
        }
        String repl = StrUtils.stripChar(StrUtils.stripChar(aString, ' '), '\u2019');
        int resId = getResources().getIdentifier(repl, "string", packageName);
        if (resId == 0) {
            return aString;
        }
        try {
            return getString(resId);
        } catch (Exception e) {
            logger.error("Exc: " + e.getMessage() + " resId " + resId + " return >" + aString + "<");
            return aString;
        }
    }

    /**
     * Menu refresh: clears the memory cache, asks for fresh defaults through checkCurrency and,
     * when online, for fresh messages, then redraws the panel from what is cached now. The replies
     * redraw again when they arrive.
     */
    private void modelRefresh() {
        Logger logger = new Logger(mClass, "modelRefresh");
        MoCache.clearMemoryCache();
        checkCurrency();
        if (StartActivity.gRestapi == null) {
            logger.error("RestAPI is null");
        } else if (CheckNetworkState.isOnline(this)) {
            logger.info("Check for messages");
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.modelRefresh", this);
        }
        loadMsgs("MVA.ModelRefresh");
    }

    /**
     * Styles the status bar and toolbar from the defaults, installs the toolbar as the action bar
     * and makes sure the app spinner exists. It needs the layout from applyStyle, since every view
     * is looked up by id.
     */
    private void navBar() {
        Logger logger = new Logger(mClass, "navBar");
        Window window = getWindow();
        if (window != null) {
            // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // lets setStatusBarColor take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(StartActivity.gAD.getNavBarColour());
        }
        Toolbar tb = (Toolbar) findViewById(com.dratavel.dratavel.R.id.pv_toolbar);
        if (tb != null) {
            // The toolbar button is either a phone icon that opens model 8 or the contact dialog,
            // tinted black when the nav text colour is black and white otherwise, or it is hidden
            // entirely.
            Button tbi = (Button) findViewById(com.dratavel.dratavel.R.id.pv_toolbar_but);
            if (tbi != null) {
                if (StartActivity.gAD.getShowContactUsInNavBar() == 1) {
                    Drawable imgPhone = getDrawable(com.dratavel.dratavel.R.drawable.ic_local_phone_black_24dp);
                    if (StartActivity.gAD.getNavBarTextColour() == Color.BLACK) {
                        imgPhone.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        imgPhone.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                    tbi.setBackground(imgPhone);
                    tbi.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (StartActivity.gAD.getUseModel8Contacts() == 1) {
                                MenuViewActivity.this.handleModel(MenuViewActivity.this.getString(com.dratavel.dratavel.R.string.contactus), Model.MODEL8);
                                return;
                            }
                            MenuViewActivity.this.contactUsView();
                        }
                    });
                } else {
                    tbi.setVisibility(View.GONE);
                }
            } else {
                logger.warn("unable to retrieve tb button");
            }
            if (!Dratavel.isFlavor("p_ballynahinch_st_patricks") && !StartActivity.gUseSearchBar) {
                getStringResourceByName(StrUtils.convertUTF8ToString(StartActivity.gAD.getFullname()));
            }
            tb.setBackgroundColor(StartActivity.gAD.getNavBarColour());
            // Installing the toolbar as the action bar is what places the options menu from
            // onCreateOptionsMenu on it.
            setSupportActionBar(tb);
            if (getSupportActionBar() != null && StartActivity.gAD.getShowContactUsInNavBar() == 1) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
        // The spinner is built only while mAppSpinner is null (at first and after showApp clears
        // it), but it is restyled on every call.
        if (this.mAppSpinner == null) {
            spinInit();
        }
        spinAppearance();
    }

    /**
     * Chooses the style 0 layout. With the message panel in the first row, a parish build picks a
     * four-button or a general parish layout, and other builds one common layout. Otherwise the
     * choice is a two-column family-button layout, a four-button layout or the default menu view.
     */
    private void applyStyle0() {
        Logger logger = new Logger(mClass, "applyStyle0");
        if (StartActivity.gShowPushPanelFirstRow) {
            if (isParish()) {
                if (StartActivity.gNoOfMenuItems == 4) {
                    logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_4but");
                    setContentView(com.dratavel.dratavel.R.layout.mv_style0_pn1stparish4but);
                } else {
                    setContentView(com.dratavel.dratavel.R.layout.mv_style0_pn1stparish);
                    logger.info("[" + StartActivity.gAppCode + "] Style " + StartActivity.gAD.getAppStyle() + " Show 2Col, PN 1st mv_style0_pn1stparish");
                }
            } else {
                setContentView(com.dratavel.dratavel.R.layout.mv_style0_pn1st);
            }
        } else if (StartActivity.gFamilyButNoOfCols == 2) {
            setContentView(com.dratavel.dratavel.R.layout.mv_style0_fd);
        } else if (StartActivity.gNoOfMenuItems == 4) {
            logger.info("[" + StartActivity.gAppCode + " Show mv_style1_pn1st_4but");
            setContentView(com.dratavel.dratavel.R.layout.mv_style0_4but);
        } else {
            setContentView(com.dratavel.dratavel.R.layout.menuview);
        }
    }

    /**
     * Chooses the style 1 layout. Some app codes have their own layouts and are checked first; the
     * rest split on whether the message panel takes the first row, then on a two-column family
     * button, then on exactly four menu items.
     */
    private void applyStyle1() {
        Logger logger = new Logger(mClass, "applyStyle1");
        if (StartActivity.gAppCode.equals("b-tullylish-parish") || StartActivity.gAppCode.equals("b-magheradroll-parish") || StartActivity.gAppCode.equals("b-downpatrick-parish")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style12");
            setContentView(com.dratavel.dratavel.R.layout.mv_style12);
        } else if (StartActivity.gAppCode.equals("c-liatroim-fontenoys")) {
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_liatroim);
        } else if (StartActivity.gAppCode.equals("c-ballynahinch-rfc")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_4but");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_4but);
        } else if (StartActivity.gAppCode.equals("b-mourne-pastoral-forum")) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_mourne_pastoral");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_mourne_pastoral_forum);
        } else if (!StartActivity.gShowPushPanelFirstRow) {
            if (StartActivity.gFamilyButNoOfCols == 2) {
                logger.info("[" + StartActivity.gAppCode + " Style " + StartActivity.gAD.getAppStyle() + " Show mv_style1_fd");
                setContentView(com.dratavel.dratavel.R.layout.mv_style1_fd);
            } else if (StartActivity.gNoOfMenuItems == 4) {
                logger.info("[" + StartActivity.gAppCode + " Show mv_style1_pn1st_4but");
                setContentView(com.dratavel.dratavel.R.layout.mv_style1_4but);
            } else {
                logger.info("[" + StartActivity.gAppCode + " Style " + StartActivity.gAD.getAppStyle() + " Show mv_style1");
                setContentView(com.dratavel.dratavel.R.layout.mv_style1);
            }
        } else if (Dratavel.isFlavor("s_ballymena_st_louis") || StartActivity.gAppCode.equals("s-ballymena-st-louis") || StartActivity.gAppCode.equals("s-dungannon-st-patricks-academy")) {
            logger.info("Style " + StartActivity.gAD.getAppStyle() + " St Louis - Show mv_style1_pn1st");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_pn1st);
        } else if (StartActivity.gFamilyButNoOfCols == 2) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_fd");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_pn1st_fd);
        } else if (StartActivity.gNoOfMenuItems == 4) {
            logger.info("[" + StartActivity.gAppCode + "] Show mv_style1_pn1st_4but");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_pn1st_4but);
        } else {
            logger.info("[" + StartActivity.gAppCode + "] style " + StartActivity.gAD.getAppStyle() + " Show mv_style1_pn1st");
            setContentView(com.dratavel.dratavel.R.layout.mv_style1_pn1st);
        }
    }

    /**
     * Sets the content view for the current style. Style 0 is checked before the flavour-specific
     * layout, so that flavour gets its own layout only with another style. Styles 3 and 11 also
     * turn on the panel's separator line. Each setContentView replaces the whole view tree, so
     * callers apply colours, buttons and messages again afterwards.
     */
    private void applyStyle() {
        Logger logger = new Logger(mClass, "applyStyle");
        if (StartActivity.gAD.getAppStyle() == 0) {
            applyStyle0();
            return;
        } else if (Dratavel.isFlavor("s_newry_our_ladys") || StartActivity.gAppCode.equals("s-newry-our-ladys")) {
            setContentView(com.dratavel.dratavel.R.layout.ols_mv_style1);
            return;
        } else if (StartActivity.gAD.getAppStyle() == 1) {
            applyStyle1();
            return;
        } else if (StartActivity.gAD.getAppStyle() == 2) {
            setContentView(com.dratavel.dratavel.R.layout.mv_style2);
        } else if (StartActivity.gAD.getAppStyle() == 3) {
            setContentView(com.dratavel.dratavel.R.layout.mv_style3);
            StartActivity.gShowPushPanelTBLine = true;
        } else if (StartActivity.gAD.getAppStyle() == 11) {
            setContentView(com.dratavel.dratavel.R.layout.mv_style11);
            StartActivity.gShowPushPanelTBLine = true;
        } else {
            // An unknown style leaves the previous content view in place but is still stored in
            // mCurAppStyle.
            logger.error("[" + StartActivity.gAppCode + " Unexpected AppStyle " + StartActivity.gAD.getAppStyle());
        }
        this.mCurAppStyle = StartActivity.gAD.getAppStyle();
    }

    /**
     * In a single-app (non-picker) build the app code comes from Restapi and that app is loaded; a
     * picker build keeps whatever code is already set. A code that is still null afterwards is
     * also filled from Restapi.
     */
    private void preStart() {
        Logger logger = new Logger(mClass, "preStart");
        if (!Restapi.isPicker()) {
            StartActivity.gAppCode = Restapi.determineAppCode();
            logger.warn(" WL determined AC >" + StartActivity.gAppCode + "<");
            StartActivity.loadWhiteLabelApp(StartActivity.gAppCode);
        } else {
            logger.info("Picker APP");
        }
        StartActivity.gModel = Model.getInstance();
        if (StartActivity.gAppCode == null) {
            StartActivity.gAppCode = Restapi.determineAppCode();
            logger.error("Unexpected Null AC at this point >" + StartActivity.gAppCode + "<");
        }
    }

    /**
     * Builds the screen in order: defaults, layout, the notification permission, the app code,
     * colours, cell sizes, then messages and buttons. mKeepActive starts true so the first stop
     * does not close the task. The navigation bar and spinner are not set up here; onResume, which
     * follows, does that.
     */
    public void onCreate(Bundle savedInstanceState) {
        Logger logger = new Logger(mClass, "onCreate");
        super.onCreate(savedInstanceState);
        this.mKeepActive = true;
        // The menu items decide the layout, so they are built from the app's defaults first.
        Model.getInstance().loadAppDefaults("MVA.onCreate");
        // The layout is chosen before preStart may change gAppCode, so it follows the defaults
        // loaded for the code current at this point.
        applyStyle();
        String pushStatus = notificationsStatus();
        logger.info("Notification Status >" + pushStatus + "<");
        if (pushStatus == null || !pushStatus.equals("enabled")) {
            logger.warn("DOES NOT HAVE PUSH NOTIFICATION PERMISSION");
            askNotificationPermission();
        }
        preStart();
        // A value of -1 from the defaults means no colour is set and gives black. Opaque white is
        // also -1 as an int, so a white setting gives black as well.
        if (StartActivity.gEnablePushTinting) {
            if (StartActivity.gAD.getPushTintColourInt() != -1) {
                this.mTBColour = StartActivity.gAD.getPushTintColourInt();
            } else {
                this.mTBColour = Color.BLACK;
            }
            if (StartActivity.gAD.getPushTitleColour() != -1) {
                this.mTitleColour = StartActivity.gAD.getPushTitleColour();
            } else {
                this.mTitleColour = Color.BLACK;
            }
        } else {
            this.mTBColour = Color.BLACK;
            this.mTitleColour = Color.BLACK;
        }
        // The separator line under the message panel stays hidden unless gShowPushPanelTBLine is
        // set, as applyStyle does for styles 3 and 11; when shown, it is light grey.
        if (!StartActivity.gShowPushPanelTBLine) {
            View sepLine = findViewById(com.dratavel.dratavel.R.id.pn_sepline);
            if (sepLine != null) {
                sepLine.setVisibility(View.INVISIBLE);
            } else {
                logger.warn("unable to find TB Line");
            }
        } else {
            View sepLine2 = findViewById(com.dratavel.dratavel.R.id.pn_sepline);
            if (sepLine2 != null) {
                sepLine2.setVisibility(View.VISIBLE);
                sepLine2.setBackgroundColor(Color.LTGRAY);
            } else {
                logger.warn("unable to find TB Line");
            }
        }
        boolean isClub365 = Restapi.isClub365();
        StartActivity.firstTimeShowAppIcon(Utils.getContext(), isClub365, StartActivity.gAppCode);
        applyColours();
        // The metrics must be read before calcCellSizes, which divides the screen width.
        this.mMetrics = getApplicationContext().getResources().getDisplayMetrics();
        calcCellSizes();
        logger.info("[" + StartActivity.gAppCode + "] AppStyle " + StartActivity.gAD.getAppStyle() + " CW " + this.mCellWidth + " doubleCellSize " + this.mDoubleCellSize);
        this.gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
        if (StartActivity.gAppCode == null || StartActivity.gRestapi == null) {
            logger.error("gAppCode or gRestapi is null");
        } else if (CheckNetworkState.isOnline(this)) {
            // The request runs in the background and its reply (request 10) redraws the panel;
            // loadMsgs meanwhile shows what is cached.
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.onCreate", this);
        }
        loadMsgs("onCreate");
        addButtons();
        showHideArrows();
    }

    /**
     * Paints the menu background, and for style 1 the grid as well, with the screen colour from
     * the defaults; views absent from the current layout are skipped.
     */
    private void applyColours() {
        RelativeLayout relDotsLayout = (RelativeLayout) findViewById(com.dratavel.dratavel.R.id.menuview_rl);
        if (relDotsLayout != null) {
            relDotsLayout.setBackgroundColor(StartActivity.gAD.getMenuScreenBgColourInt());
        }
        if (StartActivity.gAD.getAppStyle() == 1) {
            GridLayout grLayout = (GridLayout) findViewById(com.dratavel.dratavel.R.id.menu_gridlayout);
            if (grLayout != null) {
                grLayout.setBackgroundColor(StartActivity.gAD.getMenuScreenBgColourInt());
            }
        }
    }

    /**
     * Returns "enabled" when notifications are allowed for the app, and "disabled in device
     * settings" otherwise or when the check throws. Callers compare the result with "enabled", and
     * the About page shows the text.
     */
    private String notificationsStatus() {
        Logger logger = new Logger(mClass, "notificationsEnabled");
        try {
            NotificationManagerCompat notificationM = NotificationManagerCompat.from(this);
            if (notificationM != null && notificationM.areNotificationsEnabled()) {
                return "enabled";
            }
            return "disabled in device settings";
        } catch (Exception e) {
            logger.error("Exc: " + e.getMessage());
            return "disabled in device settings";
        }
    }

    /**
     * Sizes menu cells from the screen width sw. Styles 0 and 3 leave a 10 dp margin three times
     * across two cells: 1080 px at density 3 gives a margin of 30, cells of (1080-90)/2 = 495 and
     * a double cell of 1020. Style 2 has three columns of (sw-8)/3, each 1.2 times as tall: 357 by
     * 428, and 1076 double. One app code uses (sw-36)/2, giving 522 and 1056. Any other style uses
     * half the width: 540 and 1080. mMetrics must already be set.
     */
    private void calcCellSizes() {
        Logger logger = new Logger(mClass, "calcCellsize");
        int sw = this.mMetrics.widthPixels;
        int margin = (int) (this.mMetrics.density * 10.0f);
        if (StartActivity.gAD.getAppStyle() == 0) {
            if (isParish()) {
                this.mCellHeight = (sw - (margin * 3)) / 2;
                this.mCellWidth = this.mCellHeight;
                this.mDoubleCellSize = sw - (margin * 2);
                return;
            }
            this.mCellHeight = (sw - (margin * 3)) / 2;
            this.mCellWidth = this.mCellHeight;
            this.mDoubleCellSize = sw - (margin * 2);
        } else if (StartActivity.gAD.getAppStyle() == 3) {
            this.mCellHeight = (sw - (margin * 3)) / 2;
            this.mCellWidth = this.mCellHeight;
            this.mDoubleCellSize = sw - (margin * 2);
        } else if (StartActivity.gAD.getAppStyle() == 2) {
            this.mCellWidth = (sw - 8) / 3;
            this.mCellHeight = (int) (this.mCellWidth * 1.2d);
            this.mDoubleCellSize = sw - 4;
        } else if (StartActivity.gAppCode.equals("b-mourne-pastoral-forum")) {
            this.mCellWidth = (sw - 36) / 2;
            logger.info("Parish: Margin 12 SW " + sw + " CW " + this.mCellWidth);
            this.mCellHeight = this.mCellWidth;
            this.mDoubleCellSize = sw - 24;
        } else {
            this.mCellHeight = sw / 2;
            this.mCellWidth = this.mCellHeight;
            this.mDoubleCellSize = sw;
        }
    }

    /**
     * Fills the panel from the current app's cached notifications. Ids recorded as deleted get
     * status 2, then the panel starts at the last entry and steps to lower keys past deleted ones.
     * With an empty cache the panel is left as it is, and when every entry is deleted only the
     * arrows are updated, so callers that need a redraw call showNotification afterwards.
     */
    private void loadMsgs(String caller) {
        Logger logger = new Logger(mClass, "loadMsgs");
        this.mNonDeletedNotifications = 0;
        this.mCurrentNotification = 0;
        CacheUtils.loadNotifications(StartActivity.gAppCode);
        // Those deleted here (onDelete) stay deleted, though each messages reply sends them again
        String ids = StartActivity.getDataForAC(StartActivity.gAppCode, "DELETED");
        for (Notification n : CacheUtils.getNotifications()) {
            // Ids are stored wrapped in commas so that only whole ids match: ",101,104," contains
            // ",104," but not ",10,".
            if (ids != null && ids.contains("," + n.getMsgId() + ",")) {
                n.setStatus(2);
            }
        }
        RelativeLayout pushPanel = (RelativeLayout) findViewById(com.dratavel.dratavel.R.id.notification_panel);
        this.mMetrics = getApplicationContext().getResources().getDisplayMetrics();
        if (CacheUtils.getNotificationCount() != 0) {
            this.mCurrentEntry = CacheUtils.getNotificationLastEntry();
            // Status 2 marks a deleted notification; step back to the newest one still shown
            if (this.mCurrentEntry != null && this.mCurrentEntry.getValue().getStatus() == 2) {
                Map.Entry<Long, Notification> entry = this.mCurrentEntry;
                while (entry != null && entry.getValue().getStatus() == 2) {
                    entry = CacheUtils.getNotificationLowerEntry(entry.getKey());
                }
                this.mCurrentEntry = entry;
            }
            if (this.mCurrentEntry == null || this.mCurrentEntry.getValue().getStatus() == 2) {
                logger.error(caller + " No non-deleted notifications to show");
                this.mNonDeletedNotifications = 0;
                this.mCurrentNotification = 0;
                showHideArrows();
                return;
            }
            CacheUtils.setNotificationCurrentEntry(this.mCurrentEntry);
            showNotification();
        }
    }

    /**
     * Sets both arrows from mCurrentNotification and mNonDeletedNotifications. The left arrow is
     * active while the position is below count - 1 and the right one while it is above 0. With 3
     * entries, position 0 has only the left arrow active, position 2 only the right one, and a
     * single entry has neither. Push style 2 shows inactive arrow images where other styles hide
     * the arrow.
     */
    private void showHideArrows() {
        Logger logger = new Logger(mClass, "showHideArrows");
        ImageView leftArrow = (ImageView) findViewById(com.dratavel.dratavel.R.id.pv_leftArrow);
        if (leftArrow == null || this.mCurrentNotification >= this.mNonDeletedNotifications - 1) {
            if (leftArrow != null) {
                if (StartActivity.gUsePushStyle2) {
                    leftArrow.setImageResource(com.dratavel.dratavel.R.drawable.pnleftinactive);
                    leftArrow.setVisibility(View.VISIBLE);
                    leftArrow.setColorFilter(null);
                } else {
                    leftArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                logger.error("leftArrow is null");
            }
        } else {
            if (StartActivity.gUsePushStyle2) {
                leftArrow.setImageResource(com.dratavel.dratavel.R.drawable.pnleftactive);
                if (StartActivity.gEnablePushTinting) {
                    leftArrow.setColorFilter(this.mTBColour);
                } else {
                    leftArrow.setColorFilter(null);
                }
            }
            leftArrow.setVisibility(View.VISIBLE);
        }
        ImageView rightArrow = (ImageView) findViewById(com.dratavel.dratavel.R.id.pv_rightArrow);
        if (rightArrow == null || this.mCurrentNotification <= 0) {
            if (rightArrow != null) {
                if (StartActivity.gUsePushStyle2) {
                    rightArrow.setImageResource(com.dratavel.dratavel.R.drawable.pnrightinactive);
                    rightArrow.setVisibility(View.VISIBLE);
                    rightArrow.setColorFilter(null);
                } else {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                logger.error("rightArrow is null");
            }
        } else {
            if (StartActivity.gUsePushStyle2) {
                rightArrow.setImageResource(com.dratavel.dratavel.R.drawable.pnrightactive);
                if (StartActivity.gEnablePushTinting) {
                    rightArrow.setColorFilter(this.mTBColour);
                }
            }
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only with gRestapi set and a network, and shows a toast otherwise. A stored address
     * opens with back enabled, while a page reached through the scope 2 reply opens with back
     * disabled.
     */
    private void showRegistration() {
        Logger logger = new Logger(mClass, "showRegistration");
        logger.info("Called");
        if (StartActivity.gRestapi == null || !CheckNetworkState.isOnline(this)) {
            logger.info("registration - restApi not initialised or no network");
            Toast.makeText(getApplicationContext(), "NET6: You do not currently have an available network connection", Toast.LENGTH_LONG).show();
        } else {
            keepActive("showRegistration");
            // Without a known address the server is asked for it; its reply opens the page.
            if (StartActivity.gRegisterUrl == null || StartActivity.gRegisterUrl.isEmpty()) {
                StartActivity.gRestapi.reqTransfer(SCOPE_REGISTRATION, this);
            } else {
                viewWebSite(StartActivity.gRegisterUrl, "Registration", true);
            }
        }
    }

    /**
     * Redraws the message panel from the entry CacheUtils holds as current, so callers set that
     * entry first. Position and count are refreshed and the arrows updated before the title, body,
     * timestamp and delete button are filled, and the web view is hooked to this activity for
     * touches and double taps. With no entry, the title reads NoNotifications, the body is empty,
     * and the delete button and timestamp are removed.
     */
    private void showNotification() {
        Logger logger = new Logger(mClass, "showNotification");
        this.mCurrentNotification = CacheUtils.getNotificationPosition(this.mCurrentEntry);
        this.mNonDeletedNotifications = CacheUtils.getNotificationCount();
        Notification pNotification = null;
        if (this.mNonDeletedNotifications != 0) {
            this.mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        } else {
            this.mCurrentEntry = null;
        }
        TextView titleTV = (TextView) findViewById(com.dratavel.dratavel.R.id.pv_notificationtitle);
        if (titleTV != null) {
            StartActivity.setDefaultBoldFont(titleTV);
            titleTV.setTextColor(this.mTitleColour);
        } else {
            logger.error("Unable to retrieve title for notification panel");
        }
        ScrollableWebView msgWebView = (ScrollableWebView) findViewById(com.dratavel.dratavel.R.id.pv_notificationtextwv);
        if (msgWebView != null) {
            msgWebView.setCallBack(this);
            msgWebView.setOnTouchListener(this);
            msgWebView.setVerticalScrollBarEnabled(true);
        } else {
            logger.error("Style has missing field for pv_notificationtextwv");
        }
        TextView masterTimestampTV = (TextView) findViewById(com.dratavel.dratavel.R.id.pv_notificationtimestamp);
        if (masterTimestampTV != null) {
            StartActivity.setDefaultFont(masterTimestampTV);
        }
        showHideArrows();
        if (this.mCurrentEntry != null) {
            pNotification = this.mCurrentEntry.getValue();
        }
        ImageView deleteB = (ImageView) findViewById(com.dratavel.dratavel.R.id.pv_deletenotification);
        ImageView showOther = (ImageView) findViewById(com.dratavel.dratavel.R.id.pv_multiple);
        if (showOther != null) {
            // Read once: a messages reply being parsed on Volley's thread may clear it meanwhile.
            Latest other = StartActivity.gOtherAppsWithNewMsgs;
            // The icon shows whenever another app has new messages.
            if (other != null) {
                showOther.setVisibility(View.VISIBLE);
                other.getAppCode().equals(StartActivity.gAppCode);
            } else {
                showOther.setVisibility(View.INVISIBLE);
            }
        } else {
            logger.warn("Unable to retrieve showOther object, style " + StartActivity.gAD.getAppStyle());
        }
        if (pNotification != null) {
            if (titleTV != null) {
                titleTV.setVisibility(View.VISIBLE);
            }
            if (masterTimestampTV != null) {
                masterTimestampTV.setVisibility(View.VISIBLE);
            }
            if (deleteB != null) {
                deleteB.setVisibility(View.VISIBLE);
                if (StartActivity.gEnablePushTinting) {
                    deleteB.setColorFilter(this.mTBColour);
                }
            }
        }
        if (pNotification != null) {
            if (titleTV != null) {
                titleTV.setText(pNotification.getTitle());
            } else {
                logger.error("Title not retrieved");
            }
        } else {
            if (titleTV != null) {
                titleTV.setText(com.dratavel.dratavel.R.string.NoNotifications);
            } else {
                logger.error("Title not retrieved");
            }
            if (deleteB != null) {
                deleteB.setVisibility(View.GONE);
            }
        }
        // The message body is HTML. Escaped quotes are stripped before it loads as UTF-8
        // text/html.
        String stripMsg = pNotification != null ? StrUtils.stripEscapedQuotes(pNotification.getMessage()) : "";
        if (pNotification == null || msgWebView == null) {
            if (msgWebView != null) {
                // An empty page clears the previous message from the web view.
                msgWebView.loadData("", "text/html; charset=utf-8", "UTF-8");
            } else {
                logger.error("Notification is null");
            }
        } else {
            msgWebView.loadData(stripMsg, "text/html; charset=utf-8", "UTF-8");
        }
        if (pNotification == null || masterTimestampTV == null) {
            if (masterTimestampTV != null) {
                masterTimestampTV.setVisibility(View.GONE);
            }
        } else {
            // Date and time go on two lines, tinted with mTBColour.
            masterTimestampTV.setText(pNotification.getDate() + "\n" + pNotification.getTime());
            masterTimestampTV.setTextColor(this.mTBColour);
        }
    }

    /**
     * Moves to the next entry with a lower key, skipping status 2 (deleted). With no such entry,
     * or no current entry, the panel stays as it is.
     */
    private void showNextNotification() {
        Logger logger = new Logger(mClass, "showNextNotification");
        Map.Entry<Long, Notification> pNextEntry = this.mCurrentEntry;
        do {
            if (pNextEntry != null) {
                pNextEntry = CacheUtils.getNotificationLowerEntry(pNextEntry.getKey());
            }
            if (pNextEntry == null) {
                break;
            }
        } while (pNextEntry.getValue().getStatus() == 2);
        if (pNextEntry != null) {
            this.mCurrentEntry = pNextEntry;
            CacheUtils.setNotificationCurrentEntry(pNextEntry);
            showNotification();
            return;
        }
        logger.info("Failed to retrieve PreviousEntry");
    }

    /**
     * Same walk as showNextNotification, toward higher keys.
     */
    private void showPreviousNotification() {
        Logger logger = new Logger(mClass, "showPrevNotification");
        Map.Entry<Long, Notification> pPrevEntry = this.mCurrentEntry;
        do {
            if (pPrevEntry != null) {
                pPrevEntry = CacheUtils.getNotificationHigherEntry(pPrevEntry.getKey());
            }
            if (pPrevEntry == null) {
                logger.info("null entry");
            }
            if (pPrevEntry == null) {
                break;
            }
        } while (pPrevEntry.getValue().getStatus() == 2);
        if (pPrevEntry != null) {
            this.mCurrentEntry = pPrevEntry;
            CacheUtils.setNotificationCurrentEntry(pPrevEntry);
            showNotification();
            return;
        }
        logger.info("Failed to retrieve NextEntry");
    }

    /**
     * Opens the full message view for the current entry; without one it only logs.
     */
    public void onExpand(View view) {
        Logger logger = new Logger(mClass, "onExpand");
        if (this.mCurrentEntry == null) {
            logger.warn("Nothing to expand");
            return;
        }
        pushView();
    }

    /**
     * Switches to the app named by gOtherAppsWithNewMsgs, the one flagged by the other-app icon,
     * provided it is known locally.
     */
    public void clickShowOtherApp(View view) {
        Logger logger = new Logger(mClass, "clickShowOtherApp");
        logger.info("CALLED");
        if (StartActivity.gOtherAppsWithNewMsgs == null) {
            logger.error("gOtherAppsWithNewMsg is null");
            return;
        }
        String ac = StartActivity.gOtherAppsWithNewMsgs.getAppCode();
        if (ac == null) {
            logger.error("ac is null");
            return;
        }
        logger.error("AC is null");
        AppSummary pAS = StartActivity.getApp(ac, "MVA.clickOther");
        if (pAS == null) {
            logger.error("No matching app for >" + ac + "<");
            return;
        }
        logger.info("CLICKED SHOW OTHER APP >" + ac + "<");
        keepActive("clickShowOtherApp");
        changeToApp(pAS);
    }

    /**
     * Deletes the shown notification locally: it marks status 2, adds the id to the app's DELETED
     * list and saves the cache, so loadMsgs keeps it hidden when the server sends it again. The
     * panel then moves to a neighbour that is not deleted, trying lower keys first, then higher.
     * mCurrentEntry is non-null here, so the loops need no null check on their starting entry.
     */
    public void onDelete(View view) {
        Logger logger = new Logger(mClass, "onDelete");
        if (this.mCurrentEntry == null) {
            logger.info("Nothing to delete");
            return;
        }
        this.mCurrentEntry.getValue().setStatus(2);
        // Its id is kept too, ",101,104," (see loadMsgs)
        String ids = StartActivity.getDataForAC(StartActivity.gAppCode, "DELETED");
        // The list starts as "," so every id ends up enclosed in commas: null plus id 101 gives
        // ",101,".
        ids = (ids == null ? "," : ids) + this.mCurrentEntry.getValue().getMsgId() + ",";
        StartActivity.setDataForAC(StartActivity.gAppCode, ids, "DELETED", "MV.onDelete");
        CacheUtils.saveNotifications(StartActivity.gAppCode, "MV.onDelete");
        // Prefer the next older notification, otherwise fall back to a newer one
        Map.Entry<Long, Notification> pNextEntry = this.mCurrentEntry;
        do {
            pNextEntry = CacheUtils.getNotificationLowerEntry(pNextEntry.getKey());
            if (pNextEntry == null) {
                break;
            }
        } while (pNextEntry.getValue().getStatus() == 2);
        if (pNextEntry != null) {
            this.mCurrentEntry = pNextEntry;
            CacheUtils.setNotificationCurrentEntry(pNextEntry);
            showNotification();
            return;
        }
        Map.Entry<Long, Notification> pPrevEntry = this.mCurrentEntry;
        do {
            pPrevEntry = CacheUtils.getNotificationHigherEntry(pPrevEntry.getKey());
            if (pPrevEntry == null) {
                break;
            }
        } while (pPrevEntry.getValue().getStatus() == 2);
        if (pPrevEntry != null) {
            this.mCurrentEntry = pPrevEntry;
            CacheUtils.setNotificationCurrentEntry(pPrevEntry);
            showNotification();
            return;
        }
        logger.warn("No more notifications to show");
        showNotification();
    }

    /**
     * Adds to both lists together so their indexes stay paired.
     */
    private void addAbout(String aKey, String aValue) {
        mAboutKeys.add(aKey);
        mAboutValues.add(aValue);
    }

    /**
     * Rebuilds the About rows from scratch, with "----" rows acting as separators. Each known app
     * adds a row of its name and an activation string made of "9922-", the handset id and the
     * app's numeric prefix, with "(Curr)" on the current app. An exception, for instance from the
     * package lookup, which comes first, stops filling and leaves only the rows added so far.
     */
    private void getAboutData() {
        Logger logger = new Logger(mClass, "getAbout");
        mAboutKeys = new ArrayList<>();
        mAboutValues = new ArrayList<>();
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String currLang = Locale.getDefault().getLanguage();
            String currCountry = Locale.getDefault().getCountry();
            String diag1 = "D " + Model.mDefaultsVersion + " M1 " + Model.mModel1Version + " M2 " + Model.mModel2Version + " M3 " + Model.mModel3Version + " M4 " + Model.mModel4Version;
            String diag3 = "M5 " + Model.mModel5Version + " M6 " + Model.mModel6Version + " M7 " + Model.mModel7Version + " M8 " + Model.mModel8Version;
            addAbout("Support Email", "support@vendor.example");
            addAbout("Website", "www.vendor.example");
            addAbout("----", "");
            addAbout("Network", CheckNetworkState.availConnections(this));
            addAbout("BLDID", Build.ID);
            addAbout("App Version:", version);
            // With gApps still null, no app rows appear.
            if (StartActivity.gApps != null) {
                for (Map.Entry<String, AppSummary> entryApps : StartActivity.gApps.entrySet()) {
                    String sPrefix = getPrefixAsNumeric(entryApps.getValue().getPrefix());
                    String sActiCode = "9922-" + StartActivity.gHandsetId + "-" + sPrefix;
                    String acVal = entryApps.getValue().getAppCode();
                    String sName = StrUtils.convertUTF8ToString(entryApps.getValue().getAppName());
                    logger.info("Key >" + entryApps.getKey() + "<Value >" + sName + "<");
                    if (acVal.equals(StartActivity.gAppCode)) {
                        addAbout("App: ", sName + ',' + sActiCode + " (Curr)");
                    } else {
                        addAbout("App: ", sName + ',' + sActiCode);
                    }
                }
            }
            addAbout("----", "");
            addAbout("Model:", Build.MODEL);
            addAbout("OS Name:", "Android");
            addAbout("OS SDK:", "" + Build.VERSION.SDK_INT);
            addAbout("----", "");
            addAbout("Language:", currLang);
            addAbout("Country:", currCountry);
            addAbout("----", "");
            String sFid = StartActivity.getDataForAC(StartActivity.gAppCode, "FID");
            if (sFid != null) {
                addAbout("FD:", sFid);
            }
            addAbout("----", "");
            addAbout("Diag1", diag1);
            addAbout("Diag3", diag3);
            addAbout("Build", StartActivity.gBuildNo + "," + StartActivity.gUpdateBuildNo);
            addAbout("Notifications", notificationsStatus());
        } catch (Exception e) {
            logger.warn("Exc: " + e.getMessage());
        }
    }

    /**
     * Joins Character.getNumericValue of each character: digits give themselves, letters a to z
     * give 10 to 35 in either case, and anything else gives -1. So "ab1" gives "10111", "a-" gives
     * "10-1", and null or an empty string gives "".
     */
    private String getPrefixAsNumeric(String pAC) {
        Logger logger = new Logger(mClass, "getPrefixAs");
        int len = 0;
        if (pAC != null) {
            len = pAC.length();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(Character.getNumericValue(pAC.charAt(i)));
        }
        logger.info("Prefix >" + pAC + "< buf >" + sb + "<");
        return sb.toString();
    }

    /**
     * Options menu actions. About builds its rows just before starting InfoActivity. Contact opens
     * model 8 or the contact dialog, as the defaults choose. Showing or hiding the launcher icon
     * calls invalidateOptionsMenu so the menu is built again. Unknown ids go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");
        logger.info("Clicked");
        int id = item.getItemId();
        if (id == com.dratavel.dratavel.R.id.menuabout) {
            getAboutData();
            keepActive("R.id.menuabout");
            Intent aboutIntent = new Intent();
            aboutIntent.setClass(this, InfoActivity.class);
            aboutIntent.putExtra("title", getString(com.dratavel.dratavel.R.string.AboutApp));
            aboutIntent.putStringArrayListExtra("keys", mAboutKeys);
            aboutIntent.putStringArrayListExtra("values", mAboutValues);
            startActivity(aboutIntent);
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menucontact) {
            logger.info("Menu contact pressed " + StartActivity.gAD.getUseModel8Contacts());
            if (StartActivity.gAD.getUseModel8Contacts() == 1) {
                handleModel(getString(com.dratavel.dratavel.R.string.contactus), Model.MODEL8);
            } else {
                contactUsView();
            }
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menuhideicon) {
            logger.info("Menu hide Icon ");
            StartActivity.changeAppIcon(Utils.getContext(), false, StartActivity.gAppCode, "MVA.hideIcon");
            Toast.makeText(this, getString(com.dratavel.dratavel.R.string.hidingIcon), Toast.LENGTH_LONG).show();
            invalidateOptionsMenu();
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menunotify) {
            showSend();
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menuprivacy) {
            privacyView();
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menuprofile) {
            logger.info("Menu Profile pressed");
            showProfile("menuprofile");
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menurefresh) {
            logger.info("Menu refresh pressed");
            keepActive("R.id.refresh");
            modelRefresh();
            return true;
        } else if (id == com.dratavel.dratavel.R.id.menushowicon) {
            logger.info("Menu show Icon ");
            StartActivity.changeAppIcon(Utils.getContext(), true, StartActivity.gAppCode, "MVA.showIcon");
            Toast.makeText(this, getString(com.dratavel.dratavel.R.string.showingIcon), Toast.LENGTH_LONG).show();
            invalidateOptionsMenu();
            return true;
        } else {
            logger.warn("Unhandled Menu option: " + item.getItemId());
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the profile page through a scope 3 transfer. gHasProfile is set as soon as the request
     * is sent, so onResume and onRestart stop asking for it.
     */
    private void showProfile(String caller) {
        Logger logger = new Logger(mClass, "showProfile");
        logger.info("Called by " + caller);
        if (StartActivity.gRestapi == null || !CheckNetworkState.isOnline(this)) {
            logger.info("reqSel - restApi not initialised or no network");
            Toast.makeText(getApplicationContext(), "NET6: You do not currently have an available network connection", Toast.LENGTH_LONG).show();
            return;
        }
        keepActive("showProfile");
        StartActivity.gHasProfile = true;
        StartActivity.gRestapi.reqTransfer(SCOPE_PROFILE, this);
    }

    /**
     * onResume resets the counter, so only a second press without an intervening resume leaves the
     * app. The first press only warns.
     */
    public void onBackPressed() {
        this.mBackPressedCount++;
        // A second back press finishes the screen, and onStop then removes the task
        if (this.mBackPressedCount == 1) {
            Toast.makeText(this, getString(com.dratavel.dratavel.R.string.str_exit), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the screen at once, whereas back needs two presses.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Cancelling a dialog that reports to this listener ends the busy state and closes the screen.
     */
    public void onCancel(DialogInterface dialog) {
        StartActivity.workFinished();
        finish();
    }

    /**
     * Starts the web page screen after StartActivity.working; onResume ends that busy state with
     * workFinished on return. The enableback extra is present only when back is allowed.
     * keepActive is not called here; the callers set it before requesting the page.
     */
    private void viewWebSite(String url, String name, boolean enableBack) {
        Logger logger = new Logger(mClass, "showWebsite");
        StartActivity.working(this, "V2Menu", this);
        Intent webViewIntent = new Intent();
        webViewIntent.setClass(this, WebViewActivity.class);
        webViewIntent.putExtra("uri", url);
        webViewIntent.putExtra("name", name);
        if (enableBack) {
            webViewIntent.putExtra("enableback", "true");
        }
        logger.info(">" + url + "< enabledBack " + enableBack);
        startActivity(webViewIntent);
    }

    /**
     * Builds the app spinner from the toolbar in the current layout, using a list built for the
     * current app code and then copied. Once laid out, the spinner reports its first selection to
     * onItemSelected, which then only records or compares the app. Without a spinner in the layout
     * nothing changes.
     */
    private void spinInit() {
        Logger logger = new Logger(mClass, "spinInit");
        this.mAppSpinner = (Spinner) findViewById(com.dratavel.dratavel.R.id.pv_toolbar_spinner);
        if (this.mAppSpinner != null) {
            StartActivity.initAppsNamesAsList(StartActivity.gAppCode);
            // A copy: a messages reply refills gAppNameList on Volley's thread while the spinner draws.
            this.mAppList = new ArrayList<>(StartActivity.gAppNameList);
            this.mAA = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.mAppList);
            this.mAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.mAppSpinner.setAdapter(this.mAA);
            this.mAppSpinner.setOnItemSelectedListener(this);
            return;
        }
        logger.warn("[" + StartActivity.gAppCode + "] TB Spinner not found, Thd " + Thread.currentThread().getName());
    }

    /**
     * Inflates the options menu, using the contacts variant when contact-us sits in the nav bar.
     * The send item follows currAppSendEnabled. One flavour hides the licence, profile, privacy
     * and hide-icon items; in other builds the licence item follows gLicenseEnabled. Building the
     * menu sets gHasProfile, and both branches at the end rebuild and restyle the spinner, only in
     * a different order.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        StartActivity.gHasProfile = true;
        MenuInflater inflater = getMenuInflater();
        if (StartActivity.gAD.getShowContactUsInNavBar() == 1) {
            inflater.inflate(com.dratavel.dratavel.R.menu.preferences_contacts, menu);
        } else {
            inflater.inflate(com.dratavel.dratavel.R.menu.preferences, menu);
        }
        MenuItem notifyMenuItem = menu.findItem(com.dratavel.dratavel.R.id.menunotify);
        if (notifyMenuItem != null) {
            if (StartActivity.currAppSendEnabled()) {
                notifyMenuItem.setVisible(true);
            } else {
                notifyMenuItem.setVisible(false);
            }
        } else {
            logger.error("Not notifyMenuItem");
        }
        MenuItem licenseMenuItem = menu.findItem(com.dratavel.dratavel.R.id.menulicense);
        if (Dratavel.isFlavor("armaghrambling")) {
            logger.warn("DISABLE menu");
            if (licenseMenuItem != null) {
                licenseMenuItem.setVisible(false);
            }
            MenuItem menuItem = menu.findItem(com.dratavel.dratavel.R.id.menuprofile);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
            MenuItem menuItem2 = menu.findItem(com.dratavel.dratavel.R.id.menuprivacy);
            if (menuItem2 != null) {
                menuItem2.setVisible(false);
            }
            MenuItem menuItem3 = menu.findItem(com.dratavel.dratavel.R.id.menuhideicon);
            if (menuItem3 != null) {
                menuItem3.setVisible(false);
            }
        } else if (licenseMenuItem != null) {
            if (StartActivity.gLicenseEnabled) {
                licenseMenuItem.setVisible(true);
            } else {
                licenseMenuItem.setVisible(false);
            }
        }
        if (Restapi.isWhiteLabelAC(StartActivity.gAppCode)) {
            spinInit();
            spinAppearance();
            menuAppIcon(menu, false, false);
        } else {
            menuAppIcon(menu, false, false);
            spinInit();
            spinAppearance();
        }
        return true;
    }

    /**
     * Shows or hides the show-icon and hide-icon items; missing items are logged.
     */
    private void menuAppIcon(Menu menu, boolean showIt, boolean hideIt) {
        Logger logger = new Logger(mClass, "menuAppIcon");
        MenuItem showAppMenuIcon = menu.findItem(com.dratavel.dratavel.R.id.menushowicon);
        MenuItem hideAppMenuIcon = menu.findItem(com.dratavel.dratavel.R.id.menuhideicon);
        if (showAppMenuIcon != null) {
            showAppMenuIcon.setVisible(showIt);
        } else {
            logger.warn("No showAppMenuIcon");
        }
        if (hideAppMenuIcon != null) {
            hideAppMenuIcon.setVisible(hideIt);
        } else {
            logger.warn("No hideAppMenuIcon");
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    private void closeKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Opens the downloaded file in the MuPDF viewer through a VIEW intent on the parsed path.
     */
    private void showAsPdf(String path) {
        Uri uri = Uri.parse(path);
        Intent pdfIntent = new Intent();
        pdfIntent.setClass(this, MuPDFActivity.class);
        pdfIntent.setAction("android.intent.action.VIEW");
        pdfIntent.setData(uri);
        startActivity(pdfIntent);
    }

    /**
     * Callback for the message web view and for downloads. "DoubleTap" opens the full message.
     * Otherwise, completion above 99 means done, so the busy state ends and the file opens as a
     * PDF; below 0 means failure and shows a toast; 0 to 99 is progress and is ignored. path must
     * not be null.
     */
    public void eventReceived(int completion, String path, String data) {
        Logger logger = new Logger(mClass, "eventReceived");
        if (path.equals("DoubleTap")) {
            pushView();
        } else if (completion > 99) {
            StartActivity.gCache = null;
            StartActivity.workFinished();
            try {
                showAsPdf(path);
            } catch (Exception e) {
                logger.error("Exc: " + e.getMessage() + " file >" + path + "<");
                StartActivity.workFinished();
            }
        } else if (completion < 0) {
            StartActivity.workFinished();
            logger.warn("Failed to retrieve " + path + " completeness " + completion);
            Toast.makeText(this, getString(com.dratavel.dratavel.R.string.notavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers email apps through a chooser; the message/rfc822 type limits it to mail clients, and
     * the message is addressed to the app's contact email.
     */
    private void sendEmail() {
        Intent aEmailIntent = new Intent("android.intent.action.SEND");
        aEmailIntent.putExtra("android.intent.extra.EMAIL", new String[]{StartActivity.gAD.getContactemail()});
        aEmailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(aEmailIntent, "Send email"));
    }

    /**
     * Request 10 brings messages. A changed app list first redraws the whole screen. Else if
     * registration is needed, only the registration page opens. Otherwise the panel is redrawn;
     * the extra showNotification covers an empty cache, where loadMsgs draws nothing.
     */
    public void onRestapiResult(int requestCode, int httpCode, JSONObject js) {
        boolean backEnabled;
        String title;
        Logger logger = new Logger(mClass, "onRestapiRes");
        if (requestCode != 10) {
            if (requestCode == 15) {
                int idx = -1;
                if (js != null) {
                    // optInt gives 0 for a missing key, so only a null reply yields -1 and is
                    // refused.
                    idx = js.optInt("modelIdx");
                }
                logger.info("[" + StartActivity.gAppCode + "] MODEL RECEIVED " + idx);
                if (idx < 0 || idx >= Model.TOTALMODELS) {
                    logger.error("[" + StartActivity.gAppCode + "] unexpected modidx >" + idx);
                    return;
                }
                // The model text is read from StartActivity.gModelJson and saved to the cache
                // under the model's name before use.
                String modelJson = StartActivity.gModelJson[idx];
                String modelName = Model.getModelName(idx);
                logger.info("Other Model " + idx);
                MoCache.getInstance().saveToCache(StartActivity.gAppCode, modelJson, modelName);
                // Gson maps a defaults reply onto AppDefaults, and showApp redraws the whole app
                // with it. Other models open as a choice list under mCurrCaption, the caption
                // handleModel saved.
                if (idx == Model.MODELDEFAULTS) {
                    showApp(new Gson().fromJson(modelJson, AppDefaults.class));
                    return;
                }
                this.mCurrModel = Model.loadModel(idx);
                if (this.mCurrModel != null) {
                    choiceView(this.mCurrCaption, this.mCurrModel);
                    return;
                } else {
                    Toast.makeText(this, "No network connection, hence no Content is available at this time", Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (requestCode == 19) {
                // A calendar's events arrive as a model of calendar rows
                if (js != null) {
                    choiceView(this.mCurrCaption, Model.getInstance().linksOf(js));
                } else {
                    Toast.makeText(this, getString(com.dratavel.dratavel.R.string.notavailable), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 29) {
                if (js != null) {
                    // optString gives "" when the url is missing. Of the four scopes, only scope 1
                    // opens a page that allows going back.
                    String url = js.optString("url");
                    int scope = js.optInt("scope");
                    logger.info("Transfer Scope " + scope + " URL >" + url + "<");
                    switch (scope) {
                        case SCOPE_T2NV:
                            title = "Send Notification";
                            backEnabled = true;
                            break;
                        case SCOPE_REGISTRATION:
                            title = "Household Registration";
                            backEnabled = false;
                            break;
                        case SCOPE_PROFILE:
                            title = "Edit Profile";
                            backEnabled = false;
                            break;
                        case SCOPE_APPS:
                            title = "Edit App(s)";
                            backEnabled = false;
                            break;
                        default:
                            backEnabled = false;
                            title = "Unknown scope + " + scope;
                            break;
                    }
                    viewWebSite(url, title, backEnabled);
                    return;
                }
                logger.error("URL_TRANSFER JsonObject is null:");
                Toast.makeText(this, "NET20: No network connection available.", Toast.LENGTH_LONG).show();
            } else if (requestCode != 30) {
                logger.warn("[" + StartActivity.gAppCode + "] Unexpected request " + requestCode);
            } else {
                logger.info("Push Status " + httpCode);
            }
        } else {
            logger.info("Get_MSGS - has Profile" + StartActivity.gHasProfile + " needsRegistration " + StartActivity.gNeedsRegistration);
            // A changed app list (or app) is shown first; its own messages reply follows.
            if (StartActivity.gAppsHaveChanged) {
                StartActivity.gAppsHaveChanged = false;
                showApp(null);
                return;
            }
            if (StartActivity.gNeedsRegistration) {
                showRegistration();
                return;
            }
            loadMsgs("onRestapiRes");
            showNotification();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger logger = new Logger(mClass, "onRequestPermissionsResult");
        // The result carries no number, so it comes from mPhoneNumber, saved by makeACall before
        // asking. An empty result means the request was interrupted, and it is treated as a
        // denial.
        if (requestCode == REQ_CALL_PERMS) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                logger.error("Permission was not granted");
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.mPhoneNumber));
                startActivity(callIntent);
            } else {
                logger.error("Still no permission to call");
            }
        }
    }

    /**
     * Dials at once when CALL_PHONE is granted; otherwise it asks for the permission and
     * onRequestPermissionsResult places the call. A null number does nothing. The result is always
     * true.
     */
    private boolean makeACall(String aContactNumber) {
        this.mPhoneNumber = aContactNumber;
        if (aContactNumber != null) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, REQ_CALL_PERMS);
            } else {
                Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.mPhoneNumber));
                startActivity(callIntent);
            }
        }
        return true;
    }

    /**
     * Opens the family documents login; the title extra is set only when addTitle is true, as it
     * is from pushView.
     */
    private void familyDocsView(boolean addTitle) {
        Logger logger = new Logger(mClass, "familyDocsView");
        logger.info("Called");
        keepActive("familyDocsView");
        Intent inIntent = new Intent();
        if (addTitle) {
            inIntent.putExtra("title", "Family Correspondence");
        }
        inIntent.setClass(this, DocsLoginActivity.class);
        startActivity(inIntent);
    }

    /**
     * Opens the full message screen. A message whose body contains private_message.jpg goes to the
     * documents login instead, with a toast. The body must be non-null for the check.
     */
    private void pushView() {
        keepActive("pushView");
        if (this.mCurrentEntry != null) {
            Notification pN = this.mCurrentEntry.getValue();
            // Private messages are only shown after logging in
            if (pN != null && pN.getMessage().contains("private_message.jpg")) {
                Toast.makeText(getApplicationContext(), "Family Correspondence, please login to view", Toast.LENGTH_LONG).show();
                familyDocsView(true);
                return;
            }
        }
        Intent inIntent = new Intent();
        inIntent.setClass(this, PushViewActivity.class);
        startActivity(inIntent);
    }

    private void webView(String url, String name) {
        keepActive("webView");
        Intent webViewerIntent = new Intent();
        webViewerIntent.setClass(this, WebViewActivity.class);
        webViewerIntent.putExtra("uri", url);
        webViewerIntent.putExtra("name", name);
        startActivity(webViewerIntent);
    }

    /**
     * The list travels through the static StartActivity.gCurrentChoicesList; only the title goes
     * as an intent extra.
     */
    private void choiceView(String name, Vector<Link> choices) {
        keepActive("choiceView");
        StartActivity.gCurrentChoicesList = choices;
        Intent chIntent = new Intent();
        chIntent.putExtra("title", name);
        chIntent.setClass(this, ChoicesActivity.class);
        startActivity(chIntent);
    }

    private void privacyView() {
        keepActive("privateView");
        Intent viewIntent = new Intent();
        viewIntent.setClass(this, PrivacyPolicyViewActivity.class);
        startActivity(viewIntent);
    }

    /**
     * Opens the send-a-notification page through scope 1. It runs only with gRestapi set and a
     * network, and shows a toast otherwise.
     */
    private void showSend() {
        Logger logger = new Logger(mClass, "showSend");
        if (StartActivity.gRestapi == null || !CheckNetworkState.isOnline(this)) {
            logger.info("reqSel - restApi not initialised or no network");
            Toast.makeText(getApplicationContext(), "NET5: You do not currently have an available network connection", Toast.LENGTH_LONG).show();
            return;
        }
        keepActive("showSend");
        StartActivity.gRestapi.reqTransfer(SCOPE_T2NV, this);
    }

    /**
     * Shows a non-cancellable contact dialog with the address, the phone number and three buttons:
     * call (the trimmed number through makeACall), email through sendEmail, or cancel.
     */
    private void contactUsView() {
        Logger logger = new Logger(mClass, "contactUs");
        keepActive("contactUsView");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(StartActivity.gAD.getAppAddress1() + "\n" + StartActivity.gAD.getAppAddress2() + "\nPhone: " + StartActivity.gAD.getContactno());
        alertBuilder.setTitle(StartActivity.gAD.getFullname()).setCancelable(false).setPositiveButton(com.dratavel.dratavel.R.string.callUs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (StartActivity.gAD.getContactno() != null) {
                    MenuViewActivity.this.makeACall(StartActivity.gAD.getContactno().trim());
                } else {
                    logger.error("AppContactPhoneNo is null");
                }
            }
        }).setNeutralButton(com.dratavel.dratavel.R.string.emailUs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MenuViewActivity.this.sendEmail();
                dialog.cancel();
            }
        }).setNegativeButton(com.dratavel.dratavel.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Resetting the style forces onResume to apply the layout again after every stop.
     */
    protected void onStart() {
        super.onStart();
        new Logger(mClass, "onStart").warn("============ ONSTART =============");
        this.mCurAppStyle = -1;
    }

    /**
     * Rebuilds the whole screen after an app switch or on a first restart: layout, permission, nav
     * bar, icon and colours, then a messages request and the buttons. Buttons are added only when
     * online with gRestapi and an app code, and only with at least two menu items. gApp must be
     * set, since its phone id is logged.
     */
    private void initView(String caller) {
        Logger logger = new Logger(mClass, "initView");
        logger.info("------- Called by >" + caller + "< -----");
        this.mViewInitialised = true;
        applyStyle();
        String pushStatus = notificationsStatus();
        if (pushStatus == null || !pushStatus.equals("enabled")) {
            logger.warn("DOES NOT HAVE PUSH NOTIFICATION PERMISSION");
            askNotificationPermission();
        }
        navBar();
        boolean isClub365 = Restapi.isClub365();
        StartActivity.firstTimeShowAppIcon(Utils.getContext(), isClub365, StartActivity.gAppCode);
        applyColours();
        logger.info("[" + StartActivity.gAppCode + "]," + StartActivity.gApp.getPhoneId() + " Style " + StartActivity.gAD.getAppStyle());
        if (StartActivity.gRestapi == null) {
            logger.error("1711 gRestapi is null");
            Toast.makeText(this, "NET31: No network connection available at this time", Toast.LENGTH_LONG).show();
        } else if (!CheckNetworkState.isOnline(this)) {
            logger.error("1720 No network");
            Toast.makeText(this, "NET3: No network connection available, hence content is not available at this time", Toast.LENGTH_LONG).show();
        } else if (StartActivity.gAppCode == null) {
            logger.error("1729 No appcode");
            Toast.makeText(this, "NET33: No network connection available at this time", Toast.LENGTH_LONG).show();
        } else {
            logger.info("[" + StartActivity.gAppCode + "] request msgs for PID " + StartActivity.gApp.getPhoneId());
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.onCreate", this);
            if (StartActivity.gNoOfMenuItems < 2) {
                logger.error("1748 No display buttons defined");
            } else {
                addButtons();
            }
        }
    }

    /**
     * Runs before onStart and onResume when a stopped screen returns. A null or picker code
     * returns early, the code "deleteApp" ends the process, and missing defaults are requested
     * again. Otherwise it may ask for a profile, builds the view once, and refreshes: picker
     * builds, or any build without gRestapi, first handle a changed app list or an unset code,
     * while other builds just ask for messages.
     */
    protected void onRestart() {
        super.onRestart();
        Logger logger = new Logger(mClass, "onRestart");
        logger.info("============ ONRESTART =============");
        logger.info("+++ [" + StartActivity.gAppCode + "] Style " + StartActivity.gAD.getAppStyle());
        if (StartActivity.gAppCode == null || Restapi.isPickerAC(StartActivity.gAppCode)) {
            logger.warn("App not yet setup - return");
            return;
        }
        if (StartActivity.gAppCode.equals("deleteApp")) {
            this.mKeepActive = false;
            logger.info("Deleted - finish activity");
            finish();
            System.exit(0);
        }
        // Without menu items, the defaults are fetched again through checkCurrency and nothing
        // else happens on this restart.
        if (StartActivity.gMoMenuItems == null) {
            logger.error("[" + StartActivity.gAppCode + "] Has not received defaults - restart");
            checkCurrency();
        } else if (StartActivity.gNoOfMenuItems < 2) {
            logger.error("3495 No display buttons defined");
        } else {
            if (!StartActivity.gHasProfile) {
                logger.warn("==== NEEDS PROFILE ===");
                showProfile("onResume - noProfile");
            }
            if (!this.mViewInitialised) {
                logger.info("=== initialise view ==");
                initView("onRestart");
            }
            if (StartActivity.gRestapi == null || Restapi.isPicker()) {
                if (StartActivity.gAppsHaveChanged) {
                    this.mLastAC = StartActivity.gAppCode;
                    StartActivity.gAppsHaveChanged = false;
                    if (this.mAA != null) {
                        this.mAA.notifyDataSetChanged();
                    }
                }
                if (StartActivity.gMoMenuItems == null || StartActivity.gMoMenuItems.isEmpty()) {
                    logger.error("[" + StartActivity.gAppCode + "] No Menu Items");
                }
                if (StartActivity.gAppCode == null || StartActivity.gMoMenuItems == null) {
                    logger.info("NO AppCode set");
                    AppSummary pA = StartActivity.getApp(0);
                    if (pA != null) {
                        logger.info("Default AC to First App >" + pA.getAppCode());
                        StartActivity.gAppCode = pA.getAppCode();
                        // "last" matches no app code, so the next onResume sees a change and
                        // switches to the first app in the spinner.
                        this.mLastAC = "last";
                        if (StartActivity.gModel != null) {
                            StartActivity.gModel.loadAppDefaults("MVA.onRestart");
                        } else {
                            logger.error("Model is null");
                        }
                    } else {
                        if (StartActivity.gRestapi != null) {
                            StartActivity.gAppCode = Restapi.determineAppCode();
                            logger.warn("Default AC to package >" + StartActivity.gAppCode + "<");
                        }
                        logger.info("NonPicker finish - MODIFIED");
                        finish();
                    }
                } else {
                    checkCurrency();
                    if (StartActivity.gRestapi == null) {
                        logger.error("RestAPI is null");
                    } else if (StartActivity.gRefreshMsgs && CheckNetworkState.isOnline(this)) {
                        logger.info("Check for messages");
                        StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.onRestart", this);
                    }
                }
            } else {
                logger.info("=== Is Not Picker -- Check for messages");
                StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.onRestart_3341", this);
            }
        }
    }

    /**
     * Posts spinStyle to the handler instead of running it now. It runs after the current
     * main-thread work, when the spinner may have created the view for its selection; if it has
     * not, spinStyle does nothing.
     */
    private void spinAppearance() {
        this.mHandler.postDelayed(this.runnable, 1);
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            MenuViewActivity.this.spinStyle();
        }
    };

    /**
     * Applies the same text styling as onItemSelected to the selected item, child 0, which may not
     * exist yet.
     */
    private void spinStyle() {
        TextView tv;
        if (this.mAppSpinner != null && (tv = (TextView) this.mAppSpinner.getChildAt(0)) != null) {
            if (StartActivity.gAD.getNavBarTextColour() == Color.BLACK) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(Color.WHITE);
            }
            tv.setTextSize(20.0f);
        }
    }

    /**
     * Brings the screen up to date on each return. Without a real app code, only the toolbar is
     * set up; without defaults, or with fewer than two items, it stops. Otherwise it may ask for a
     * profile, rebuilds the layout on a style change, registers the push receiver and sets up the
     * toolbar. It resets to the first app when the code changed while the screen was away, then
     * redraws buttons and messages and asks for new ones when gRefreshMsgs is set.
     */
    public void onResume() {
        Logger logger = new Logger(mClass, "onResume");
        logger.info("+++ [" + StartActivity.gAppCode + "] Style " + StartActivity.gAD.getAppStyle() + " curStyle +++" + this.mCurAppStyle + " KeepActive " + this.mKeepActive + " +++");
        super.onResume();
        if (StartActivity.gAppCode == null || Restapi.isPickerAC(StartActivity.gAppCode)) {
            logger.warn("App not yet setup - resume");
            // The picker still shows its toolbar, whose app spinner offers "Add or delete schools".
            navBar();
            return;
        }
        if (StartActivity.gMoMenuItems == null) {
            logger.error("[" + StartActivity.gAppCode + "] Has not received defaults - resume");
            return;
        }
        if (StartActivity.gNoOfMenuItems < 2) {
            logger.error("3650 No display buttons defined");
            return;
        } else if (!StartActivity.gHasProfile) {
            logger.info("============ ONRESUME ============= NEEDS PROFILE ===");
            showProfile("onResume - noProfile");
        } else {
            logger.info("============ ONRESUME ============= HAS PROFILE ===");
        }
        StartActivity.gIsActive = true;
        // After a fresh resume, leaving takes two back presses again.
        this.mBackPressedCount = 0;
        // Because onStart resets mCurAppStyle, this rebuilds the layout after every stop, and
        // after a mere pause only when the style changed.
        if (this.mCurAppStyle != StartActivity.gAD.getAppStyle()) {
            applyStyle();
            applyColours();
            calcCellSizes();
            logger.info("+++ [" + StartActivity.gAppCode + "]");
        }
        // Ends any busy state begun before another screen was opened (see viewWebSite).
        StartActivity.workFinished();
        Context context = getApplicationContext();
        // Pushes for the current app arrive as a broadcast with action com.dratavel.<app code>,
        // registered not exported and removed in onPause. The action is fixed at registration, so
        // an app change takes effect at the next resume.
        String action = "com.dratavel." + StartActivity.gAppCode;
        ContextCompat.registerReceiver(context, this.mMessageReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        if (this.mCurrentEntry != null) {
            logger.info("title >" + this.mCurrentEntry.getValue().getTitle() + "<");
        } else {
            logger.info("mCurrentEntry is null");
        }
        navBar();
        // mAppList must be set here, which navBar does when the layout has a spinner.
        if (this.mLastAC != null && !this.mLastAC.equals(StartActivity.gAppCode)) {
            logger.info("App has changed from >" + this.mLastAC + "< to >" + StartActivity.gAppCode + "<");
            this.mLastAC = StartActivity.gAppCode;
            if (this.mAA != null) {
                this.mAA.notifyDataSetChanged();
            }
            AppSummary pAS = StartActivity.getAppByName(this.mAppList.get(0), false);
            if (pAS != null) {
                logger.info("+++ App Has changed, reset to first >" + pAS.getAppCode() + "<");
                changeToApp(pAS);
            } else {
                logger.error("+++ no app to reset to");
            }
        }
        spinAppearance();
        addButtons();
        loadMsgs("MVA.OnResume");
        if (StartActivity.gRestapi == null) {
            logger.error("RestAPI is null");
        } else if (StartActivity.gRefreshMsgs && CheckNetworkState.isOnline(this)) {
            logger.info("Check for messages");
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "MVA.onResume4624", this);
        }
        // Drawn last so the panel shows even when loadMsgs found nothing.
        showNotification();
    }

    /**
     * gIsActive is cleared here and in onStop's closing path, and set again in onResume.
     */
    protected void onDestroy() {
        StartActivity.gIsActive = false;
        super.onDestroy();
    }

    /**
     * A stop with mKeepActive clear closes the screen and removes the task from recents. A stop
     * with it set counts as a move to another screen of the app, and the flag is cleared, so the
     * next stop closes the screen unless something sets it again.
     */
    protected void onStop() {
        super.onStop();
        Logger logger = new Logger(mClass, "onStop");
        if (!this.mKeepActive) {
            StartActivity.gIsActive = false;
            logger.info("+++ [" + StartActivity.gAppCode + "] CLOSING +++ Use FinishAndRemoveTask");
            logger.info("====================================================================");
            finishAndRemoveTask();
            return;
        }
        logger.info("+++ [" + StartActivity.gAppCode + "] has changed activity +++");
        this.mKeepActive = false;
    }

    protected void onPause() {
        Logger logger = new Logger(mClass, "onPause");
        logger.info("+++ [" + StartActivity.gAppCode + "] Called +++");
        super.onPause();
        // Unregistering uses the application context, the same one onResume registered with. When
        // onResume returned before registering, the call throws and the error is logged.
        if (this.mMessageReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(this.mMessageReceiver);
            } catch (Exception e) {
                logger.error("MV4716 Exc: " + e.getMessage());
            }
        }
    }

    /**
     * Network controller callback, whose messages concern logins. Success only logs. A 401 reports
     * a wrong password; any other failure, including one with no response (status 0), reports a
     * generic login message. The progress dialog pd is dismissed on every path.
     */
    public void onResult(int requestCode, boolean success, JSONObject response, VolleyError error, ProgressDialog pd) {
        int errorStatus;
        Logger logger = new Logger(mClass, "onResult");
        String jsonString = null;
        if (response != null) {
            jsonString = response.toString();
        }
        if (success) {
            logger.info("ReqCode " + requestCode + " success " + success + " json >" + jsonString + "<");
        } else {
            if (error == null || error.networkResponse == null) {
                errorStatus = 0;
            } else {
                errorStatus = error.networkResponse.statusCode;
            }
            if (errorStatus == 401) {
                // error.networkResponse is non-null here, since the status 401 can only come from
                // it.
                logger.error("[" + StartActivity.gAppCode + "] StatusCode " + error.networkResponse.statusCode + " Password incorrect");
                Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_LONG).show();
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                return;
            }
            logger.error("[" + StartActivity.gAppCode + "] Error for ReqCode " + requestCode + " success " + success + " json >" + jsonString + "< ");
            Toast.makeText(this, "Unrecognised or disabled login, please correct as necessary and again", Toast.LENGTH_LONG).show();
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Asks the server for the latest defaults when online, and otherwise loads cached defaults if
     * there are any. mKeepActive is set for any known app code, whether or not a request goes out.
     */
    private void checkCurrency() {
        Logger logger = new Logger(mClass, "MV.checkCurr");
        logger.info("[" + StartActivity.gAppCode + "] === Req latest defaults ===");
        Model pModel = Model.getInstance();
        if (StartActivity.gAppCode == null) {
            logger.info("No appcode set as yet");
        } else {
            keepActive("chkcurr");
            if (CheckNetworkState.isOnline(this)) {
                if (StartActivity.gRestapi != null) {
                    StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "MV.checkCurr", this);
                } else {
                    logger.error("gRestAPI not initialised");
                }
            } else if (this.mCache.inCache(StartActivity.gAppCode, "json/defaults.json")) {
                pModel.loadAppDefaults("MV.checkCurr");
            }
        }
    }

    /**
     * Both addMenuProvider overloads do nothing, so providers passed to them add no menu items;
     * the options menu comes only from onCreateOptionsMenu.
     */
    public void addMenuProvider(MenuProvider menuProvider, LifecycleOwner owner) {
    }

    public void addMenuProvider(MenuProvider menuProvider, LifecycleOwner owner, Lifecycle.State state) {
    }

    /**
     * Handles pushes on the current app's action, sent by FB. gPushAC is cleared after switching,
     * so a repeated broadcast only reloads messages. It needs gRestapi to be set.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger logger = new Logger(MenuViewActivity.mClass, "onReceive");
            // The message id extra defaults to -1 and is only logged.
            logger.info("messageId " + intent.getLongExtra("messageid", -1) + " PAC >" + StartActivity.gPushAC + "<");
            // A push for another app switches the current app before reloading messages
            if (StartActivity.gPushAC != null && !StartActivity.gPushAC.equals(StartActivity.gAppCode)) {
                MenuViewActivity.this.keepActive("onReceive");
                logger.warn("Incoming message has changed app to >" + StartActivity.gPushAC + "<");
                MenuViewActivity.this.mChangedAC = true;
                CacheUtils.initNotifications("broadcast");
                StartActivity.resetData(false, "onReceive");
                StartActivity.gAppCode = StartActivity.gPushAC;
                Data.writeString("dratavel_appcode", StartActivity.gAppCode);
                StartActivity.gPushAC = null;
                StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "onReceive", MenuViewActivity.this);
            }
            // After a switch gAppCode already holds the new code, so this loads the new app's
            // cached notifications; the messages reply then brings the pushed one.
            MenuViewActivity.this.loadMsgs("broadcast");
            StartActivity.gRestapi.reqMsgs(StartActivity.gAppCode, "broadcast", MenuViewActivity.this);
        }
    };
}
