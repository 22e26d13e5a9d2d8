/*
 * Builds each API call as a request code, a path and a map of request headers, then hands it to
 * the NetworkController singleton, turning Volley's two outcomes into one Callback.onRestapiResult
 * call. The public req methods differ only in code, path, HTTP method and which header pairs they
 * pass, and all of them go through the private send. Static helpers read the selected app from
 * StartActivity and answer questions about app codes, such as picker, white-label or alias. The
 * device id given to the constructor goes out as the udid header wherever a request needs it.
 */
package com.dratavel.lib.restapi;

import com.android.volley.Request;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's requests to its API server, and what this flavour knows about app codes. Each request
 * reports to the callback it is given (the constructor's when that is null) with resultCode 1 on
 * success, else the HTTP status (0 without one).
 */
public class Restapi
{
  private static final String mClass = "Restapi";
  /**
   * When set, send logs each request's headers with the caller's name.
   */
  public static boolean showDiags = false;

  /**
   * Used by getApiServer only when neither the property nor a selected app gives a server.
   */
  private static final String DEFAULT_API_SERVER = "https://api365.apphost.example";
  private static final String ALIAS_PREFIX = "com.dratavel.edu.";
  // The apps that StartActivity.loadWhiteLabelApp sets up as fixed, single-school apps
  private static final List<String> WHITE_LABEL_ACS = Arrays.asList(
      "s-dungannon-st-patricks-academy", "s-newry-our-ladys", "s-newry-st-marys", "s-ballymena-st-louis",
      "s-ballymena-st-patricks", "s-carnlough-st-killians", "s-castlewellan-st-malachys",
      "s-hillsborough-beechlawn", "s-coalisland-st-josephs-college", "c-armagh-rambling" );

  private final String mUdid;
  /**
   * Default callback for requests whose own callback is null.
   */
  private final Callback mCallback;

  public Restapi( int buildNo, String udid, String appVersion, Callback cb )
  {
    final Logger L = new Logger( mClass, "Restapi" );
    L.info( "Build " + buildNo + " Version " + appVersion + " UDID " + udid );
    mUdid = udid;
    mCallback = cb;
  }

  /**
   * The system property "dratavel.api" when set, else the selected app's web server, else the
   * app's own default.
   */
  public static String getApiServer()
  {
    String server = System.getProperty( "dratavel.api" );
    // The selected app's server is consulted only when the property is absent, which is how
    // AppHost points the app at its local server.
    if( server == null && StartActivity.gApp != null )
      server = StartActivity.gApp.getWebServer();
    return server != null ? server : DEFAULT_API_SERVER;
  }

  /**
   * This flavour (app_dratavel_school) starts on its school picker.
   */
  public static String determineAppCode()
  {
    return "s-dratavel";
  }

  /**
   * "com.dratavel.edu.s_ab_c" (an activity-alias of app s-ab-c) gives "s-ab-c"; any other name null.
   */
  public static String determineACforAlias( String activityName )
  {
    // A null name, or one without the prefix, becomes an empty string, which then fails the
    // pattern below.
    String name = activityName != null && activityName.startsWith( ALIAS_PREFIX )
        ? activityName.substring( ALIAS_PREFIX.length() ) : "";
    // The pattern needs lowercase letters, an underscore, then lowercase letters, digits or
    // underscores. So "com.dratavel.edu.StartActivity" leaves "StartActivity", which fails on its
    // capitals and gives null.
    return name.matches( "[a-z]+_[a-z0-9_]+" ) ? name.replace( '_', '-' ) : null;
  }

  public static boolean isPickerAC( String appCode )
  {
    return "s-dratavel".equals( appCode ) || "p-dratavel".equals( appCode );
  }

  public static boolean isPicker()
  {
    // determineAppCode is fixed in this flavour, so this always returns true here.
    return isPickerAC( determineAppCode() );
  }

  public static boolean isWhiteLabelAC( String appCode )
  {
    // Exact, case-sensitive match against the fixed list; null gives false.
    return WHITE_LABEL_ACS.contains( appCode );
  }

  public static boolean isClub365()
  {
    return false;
  }

  /**
   * The device's current apps (code 31); NetworkRequest selects the app from the reply.
   */
  public void reqApps( String caller, Callback cb )
  {
    // Sends the currently selected app code rather than a parameter; a null gAppCode drops the
    // "ac" header by send's null rule.
    send( 31, NetworkController.pathFor( 31 ), Request.Method.GET, caller, cb,
        "ac", StartActivity.gAppCode, "udid", mUdid );
  }

  public void reqModel( String appCode, String modelName, String caller, Callback cb )
  {
    send( 15, NetworkController.pathFor( 15 ), Request.Method.GET, caller, cb,
        "ac", appCode, "model", modelName );
  }

  /**
   * Also sends every app code of the device with the latest message id kept for each.
   */
  public void reqMsgs( String appCode, String caller, Callback cb )
  {
    List<String> acs = StartActivity.getAppCodesAsList();
    // With no app list on the device, "acs" is left out; "latest" is sent only if CacheUtils
    // returns a non-null value.
    send( 10, NetworkController.pathFor( 10 ), Request.Method.GET, caller, cb,
        "ac", appCode, "udid", mUdid, "phoneid", StartActivity.gHandsetId,
        "acs", acs != null ? String.join( ",", acs ) : null, "latest", CacheUtils.getLatestMsgIds( acs ) );
  }

  public void reqTransfer( int scope, Callback cb )
  {
    // scope goes out as its decimal text, so 2 becomes "2", because header values are strings.
    send( 29, NetworkController.pathFor( 29 ), Request.Method.GET, "reqTransfer", cb,
        "ac", StartActivity.gAppCode, "udid", mUdid, "phoneid", StartActivity.gHandsetId, "scope", "" + scope );
  }

  /**
   * Code 19, whose handler gives the callback the reply itself: the events as a model's level1
   * calendar rows.
   */
  public void reqGCal( String calId, String caller, Callback cb )
  {
    send( 19, NetworkController.GCAL_PATH, Request.Method.GET, caller, cb,
        "ac", StartActivity.gAppCode, "calid", calId );
  }

  /**
   * Code 16, whose handler reports success with no json.
   */
  public void reqClearData( String appCode, String caller, Callback cb )
  {
    // A POST with no body parameters; like the GET requests, everything travels in headers.
    send( 16, NetworkController.CLEARDATA_PATH, Request.Method.POST, caller, cb,
        "ac", appCode, "udid", mUdid, "phoneid", StartActivity.gHandsetId );
  }

  /**
   * headers holds keys and values in turn; a null value leaves its key out.
   */
  private void send( final int requestCode, String path, int httpMethod, final String caller, Callback cb,
                     String... headers )
  {
    final Logger L = new Logger( mClass, "send" );
    // The callback is chosen now, so this request's reply goes to it even if other requests
    // follow.
    final Callback callback = cb != null ? cb : mCallback;
    Map<String, String> map = new HashMap<String, String>();
    // The test i + 1 < length stops before a trailing key with no value; ("ac", "x", "udid", null)
    // yields {ac=x}.
    for( int i = 0; i + 1 < headers.length; i += 2 )
    {
      if( headers[i + 1] != null )
        map.put( headers[i], headers[i + 1] );
    }
    if( showDiags )
      L.info( caller + " ReqCode " + requestCode + " headers " + map );
    // Params are always null, so the request data travels only in headers; Utils.getContext must
    // already be set, because the first request builds the queue from it.
    NetworkController.getInstance().send( Utils.getContext(), requestCode, path, httpMethod, map, null,
        json -> callback.onRestapiResult( requestCode, 1, json ),
        error -> {
          // A failure with no reply, such as no connection or a timeout, has no networkResponse
          // and reports 0; a 401 reply reports 401.
          int status = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
          L.warn( caller + " ReqCode " + requestCode + " failed, status " + status );
          // json is always null on failure, so callbacks tell success by resultCode 1.
          callback.onRestapiResult( requestCode, status, null );
        } );
  }
}
