/*
 * Robolectric tests for the menu screen's options: about, contact, call and email, privacy and
 * data deletion, profile, sending, refresh and back. The server is started once for the class, so
 * its state is shared between tests; the data-deletion test therefore registers Hollybrook again
 * on the server before it ends. menu(ac) stores the last used app code, launches the app, waits
 * for its buttons to be wired and drains the queue of started screens, after which next() yields
 * only screens the test causes. press clicks a button of either AlertDialog type, texts flattens a
 * view tree into lines, server sends raw HTTP, and page checks the URL a WebViewActivity loads.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith( RobolectricTestRunner.class )
public class OptionsTest
{
  private static final String HB = "s-hollybrook-primary";
  private static final String AG = "s-ashgrove-college";

  @BeforeClass
  public static void stub() throws Exception { AppHost.startStub(); }

  @AfterClass
  public static void stop() { AppHost.stopStub(); }

  /** A start of the app on the demo device, last used on app ac; its menu once the icons are in. */
  private static Activity menu( String ac ) throws Exception
  {
    AppHost.device( "demo-device" );
    // The launch opens on the app whose code is stored under dratavel_appcode.
    Data.writeString( "dratavel_appcode", ac );
    Activity menu = AppHost.launch( null );
    // The first button gets its click listener only once the app's menu is set up, so tests act on
    // a ready menu.
    AppHost.waitFor( () -> menu.findViewById( R.id.menu_button0 ).hasOnClickListeners() );
    while( next() != null ) ;
    return menu;
  }

  private static Intent next()
  {
    return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
  }

  /** A press of a dialog's button; the dialog hears it on the main looper. */
  private static void press( Dialog dialog, int which ) throws Exception
  {
    ( dialog instanceof AlertDialog ? ( (AlertDialog) dialog ).getButton( which )
        : ( (androidx.appcompat.app.AlertDialog) dialog ).getButton( which ) ).performClick();
    // A condition already true, so AppHost.waitFor returns on its first pass, after any handling
    // posted to the main looper by the click.
    AppHost.waitFor( () -> true );
  }

  /** The texts of v and its children, a line each. */
  private static String texts( View v )
  {
    if( v instanceof ListView )
      shadowOf( (ListView) v ).populateItems();
    // Depth first: a view's own text comes before its children's, so a label and value row gives
    // "App Version:\n6.5\n".
    StringBuilder sb = new StringBuilder( v instanceof TextView ? ( (TextView) v ).getText() + "\n" : "" );
    for( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup) v ).getChildCount(); i++ )
      sb.append( texts( ( (ViewGroup) v ).getChildAt( i ) ) );
    return sb.toString();
  }

  /** A request to the stand-in as its web pages or the app send it; the reply's text. */
  private static String server( String path, String post, String... headers ) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL( AppHost.gStub.address() + path ).openConnection();
    // Headers come in name, value pairs; an odd count makes headers[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for( int i = 0; i < headers.length; i += 2 )
      c.setRequestProperty( headers[i], headers[i + 1] );
    // With no post body the request stays a GET; try-with-resources closes the stream once the
    // body is written.
    if( post != null )
    {
      c.setDoOutput( true );
      try( OutputStream out = c.getOutputStream() ) { out.write( post.getBytes( StandardCharsets.UTF_8 ) ); }
    }
    // For an error status HttpURLConnection's getInputStream throws, so a failing request fails
    // the test.
    return new String( c.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
  }

  /** The page the intent opens, as WebViewActivity loads it. */
  private static void page( Intent intent, String uri )
  {
    assertEquals( WebViewActivity.class.getName(), intent.getComponent().getClassName() );
    // Screens started by WebViewActivity itself are dropped, so they never reach a later next().
    shadowOf( RuntimeEnvironment.getApplication() ).clearNextStartedActivities();
    WebView wv = Robolectric.buildActivity( WebViewActivity.class, intent ).setup().get().findViewById( R.id.webViewField );
    assertEquals( AppHost.gStub.address() + uri, shadowOf( wv ).getLastLoadedUrl() );
  }

  @Test
  public void aboutListsTheAppsRows() throws Exception
  {
    Activity menu = menu( HB );
    shadowOf( menu ).clickMenuItem( R.id.menuabout );
    ActivityController<InfoActivity> info = Robolectric.buildActivity( InfoActivity.class, next() ).setup();
    String rows = texts( info.get().findViewById( R.id.info_list ) );
    assertTrue( rows, rows.contains( "App Version:\n6.5" ) && rows.contains( "Network\n" ) );
    assertTrue( rows, rows.contains( "Hollybrook Primary School,9922-1001-1721 (Curr)" ) );
    assertTrue( rows, rows.contains( "Ashgrove College,9922-1001-1034\n" ) );
    assertTrue( rows, rows.contains( "Language:\nen" ) && rows.contains( "Diag1\nD 4 " ) );
    // Turning the screen recreates it from its saved state
    info.recreate();
    assertEquals( rows, texts( info.get().findViewById( R.id.info_list ) ) );
    assertEquals( "About this App", ( (Toolbar) info.get().findViewById( R.id.info_toolbar ) ).getTitle() );
  }

  @Test
  public void contactUsFromTheMenuTheToolbarAndAButton() throws Exception
  {
    Activity menu = menu( HB );
    // The menu item, the toolbar button and the sixth menu button all open the same contact
    // dialog.
    Runnable[] entries = {
        () -> shadowOf( menu ).clickMenuItem( R.id.menucontact ),
        () -> menu.findViewById( R.id.pv_toolbar_but ).performClick(),
        () -> menu.findViewById( R.id.menu_button5 ).performClick() };
    for( Runnable entry : entries )
    {
      entry.run();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals( "Hollybrook Primary School", shadowOf( dialog ).getTitle() );
      assertEquals( "12 Orchard Road\nEastvale\nPhone: 028 9000 1111", shadowOf( dialog ).getMessage() );
      press( dialog, DialogInterface.BUTTON_NEGATIVE );
      assertFalse( dialog.isShowing() );
    }
    // None of the three entries starts a screen.
    assertNull( next() );
  }

  @Test
  public void callAsksForThePermissionThenDials() throws Exception
  {
    Activity menu = menu( HB );
    String[] perms = { Manifest.permission.CALL_PHONE };
    for( int grant : new int[]{ PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED } )
    {
      shadowOf( menu ).clickMenuItem( R.id.menucontact );
      press( ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE );
      assertArrayEquals( perms, shadowOf( menu ).getLastRequestedPermission().requestedPermissions );
      if( grant == PackageManager.PERMISSION_GRANTED )
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( perms );
      // 50 is the request code the call's permission request is answered on; it is invoked by hand
      // because Robolectric does not answer it.
      menu.onRequestPermissionsResult( 50, perms, new int[]{ grant } );
      Intent last = next();
      // Only a grant gives an ACTION_CALL intent, dialling the school's number.
      assertEquals( grant == PackageManager.PERMISSION_GRANTED ? "tel:028 9000 1111" : null,
          Intent.ACTION_CALL.equals( last.getAction() ) ? last.getDataString() : null );
    }
    // The toast comes from the denied round; the granted round raises none.
    assertEquals( "The app does not have permission to make a call", ShadowToast.getTextOfLatestToast() );
  }

  @Test
  public void emailOpensTheMailChooser() throws Exception
  {
    Activity menu = menu( HB );
    shadowOf( menu ).clickMenuItem( R.id.menucontact );
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral button sends email through a chooser wrapping the mail intent.
    press( dialog, DialogInterface.BUTTON_NEUTRAL );
    assertFalse( dialog.isShowing() );
    Intent chooser = next();
    assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
    Intent mail = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
    assertArrayEquals( new String[]{ "office@hollybrook.example" }, mail.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
  }

  @Test
  public void useModel8ContactsOpensModel7AsTheContactList() throws Exception
  {
    Activity menu = menu( AG );
    // Ashgrove has useModel8Contacts set, so contact opens ChoicesActivity as a list and shows no
    // dialog.
    assertEquals( 1, StartActivity.gAD.getUseModel8Contacts() );
    shadowOf( menu ).clickMenuItem( R.id.menucontact );
    Activity list = AppHost.followTo( ChoicesActivity.class );
    assertNull( ShadowAlertDialog.getLatestAlertDialog() );
    String rows = texts( list.findViewById( R.id.servicesList ) );
    assertTrue( rows, rows.contains( "Reception" ) && rows.contains( "Careers" ) );
  }

  @Test
  public void privacyShowsTheAppsPolicyAndYourData() throws Exception
  {
    Activity menu = menu( HB );
    shadowOf( menu ).clickMenuItem( R.id.menuprivacy );
    Activity privacy = AppHost.follow();
    assertTrue( privacy instanceof PrivacyPolicyViewActivity );
    privacy.findViewById( R.id.pmv_privacypolicy ).performClick();
    // The policy button opens the school's privacy page from the server's content folder.
    page( next(), "/content/" + HB + "/privacy.html" );
    privacy.findViewById( R.id.pmv_showdata ).performClick();
    Activity data = AppHost.follow();
    assertTrue( data instanceof InfoActivity );
    String rows = texts( data.getWindow().getDecorView() );
    assertTrue( rows, rows.contains( "Your data" ) && rows.contains( "Notifications received" ) );
  }

  @Test
  public void deleteDataAsksThenClearsTheAppsDataHereAndOnTheServer() throws Exception
  {
    Activity menu = menu( HB );
    File notes = new File( CacheUtils.getCachePathname( HB, "notifications.ser", "dratavel", null ) );
    File apps = new File( CacheUtils.getCachePathname( null, "apps.ser", "dratavel", null ) );
    // Opening the first button makes the app write the notifications file and cache aboutus.json,
    // so there is data to delete.
    menu.findViewById( R.id.menu_button0 ).performClick();
    AppHost.waitFor( () -> notes.exists() && MoCache.getInstance().inCache( HB, "json/aboutus.json" ) );
    shadowOf( menu ).clickMenuItem( R.id.menuprivacy );
    Activity privacy = AppHost.follow();
    // The first round cancels and the checks at the top of the second show nothing changed; the
    // second round confirms.
    for( int button : new int[]{ DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE } )
    {
      assertTrue( notes.exists() && apps.exists() && MoCache.getInstance().inCache( HB, "json/aboutus.json" ) );
      assertEquals( HB, Data.getString( "dratavel_appcode" ) );
      privacy.findViewById( R.id.pmv_cleardata ).performClick();
      press( ShadowDialog.getLatestDialog(), button );
    }
    AppHost.waitFor( privacy::isFinishing );
    assertFalse( notes.exists() || apps.exists() || MoCache.getInstance().inCache( HB, "json/aboutus.json" ) );
    // The deleted school is no longer the stored app code, and the server's list for the device no
    // longer holds it.
    assertNotEquals( HB, Data.getString( "dratavel_appcode" ) );
    String left = server( "/api/apps", null, "udid", "demo-device" );
    assertTrue( left, left.contains( AG ) && !left.contains( HB ) );
    // The family adds the school again on the edit-apps page
    server( "/web/apps", "udid=demo-device&ac=" + AG + "&app=" + HB + "&app=" + AG );
  }

  @Test
  public void profileOpensTheServersPage() throws Exception
  {
    Activity menu = menu( HB );
    ConnectivityManager cm = (ConnectivityManager) menu.getSystemService( Context.CONNECTIVITY_SERVICE );
    NetworkInfo online = cm.getActiveNetworkInfo();
    // With no active network the profile option only shows the NET6 toast and opens nothing.
    shadowOf( cm ).setActiveNetworkInfo( null );
    shadowOf( menu ).clickMenuItem( R.id.menuprofile );
    assertTrue( ShadowToast.getTextOfLatestToast().startsWith( "NET6: You do not currently have" ) );
    shadowOf( cm ).setActiveNetworkInfo( online );
    shadowOf( menu ).clickMenuItem( R.id.menuprofile );
    AppHost.waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
    Intent intent = next();
    assertEquals( "Edit Profile", intent.getStringExtra( "name" ) );
    // Once online it opens the server's profile page for the device and the current school.
    page( intent, "/web/profile?udid=demo-device&ac=" + HB );
  }

  @Test
  public void sendNotificationIsOfferedWhenSendingIsEnabled() throws Exception
  {
    Activity menu = menu( HB );
    RoboMenu options = new RoboMenu( menu );
    menu.onCreateOptionsMenu( options );
    // Hollybrook allows sending, so the notify item is visible, and its page opens with enableback
    // set to "true".
    assertTrue( options.findItem( R.id.menunotify ).isVisible() );
    shadowOf( menu ).clickMenuItem( R.id.menunotify );
    AppHost.waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
    Intent intent = next();
    assertEquals( "true", intent.getStringExtra( "enableback" ) );
    page( intent, "/web/send?udid=demo-device&ac=" + HB );
  }

  @Test
  public void sendNotificationIsNotOfferedOtherwise() throws Exception
  {
    Activity menu = menu( AG );
    RoboMenu options = new RoboMenu( menu );
    menu.onCreateOptionsMenu( options );
    // Ashgrove does not allow sending, so the item stays hidden.
    assertFalse( options.findItem( R.id.menunotify ).isVisible() );
  }

  @Test
  public void refreshShowsTheNewestMessage() throws Exception
  {
    Activity menu = menu( HB );
    // A new message is posted on the server for Hollybrook before refreshing.
    server( "/web/send", "udid=demo-device&ac=" + HB + "&title=Half+term&message=No+school+next+week" );
    // The defaults are not yet cached, so the wait below can tell that the refresh fetched them.
    assertFalse( MoCache.getInstance().inCache( HB, "json/defaults.json" ) );
    shadowOf( menu ).clickMenuItem( R.id.menurefresh );
    // both replies: the defaults (cached) and the messages
    AppHost.waitFor( () -> MoCache.getInstance().inCache( HB, "json/defaults.json" ) && "Half term".equals(
        ( (TextView) menu.findViewById( R.id.pv_notificationtitle ) ).getText().toString() ) );
    // A refresh that works raises no toast.
    assertNull( ShadowToast.getTextOfLatestToast() );
  }

  @Test
  public void backTwiceLeavesTheApp() throws Exception
  {
    Activity menu = menu( HB );
    menu.onBackPressed();
    // The first back only warns, and the menu finishes on the second.
    assertEquals( "Press back again to exit", ShadowToast.getTextOfLatestToast() );
    assertFalse( menu.isFinishing() );
    menu.onBackPressed();
    assertTrue( menu.isFinishing() );
  }
}
