/*
 * Tests the Restapi calls against the stub server, with the test itself as the Callback. Each
 * request's result code and JSON are recorded by request code, and reply() waits for one, checks
 * its result and consumes it. Setup asks for demo-device's apps, so StartActivity holds both
 * schools and a selected app before each test. The tests then cover messages with their stored
 * notifications and flags, models, transfer, calendar, clearing data, a failed request and the
 * static code helpers.
 */
package com.dratavel.lib.restapi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.edu.AppHost;
import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.CacheUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class RestapiTest implements Callback
{
  private static final String HB = "s-hollybrook-primary";
  private static final String AG = "s-ashgrove-college";
  /**
   * Keyed by request code; reply() removes the entry, so the same code, such as 10, can be awaited
   * again later in a test.
   */
  private final Map<Integer, Integer> mResults = new HashMap<>();
  private final Map<Integer, JSONObject> mJson = new HashMap<>();

  /** The stand-in, the demo device and its apps (code 31), as StartActivity has them before a menu opens. */
  @Before
  public void apps() throws Exception
  {
    AppHost.startStub();
    AppHost.device( "demo-device" );
    CacheUtils.deleteNotifications( HB, "test" );   // the cache root outlives a test
    CacheUtils.deleteNotifications( AG, "test" );
    // Clearing the selection statics leaves the apps reply alone to decide gApps, gAppCode and
    // gApp.
    StartActivity.gApps = new HashMap<>();
    StartActivity.gAppCode = null;
    StartActivity.gApp = null;
    StartActivity.gRestapi.reqApps( "test", this );
    reply( 31, 1 );
  }

  @After
  public void stop() { AppHost.stopStub(); }

  @Override
  public void onRestapiResult( int requestCode, int resultCode, JSONObject json )
  {
    mResults.put( requestCode, resultCode );
    mJson.put( requestCode, json );
  }

  private JSONObject reply( int code, int result ) throws InterruptedException
  {
    AppHost.waitFor( () -> mResults.containsKey( code ) );
    // Fails the test if the reply's result code is not the expected one, such as 404 for a missing
    // model.
    assertEquals( result, (int) mResults.remove( code ) );
    return mJson.remove( code );
  }

  /**
   * loadNotifications fills the list that getNotifications returns, and the ids come back in that
   * order.
   */
  private List<Long> stored( String ac )
  {
    CacheUtils.loadNotifications( ac );
    List<Long> ids = new ArrayList<>();
    for( Notification n : CacheUtils.getNotifications() )
      ids.add( n.getMsgId() );
    return ids;
  }

  @Test
  public void appsSelectOneOfTheDevice()
  {
    assertEquals( 2, StartActivity.gApps.size() );
    assertTrue( StartActivity.gApps.containsKey( HB ) && StartActivity.gApps.containsKey( AG ) );
    // assertSame requires gApp to be the very map entry for the selected code.
    assertSame( StartActivity.gApps.get( StartActivity.gAppCode ), StartActivity.gApp );
    assertEquals( "1001", StartActivity.gHandsetId );
  }

  @Test
  public void msgsStoreCurrentNotificationsAndSetFlags() throws Exception
  {
    StartActivity.appSelect( StartActivity.gApps.get( HB ), "test" );
    // Set beforehand so that the assertion below shows the reply cleared it.
    StartActivity.gNeedsRegistration = true;
    StartActivity.gRestapi.reqMsgs( HB, "test", this );
    // noofmsgs counts all 4 messages in the reply, while the stored list below holds one fewer.
    assertEquals( 4, reply( 10, 1 ).getInt( "noofmsgs" ) );
    assertEquals( Arrays.asList( 104L, 103L, 101L ), stored( HB ) );   // 102 has ended
    assertFalse( StartActivity.gNeedsRegistration );
    assertTrue( StartActivity.gSendEnabled.contains( HB ) );
    // The other school is reported as having new messages while HB is selected.
    assertEquals( AG, StartActivity.gOtherAppsWithNewMsgs.getAppCode() );

    // The latest ids sent tell the server HB's messages are seen
    StartActivity.appSelect( StartActivity.gApps.get( AG ), "test" );
    StartActivity.gRestapi.reqMsgs( AG, "test", this );
    reply( 10, 1 );
    // AG's reply turns the flags the other way: registration needed, sending off and no other app
    // with new messages.
    assertTrue( StartActivity.gNeedsRegistration );
    assertFalse( StartActivity.gSendEnabled.contains( AG ) );
    assertNull( StartActivity.gOtherAppsWithNewMsgs );
    // Latest ids are joined with commas in the order of the given codes: 104 for HB, then 202 for
    // AG.
    assertEquals( "104,202", CacheUtils.getLatestMsgIds( Arrays.asList( HB, AG ) ) );
  }

  @Test
  public void msgsFlagsOnlyForExactTrue() throws Exception
  {
    // All three flags start set, so each false below shows the parse cleared it.
    StartActivity.gSendEnabled.add( StartActivity.gAppCode );
    StartActivity.gNeedsRegistration = true;
    StartActivity.gHasProfile = true;
    // Calls parseNetworkResponse directly with request code 10 and otherwise empty arguments;
    // "True", "TRUE" and "yes" each leave their flag unset.
    new NetworkRequest( null, "", Request.Method.GET, new HashMap<>(), null, 10, null, null ).parseNetworkResponse(
        new NetworkResponse( "{\"sendEnabled\":\"True\",\"registerNeeded\":\"TRUE\",\"hasProfile\":\"yes\"}".getBytes() ) );
    assertFalse( StartActivity.gSendEnabled.contains( StartActivity.gAppCode ) );
    assertFalse( StartActivity.gNeedsRegistration );
    assertFalse( StartActivity.gHasProfile );
  }

  @Test
  public void modelStoredByIndexOrFailsWithStatus() throws Exception
  {
    StartActivity.gRestapi.reqModel( HB, "json/newsletters.json", "test", this );
    // The model is stored in slot 2 of gModelJson, the index the reply gives.
    assertEquals( 2, reply( 15, 1 ).getInt( "modelIdx" ) );
    assertTrue( new JSONObject( StartActivity.gModelJson[2] ).has( "level1" ) );
    StartActivity.gRestapi.reqModel( AG, "json/newsletters.json", "test", this );
    // For AG the result is the HTTP status 404 and no JSON is passed on.
    assertNull( reply( 15, 404 ) );
  }

  @Test
  public void transferGivesUrlAndScope() throws Exception
  {
    StartActivity.gRestapi.reqTransfer( 2, this );
    JSONObject json = reply( 29, 1 );
    // The url is built from the stub's address, this device and the selected code, and scope
    // echoes the requested 2.
    assertEquals( AppHost.gStub.address() + "/web/register?udid=demo-device&ac=" + StartActivity.gAppCode,
        json.getString( "url" ) );
    assertEquals( 2, json.getInt( "scope" ) );
  }

  @Test
  public void gcalGivesCalendarRows() throws Exception
  {
    StartActivity.gRestapi.reqGCal( "hollybrook-main", "test", this );
    JSONObject json = reply( 19, 1 );
    assertEquals( 3, json.getJSONArray( "level1" ).length() );
    assertEquals( "First day of term", json.getJSONArray( "level1" ).getJSONObject( 0 ).getString( "name" ) );
    // The Calendar field is the string "true", not a JSON boolean.
    assertEquals( "true", json.getJSONArray( "level1" ).getJSONObject( 0 ).getString( "Calendar" ) );
  }

  /** The cleared app leaves the device's list, so its next messages reply selects the other. */
  @Test
  public void clearDataRemovesTheAppAndAnotherIsSelected() throws Exception
  {
    String cleared = StartActivity.gAppCode;
    StartActivity.gRestapi.reqClearData( cleared, "test", this );
    // A clear-data reply carries no JSON.
    assertNull( reply( 16, 1 ) );
    StartActivity.gRestapi.reqMsgs( cleared, "test", this );
    reply( 10, 1 );
    // Whichever school setup selected, the other one is selected after the next messages reply.
    assertEquals( cleared.equals( HB ) ? AG : HB, StartActivity.gAppCode );
    assertFalse( StartActivity.gApps.containsKey( cleared ) );
    assertTrue( StartActivity.gAppsHaveChanged );
    assertTrue( stored( StartActivity.gAppCode ).isEmpty() );   // the reply's messages are the cleared app's
  }

  @Test
  public void failedRequestReachesOnResultWithStatus() throws Exception
  {
    Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
    Map<String, String> headers = new HashMap<>();
    // Basic credentials built from the HB code and handset id 1001; the stub answers this request
    // with 401.
    headers.put( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( HB + "/---walsh5/---:1001/1" ).getBytes() ) );
    // An array lets the lambda, which may only capture effectively final locals, hand its values
    // back; result[0] stays null until the callback runs.
    final Object[] result = new Object[3];
    NetworkController.getInstance().connect( activity, 19, Request.Method.GET, headers, null,
        ( code, success, json, error, pd ) -> {
          result[0] = success;
          result[1] = error;
          result[2] = pd;
          // The callback is handed the progress dialog shown for the request and dismisses it
          // itself.
          pd.dismiss();
        } );
    AppHost.waitFor( () -> result[0] != null );
    assertEquals( false, result[0] );
    assertEquals( 401, ( (VolleyError) result[1] ).networkResponse.statusCode );
    assertTrue( result[2] instanceof ProgressDialog );
  }

  @Test
  public void staticHelpers()
  {
    // The last name segment with underscores turned into hyphens, so "s_ab_c" gives "s-ab-c",
    // while a class name such as StartActivity gives null.
    assertEquals( "s-ab-c", Restapi.determineACforAlias( "com.dratavel.edu.s_ab_c" ) );
    assertNull( Restapi.determineACforAlias( "com.dratavel.edu.StartActivity" ) );
    assertNull( Restapi.determineACforAlias( null ) );
    assertFalse( Restapi.isPickerAC( null ) );
    assertTrue( Restapi.isPickerAC( "s-dratavel" ) );
    // Of these, only the picker code "s-dratavel" counts as a picker; a school code or null does
    // not.
    assertFalse( Restapi.isPickerAC( HB ) );
  }
}
