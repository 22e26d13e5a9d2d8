/*
 * Decides at launch which app code, meaning which site's content, the installation should open,
 * then starts one of two menu screens and finishes. It also acts as the process-wide static store
 * that other screens read. onCreate picks the code from a push extra, the persisted code, the
 * launcher alias or a Restapi default. It reloads the persisted apps into gApps and creates the
 * bitmap cache and REST client once. Online, it requests the apps and continues in
 * onRestapiResult; offline, appInit picks from the persisted list and selectMenuType opens the
 * menu. appSelect is the one step that sets gApp, gAD, gAppCode and the display flags together and
 * persists the code for the next start.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.CheckNetworkState;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class StartActivity extends Activity implements Callback, DialogInterface.OnCancelListener, com.dratavel.lib.restapi.Callback {

  /**
   * Tag passed to every Logger created in this class.
   */
  private static final String mClass = "SA";

  /**
   * App codes whose current app may send; currAppSendEnabled tests the selected app's code against
   * this set.
   */
  public static HashSet<String> gSendEnabled = new HashSet<>();
  /**
   * -1 means the package version has not been read yet; getBuildNo fills it on first success and
   * returns the cached value afterwards.
   */
  public static int gBuildNo = -1;
  public static boolean gHasProfile = true;

  public final static String gPersistUsersFilename = "users.ser";
  public final static String gPersistGroupsFilename = "groups.ser";
  /**
   * File that Persist.loadApps and Persist.saveApps use for the app map; reloadApps, getApp,
   * deleteApp, loadWhiteLabelApp and prepareApps all read or write it.
   */
  public final static String gPersistAppsFilename = "apps.ser";
  public final static String gPersistResultsFilename = "results.dat";
  public static Application gApplication;
  public static int gFamilyButNoOfCols = 0;

  /**
   * Defaults of the selected app, set only by appSelect from gApp.getDefaults(); it can be null,
   * and prepIconName, hasIconTheme and the migration path in prepareApps check for that.
   */
  public static AppDefaults gAD;
  public static List<Tag> gAllTags;
  public static boolean gAllowIconChange;
  public static AppSummary gApp;
  public static int gAppBuild;
  public static String gAppCode;
  public static ArrayList<String> gAppNameList;
  public static String gAppPackagename;
  public static String gAppVersion;
  /**
   * App map keyed by app code. reloadApps keys it by trimmed code and skips picker codes, so
   * look-ups by code must use that trimmed form.
   */
  public static HashMap<String, AppSummary> gApps;
  public static boolean gAppsHaveChanged;
  public static boolean gCanReceivePushes;
  public static boolean gChangeApp;
  public static Vector<Link> gCurrentChoicesList;
  public static String gDefaultAccount;
  public static String gDescription;
  public static String gDocAnswer;
  public static byte[] gDocHtmlData;
  public static String gDocLogin;
  public static byte[] gDocPdfData;
  public static String gDocQuestion;
  public static List<Doc> gDocs;
  public static String gDocsEmail;
  public static boolean gEnableChoiceTinting;
  public static boolean gEnablePushTinting;
  public static List<Tag> gFilteredTags;
  public static String gHandsetId;
  public static boolean gHasResetEmail;
  public static long gHouseholdId;
  public static int gHttpCode;
  public static int gLayoutFormat;
  public static String gLayoutFormatString;
  public static boolean gLicenseEnabled;
  public static String gLockedMessage;
  public static String gLockedProfile;
  public static String gLockedPrompt;
  public static String gLockedTitle;
  public static int gMenuButtonV6BgColour;
  public static ArrayList<MoMenuItem> gMoMenuItems;
  public static Model gModel;
  public static Vector<Link> gModel1AboutUs;
  public static Vector<Link> gModel2StudentChoices;
  public static Vector<Link> gModel3Newsletter;
  public static Vector<Link> gModel4Publications;
  public static Vector<Link> gModel5Buses;
  public static Vector<Link> gModel6Supportlinks;
  public static Vector<Link> gModel7Reflections;
  public static Vector<Link> gModel8;
  public static Vector<Link> gModel9;
  public static boolean gNeedsRegistration;
  public static NetworkController gNetController;
  public static int gNoOfMenuItems;
  public static Latest gOtherAppsWithNewMsgs;
  public static String gPrivacyPolicy;
  public static String gProfilePrompt1;
  public static String gPushAC;
  public static int gPushListV6TextColour;
  public static String gPushToken;
  public static boolean gRefreshMsgs;
  public static String gRegisterUrl;
  public static boolean gReqMsgsInProgress;
  public static String gResetEmail;
  public static Restapi gRestapi;
  public static List<String> gSelectedGroupNames;
  public static List<String> gSelectedUsers;
  public static boolean gShowChoiceSeparatorLine;
  public static boolean gShowLogoOnLeft;
  public static boolean gShowPushPanelFirstRow;
  public static boolean gShowPushPanelTBLine;
  public static long gStudentId;
  public static List<T2Category> gT2Categories;
  public static String gUDID;
  public static int gUpdateBuildNo;
  public static boolean gUsePushStyle2;
  public static boolean gUseSearchBar;
  public static String gUserCode;
  public static String mPackageName;
  /**
   * One slot per model, sized by Model.TOTALMODELS.
   */
  public static String[] gModelJson = new String[Model.TOTALMODELS];
  public static int gShowChoiceStyle = 0;
  public static boolean gIsActive = false;

  /**
   * Clears the per-app state before another app is loaded. It leaves gApp, gApps, gAD and the
   * caches alone, so the app list survives and the next appSelect repopulates the selection.
   */
  public static void resetData(boolean pResetAC, String pCaller) {
    Logger wL = new Logger(mClass, "resetData");
    wL.info("ResetAC " + pResetAC + " called by: " + pCaller);
    gLicenseEnabled = false;
    gRegisterUrl = null;
    gLockedProfile = null;
    gLockedMessage = null;
    gLockedPrompt = null;
    gLockedTitle = null;
    gStudentId = 0;
    gHouseholdId = 0L;
    gDocAnswer = null;
    gDocQuestion = null;
    gDocLogin = null;
    gDocs = null;
    gDocPdfData = null;
    gDocHtmlData = null;
    gFamilyButNoOfCols = 0;
    // The app code is cleared only on request, so a caller that resets but keeps the code can
    // select the same app again.
    if (pResetAC == true) {
      gAppCode = null;
    }
    gModel1AboutUs = null;
    gModel2StudentChoices = null;
    gModel3Newsletter = null;
    gModel4Publications = null;
    gModel5Buses = null;
    gModel6Supportlinks = null;
    gModel7Reflections = null;
    gModel8 = null;
    gModel9 = null;
    gCurrentChoicesList = null;
    gShowChoiceStyle = 0;
    if (gMoMenuItems != null) {
      gMoMenuItems = null;
    }
    gNoOfMenuItems = 0;
    gProfilePrompt1 = null;
    gPrivacyPolicy = null;
    gUserCode = null;
    gDescription = null;
    gUsePushStyle2 = false;
    gShowLogoOnLeft = false;
    gDocsEmail = null;
    gHasResetEmail = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger wL = new Logger(mClass, "onResume");
    wL.info("***** ONRESUME *****");
  }

  public static MoCache gCache;

  public static LruCache<String, Bitmap> gMemoryCache;

  /**
   * Sizes the bitmap cache in kilobytes at a quarter of the heap limit. For example, a 256 MB
   * limit gives 262144 KB and a cache of 65536 KB.
   */
  public static void initCache() {
    Logger wL = new Logger(mClass, "initCache");
    int wMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int wCacheSize = wMaxMemory / 4;
    wL.info("MaxMemory " + wMaxMemory + " cacheSize " + wCacheSize);
    // The cache is built only once per process, so later calls keep the first size.
    if (gMemoryCache == null) {
      gMemoryCache = new LruCache<String, Bitmap>(wCacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
          // Entry sizes are counted in kilobytes to match the capacity unit above; in bytes, the
          // cache would hold about a thousandth of the intended images.
          return bitmap.getByteCount() / 1024;
        }
      };
    }
  }

  /**
   * Turns a relative icon path into a full address under the selected app's server root. A slash
   * is inserted only when the root lacks a trailing one, so root "r/" or "r" with "a.png" both
   * give "r/a.png". It returns null for a null or blank icon, or when gAD or its server root is
   * missing.
   */
  public static String prepIconName(String pIcon) {
    Logger wL = new Logger(mClass, "prepIconName");
    if ((pIcon != null) && (!pIcon.trim().isEmpty())) {
      if (gAD == null) {
        wL.error("gAD is null");
        return null;
      } else {
        if (gAD.getServerroot() == null) {
          wL.error("gAD.ServerRoot is null");

          return null;
        }
        if (gAD.getServerroot().endsWith("/")) {
          return gAD.getServerroot() + pIcon;
        } else {
          return gAD.getServerroot() + "/" + pIcon;
        }
      }
    }
    return null;
  }

  /**
   * True only when an app is selected, it has a code, and that code is in gSendEnabled.
   */
  public static boolean currAppSendEnabled() {
    if ((gApp != null) && (gApp.getAppCode() != null) && (gSendEnabled != null)) {
      return (gSendEnabled.contains(gApp.getAppCode()));
    }
    return false;
  }

  /**
   * Joins the codes of all stored apps with commas, in the map's iteration order. Codes "a" and
   * "b" give "a,b"; an empty map gives "" and a null map gives null.
   */
  public static String getAppCodesAsString() {
    StringBuilder sB = new StringBuilder();
    int wIndx = 0;

    if (gApps != null) {
      Collection<AppSummary> wAppList = gApps.values();
      for (AppSummary wS : wAppList) {
        if (wIndx > 0) {
          sB.append(',');
        }
        sB.append(wS.getAppCode());
        wIndx++;
      }
      return sB.toString();
    }
    return null;
  }

  /**
   * Same codes as getAppCodesAsString but as a new list; null when no map is loaded.
   */
  public static List<String> getAppCodesAsList() {
    if (gApps != null) {
      Collection<AppSummary> wC = gApps.values();
      List<String> wL = new ArrayList<>();
      for (AppSummary wS : wC) {
        wL.add(wS.getAppCode());
      }
      return wL;
    }
    return null;
  }

  /**
   * Rebuilds gAppNameList in place, so holders of the list see the new contents. The current app's
   * name comes first, then the other apps, then a closing entry for editing the app list. That
   * entry is left out when the white-label test on gAppCode succeeds. With no map, the list is
   * left empty and has no closing entry.
   */
  public static void initAppsNamesAsList(String pCurrAC) {
    Logger wL = new Logger(mClass, "getAppsNamesAsList");

    if (gAppNameList != null) {
      gAppNameList.clear();
    } else {
      gAppNameList = new ArrayList<>();
    }

    if (gApps != null) {
      Collection<AppSummary> wC = gApps.values();

      for (AppSummary wS : wC) {
        if (wS.getAppCode() != null && wS.getAppCode().equals(pCurrAC)) {
          String wName = StrUtils.convertUTF8ToString(wS.getAppName());
          gAppNameList.add(wName);
          // Stops at the first match so the current app appears once at the top.
          break;
        }
      }

      // Second pass adds every other app with a code; names are decoded by
      // StrUtils.convertUTF8ToString in both passes.
      for (AppSummary wS : wC) {
        if (wS.getAppCode() != null) {
          if (!wS.getAppCode().equals(pCurrAC)) {
            String wName = StrUtils.convertUTF8ToString(wS.getAppName());
            gAppNameList.add(wName);
          }
        }
      }

      boolean wWl = Restapi.isWhiteLabelAC(gAppCode);
      if (!wWl) {
        gAppNameList.add("Add or delete schools");
      } else {
        wL.info("==== WL DO NOT ADD EDITAPPS");
      }
    }
  }

  /**
   * Looks up an app by its exact map key, loading the persisted map first if none is in memory. It
   * returns null for a null or blank code, a missing or empty map, or an unknown code.
   */
  public static AppSummary getApp(String pAC, String pCaller) {
    Logger wL = new Logger(mClass, "getApp(AC)");

    if ((pAC == null) || (pAC.trim().isEmpty())) {
      wL.warn(pCaller + " Empty appcode");
      return null;
    }
    if (gApps == null) {
      wL.info("[" + pAC + "] Try to load apps");
      gApps = Persist.loadApps(gPersistAppsFilename, "SA.getApps");
    }
    if ((gApps == null) || (gApps.isEmpty())) {
      wL.warn("[" + pAC + "] gApps is null");
      return null;
    }
    AppSummary wApp = gApps.get(pAC);
    if (wApp == null) {
      wL.info("[" + pAC + "] " + pCaller + " - no app found ");
    }
    return wApp;
  }

  /**
   * Makes sure gApp and gApps exist, then registers a high-importance notification channel whose
   * id is the build flavour plus "-AppAlerts". Registering an existing id again only updates its
   * name and description on the platform. The channel is skipped, with an error logged, when Utils
   * has no context yet.
   */
  public static void initApp() {
    Logger wL = new Logger(mClass, "initApp");
    if (gApp == null) {
      gApp = new AppSummary();
    }
    if (gApps == null) {
      gApps = new HashMap<>();
    }

    final String wCN = Dratavel.getFlavor() + "-AppAlerts";
    wL.info("ChannelId >" + wCN + "<");
    String wName = "App Alerts";
    String wDescriptionText = "Alerts relating to the app";

    NotificationChannel channel = new NotificationChannel(wCN, wName, NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(wDescriptionText);
    if(Utils.getContext() != null) {
      final NotificationManager notificationManager = Utils.getContext()
        .getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    } else {
      wL.error("Context is not set");
    }
  }

  public static int appCount() {
    if (gApps != null) {
      return gApps.size();
    }
    return 0;
  }

  /**
   * Replaces gApps with a fresh map built from the persisted file, so afterwards gApps is never
   * null even when the file yields nothing. Entries are kept only if they have a non-blank code
   * that is not a picker code, and they are re-keyed by the trimmed code. For example, stored
   * codes "x " and a picker code give {"x"} and return 1.
   */
  public static int reloadApps(String pCaller) {
    Logger wL = new Logger(mClass, "reloadApps");
    HashMap<String, AppSummary> wApps = Persist.loadApps(gPersistAppsFilename, "SA.reload");
    gApps = new HashMap<>();

    if (wApps != null) {
      AppSummary wApp;
      String wAC;
      int wIndx = 0;

      Set<Map.Entry<String, AppSummary>> wSet = wApps.entrySet();
      for (Map.Entry<String, AppSummary> wME : wSet) {
        wApp = wME.getValue();
        if ((wApp != null) && (wApp.getAppCode() != null)) {
          wAC = wApp.getAppCode().trim();
          if ((!wAC.isEmpty()) && (!Restapi.isPickerAC(wAC))) {
            wL.info(wIndx + " loaded >" + wAC + "<");
            gApps.put(wAC, wApp);
            wIndx++;
          }
        }
      }
      wL.info("---------------------------------------");
    }
    wL.info(pCaller + ": " + gApps.size() + " apps loaded/accepted");
    return gApps.size();
  }

  /**
   * Re-reads the persisted map rather than using the one in memory, removes the code, and writes
   * the result back. When no app remains, the file is deleted instead, so a later load finds
   * nothing.
   */
  public static void deleteApp(String pAC) {
    Logger wL = new Logger(mClass, "deleteApp");
    wL.info("[" + pAC + "]");

    gApps = Persist.loadApps(gPersistAppsFilename, "SA.deleteapp");
    if (gApps != null) {
      try {
        gApps.remove(pAC);
      } catch (Exception e) {
        wL.error("Exc: " + e.getMessage());
        return;
      }
      int wRem = gApps.size();
      wL.info("No of remaining apps >" + wRem);
      if (wRem > 0) {
        Persist.saveApps(gPersistAppsFilename, gApps, "SA.deleteApp");
      } else {
        Persist.delete(null, gPersistAppsFilename);
      }
    }
  }

  /**
   * Finds an app by display name, comparing both the decoded and the raw name. With pAppendNotes
   * each candidate becomes "name, notes" with the notes trimmed, matching list labels of that
   * form. For example, name "Site" and notes " Town " compare as "Site, Town". Returns null when
   * nothing matches.
   */
  public static AppSummary getAppByName(String pName, boolean pAppendNotes) {
    Logger wL = new Logger(mClass, "getAppByName");
    String wName = StrUtils.convertUTF8ToString(pName);

    if (gApps != null) {
      Collection<AppSummary> wAppList = gApps.values();
      for (AppSummary wS : wAppList) {
        String wAppName1 = wS.getAppName();
        if (wAppName1 != null) {
          wAppName1 = StrUtils.convertUTF8ToString(wS.getAppName());
        }

        String wAppName2 = wS.getNotes();
        wAppName2 = StrUtils.convertUTF8ToString(wAppName2);
        if (pAppendNotes == true) {
          wAppName1 = (wAppName2 != null ? wAppName1 + ", " + wAppName2.trim() : wAppName1);
        }

        if ((wAppName1 != null) && ((wAppName1.equals(wName)) || (wAppName1.equals(pName)))) {
          return wS;
        }
      }
    }
    wL.warn("No match for >" + pName + "<");
    return null;
  }

  /**
   * Scans the stored apps and compares each app's own code rather than the map key, returning the
   * first equal one or null.
   */
  public static AppSummary getAppByAC(String pAC) {
    Logger wL = new Logger(mClass, "getAppByAC");
    if (gApps != null) {
      Collection<AppSummary> wAppList = gApps.values();
      for (AppSummary wS : wAppList) {
        if (wS.getAppCode().equals(pAC)) {
          return wS;
        }
      }
    }
    wL.warn("No match for >" + pAC + "<");
    return null;
  }

  /**
   * Stores a value under "key_AC", for example "k_a" for key "k" and code "a". It then overwrites
   * the plain key with a single space, which getDataForAC treats as blank.
   */
  public static void setDataForAC(String pAC, String pValue, String pKey, String pCaller) {
    Logger wL = new Logger(mClass, "setDataForAC");
    if (pAC == null) {
      wL.warn("AC is null");
      return;
    }
    Data.writeString(pKey + "_" + pAC, pValue);
    // Blanking the shared key means a value from before per-app storage is handed to the first app
    // that reads it and not to later ones.
    Data.writeString(pKey, " ");
    wL.info("[" + pAC + "] Key >" + pKey + "< Data >" + pValue + "<");
  }

  /**
   * Reads the per-app value. If it is blank, it falls back to the shared key; a non-blank shared
   * value is moved to this app through setDataForAC and returned. Otherwise it returns null.
   */
  public static String getDataForAC(String pAC, String pKey) {
    Logger wL = new Logger(mClass, "getDataForAC");

    if (pAC == null) {
      wL.warn("AC is null");
      return null;
    } else {
      String wValue = Data.getString(pKey + "_" + pAC);
      if ((wValue == null) || (wValue.trim().isEmpty())) {
        wValue = Data.getString(pKey);
        if ((wValue != null) && (!wValue.trim().isEmpty())) {
          setDataForAC(pAC, wValue, pKey, "SA.getDataForAC");
        } else {
          return null;
        }
      }
      return wValue;
    }
  }

  /**
   * Returns the app at a position in the map's iteration order, so positions can change when the
   * map changes. The entry at that position is returned only if its code is non-blank and not a
   * picker code; otherwise no later entry can match and the result is null.
   */
  public static AppSummary getApp(int pIndex) {
    Logger wL = new Logger(mClass, "getApp(no)");

    if ((gApps != null) && (!gApps.isEmpty())) {

      int wIndx = 0;
      AppSummary wApp;
      String wAC;
      Set<Map.Entry<String, AppSummary>> wSet = gApps.entrySet();

      for (Map.Entry<String, AppSummary> wME : wSet) {
        if (wIndx == pIndex) {
          wApp = wME.getValue();
          if ((wApp != null) && (wApp.getAppCode() != null)) {
            wAC = wApp.getAppCode().trim();
            if ((!wAC.isEmpty()) && (!Restapi.isPickerAC(wAC))) {
              return wApp;
            }
          } else {
            wL.info("App at pos " + pIndex + " has an empty AC");
          }
        }
        wIndx++;
      }
    }
    wL.warn("No App for position " + pIndex);
    return null;
  }

  /**
   * Makes pApp the selected app: it sets gApp, gAD, gAppCode and the handset id and, when defaults
   * exist, the defaults version and display flags. It persists the code under "dratavel_appcode",
   * which onCreate reads on the next start. A null app returns before any of this, leaving the
   * previous selection in place. If gAD is null, the display flags keep their earlier values.
   */
  public static void appSelect(AppSummary pApp, String pCaller) {
    Logger wL = new Logger(mClass, "appSelect");
    if (pApp == null) {
      wL.error(pCaller + " Null app");
      return;
    }
    if (gApps == null) {
      wL.info(pCaller + " Initialise gApps");
      gApps = new HashMap<>();
    }
    gApp = pApp;
    gAD = gApp.getDefaults();
    gAppCode = gApp.getAppCode();
    if (gAD == null) {
      wL.error("No defaults for >" + gAppCode + "<");
    }
    gHandsetId = gApp.getPhoneId();
    wL.info("gApp >" + gApp + "<");

    if (gAD == null) {
      wL.error("=========> gAD is null");
    } else {
      // The defaults version is parsed from its string form into the shared Model field.
      Model.mDefaultsVersion = StrUtils.getInt(gAD.getVersion(), "appSelect");
      // The screens read the app's display settings from these flags.
      gUsePushStyle2 = gAD.getUsePushStyle2() == 1;
      gEnablePushTinting = gAD.getEnablePushTinting() == 1;
      gShowPushPanelFirstRow = gAD.getShowPushPanelFirstRow() == 1;
      gShowPushPanelTBLine = gAD.getShowPushPanelTBLine() == 1;
      gShowChoiceSeparatorLine = gAD.getShowChoiceSeparatorLine() == 1;
      gShowChoiceStyle = gAD.getShowChoiceStyle();
    }
    if (gApp.getWebServer() == null) {
      wL.error("WebServer is null for >" + pApp.getAppCode() + "<");
    }
    wL.info(pCaller + " ===== PID >" + gHandsetId + "< AC >" + gAppCode + "< =====");
    Data.writeString("dratavel_appcode", gAppCode);
  }

  /**
   * Builds the selected app for a white-label code from a fixed table of prefix, server root, name
   * and notes, all sharing one web server. An existing gApp is changed in place and stored under
   * pAppCode, and the map is saved. gAppCode and gAD are not set here. An unknown code is still
   * stored, with only the code and web server set.
   */
  public static void loadWhiteLabelApp(String pAppCode) {
    Logger wL = new Logger(mClass, "loadWhiteLabelApp");
    wL.info("[" + pAppCode + "]");
    // Needed before the switch, because switching on a null String throws NullPointerException.
    if (pAppCode == null) {
      wL.error("AppCode is null");
      return;
    }
    if (gApp == null) {
      gApp = new AppSummary();
    }
    gApp.setAppCode(pAppCode);
    gApp.setWebServer("https://api365.apphost.example");

    switch (pAppCode) {
      case "s-dungannon-st-patricks-academy":
        gApp.setPrefix("e35");
        gApp.setServerRoot("https://e35.apphost.example");
        gApp.setAppName("Sample Site 6");
        gApp.setNotes("Town D");
        break;
      case "s-newry-our-ladys":
        gApp.setPrefix("e26");
        gApp.setServerRoot("https://e26.apphost.example");
        gApp.setAppName("Sample Site 3");
        gApp.setNotes("Town B");
        break;
      case "s-newry-st-marys":
        gApp.setPrefix("e19");
        gApp.setServerRoot("https://e19.apphost.example");
        gApp.setAppName("Sample Site 2");
        gApp.setNotes("Town B");
        break;
      case "s-ballymena-st-louis":
        gApp.setPrefix("e55");
        gApp.setServerRoot("https://e55.apphost.example");
        gApp.setAppName("Sample Site 5");
        gApp.setNotes("Town A");
        break;
      case "s-ballymena-st-patricks":
        gApp.setPrefix("e71");
        gApp.setServerRoot("https://e71.apphost.example");
        gApp.setAppName("Sample Site 1");
        gApp.setNotes("Town A");
        break;
      case "s-carnlough-st-killians":
        gApp.setPrefix("e66");
        gApp.setServerRoot("https://e66.apphost.example");
        gApp.setAppName("Sample Site 7");
        gApp.setNotes("Town E");
        break;
      case "s-castlewellan-st-malachys":
        gApp.setPrefix("e20");
        gApp.setServerRoot("https://e20.apphost.example");
        gApp.setAppName("Sample Site 4");
        gApp.setNotes("Town C");
        break;
      case "s-hillsborough-beechlawn":
        gApp.setPrefix("e79");
        gApp.setServerRoot("https://e79.apphost.example");
        gApp.setAppName("Sample Site 9");
        gApp.setNotes("Town G");
        break;
      case "s-coalisland-st-josephs-college":
        gApp.setPrefix("e78");
        gApp.setServerRoot("https://e78.apphost.example");
        gApp.setAppName("Sample Site 10");
        gApp.setNotes("Town H");
        break;
      case "c-armagh-rambling":
        gApp.setPrefix("c12");
        gApp.setServerRoot("https://c5.apphost.example/fs/c1993");
        gApp.setAppName("Sample Site 8");
        gApp.setNotes("Town F");
        break;
      default:
        wL.error("Unexpected AppCode >" + pAppCode + "<");
    }
    // Same key that appSelect writes, so the next launch starts with this code.
    Data.writeString("dratavel_appcode", pAppCode);
    if (gApps == null) {
      gApps = new HashMap<>();
    }
    gApps.put(pAppCode, gApp);
    Persist.saveApps(gPersistAppsFilename, gApps, "loadWhiteLabelApp");
    wL.warn("Initialised >" + gAppCode + "< Pfx >" + gApp.getPrefix() + "< AS >" + gApp.getWebServer() + "<");
  }



  /**
   * Makes sure an app is selected. With no code but stored apps, it selects the first valid one.
   * With a code, it selects the stored app for it. If neither works, it migrates an app built from
   * the current defaults into the persisted map.
   */
  public static void prepareApps(String pCaller) {
    Logger wL = new Logger(mClass, "prepareApps");

    int wCount = appCount();
    if (gAppCode == null) {
      wL.info(pCaller + " Null AppCode");
    }

    // Handle a start-up with no AppCode
    if ((gAppCode == null) && (wCount > 0)) {
      AppSummary wApp = getApp(0); // get the 1st app
      if ((wApp == null) || (wApp.getAppCode() == null)) {
        wL.warn("Unable to find an AC ");
        return;
      }
      String wT = wApp.getAppCode().trim();
      // A first entry that is blank or a picker code is not selected; control falls through to the
      // look-up below, which returns null for a null code.
      if ((!wT.isEmpty()) && (!Restapi.isPickerAC(wT))) {
        wL.warn("Defaulting gAppCode to >" + wT + "<");
        appSelect(wApp, "prepareApps");
        return;
      }
    }

    if (gApps != null) {
      AppSummary wApp = getApp(gAppCode, "prepareApps");

      // appSelect is called even when the look-up failed; with null it only logs, so the previous
      // selection stays.
      appSelect(wApp, "prepareApps");

      if (wApp != null) {
        String wPfx = wApp.getPrefix();
        wL.info(gApps.size() + " Apps available, App set to >" + wApp.getAppCode() + "< Pfx >" + wPfx + "<");
        return;
      } else {
        wL.warn(gAppCode + " No persisted App found");
      }
    } else {
      wL.warn(gAppCode + " No apps found");
    }

    // Handles a migration situation
    wL.warn("No app persisted to load - check for oldstyle to migrate");
    // Migration builds the app from gAD, so it runs only when an earlier selection set gAD. The
    // prefix is left null.
    if (!Restapi.isPickerAC(gAppCode) && (gAD != null)) {
      gApp = new AppSummary();
      gApp.setAppCode(gAppCode);
      gApp.setPrefix(null);
      gApp.setServerRoot(gAD.getServerroot());
      gApp.setAppName(gAD.getFullname());
      wL.info("Set appName to  >" + gAD.getFullname() + "<");
      if (gApps == null) {
        gApps = new HashMap<>();
      }
      gApps.put(gAppCode, gApp);

      wL.warn("[" + gAppCode + "] Persisted migrated app");
      Persist.saveApps(gPersistAppsFilename, gApps, "SA.prepApp2");
      wL.warn("Migrate >" + gAppCode + "< Pfx >null< AS >null<");
    }
  }

  /**
   * Returns the prefix of the selected gApp, not of an app looked up by pAC. When pInitIfRqd is
   * set and no code or app is selected yet, prepareApps runs first; the result is null if no app
   * or prefix ends up set.
   */
  public static String getAppPrefix(String pAC, boolean pInitIfRqd) {
    if ((((gAppCode == null) || (gApp == null)) && (pInitIfRqd == true))) {
      prepareApps("SA.getAppPrefix");
    }
    if ((gApp != null) && (gApp.getPrefix() != null)) {
      return gApp.getPrefix();
    }
    return null;
  }

  /**
   * Each launcher alias is its own component, so the activity info of the launching component
   * names the alias. Restapi.determineACforAlias maps that name to an app code. The "alias"
   * metadata is only logged. Any failure, such as an unknown component, is logged and gives null.
   */
  public String getAliasAC() {
    Logger wL = new Logger(mClass, "getAliasAC");
    String wAliasAC = null;
    Intent i = getIntent();
    PackageManager pm = getPackageManager();
      try {
        ActivityInfo ai = pm.getActivityInfo(i.getComponent(), PackageManager.GET_META_DATA);
        if(ai != null) {
          wAliasAC = Restapi.determineACforAlias(ai.name);
          Bundle bd = ai.metaData;
          if (bd != null) {
            Object wMess = bd.get("alias");
            wL.info("Metadata >" + wMess + "<");
          }
        } else {
          wL.warn("ai is null");
        }
      } catch (Exception e) {
        wL.error("Exc: + " + e.getMessage());
      }
    return wAliasAC;
  }

  public int getBuildNo() {
    Logger wL = new Logger(mClass, "getBuildNo");
    PackageInfo wPI = null;

    // The package is read only while the cache is unset; a failed read leaves -1, so the next call
    // tries again.
    if (gBuildNo == -1) { // Not initialised

      try {
        wPI = getPackageManager().getPackageInfo(getPackageName(), 0);
        gBuildNo = wPI.versionCode;
        // getLongVersionCode is only logged; the int versionCode is what gBuildNo and gAppBuild
        // hold.
        long wLL = wPI.getLongVersionCode();
        gAppBuild = wPI.versionCode;
        gAppVersion = wPI.versionName;
        gAppPackagename = wPI.packageName;
        wL.info("BuildNo StartActivity" + gBuildNo + " Version " + gAppVersion + " LongVersion " + wLL + " Package " + gAppPackagename
          + " UDID " + gUDID);
      } catch (Exception e) {
        wL.error("Exc: " + e.getMessage());
      }
    }
    return gBuildNo;
  }

  /**
   * The device id and build number are gathered first because the Restapi constructor takes them
   * along with this activity as callback.
   */
  public void initRestApi() {

    gNetController = NetworkController.getInstance();

    gUDID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    int wBuildNo = getBuildNo();
    gRestapi = new Restapi(wBuildNo, gUDID, gAppVersion, this);
  }

  public static final String CM_USERNAME_KEY = "username";
  public static final String CM_REGISTERID = "registerid";

  /**
   * Returns "0" when no app is selected; otherwise the selected app's phone id, which may itself
   * be null.
   */
  public static String pidGet(String pCaller) {
    Logger wL = new Logger(mClass, "getPid");
    String pid = "0";

    if (gApp != null) {
      pid = gApp.getPhoneId();
    }
    wL.info(pCaller + ": pid >" + pid + "<");
    return pid;
  }

  /**
   * Runs on every launch, including launches from a push message or a launcher alias, and ends by
   * either waiting for the apps reply or opening a menu screen.
   */
  @Override
  public void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    Logger wL = new Logger(StartActivity.mClass, "onCreate");
    gApplication = getApplication();
    gModel = Model.getInstance();

    Intent wIntent = getIntent();
    Bundle wExtras = wIntent.getExtras();

    String wPushAC = null;
    String wPushDestAC = null;

    if (wExtras != null) {
      Set<String> wKeys = wExtras.keySet();
      for (String wKey : wKeys) {
        wL.info("Key >" + wKey + "< > " + (wExtras.get(wKey) != null ? wExtras.get(wKey) : "NULL"));
      }
      // The push message's target code travels in the "ac" extra.
      wPushDestAC = (String) wExtras.get("ac");
      wL.info("Push Destination AC >" + wPushDestAC + "<");
      wL.info("------------------------------------------------------");
    }

    gMenuButtonV6BgColour = Common.toRGB("#FFFFFF", "menuButV6");
    gPushListV6TextColour = Common.toRGB("#000000", "pushListV6");

    // The code persisted by appSelect; a blank value is treated as absent.
    String wCurrAC = Data.getString("dratavel_appcode");
    if (wCurrAC != null) {
      wCurrAC = wCurrAC.trim();
      if (wCurrAC.isEmpty()) {
        wCurrAC = null;
      }
    }
    wL.info("currAC >" + wCurrAC + "<");
    // A push code is used only when it differs from the stored one. When either code is missing,
    // the alias code replaces both. For example, stored "a" and push "b" give "b"; no stored code
    // and push "b" give the alias result, ignoring "b".
    if ((wCurrAC != null) && (wPushDestAC != null)) {
      if (wPushDestAC.equals(wCurrAC)) {
        wL.info("currac matches pushDestAC >" + wPushDestAC + "<");
      } else {
        wL.info("change to pushDestAC >" + wPushDestAC + "<");
        wPushAC = wPushDestAC;
      }
    } else {
      wPushDestAC = getAliasAC();
      wPushAC = wPushDestAC;
    }

    // Get the AppCode from persisted combined list
    reloadApps("onCreate");

    // Priority for the final code: the push or alias code, then a Restapi default when nothing is
    // stored, then the stored code.
    if (wPushAC != null) {
      wL.info("+++ AppCode set from shortkey to >" + wPushAC + "<");
      gAppCode = wPushAC;
      Data.writeString("dratavel_appcode", wPushAC);

    } else if (wCurrAC == null) {
      gAppCode = Restapi.determineAppCode();
      wL.info("+++ AppCode Defaulted to that for App >" + gAppCode + "<");
    } else if (wCurrAC.isEmpty()) {
      gAppCode = Data.getString("dratavel_appcode");
      if (gAppCode == null) {
        gAppCode = Restapi.determineAppCode();
        wL.info("+++ AppCode Defaulted to that for App >" + gAppCode + "<");
      }
    } else {
      gAppCode = wCurrAC;
      wL.info("+++ AppCode set to Curr >" + gAppCode + "<");
    }


    // Flags a switch when no code was stored or the final code differs from it. For example,
    // stored "a" and final "b" set it true.
    gChangeApp = false;
    if (wCurrAC == null) {
      gChangeApp = true;
    } else if (!wCurrAC.equals(gAppCode)) {
      wL.info("App to be change from >" + wCurrAC + "< to >" + gAppCode + "<");
      gChangeApp = true;
    }
    wL.info("1598 AC >" + gAppCode + "<, changeApp " + gChangeApp);

    // Init Cache if first time
    initCache();

    // gRestapi is static, so the client and the device id are set up once per process, not once
    // per launch.
    if (gRestapi == null) {
      // Init RESTAPI Only once
      initRestApi();
    }

    // Online, the device's apps are requested and the menu opens on the reply. Offline, appInit
    // first selects an app from the persisted list.
    if (CheckNetworkState.isOnline(getApplicationContext())) {
      gRestapi.reqApps("SA.onCreate", this);
    } else { // Offline - Revert to data
      appInit(); // gAppCode will be set to single app in map or match a start stored appcode.
      selectMenuType();
    }
  }

  /**
   * Selects the app for gAppCode, or the first valid stored app if the code has no match. It
   * returns without selecting when the map is empty or the first app's code is blank or a picker
   * code.
   */
  private void appInit() {
    Logger wL = new Logger(mClass, "appInit");

    wL.info("AVailable >" + gApps.keySet() + "<");

    if ((gApps == null) || (gApps.isEmpty())) {
      wL.error("No apps available");
      return;
    }

    AppSummary wApp = getApp(gAppCode, "appInit");

    if (wApp == null) {
      wApp = getApp(0);
      if (wApp == null) {
        wL.error("Unable to retrieve 1st app");
        return;
      }
      String wAC = wApp.getAppCode();
      if ((wAC == null) || (wAC.trim().isEmpty()) || (Restapi.isPickerAC(wAC))) {
        wL.error("1st app is invalid");
        return;
      }
      wL.warn("No matching app for >" + gAppCode + "< default to 1st App >" + wApp.getAppCode());
      appSelect(wApp, "appInit");
    } else {
      wL.error("Found app app for >" + gAppCode + "<");
      appSelect(wApp, "appInit");
    }
  }

  /**
   * Loads the fonts, sets up notifications and the Utils context, and records the screen size. It
   * then opens the menu screen chosen from the app code: codes starting "c-" or "b-" get
   * MenuViewActivity, all others V2MenuViewActivity. gAppCode must be non-null by this point,
   * since startsWith is called on it.
   */
  private void selectMenuType() {
    Logger wL = new Logger(mClass, "selectMenuType");

    gLato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
    gLatoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");

    CacheUtils.initNotifications("SA.onCreate");

    Utils.setContext(getApplicationContext());
    Utils.setAppPackageName(StartActivity.mPackageName);

    int wHeight = getResources().getDisplayMetrics().heightPixels;
    int wWidth = getResources().getDisplayMetrics().widthPixels;
    int wDensity = getResources().getDisplayMetrics().densityDpi;

    // screenLayout is the platform bit field of size and aspect flags, kept as it stands.
    gLayoutFormat = getResources().getConfiguration().screenLayout;
    gLayoutFormatString = "H " + wHeight + ", W " + wWidth + ", D " + wDensity;

    Intent intent;
    if (gAppCode.startsWith("c-") || gAppCode.startsWith("b-")) { // Community version
      wL.info("===> Call MenuView for >" + gAppCode + "<");
      intent = new Intent(this, MenuViewActivity.class);
    } else {
      wL.info("===> Call V2MenuView >" + gAppCode + "<");
      intent = new Intent(this, V2MenuViewActivity.class);

    }
    startActivity(intent);
    // Finishing here keeps this start screen out of the back stack behind the menu.
    finish();

  }

  /**
   * Back closes the Data store and finishes; every other key is reported as not handled.
   */
  @Override
  public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
    Logger wL = new Logger(mClass, "onKeyDown");
    wL.warn("!!!  keycode " + pKeyCode);
    if (pKeyCode == KeyEvent.KEYCODE_BACK) {
      Data.close();
      finish();
      return true;
    }
    return false;
  }

  /**
   * Cancelling the dialog ends the work indicator and leaves the activity.
   */
  @Override
  public void onCancel(DialogInterface pDialog) {
    workFinished();
    finish();
  }

  /**
   * Only logs memory use, computed as total minus free. For example, 64 MB total and 16 MB free
   * log 48 MB used.
   */
  @Override
  public void onTrimMemory(int pLevel) {
    super.onTrimMemory(pLevel);
    Logger wL = new Logger(mClass, "onTrimMemory");
    long wUsed = -1L;
    long wTotal = 0L;
    long wFree = 0L;

    try {
      Runtime wRuntime = Runtime.getRuntime();
      wFree = wRuntime.freeMemory();
      wTotal = wRuntime.totalMemory();
      wUsed = wTotal - wFree;
    } catch (Exception e) {
      wL.error("Exc " + e.getMessage());
    }
    wL.info("Level " + pLevel + " MEM Total " + wTotal + " Free " + wFree + " Used " + wUsed);
  }

  /**
   * Null until selectMenuType or onRestart loads them; setDefaultFont and setDefaultBoldFont do
   * nothing while they are null.
   */
  public static Typeface gLato = null;
  public static Typeface gLatoBold = null;

  public static void setDefaultBoldFont(TextView pTv) {
    Logger wL = new Logger(mClass, "setDefaultBoldFont");
    if (pTv == null) {
      wL.error("TextView is null");
      return;
    }
    if (gLatoBold == null) {
      wL.warn("LatoFonts not set");
      return;
    }
    pTv.setTypeface(gLatoBold);
  }

  public static void setDefaultFont(TextView pTv) {
    Logger wL = new Logger(mClass, "setDefaultFont");
    if (pTv == null) {
      wL.error("TextView is null");
      return;
    }
    if (gLato == null) {
      return;
    }
    pTv.setTypeface(gLato);
  }

  /**
   * This activity expects no events through this callback, so each one is logged as unexpected.
   */
  @Override
  public void eventReceived(int pEvent, String pMsg, String pError) {
    Logger wL = new Logger(mClass, "eventReceived");
    wL.warn("Unexpected event " + pEvent + " ref >" + pMsg + "<");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger wL = new Logger(mClass, "onStart");
    wL.warn("++++++ STARTED ++++++");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Logger wL = new Logger(mClass, "onStart");
    wL.warn("++++++ STOPPED ++++++");

    wL.info("Use FinishAndRemoveTask");
    // Removes the whole task, not just this activity, once the start screen stops.
    finishAndRemoveTask();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Logger wL = new Logger(mClass, "onStart");
    // Fonts are loaded again on restart so the static typefaces are set even if selectMenuType has
    // not run in this activity.
    gLatoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
    gLato = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
    wL.warn("++++++ RESTART ++++++");
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Applies the font to the first TextView child only, which is taken to be the title.
   */
  public static void applyFontForToolbarTitle(Toolbar toolbar, Typeface pFont) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View view = toolbar.getChildAt(i);
      if (view instanceof TextView) {
        ((TextView) view).setTypeface(pFont);
        break;
      }
    }
  }

  /**
   * Replaces every '-' with '_' so an app code can form an activity-alias class name. For example,
   * "s-a-b" becomes "s_a_b"; null or empty input gives null.
   */
  private static String makeAndroidCompatible(String pS) {
    String wResult;
    int wIndx = 0;
    char wC;
    int wLen = (pS != null ? pS.length() : 0);
    if (wLen > 0) {
      StringBuilder wSB = new StringBuilder();

      while (wIndx < wLen) {
        wC = pS.charAt(wIndx);
        if (wC == '-') {
          wSB.append('_');
        } else {
          wSB.append(wC);
        }
        wIndx++;
      }
      wResult = wSB.toString();
    } else {
      wResult = null;
    }
    return wResult;
  }

  /**
   * True when the selected defaults name a non-blank theme.
   */
  public static boolean hasIconTheme() {
    if ((gAD != null) && (gAD.getTheme() != null) && (!gAD.getTheme().trim().isEmpty())) {
      return true;
    }
    return false;

  }

  /**
   * Runs the icon change once for themed apps. A stored "dratavel_hideIcon" value of 1 or 2 means
   * setup already ran; changeAppIcon writes 2 when icon changes are not allowed.
   */
  public static void firstTimeShowAppIcon(Context pContext, boolean pUseThemeIcon, String pCaller) {
    Logger wL = new Logger(mClass, "firstTime");
    int wHideShowIcon;

    if (StartActivity.hasIconTheme()) { // Only applicable if is a themed icon

      wHideShowIcon = Data.getInt("dratavel_hideIcon"); // Check first time has not run previously
      if ((wHideShowIcon == 1) || (wHideShowIcon == 2)) {
        wL.info("App status already setup - nothing to do");
      } else {
        StartActivity.changeAppIcon(pContext, pUseThemeIcon, pCaller, "SA.1stTime");
      }
    }
  }

  /**
   * Disables the launcher alias named "com.dratavel.edu." plus the code with dashes turned into
   * underscores. DONT_KILL_APP keeps the process running. Failures are logged, not thrown.
   */
  public static void removeAppIcon(Context pContext, String pAC) {
    Logger wL = new Logger(mClass, "removeAppIcon");

    if (gAppCode == null) {
      wL.warn("[" + pAC + "] AC not set");
      return;
    }
    String wThemeName;
    if ((gAD.getTheme() != null) && (!gAD.getTheme().trim().isEmpty())) {
      wThemeName = "com.dratavel.edu." + makeAndroidCompatible(pAC);
    } else {
      wThemeName = null;
    }
    wL.info("AC >" + pAC + "< Theme >" + wThemeName + "<");

    try {
      PackageManager wPM = pContext.getApplicationContext().getPackageManager();
      if (wPM != null) {
        wPM.setComponentEnabledSetting(new ComponentName(pContext, wThemeName),
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }
    } catch (Exception e) {
      wL.warn("Exc: " + e.getMessage());
    }
  }

  /**
   * Enables the launcher alias of every stored app when pUseThemeIcon is set; it never disables
   * any, which removeAppIcon does. One community code is skipped. When icon change is not allowed,
   * it stores 2 so firstTimeShowAppIcon does not try again.
   */
  public static void changeAppIcon(Context pContext, boolean pUseThemeIcon, String pAC, String pCaller) {
    Logger wL = new Logger(mClass, "chgAppIcon");
    if (gAppCode == null) {
      wL.warn("[" + pAC + "] AC not set");
      return;
    }

    if (gAppCode.equals("p-dromara-primary")) { // Community edition does not have a specific icon
      wL.info("Community edition - no specific icon");
      return;
    }
    PackageManager wPM;

    int wMax = (gApps != null ? gApps.size() : 0);
    if (!gAllowIconChange) {
      Data.writeInt("dratavel_hideIcon", 2); // Supress further attempts
      wL.warn("AllowIconChange is false");
      return;
    }

    wPM = pContext.getApplicationContext().getPackageManager();

    for (int wIndx = 0; wIndx < wMax; wIndx++) {
      // Positions follow getApp(int), so entries with an invalid or picker code come back null and
      // are skipped.
      AppSummary wApp = getApp(wIndx);
      if (wApp != null) {
        String wSelectedTheme = "com.dratavel.edu." + makeAndroidCompatible(wApp.getAppCode());

        try {
          if (pUseThemeIcon) {
            wPM.setComponentEnabledSetting(new ComponentName(pContext, wSelectedTheme),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
          } else {
            wL.warn("[" + pAC + "] pUseThemeIcon not set");
          }
        } catch (Exception e) {
          wL.warn("setComponent Exc" + e.getMessage());
          DU.logExc("setComponent Exc", e, 10);
        }
      }
    }
  }

  /**
   * Request 31 is the only one handled. When the result is 1, selectMenuType runs straight away
   * with gAppCode as set in onCreate; any other result first falls back to appInit.
   */
  @Override
  public void onRestapiResult(int pRequest, int pResult, JSONObject pJson) {
    Logger wL = new Logger(mClass, "onRestapiResult");
    wL.info("Request " + pRequest + " Result " + pResult);
    if (pRequest != 31) {
      wL.warn("[" + gAppCode + "] Unexpected request " + pRequest);
    } else {
      // A failed request leaves the choice to the persisted apps, as offline.
      if (pResult != 1) {
        appInit();
      }
      selectMenuType();
    }
  }

  /**
   * Has no body, so onCancel's call to it does nothing.
   */
  public static void workFinished() {
  }

  /**
   * Returns true without showing anything.
   */
  public static boolean working(Context pContext, CharSequence message, DialogInterface.OnCancelListener pOCL) {
    return true;
  }

}
