/*
 * Robolectric tests for the menu screen's notification panel and its school switcher. Each test
 * clears StartActivity.gApp and gAppsHaveChanged so that AppHost.launch builds the app afresh on
 * the demo device, then settles so the replies started by the launch arrive. The helpers read the
 * panel's title and the cached notification list, fake swipes and taps on the notification's web
 * view, pick spinner rows, and scan the queue of started intents for the one a test expects. post
 * sends forms straight to the server at AppHost.gStub.address(), changing the device's
 * registrations and apps on the server side as its web pages would.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class MenuScreenTest
{
  private Activity mMenu;

  /** The demo device on its first school's menu (Hollybrook), once the replies in flight have come. */
  @Before
  public void start() throws Exception
  {
    // A new process keeps no app of the last test
    StartActivity.gApp = null;
    // Without this reset a launch could keep the app set up by an earlier test, since
    // FamilyDocsTest launches only when gApp is null.
    StartActivity.gAppsHaveChanged = false;
    AppHost.startStub();
    AppHost.device( "demo-device" );
    mMenu = AppHost.launch( null );
    // Settling before the queue is cleared makes sure screens started by late replies are dropped
    // too.
    settle();
    shadowOf( RuntimeEnvironment.getApplication() ).clearNextStartedActivities();
  }

  @After
  public void stop() { AppHost.stopStub(); }

  /** Lets the replies in flight arrive. */
  private static void settle() throws Exception
  {
    // A wall-clock deadline rather than looper time, because the replies come over HTTP from the
    // server and need real time to arrive.
    long end = System.currentTimeMillis() + 500;
    AppHost.waitFor( () -> System.currentTimeMillis() > end );
  }

  private MenuViewActivity menu() { return (MenuViewActivity) mMenu; }

  private String title() { return ( (TextView) mMenu.findViewById( R.id.pv_notificationtitle ) ).getText().toString(); }

  private static List<String> shown()
  {
    List<String> titles = new ArrayList<>();
    // Keeps CacheUtils' order, which the tests expect to be newest first.
    CacheUtils.getNotifications().forEach( n -> titles.add( n.getTitle() ) );
    return titles;
  }

  /** A finger moved across the notification's text from fromX to toX. */
  private void swipe( float fromX, float toX )
  {
    View wv = mMenu.findViewById( R.id.pv_notificationtextwv );
    long t = SystemClock.uptimeMillis();
    // Down, a move halfway and up, over 100 ms at a fixed height of 50; a rightward swipe (50 to
    // 300) shows the next older notification, and a leftward one the newer.
    wv.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0 ) );
    wv.dispatchTouchEvent( MotionEvent.obtain( t, t + 50, MotionEvent.ACTION_MOVE, ( fromX + toX ) / 2, 50, 0 ) );
    wv.dispatchTouchEvent( MotionEvent.obtain( t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0 ) );
  }

  /**
   * setSelection calls onItemSelected as a user's choice would; at the start position 0 is the
   * current school, 1 Ashgrove and 2 the add-or-delete entry.
   */
  private void choose( int position ) { ( (Spinner) mMenu.findViewById( R.id.pv_toolbar_spinner ) ).setSelection( position ); }

  /** The next screen of class cls (and title name, when given) the app opens; others are passed over. */
  private static Intent opened( Class<?> cls, String name ) throws Exception
  {
    // A one-element array because the lambda cannot assign a local variable.
    Intent[] found = new Intent[1];
    AppHost.waitFor( () -> {
      Intent i;
      // Intents that do not match are taken off the queue and lost, and the loop stops at the
      // first match so later starts stay queued.
      while( found[0] == null && ( i = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null )
        if( i.getComponent().getClassName().equals( cls.getName() ) && ( name == null || name.equals( i.getStringExtra( "name" ) ) ) )
          found[0] = i;
      return found[0] != null;
    } );
    return found[0];
  }

  /** Posts a form to the stand-in as its web page would; gives the address it redirects to. */
  private static String post( String path, String form ) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL( AppHost.gStub.address() + path ).openConnection();
    // Redirects are not followed, so the Location header of the server's reply can be returned.
    c.setInstanceFollowRedirects( false );
    c.setDoOutput( true );
    c.getOutputStream().write( form.getBytes( StandardCharsets.UTF_8 ) );
    // Asking for the response code sends the request; nothing is read from the body.
    c.getResponseCode();
    return c.getHeaderField( "Location" );
  }

  @Test
  public void newestCurrentNotificationShows()
  {
    assertEquals( "A letter for your family", title() );
    // The timestamp shows the date and the time on two lines.
    assertEquals( "03-09-25\n12:00", ( (TextView) mMenu.findViewById( R.id.pv_notificationtimestamp ) ).getText().toString() );
    WebView wv = mMenu.findViewById( R.id.pv_notificationtextwv );
    // The body is loaded into the WebView as data, not from a URL.
    assertTrue( shadowOf( wv ).getLastLoadData().data.contains( "A private letter is waiting" ) );
    // Newest (highest id) first; the summer fair has ended
    assertEquals( Arrays.asList( "A letter for your family", "Sports day", "Welcome back" ), shown() );
  }

  @Test
  public void arrowsAndSwipesMoveOlderAndNewer()
  {
    ImageView left = mMenu.findViewById( R.id.pv_leftArrow );
    ImageView right = mMenu.findViewById( R.id.pv_rightArrow );
    // Hollybrook's defaults use push style 2: an arrow with nothing beyond it shows inactive
    assertEquals( R.drawable.pnleftinactive, shadowOf( left.getDrawable() ).getCreatedFromResId() );
    // The right arrow steps to older notifications, the left to newer.
    menu().onClickRight( right );
    assertEquals( "Sports day", title() );
    swipe( 50, 300 );
    assertEquals( "Welcome back", title() );
    // At the oldest notification the right arrow turns inactive, and a further press keeps the
    // same notification.
    assertEquals( R.drawable.pnrightinactive, shadowOf( right.getDrawable() ).getCreatedFromResId() );
    menu().onClickRight( right );
    assertEquals( "Welcome back", title() );
    swipe( 300, 50 );
    assertEquals( "Sports day", title() );
    // Moving back from the oldest makes the right arrow active again.
    assertEquals( R.drawable.pnrightactive, shadowOf( right.getDrawable() ).getCreatedFromResId() );
    // Without push style 2 it hides
    StartActivity.gUsePushStyle2 = false;
    menu().onClickLeft( left );
    assertEquals( "A letter for your family", title() );
    // At the newest with style 2 off, the left arrow is set INVISIBLE rather than shown as
    // inactive.
    assertEquals( View.INVISIBLE, left.getVisibility() );
  }

  @Test
  public void deleteShowsTheNextAndStaysDeleted() throws Exception
  {
    // onDelete takes no view, so null is passed; the next older notification is then shown.
    menu().onDelete( null );
    assertEquals( "Sports day", title() );
    // The next messages reply sends it again
    StartActivity.gRestapi.reqMsgs( StartActivity.gAppCode, "test", menu() );
    settle();
    // A deleted notification stays out even though the messages reply holds it again.
    assertEquals( "Sports day", title() );
    assertEquals( Arrays.asList( "Sports day", "Welcome back" ), shown() );
    menu().onDelete( null );
    menu().onDelete( null );
    // Once all three are deleted the panel reads "No notifications", the delete button is GONE,
    // and a further delete changes nothing.
    assertEquals( "No notifications", title() );
    assertEquals( View.GONE, mMenu.findViewById( R.id.pv_deletenotification ).getVisibility() );
    menu().onDelete( null );
    assertEquals( "No notifications", title() );
  }

  @Test
  public void expandOrDoubleTapOpensTheNotification() throws Exception
  {
    // A press on the title of the family-letter notification opens the documents login titled
    // Family Correspondence.
    mMenu.findViewById( R.id.pv_notificationtitle ).performClick();
    assertEquals( "Family Correspondence", opened( DocsLoginActivity.class, null ).getStringExtra( "title" ) );
    menu().onClickRight( null );
    View wv = mMenu.findViewById( R.id.pv_notificationtextwv );
    long t = SystemClock.uptimeMillis();
    // Two taps 100 ms apart make a double tap, which opens the current notification in
    // PushViewActivity.
    for( long at : new long[]{ t, t + 100 } )
    {
      wv.dispatchTouchEvent( MotionEvent.obtain( at, at, MotionEvent.ACTION_DOWN, 50, 50, 0 ) );
      wv.dispatchTouchEvent( MotionEvent.obtain( at, at + 20, MotionEvent.ACTION_UP, 50, 50, 0 ) );
    }
    opened( PushViewActivity.class, null );
    assertEquals( "Sports day", CacheUtils.getNotificationCurrentEntry().getValue().getTitle() );
  }

  @Test
  public void registrationNeededOpensTheRegistrationPage() throws Exception
  {
    // Ashgrove is not yet registered for the device, so choosing it opens the registration page
    // with the device's udid and the school's ac.
    choose( 1 );
    Intent page = opened( WebViewActivity.class, "Household Registration" );
    assertTrue( page.getStringExtra( "uri" ).contains( "/web/register?udid=demo-device&ac=s-ashgrove-college" ) );
  }

  @Test
  public void choosingAnotherAppShowsIt() throws Exception
  {
    // Registering on the server first means the choice switches straight to Ashgrove.
    post( "/web/register", "udid=demo-device&ac=s-ashgrove-college" );
    choose( 1 );
    AppHost.waitFor( () -> "Exam timetable".equals( title() ) );
    assertEquals( "s-ashgrove-college", StartActivity.gAD.getAppCode() );
    // The toolbar takes Ashgrove's colour, and the spinner puts the current school at position 0.
    assertEquals( Color.parseColor( "#283593" ), ( (ColorDrawable) mMenu.findViewById( R.id.pv_toolbar ).getBackground() ).getColor() );
    assertEquals( "Ashgrove College", ( (Spinner) mMenu.findViewById( R.id.pv_toolbar_spinner ) ).getItemAtPosition( 0 ) );
    AppHost.waitFor( () -> AppHost.captions( mMenu ).contains( "Events" ) );
    assertEquals( Arrays.asList( "Exam timetable", "Open evening" ), shown() );
  }

  @Test
  public void choosingTheFirstAppAgainBeforeTheOthersDefaultsReturnsToIt()
  {
    Spinner spinner = mMenu.findViewById( R.id.pv_toolbar_spinner );
    // The two choices come straight after one another, before Ashgrove's defaults arrive; the
    // second must still switch back to Hollybrook.
    menu().onItemSelected( spinner, null, 1, 1 );
    assertEquals( "s-ashgrove-college", StartActivity.gAppCode );
    menu().onItemSelected( spinner, null, 0, 0 );
    assertEquals( "s-hollybrook-primary", StartActivity.gAppCode );
  }

  @Test
  public void buttonBordersTakeTheBorderColour() throws Exception
  {
    // Waits until all six button captions are in, so the buttons draw with Hollybrook's settings.
    AppHost.waitFor( () -> AppHost.captions( mMenu ).size() == 6 );
    List<Integer> colours = new ArrayList<>();
    // The canvas records the paint colour of every line drawn instead of drawing it.
    Canvas canvas = new Canvas( Bitmap.createBitmap( 400, 400, Bitmap.Config.ARGB_8888 ) ) {
      @Override
      public void drawLine( float startX, float startY, float stopX, float stopY, Paint paint ) { colours.add( paint.getColor() ); }
    };
    // Hollybrook (style 1) draws the buttons' borders in its border colour, not its text colour
    for( int i = 0; i < 2; i++ )
      mMenu.findViewById( R.id.menu_button0 ).draw( canvas );
    // Guards against the colour loop passing with no lines drawn at all.
    assertFalse( colours.isEmpty() );
    for( int colour : colours )
      assertEquals( Color.parseColor( "#1B5E20" ), colour );
  }

  @Test
  public void otherAppSignSwitchesToIt() throws Exception
  {
    View sign = mMenu.findViewById( R.id.pv_multiple );
    assertEquals( View.VISIBLE, sign.getVisibility() );
    // The pv_multiple sign is visible here, and a press switches to the other school.
    sign.performClick();
    AppHost.waitFor( () -> "s-ashgrove-college".equals( StartActivity.gAD.getAppCode() ) );
    assertEquals( "s-ashgrove-college", StartActivity.gAppCode );
  }

  @Test
  public void addOrDeleteSchoolsReturnsWithTheChosenApp() throws Exception
  {
    choose( 2 );
    // Position 2 opens the Edit App(s) page for the device.
    Intent page = opened( WebViewActivity.class, "Edit App(s)" );
    assertTrue( page.getStringExtra( "uri" ).contains( "/web/apps?udid=demo-device" ) );
    Activity web = Robolectric.buildActivity( WebViewActivity.class, page ).setup().get();
    // The post chooses Riverside Rowing for the device; the address it redirects to is handed to
    // the web view as a finished page, which makes WebViewActivity start the menu again.
    String done = post( "/web/apps", "udid=demo-device&ac=s-hollybrook-primary&app=s-hollybrook-primary&app=c-riverside-rowing" );
    WebView wv = web.findViewById( R.id.webViewField );
    shadowOf( wv ).getWebViewClient().onPageFinished( wv, done );
    mMenu = Robolectric.buildActivity( V2MenuViewActivity.class, opened( V2MenuViewActivity.class, null ) ).setup().get();
    AppHost.waitFor( () -> "c-riverside-rowing".equals( StartActivity.gAD.getAppCode() ) && "Regatta".equals( title() ) );
    // The name list puts the chosen app first and ends with the add-or-delete entry.
    assertEquals( Arrays.asList( "Riverside Rowing Club", "Hollybrook Primary School", "Add or delete schools" ), StartActivity.gAppNameList );
  }

  @Test
  public void choosingAnAppGoneFromTheListShowsAListedOne() throws Exception
  {
    // The device's apps change elsewhere; the spinner still offers Ashgrove
    post( "/web/apps", "udid=demo-device&ac=s-hollybrook-primary&app=s-hollybrook-primary" );
    choose( 1 );
    // Choosing the removed school reloads the list to two entries and stays on Hollybrook with its
    // notifications.
    AppHost.waitFor( () -> StartActivity.gAppNameList.size() == 2 && "s-hollybrook-primary".equals( StartActivity.gAD.getAppCode() )
        && "A letter for your family".equals( title() ) );
    assertEquals( "s-hollybrook-primary", StartActivity.gAppCode );
    assertEquals( Arrays.asList( "A letter for your family", "Sports day", "Welcome back" ), shown() );
  }
}
