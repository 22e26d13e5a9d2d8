/*
 * Drives the app's push handling under Robolectric. Each test starts the stub server as
 * demo-device and resets the launch statics. It then calls the FB service's onMessageReceived or
 * onNewToken directly. A push's "ac" value is checked against what it changes: the stored
 * "dratavel_appcode", the StartActivity it brings to the front, the selected spinner item or the
 * notification panel's title. Tests that need an open menu go through menu(), which clears earlier
 * started activities so that only the push's own launch can be seen.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.lib.data.Data;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith( RobolectricTestRunner.class )
public class PushTest
{
  private static final String HOLLY = "s-hollybrook-primary";
  private static final String ASH = "s-ashgrove-college";

  @Before
  public void start() throws Exception
  {
    AppHost.startStub();
    AppHost.device( "demo-device" );
    // Statics outlive a test; each starts as a fresh process would
    StartActivity.gApp = null;
    StartActivity.gIsActive = false;
  }

  @After
  public void stop() { AppHost.stopStub(); }

  /** The push service's part: data in key, value pairs. */
  private static void push( String... data )
  {
    RemoteMessage.Builder msg = new RemoteMessage.Builder( "demo@fcm.googleapis.com" );
    // Data is read in pairs, so an odd trailing key has no value and is dropped; push("ac")
    // therefore sends an empty message, the same as push().
    for( int i = 0; i + 1 < data.length; i += 2 )
      msg.addData( data[i], data[i + 1] );
    // Each push builds a fresh service instance and calls its handler on the test thread.
    Robolectric.buildService( FB.class ).create().get().onMessageReceived( msg.build() );
  }

  private static ShadowApplication app()
  {
    return shadowOf( RuntimeEnvironment.getApplication() );
  }

  /** demo-device's menu (on its first school), with the screens it opened on start set aside. */
  private static Activity menu() throws Exception
  {
    Activity menu = AppHost.launch( null );
    // A launch opens its own screens; clearing them means a later peekNextStartedActivity sees
    // only what a push starts.
    app().clearNextStartedActivities();
    assertEquals( HOLLY, StartActivity.gAppCode );
    return menu;
  }

  @Test
  public void withNoMenuThePushedAppOpensAtNextStart() throws Exception
  {
    push( "ac", ASH );
    assertEquals( ASH, Data.getString( "dratavel_appcode" ) );
    // With no menu open the push only stores the code, and nothing is started until the next
    // launch reads it.
    assertNull( app().peekNextStartedActivity() );
    AppHost.launch( null );
    assertEquals( ASH, StartActivity.gAppCode );
  }

  @Test
  public void pushForAnotherAppSwitchesTheMenuToIt() throws Exception
  {
    Activity menu = menu();
    push( "ac", ASH, "i", "7" );
    Intent front = app().peekNextStartedActivity();
    assertEquals( StartActivity.class.getName(), front.getComponent().getClassName() );
    // The menu is brought back to the front rather than started anew, which is why the already
    // open menu's spinner is watched below.
    assertTrue( ( front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) != 0 );
    AppHost.waitFor( () -> "Ashgrove College".equals(
        ( (Spinner) menu.findViewById( com.dratavel.dratavel.R.id.pv_toolbar_spinner ) ).getSelectedItem() ) );
    assertEquals( ASH, StartActivity.gAppCode );
    assertEquals( ASH, Data.getString( "dratavel_appcode" ) );
    // Once the switch is done, the pending push code is cleared.
    assertNull( StartActivity.gPushAC );
  }

  @Test
  public void unknownAppOrNoDataIsIgnored() throws Exception
  {
    menu();
    push( "ac", "s-unknown-school" );
    push();
    // Runs any work the pushes posted to the main thread, so the null checks below are not made
    // before that work has had its chance.
    shadowOf( Looper.getMainLooper() ).idle();
    assertNull( app().peekNextStartedActivity() );
    assertEquals( HOLLY, StartActivity.gAppCode );
    assertNull( StartActivity.gPushAC );
  }

  @Test
  public void pushedMessageShowsInThePanel() throws Exception
  {
    TextView title = menu().findViewById( com.dratavel.dratavel.R.id.pv_notificationtitle );
    AppHost.waitFor( () -> "A letter for your family".contentEquals( title.getText() ) );
    HttpURLConnection send = (HttpURLConnection) new URL( AppHost.gStub.address() + "/web/send" ).openConnection();
    send.setDoOutput( true );
    // Posts a form to the stub's send endpoint to add a message for this device and school; the
    // push then makes the panel show it in place of the first title.
    send.getOutputStream().write( ( "udid=demo-device&ac=" + HOLLY + "&title=Bus+times&message=Late" ).getBytes() );
    assertEquals( 200, send.getResponseCode() );
    push( "ac", HOLLY, "i", "105" );
    AppHost.waitFor( () -> "Bus times".contentEquals( title.getText() ) );
  }

  @Test
  public void newTokenIsStored()
  {
    Robolectric.buildService( FB.class ).create().get().onNewToken( "token-2" );
    assertEquals( "token-2", StartActivity.gPushToken );
  }
}
