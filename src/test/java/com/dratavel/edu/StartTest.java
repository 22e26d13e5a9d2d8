/*
 * Checks which school the app opens at launch. A new device, or one whose stored code is blank,
 * gets the picker code "s-dratavel" in a V2MenuViewActivity; a second start gets the last stored
 * code, and an offline start gets the saved app. It also calls StartActivity's static helpers
 * directly to check how apps are kept, listed and prefixed. The stub server runs for the whole
 * class, while gApp is reset before each test.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith( RobolectricTestRunner.class )
public class StartTest
{
  @BeforeClass
  public static void stub() throws Exception { AppHost.startStub(); }

  @AfterClass
  public static void stop() { AppHost.stopStub(); }

  /** Each test is a new install; a new process would not keep the last test's app. */
  @Before
  public void newProcess() { StartActivity.gApp = null; }

  @Test
  public void newDeviceOpensThePickerMenu() throws Exception
  {
    AppHost.device( "new-device-1" );
    Activity menu = AppHost.launch( null );
    assertTrue( menu instanceof V2MenuViewActivity );
    assertEquals( "s-dratavel", StartActivity.gAppCode );
    TextView title = menu.findViewById( R.id.pv_notificationtitle );
    // Buttons and title arrive separately, so the wait needs both before the exact caption list is
    // checked.
    AppHost.waitFor( () -> AppHost.captions( menu ).size() == 2 && "Welcome to Dratavel".contentEquals( title.getText() ) );
    assertEquals( Arrays.asList( "About Dratavel", "Contact Us" ), AppHost.captions( menu ) );
    Spinner spinner = menu.findViewById( R.id.pv_toolbar_spinner );
    // The add-or-delete entry is the spinner's last item.
    assertEquals( "Add or delete schools", spinner.getAdapter().getItem( spinner.getAdapter().getCount() - 1 ) );
  }

  @Test
  public void aBlankStoredAppOpensThePickerMenu() throws Exception
  {
    AppHost.device( "new-device-2" );
    // A code of only a space counts as no code, so the picker opens.
    Data.writeString( "dratavel_appcode", " " );
    assertTrue( AppHost.launch( null ) instanceof V2MenuViewActivity );
    assertEquals( "s-dratavel", StartActivity.gAppCode );
  }

  @Test
  public void aWhiteLabelAppIsKeptUnderItsCode()
  {
    // Both statics are cleared so that reloadApps counts only the white-label app just loaded.
    StartActivity.gAppCode = null;
    StartActivity.gApps = null;
    StartActivity.loadWhiteLabelApp( "s-newry-our-ladys" );
    assertEquals( 1, StartActivity.reloadApps( "test" ) );
    assertEquals( "e26", StartActivity.getApp( "s-newry-our-ladys", "test" ).getPrefix() );
  }

  @Test
  public void appListsAndPrefixWithoutASelectedApp()
  {
    // An entry without a code is left out
    StartActivity.gAppCode = "s-a";
    StartActivity.gApps = new HashMap<>();
    // An AppSummary made with no arguments has no code, so it is left out of the name list.
    StartActivity.gApps.put( "x", new AppSummary() );
    StartActivity.initAppsNamesAsList( "s-a" );
    assertEquals( Arrays.asList( "Add or delete schools" ), StartActivity.gAppNameList );
    // No app saved nor selected: no prefix, and no app is made up
    StartActivity.gApps = new HashMap<>();
    StartActivity.gAD = null;
    // With gApps empty and gAD null, no prefix is found, even with true passed.
    assertNull( StartActivity.getAppPrefix( "test", true ) );
  }

  @Test
  public void secondStartOpensTheLastApp() throws Exception
  {
    AppHost.device( "demo-device" );
    AppHost.launch( null );
    // The first launch of demo-device selects its first school.
    assertEquals( "s-hollybrook-primary", StartActivity.gAppCode );
    // The user switched to the other school, then starts the app again
    Data.writeString( "dratavel_appcode", "s-ashgrove-college" );
    Activity menu = AppHost.launch( null );
    assertEquals( "s-ashgrove-college", StartActivity.gAppCode );
    // The "Events" button shows that the second school's own menu was loaded, not just its code
    // set.
    AppHost.waitFor( () -> AppHost.captions( menu ).contains( "Events" ) );
  }

  @Test
  public void offlineStartOpensTheSavedApp() throws Exception
  {
    AppHost.device( "demo-device" );
    AppHost.launch( null );
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
    // A null active network makes the device look offline for the next launch.
    shadowOf( cm ).setActiveNetworkInfo( null );
    Activity menu = AppHost.launch( null );
    assertEquals( "s-hollybrook-primary", StartActivity.gAppCode );
    // "Newsletters" appears while offline, so the menu was built from what the first launch saved.
    AppHost.waitFor( () -> AppHost.captions( menu ).contains( "Newsletters" ) );
  }
}
