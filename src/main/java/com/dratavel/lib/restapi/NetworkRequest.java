/*
 * Volley request that turns each server reply into a JSONObject, choosing the parser by the
 * request code given at construction, and copies what it decodes into static fields of
 * StartActivity that the rest of the app reads. parseNetworkResponse runs first: it records the
 * HTTP status, sends binary replies to handlePDF, and decodes every other body to text for one of
 * the handle methods. Those handlers fill globals such as the document list, messages, the app map
 * and model JSON. They return a small summary object, or null, which deliverResponse passes to the
 * listener. Failures go through parseNetworkError and deliverError, which also record or log the
 * status.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dratavel.edu.AppSummary;
import com.dratavel.edu.Latest;
import com.dratavel.edu.Model;
import com.dratavel.edu.Msgs;
import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.StrUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetworkRequest extends Request<JSONObject>
{
  private Response.Listener<JSONObject> listener;
  private Map<String, String> mHeaderParams;
  /**
   * Chooses the branch in parseNetworkResponse; a code with no case there ends in an error
   * response.
   */
  private               int     requestCode;
  private               Map<String, String> params;
  private final String                      mClass = "NetworkRequest";
  /**
   * Shared cache singleton, used only by handlePDF to store downloaded documents under the current
   * app code.
   */
  private final MoCache mCache = MoCache.getInstance();

  public NetworkRequest( Context c,
                         String url,
                         int requestMethod, final Map<String, String> headerParams,
                         final Map<String, String> requestParams,
                         final int requestCode,
                         final Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener )
  {
    super(requestMethod, url, errorListener );

    // Volley keeps no cached copy of these replies, so each request reaches the network.
    setShouldCache( false ) ;
    try
    {
      this.listener = listener;
      this.mHeaderParams = headerParams;
      this.params = requestParams;
      this.requestCode = requestCode;
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
    }
  }

  /**
   * Volley builds the form body from this map for methods that send one; an empty map stands in
   * for null, so a request without params sends an empty body.
   */
  @Override
  protected Map<String, String> getParams()
  {
    if( params == null )
      return new HashMap<String, String>();
    return params;
  }

  /**
   * Returns the caller's map as given; handleModel's caller also reads the "model" entry from this
   * same map in parseNetworkResponse.
   */
  @Override
  public Map<String, String> getHeaders()
  {
    return mHeaderParams;
  }

  /**
   * Sniffs the first four bytes for the PDF signature, compared case-insensitively, and stores the
   * body as PDF or HTML data, which share this single path. A body of exactly four bytes is not
   * tested and takes the HTML branch.
   */
  private Response<JSONObject> handlePDF( NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handlePDF" );

    try
    {
      byte[] pdfBuf = response.data;
      String filename = null;
      boolean isPdf = false;
      if( pdfBuf != null && pdfBuf.length > 4 )
      {
        byte[] sign = new byte[4];
        for( int x = 0; x < 4; x++ )
        {
          sign[x] = response.data[x];
        }
        // Decodes the four signature bytes with the platform default charset before comparing them
        // with "%PDF".
        String signStr = new String( sign );
        if( signStr.equalsIgnoreCase( "%PDF" ) )
          isPdf = true;
      }
      // The whole Content-Disposition header value, not a parsed name, serves as the cache file
      // name; with no such header the data is kept in memory but not cached.
      Map<String, String> respHeaders = response.headers;
      if( respHeaders != null )
        filename = respHeaders.get( "Content-Disposition" );

      if( isPdf == true )
      {
        if( Restapi.showDiags )
          L.info( "pdflen >" + pdfBuf.length + "< filename >" + filename + "<" );
        // A separate copy is kept in the global, so later changes to Volley's buffer cannot alter
        // the stored document.
        StartActivity.gDocPdfData = Arrays.copyOf( response.data, response.data.length );
        if( filename != null )
          mCache.saveToCache( StartActivity.gAppCode, StartActivity.gDocPdfData, filename );

        // String.valueOf turns a missing filename into the text "null", so the listener always
        // gets a "pdf" key.
        JSONObject json = new JSONObject().put( "pdf", String.valueOf( filename ) );

        return Response.success(
            json,
            HttpHeaderParser.parseCacheHeaders( response ) );
      }
      else
      {
        // A null body reaches this copy and throws; the catch below then returns a ParseError.
        StartActivity.gDocHtmlData = Arrays.copyOf( response.data, response.data.length );
        if( filename != null )
          mCache.saveToCache( StartActivity.gAppCode, StartActivity.gDocHtmlData, filename );

        JSONObject json = new JSONObject().put( "html", String.valueOf( filename ) );

        return Response.success(
            json,
            HttpHeaderParser.parseCacheHeaders( response ) );
      }
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Shared by request codes 2, 3, 21 and 28. Gson fills DetailsAndDocs, and its email, document
   * list and household and student ids are copied into StartActivity globals. The listener
   * receives only the count, for example {"noofdocs": 3} when three documents arrive. An empty
   * body makes Gson return null, which yields a count of zero rather than an error.
   */
  private Response<JSONObject> handleDocsList( String jsonString, NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handleDocsList" );
    if( Restapi.showDiags )
      L.info( "Json >" + jsonString + "<" );

    try
    {
      Gson gson = new Gson();
      DetailsAndDocs detailsAndDocs = gson.fromJson( jsonString, new TypeToken<DetailsAndDocs>(){}.getType() );
      int noOfDocs = 0;
      if( detailsAndDocs != null )
      {
        StartActivity.gDocsEmail = detailsAndDocs.getEmail();
        if( Restapi.showDiags )
          L.info( "DocEmail >" + StartActivity.gDocsEmail + "<" );
        StartActivity.gDocs = detailsAndDocs.getDocs();

        StartActivity.gHouseholdId = detailsAndDocs.getHouseholdId();
        StartActivity.gStudentId = detailsAndDocs.getStudentId();
        // A household id of zero or less is not stored, so a previously saved "FID" value stays in
        // place.
        if( StartActivity.gHouseholdId > 0 )
        {
          StartActivity.setDataForAC( StartActivity.gAppCode,
              StartActivity.gHouseholdId + "", "FID", "NR.handDocsList" );
          if( Restapi.showDiags )
            L.info( "SET FID >" + StartActivity.gHouseholdId + "<" );
        }
        // Save yearTag list
        if( detailsAndDocs.getYearTags() != null )
        {
          if( Restapi.showDiags )
            L.info( "YearTags >" + detailsAndDocs.getYearTags() + "<" );
          // Joins the tags with commas and no spaces, e.g. ["A","B"] becomes "A,B", and stores
          // them under "YEARTAGS" for the current app code.
          StringBuilder tagStr = new StringBuilder();
          int idx = 0;
          for( String yTag : detailsAndDocs.getYearTags() )
          {
            if( Restapi.showDiags ) L.info( "yTag >" + yTag + "<" );
            if( idx > 0 ) tagStr.append( "," );
            tagStr.append( yTag );
            idx++;
          }
          if( Restapi.showDiags ) L.info( "yTagBuf >" + tagStr + "<" );
          StartActivity.setDataForAC( StartActivity.gAppCode,
              tagStr.toString(), "YEARTAGS", "NR.handDocsList" );
        }

        if( StartActivity.gDocs != null )
          noOfDocs = StartActivity.gDocs.size();
        if( Restapi.showDiags )
          L.info( " HID " + StartActivity.gHouseholdId + " SID " + StartActivity.gStudentId   +
              " Docs has " + noOfDocs + " rows" );
      }
      String jsonNo = "{ \"noofdocs\" : " + noOfDocs + " } ";
      JSONObject jsonObj = new JSONObject( jsonNo );

      return Response.success(
          jsonObj,
          HttpHeaderParser.parseCacheHeaders( response ) );
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Applies a message-poll reply to global state: flags, handset id, the app list, notifications
   * and which other app has news. It is synchronized on this request object only, so it serializes
   * calls on one instance, not across requests. A Gson failure is logged and leaves msgObj null,
   * which still yields a success with a count of zero.
   */
  private synchronized Response<JSONObject> handleMsgs( String jsonString, NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handleMsgs" );
    L.info( "[" + StartActivity.gAppCode + "] json " + jsonString.length() + " bytes" );
    try
    {
      // The current app is removed first so that it is back in the send-enabled set only if this
      // reply enables sending.
      StartActivity.gSendEnabled.remove( StartActivity.gAppCode );
    }
    catch( Exception e )
    {
      L.error( "SE Exc: >" + StartActivity.gAppCode + "< " + e.getMessage() );
    }
    Msgs msgObj = null;
    StartActivity.gOtherAppsWithNewMsgs = null;         // Ensure stale info not left over
    try
    {
      Gson gson = new Gson();
      msgObj = gson.fromJson( jsonString, new TypeToken<Msgs>(){}.getType() );
    }
    catch( Exception e )
    {
      L.error( "GSON Exc: " + e.getMessage() + " Json >" + jsonString + "<" );
    }

    try
    {
      int noOfMsgs = 0;
      if( msgObj != null )
      {
        // The server sends these flags as strings; anything other than exactly "true", including
        // null, counts as false.
        if( msgObj.getHasProfile() != null && msgObj.getHasProfile().equals( "true" ))
          StartActivity.gHasProfile = true;
        else StartActivity.gHasProfile = false;

        if( msgObj.getRegisterNeeded() != null && msgObj.getRegisterNeeded().equals( "true" ))
        {
          L.info( "NEEDS REGISTRATION" );
          StartActivity.gNeedsRegistration = true;
        }
        else
        {
          L.warn( "DOES NOT NEEDS REGISTRATION" );
          StartActivity.gNeedsRegistration = false;
        }

        if( msgObj.getMsgs() != null )
          noOfMsgs = msgObj.getMsgs().size();
        if( msgObj.getPhoneId() != null )
          if( StartActivity.gHandsetId == null
              || ! StartActivity.gHandsetId.equals( msgObj.getPhoneId() ))
          {
            StartActivity.gHandsetId = msgObj.getPhoneId();
          }
        // appUpdates rewrites gApps and gAppNameList from the reply's list as a side effect, even
        // when it reports no change.
        if( appUpdates( msgObj.getApps() ) == true )        // Check if apps updated
        {
          L.info( "Apps have changed, apps:" );
          StartActivity.gAppsHaveChanged = true;
        }
        if( msgObj.isSendEnabled() != null && msgObj.isSendEnabled().equals( "true" ))
        {
          try
          {
            StartActivity.gSendEnabled.add( StartActivity.gAppCode );
          }
          catch( Exception e )
          {
            L.error( "SE Exc: >" + StartActivity.gAppCode + "< " + e.getMessage() );
          }
          L.warn( "SendEnabled >" + StartActivity.gAppCode + "<" );
        }
        // Notifications are reset on every reply. Only those whose end date passes hasCurrentDate
        // are added back, and they are saved only when the reply held at least one message.
        CacheUtils.initNotifications( "handleMsgs" );
        if( noOfMsgs > 0 )
        {
          for( Notification not : msgObj.getMsgs() )
          {
            if( CacheUtils.hasCurrentDate( not.getEndDate() ))
              CacheUtils.updateOrCreateNotification( not );
          }
          CacheUtils.saveNotifications( StartActivity.gAppCode,"rapi.handMsg" ) ;
        }
        // Only now, so the reply's messages and flags above stay with the app they were asked for.
        // If the current app code is no longer listed, the first value the map's iterator yields
        // becomes selected. An empty map leaves the selection alone.
        if( StartActivity.gApps.containsKey( StartActivity.gAppCode ) == false  // Our AC not in list
            && StartActivity.gApps.isEmpty() == false )
        {
          // AppCode of the app currently selected is deleted, therefore select another in the list
          StartActivity.appSelect( StartActivity.gApps.values().iterator().next(), "handleMsgs" );
        }
        if( msgObj.getAppCodesWithNewMsgs() != null
            && msgObj.getAppCodesWithNewMsgs().isEmpty() == false )
        {
          // When several other apps have new messages, the loop keeps overwriting, so the last one
          // listed is recorded.
          for( Latest latest: msgObj.getAppCodesWithNewMsgs() )
          {
            // Record another app that has new messages
            if( latest.getAppCode().equals( StartActivity.gAppCode ) == false )
            {
              StartActivity.gOtherAppsWithNewMsgs = latest;
              L.info( "ACs with new msgs >" +
                  StartActivity.gOtherAppsWithNewMsgs.getAppCode() + "<" );
            }
          }
        }
        if( msgObj.getPhoneId() != null )         // Process PhoneId if there is one
        {
          if( StartActivity.gHandsetId == null
              || ! StartActivity.gHandsetId.equals( msgObj.getPhoneId() ))
          {
            StartActivity.gHandsetId = msgObj.getPhoneId();
          }
        }
        else L.error( "PhoneId from getMSG is null" );
        if( Restapi.showDiags )
          L.info( "PID " + msgObj.getPhoneId() + " SE " + msgObj.isSendEnabled() + " noOfMsgs "
              + noOfMsgs + " LE " + msgObj.isLicenseEnabled() );
        // Copied as is, so a reply without the field leaves whatever Gson puts there for an absent
        // value.
        StartActivity.gLicenseEnabled = msgObj.isLicenseEnabled();
      }
      else
        L.warn( "Empty msgs" );

      String jsonNo = "{ \"noofmsgs\" : " + noOfMsgs + " } ";
      JSONObject jsonObj = new JSONObject( jsonNo );

      // These two flags are set only on the path that returns success; the catch below leaves them
      // as they were.
      StartActivity.gRefreshMsgs = true;
      StartActivity.gReqMsgsInProgress = false;

      return Response.success(
          jsonObj,
          HttpHeaderParser.parseCacheHeaders( response ) );
    }
    catch( Exception e )
    {
      L.error( "Exc3: " + e.getMessage() + " Json >" + jsonString + "<" );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Returns null both when the app map has not been created and when the code is not in it;
   * appUpdates treats either case as a new app.
   */
  private AppSummary appLookup( String appCode )
  {
    final Logger L = new Logger( mClass, "appLookup" );

    if( StartActivity.gApps == null )
    {
      L.info( "gApps is null" );
      return null ;
    }
    return StartActivity.gApps.get( appCode );
  }

  /*
    Builds the app name list, with the given app first
   */
  public void prepAppNames( String appCode, boolean includeNotes, List<AppSummary> apps )
  {
    // The shared name list is emptied or created before filling, so it holds only this call's
    // entries.
    final Logger L = new Logger( mClass, "prepAppNames" );

    if( StartActivity.gAppNameList != null )
      StartActivity.gAppNameList.clear();
    else
      StartActivity.gAppNameList = new ArrayList<String>();
    if( apps != null )
    {
// Add in selected app name first
      for( AppSummary a : apps )
      {
        // Names are compared by exact app code. A null appCode matches nothing, and the second
        // loop is skipped, so only the trailing entry can be added.
        if( a.getAppCode().equals( appCode ) == true )
        {
          // The selected app's name is passed through convertUTF8ToString twice, once here and
          // once when added, while other names pass through it once.
          String name = StrUtils.convertUTF8ToString( a.getAppName() );
          String note =  a.getNotes() ;
          if( includeNotes == true && note != null ) name += ", " + note.trim();
          StartActivity.gAppNameList.add( StrUtils.convertUTF8ToString( name ));
          break;
        }
      }
      // Keeps the order of the incoming list for every app other than the selected one.
      for( AppSummary a : apps )
      {
        if( appCode != null && a.getAppCode().equals( appCode ) == false )
        {
          String name = a.getAppName();
          String note = a.getNotes();
          if( includeNotes == true && note != null ) name += ", " + note.trim();
          StartActivity.gAppNameList.add( StrUtils.convertUTF8ToString( name ) );
        }
      }
    }
    else L.warn( "[" + appCode + "] - No Apps" );

    // White-label app codes get no trailing "Add or delete schools" entry.
    if( Restapi.isWhiteLabelAC( StartActivity.gAppCode ) == false )
    {
      StartActivity.gAppNameList.add( "Add or delete schools" );
    }
    else L.info( "==== WL DO NOT ADD EDITAPPS" ) ;
  }

  /*
    Compare the appsummary objects with those on our list and update if they differ
   */
  private boolean appUpdates( List<AppSummary> ingApps )
  {
    // Returns true when an incoming app is new or has a higher version than the stored one, or,
    // failing that, when the counts differ. For example, stored A at version 2 and incoming A at
    // version 3 is a change, while incoming A at version 2 is not. Incoming apps without defaults
    // are skipped for the version check but still end up in the rebuilt map.
    final Logger L = new Logger( mClass, "appUpdates" );

    boolean hasChanged = false;
    if( ingApps == null )
    {
      L.error( "no apps to check" );
      return false;
    }

    // prepAppNames clears this list again itself, so this step only ensures the list exists before
    // that call.
    if( StartActivity.gAppNameList != null )
      StartActivity.gAppNameList.clear();
    else
      StartActivity.gAppNameList = new ArrayList<String>();
    prepAppNames( StartActivity.gAppCode, false, ingApps ) ;

    for( AppSummary ingApp : ingApps )
    {
      if( ingApp.getDefaults() == null )   // No defaults, so no version to compare
      {
        L.error( "[" + ingApp.getAppCode() + "] - no defaults" ) ;
        continue ;
      }
      int ingAppVer = StrUtils.getInt( ingApp.getDefaults().getVersion(), "appUpdates" );
      AppSummary existingApp = appLookup( ingApp.getAppCode() );
      if( existingApp != null && existingApp.getDefaults() != null )
      {
        if( ingAppVer  <= StrUtils.getInt( existingApp.getDefaults().getVersion(), "appUpdates" ) ) continue;
        L.info( "[" + ingApp.getAppCode() + "] eaVer " + existingApp.getDefaults().getVersion()
            + " newAppVer " + ingApp.getDefaults().getVersion() + " - CHANGED " );

        StartActivity.gApps.put( ingApp.getAppCode(), ingApp );   // Replaces EXISTING by INGAPP
      }
      else
      {
        L.info( ">" + ingApp.getAppCode() + "< NEW APP" );
        StartActivity.gApps.put( ingApp.getAppCode(), ingApp );   // Add the new app
      }
      hasChanged = true;
    }
    if( hasChanged == false )
    {
      // With no version changes, a differing count, e.g. three stored apps against two incoming,
      // still counts as a change, which covers removed apps.
      if( ingApps.size() != StartActivity.gApps.size() )
      {
        hasChanged = true;
      }
    }
    // Now rebuild the gApps Map
    StartActivity.gApps.clear();
    // The map is rebuilt from the incoming list alone, so apps the server no longer lists are
    // dropped, and the puts made in the loop above are replaced.
    for( AppSummary ingApp: ingApps )
    {
      StartActivity.gApps.put( ingApp.getAppCode(), ingApp );
    }
    L.info( "gApps set to " + StartActivity.gApps.size() + " apps" );
    // The persisted copy is written on every call that has a list, whether or not anything
    // changed.
    Persist.saveApps( "apps.ser", StartActivity.gApps, "appUpdates" );
    return hasChanged;
  }

  /**
   * Adds fetched apps to the existing map without clearing it, skips entries without an app code,
   * persists the map, and then reselects an app. The current gApp keeps its selection, taking
   * apiServer as its web server when both are set and differ; otherwise the first fetched app is
   * selected.
   */
  private void prepApps( List<AppSummary> fetchedApps, String apiServer )
  {
    final Logger L = new Logger( mClass, "prepApps" );

    if( fetchedApps == null )
    {
      L.warn( "No apps returned" );
      return;
    }

    L.info( fetchedApps.size() + " apps, ApiServer >" + apiServer + "<" );
    int appIdx = 0;
    for( AppSummary app : fetchedApps )
    {
      if( app.getAppCode() != null )
      {
        L.info( appIdx + " AC " + app.getAppCode() + " " );
        StartActivity.gApps.put( app.getAppCode(), app );
        appIdx ++ ;
      }
      else
        L.error( appIdx + " no AppCode" );
      if( app.getDefaults() == null )
        L.error( appIdx + " no defaults" );
    }

// Render a persistent copy of the apps
    Persist.saveApps( "apps.ser", StartActivity.gApps, "prepApps"  );

    // Runs after the map and its saved copy are updated, so it works from the merged apps.
    StartActivity.prepareApps( "prepApps" );

    if( StartActivity.gApp != null )
    {
      if( apiServer != null && StartActivity.gApp.getWebServer() != null )
      {
        if( StartActivity.gApp.getWebServer().equals( apiServer ) == false )
          StartActivity.gApp.setWebServer( apiServer );
      }
      StartActivity.appSelect( StartActivity.gApp, "prepApps" );
    }
    else
    {
      // An empty fetched list reaches this line with nothing at index 0, and the exception
      // surfaces in the caller's catch.
      AppSummary app = fetchedApps.get( 0 );   // Select first AC by default
      StartActivity.appSelect( app, "prepApps" );
      L.warn( "gApp is null, set to >" + app.getAppCode() + "<" );
    }
  }

  private Response<JSONObject> handleCurrApps( String jsonString, NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handleCurrApps" );

    L.info( "JSON >" + jsonString + "<" );
    // A blank body is returned as an error with a null VolleyError, before any parsing.
    if( jsonString == null || jsonString.trim().isEmpty() == true )
    {
      return Response.error( null );
    }
    try
    {
      Gson gson = new Gson();
      List<AppSummary> apps = gson.fromJson(jsonString, new TypeToken<List<AppSummary>>(){}.getType() );
      prepAppNames( StartActivity.gAppCode, false, apps );
      // prepApps receives a null server here, so the web-server override in prepApps does not run
      // on this path.
      String url = null ;
      prepApps( apps, url  );
      // Success with a null result and no cache entry, so the listener receives null.
      return Response.success(
          null,
          null
      );
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Stores the raw reply text, unparsed, in the gModelJson slot for the named model. The listener
   * gets only the slot index, e.g. {"modelIdx": 2}. A name whose index falls outside 0 to
   * TOTALMODELS - 1 gives an error response and changes no slot.
   */
  private Response<JSONObject> handleModel( String jsonString, NetworkResponse response, String model )
  {
    final Logger L = new Logger( mClass, "handleMod" );

    int jIdx = Model.getModelIndex( model );
    if( jIdx < 0 || jIdx >= Model.TOTALMODELS )
    {
      L.error( "Unexpected model >" + model + "<" );
      return Response.error( null );
    }
    try
    {
      StartActivity.gModelJson[ jIdx ] = jsonString;

      String jsonNo = "{ \"modelIdx\" : " + jIdx + " } ";
      JSONObject jsonObj = new JSONObject( jsonNo );
      return Response.success(
          jsonObj,
          HttpHeaderParser.parseCacheHeaders( response ) );
    }
    catch( Exception e )
    {
      L.error( "handleMod Exc: " + e.getMessage() );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Passes the reply straight through as JSON. A body that is not a JSON object, including array
   * text or an empty string, makes the JSONObject constructor throw and yields a ParseError.
   */
  private Response<JSONObject> handleTransfer( final String jsonString, final NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handleTransfer" );
    try
    {
      return Response.success( new JSONObject( jsonString ),
          HttpHeaderParser.parseCacheHeaders( response ) );
    }
    catch( Exception e )
    {
      L.error( "handleMod Exc: " + e.getMessage() );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Parses the reply as one AppSummary and makes it the selected app. A blank body, or one that
   * Gson turns into null, yields an error response with no VolleyError.
   */
  private Response<JSONObject> handleLicense( final String jsonString, final NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "handleLicense" );
    if( Restapi.showDiags )
      L.info( "Json >" + jsonString + "< status " + response.statusCode );

    if( jsonString == null || jsonString.trim().isEmpty() == true )
    {
      return Response.error( null );
    }

    try
    {
      Gson gson = new Gson();
      AppSummary appSummary = gson.fromJson( jsonString, new TypeToken<AppSummary>(){}.getType() );
      if( appSummary != null )
      {
        StartActivity.appSelect( appSummary, "NR.handLic" );
        if( Restapi.showDiags )
          L.info( "AC >" + appSummary.getAppCode() + "<" );
        return Response.success(
            null,
            null
        );
      }
      else
        L.error( "FAILED TO PARSE >" + jsonString + "<" );
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
      return Response.error( new ParseError( e ) );
    }
    return Response.error( null );
  }

  /**
   * Returns 0 for any text Integer.parseInt rejects, including null, so a failed parse cannot be
   * told apart from a real zero.
   */
  private int getIntFrom( String strInt )
  {
    final Logger L = new Logger( mClass, "getIntFrom" );

    int iInt = 0;
    try
    {
      iInt = Integer.parseInt( strInt );
    }
    catch( Exception e )
    {
      L.error( "Parse Exc: " + e.getMessage() + " >" + strInt + "<");
    }
    return iInt;
  }

  /**
   * Same rule as getIntFrom: 0 is returned for null or malformed text.
   */
  private long getLongFrom( String strInt )
  {
    final Logger L = new Logger( mClass, "getLongFrom" );

    long iInt = 0;
    try
    {
      iInt = Long.parseLong( strInt );
    }
    catch( Exception e )
    {
      L.error( "Parse Exc: " + e.getMessage() + " >" + strInt + "<");
    }
    return iInt;
  }

  /*
    Adds the HTTP status code as "httpcode" to the JSON object text returned by the server,
    or returns a JSON object holding only the status code if there is none.
  */
  private String encodeResultToJson( final String jsonString, final int httpStatus )
  {
    // Example: {"a":1} with status 200 becomes {"a":1,  "httpcode" : 200}, and {} becomes {
    // "httpcode" : 200}. The text is cut at the last '}', so any trailing characters after it are
    // dropped.
    String jsonObj = null;
    int idx = jsonString != null ? jsonString.lastIndexOf( '}' ) : -1;
    if( idx != -1 )
    {
      // An empty object takes the status without a separating comma
      String head = jsonString.substring( 0, idx );
      jsonObj = head + ( head.trim().endsWith( "{" ) ? "" : ", " ) + " \"httpcode\" : " + httpStatus + "}";
    }
    if( jsonObj == null )
      jsonObj = "{ \"httpcode\" : " + httpStatus + "}";
    return jsonObj;
  }


  @Override
  protected Response<JSONObject> parseNetworkResponse( NetworkResponse response )
  {
    final Logger L = new Logger( mClass, "parseNetResp" );

    // Recorded before any parsing, so the global reflects this reply even when parsing later
    // fails.
    StartActivity.gHttpCode = response.statusCode;

    try
    {
      // Request code 4 is handled before text decoding because its body may be binary.
      if( requestCode == 4 )
        return handlePDF( response );

            String parsed;
            byte[] buffer = response.data;
            // Volley's parser uses the Content-Type charset and falls back to ISO-8859-1 when none
            // is given.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            parsed = new String(buffer, charset );
      switch( requestCode )
      {
        case 2:
          return handleDocsList( parsed, response );

        case 3:
          return handleDocsList( parsed, response );

        case 8:
          StartActivity.gDocQuestion = parsed ;
          return Response.success( null, null);

        case 9:
          // Applied only when the reply splits on "/" into exactly four fields; any other shape
          // leaves both ids unchanged but still reports success.
          String fields[] = parsed.split( "/" );
          if( fields.length == 4 )    // school/student id/ household id/ household name
          {
            StartActivity.gStudentId = getIntFrom( fields[1] );
            StartActivity.gHouseholdId = getLongFrom( fields[2] );
          }
          return Response.success( null, null);

        case 10:
          return handleMsgs( parsed, response );

        case 14:
          return handleLicense( parsed, response );

        case 15:
          // The model name comes from this request's own header map, not from the response
          // headers.
          String model = mHeaderParams.get( "model" );
          if( parsed.length() > 0 )
          {
            return this.handleModel( parsed, response, model );
          }
          else
          {
            L.error( "[" + StartActivity.gAppCode + "] Empty model" );
            return Response.error( null );
          }

        case 16:
          return Response.success( null, null);

        case 18:
          return Response.success( null, null);

        case 19:
          // The reply text, with the status merged in by encodeResultToJson, must parse as JSON;
          // otherwise the outer catch returns a ParseError.
          String res19 = encodeResultToJson( parsed, response.statusCode );
          JSONObject jsonObj19 = new JSONObject( res19 );
          return Response.success( jsonObj19, null);

        case 20:
          return Response.success( null, null);

        case 21:
          return handleDocsList( parsed, response );

        case 22:
          String res22 = encodeResultToJson( parsed, response.statusCode );
          JSONObject jsonObj22 = new JSONObject( res22 );
          return Response.success( jsonObj22, null);

        case 26:
          return Response.success( null, null);

        case 28:
          return handleDocsList( parsed, response );

        case 29:               // Generic
          return this.handleTransfer( parsed, response );

        case 30:
          return Response.success( null, null);

        case 31:
          return handleCurrApps( parsed, response );

        default:
          L.error( "[" + StartActivity.gAppCode + "] Unexpected ReqCode " + requestCode );
          return Response.error( null );
      }
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
      return Response.error( new ParseError( e ) );
    }
  }

  /**
   * Runs on Volley's delivery thread and passes the result, null or not, to the listener. Any
   * exception the listener throws is logged here and does not propagate.
   */
  @Override
  protected void deliverResponse( JSONObject json )
  {
    final Logger L = new Logger( mClass, "deliverResponse" );
    try
    {
      if( json != null )
      {
        if( listener != null )
        {
          listener.onResponse( json );
        }
        else
        {
          if( Restapi.showDiags )
            L.info( "Null listener" );
        }
      }
      else
      {
        if( listener != null )
        {
          listener.onResponse( null );
        }
        else
        {
          if( Restapi.showDiags )
            L.info( "Null listener" );
        }
      }
    }
    catch( Exception e )
    {
      L.logExc( "deliverResp", e, 10 );
    }
  }

  @Override
  public com.android.volley.Response.ErrorListener getErrorListener()
  {
    return super.getErrorListener();
  }

  @Override
  protected VolleyError parseNetworkError( VolleyError volleyError )
  {
    final Logger L = new Logger( mClass, "parseNetworkError" );

    // Errors with no network response, such as timeouts, leave gHttpCode at its previous value.
    if( volleyError != null && volleyError.networkResponse != null )
    {
      StartActivity.gHttpCode = volleyError.networkResponse.statusCode;
      if( Restapi.showDiags )
        L.info( "[" + StartActivity.gAppCode + "] >" + volleyError.getMessage() + "< " + volleyError );
      if( Restapi.showDiags )
        L.info( "[" + StartActivity.gAppCode + "] Status Code " + StartActivity.gHttpCode + " " );
    }
    return super.parseNetworkError( volleyError );
  }

  /**
   * Logs the error, then lets the base class call the error listener; any exception from that
   * listener is logged and swallowed.
   */
  @Override
  public void deliverError( VolleyError volleyError )
  {
    final Logger L = new Logger( mClass, "deliverError" );

    L.info( "[" + StartActivity.gAppCode + "] " + "VOLLEYERROR " + volleyError );
    try
    {
      super.deliverError( volleyError );
    }
    catch( Exception e )
    {
      DU.logExc( "Exc", e, 10 );
    }
  }


}
