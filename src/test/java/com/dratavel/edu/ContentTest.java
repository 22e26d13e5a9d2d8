/*
 * End-to-end Robolectric tests of the content screens, run against the local API server that
 * AppHost starts once per class. Most tests open the demo device's menu, press a button by its
 * caption, and follow the started ChoicesActivity or other screen. They then read its list rows,
 * indicators, toasts or started intents, and offline cuts the network to show what the cache still
 * serves. The helpers rely on Robolectric's started-activity queue, so menu drains it first, and
 * each action is followed by an idle of the main looper before its effects are read. A few tests
 * exercise Model parsing, AppDefaults, FileDownload cancelling and MoCache lookup directly.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.FileDownload;
import com.dratavel.lib.cache.MoCache;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith( RobolectricTestRunner.class )
public class ContentTest
{
  /**
   * The About Us rows in server order, each ending in a newline, as rows() builds them; EVENTS
   * below has the same form.
   */
  private static final String ABOUT = "Welcome\nSchool prospectus\nOur website\nCall the office\nEmail the office\n"
      + "Find us\nWhere we are\nFamily documents\nTerm dates\nPolicies\n";
  private static final String EVENTS = "First day of term\nHalf term begins\nChristmas concert\n";

  /**
   * One server serves the whole class, and every test's requests go to it.
   */
  @BeforeClass
  public static void stub() throws Exception { AppHost.startStub(); }

  @AfterClass
  public static void stop() { AppHost.stopStub(); }

  /**
   * Clears the selected app so that each test's launch selects it again instead of reusing the
   * previous test's app.
   */
  @Before
  public void newProcess() { StartActivity.gApp = null; }

  /** The demo device's menu (Hollybrook), once its buttons can be pressed. */
  private static Activity menu() throws Exception
  {
    // Builds the Restapi with this udid, which reqApps sends to the server.
    AppHost.device( "demo-device" );
    Activity menu = AppHost.launch( null );
    // Six captions mean every button's icon has arrived; the loop after this drains the
    // started-activity queue, so later next() and opened() calls see only what the test triggers.
    AppHost.waitFor( () -> AppHost.captions( menu ).size() == 6 );
    while( next() != null ) ;
    return menu;
  }

  private static Intent next()
  {
    return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
  }

  /** Presses the menu button with this caption. */
  private static void press( Activity menu, String caption ) throws Exception
  {
    // The caption must be showing; otherwise indexOf gives -1 and the lookup of "menu_button-1"
    // finds no view.
    int slot = AppHost.captions( menu ).indexOf( caption );
    menu.findViewById( menu.getResources().getIdentifier( "menu_button" + slot, "id", menu.getPackageName() ) ).performClick();
    // An always-true condition makes waitFor a single idle of the main looper, which runs the work
    // the click posted.
    AppHost.waitFor( () -> true );
  }

  /** The screen the app opened, once asked for. */
  private static Activity opened() throws Exception
  {
    // The press may start its screen later on the main looper, hence the wait for a started
    // intent.
    AppHost.waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
    return AppHost.follow();
  }

  private static ListView list( Activity choices )
  {
    return choices.findViewById( R.id.servicesList );
  }

  /** The row of the list at position i, as drawn. */
  private static View row( Activity choices, int i )
  {
    // Passing null as convertView makes the adapter inflate a fresh row, so the row reflects the
    // adapter's current data rather than a recycled view.
    return list( choices ).getAdapter().getView( i, null, list( choices ) );
  }

  /** The names the list shows, a line each. */
  private static String rows( Activity choices )
  {
    StringBuilder sb = new StringBuilder();
    // An empty list gives "", which one test checks after opening an empty folder.
    for( int i = 0; i < list( choices ).getAdapter().getCount(); i++ )
      sb.append( ( (TextView) row( choices, i ).findViewById( R.id.lv_serviceName ) ).getText() ).append( '\n' );
    return sb.toString();
  }

  /** Taps the row with this name; what it started, most recent first. */
  private static List<Intent> tap( Activity choices, String name ) throws Exception
  {
    // Clicks the first row whose text contains name, so a name that is part of another row's name
    // must come first in the list.
    shadowOf( list( choices ) ).clickFirstItemContainingText( name );
    AppHost.waitFor( () -> true );
    List<Intent> started = new ArrayList<>();
    // Drains every intent the click started, leaving the queue empty for the next action.
    for( Intent i = next(); i != null; i = next() )
      started.add( i );
    return started;
  }

  private static String description( Activity choices )
  {
    // The HTML the list last handed to its description WebView through loadData.
    return shadowOf( (android.webkit.WebView) choices.findViewById( R.id.servicesDesc ) ).getLastLoadData().data;
  }

  private static void offline()
  {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
    // ConnectivityManager now reports no active network, while the local server still answers.
    shadowOf( cm ).setActiveNetworkInfo( null );
  }

  private static int indicator( Activity choices, int i )
  {
    ImageView v = row( choices, i ).findViewById( R.id.type_indicator );
    // Compares drawables by the resource id they were created from.
    return shadowOf( v.getDrawable() ).getCreatedFromResId();
  }

  @Test
  public void aModelButtonOpensItsListFromTheServerThenFromTheCache() throws Exception
  {
    Activity menu = menu();
    press( menu, "About Us" );
    Activity choices = opened();
    assertTrue( choices instanceof ChoicesActivity );
    assertEquals( "About Us", choices.getIntent().getStringExtra( "title" ) );
    assertEquals( ABOUT, rows( choices ) );
    // The About Us model has been fetched and marked loaded in Model.gModelStatus.
    assertEquals( ModelStatus.loaded, Model.gModelStatus[Model.MODEL1ABOUTUS] );
    offline();
    press( menu, "About Us" );
    // The same rows appear offline, so the second opening was served from the cache.
    assertEquals( ABOUT, rows( opened() ) );
  }

  @Test
  public void theListShowsIconsIndicatorsTheDescriptionAndFolders() throws Exception
  {
    press( menu(), "About Us" );
    Activity choices = opened();
    assertEquals( View.VISIBLE, choices.findViewById( R.id.servicesDesc ).getVisibility() );
    assertTrue( description( choices ).contains( "Hollybrook Primary School, Eastvale." ) );
    // Expected indicators for rows 0 to 7; row 8 is not checked, and row 9, Policies, is a folder.
    int[] kinds = { R.drawable.ind_note, R.drawable.nui_documentindicator, R.drawable.nui_linkindicator,
        R.drawable.ind_phone, R.drawable.ind_email, R.drawable.ind_map, R.drawable.ind_map, R.drawable.ind_note };
    for( int i = 0; i < kinds.length; i++ )
      assertEquals( "row " + i, kinds[i], indicator( choices, i ) );
    assertEquals( R.drawable.nui_folderindicator, indicator( choices, 9 ) );
    // The icon comes from the app's server root
    ImageView icon = row( choices, 1 ).findViewById( R.id.iv_icon );
    // Icons load asynchronously, so the test waits until the ImageView holds a decoded bitmap.
    AppHost.waitFor( () -> icon.getDrawable() instanceof BitmapDrawable );
    // A folder opens inside the same activity: its rows replace the list and the description is
    // hidden.
    tap( choices, "Policies" );
    assertEquals( "Uniform\nHomework\n", rows( choices ) );
    assertEquals( View.GONE, choices.findViewById( R.id.servicesDesc ).getVisibility() );
    // Back leaves the folder, then the list
    choices.onBackPressed();
    assertEquals( ABOUT, rows( choices ) );
    assertFalse( choices.isFinishing() );
    // The second back, taken at the top level, finishes the activity.
    choices.onBackPressed();
    assertTrue( choices.isFinishing() );
  }

  @Test
  public void aPdfDownloadsWithProgressThenOpensFromTheCacheOfflineToo() throws Exception
  {
    press( menu(), "Newsletters" );
    Activity choices = opened();
    assertEquals( "Autumn newsletter\nSummer newsletter\n", rows( choices ) );
    // Clicked directly rather than through tap, so the ProgressActivity intent can be read before
    // the download ends.
    shadowOf( list( choices ) ).clickFirstItemContainingText( "Autumn newsletter" );
    assertEquals( ProgressActivity.class.getName(), next().getComponent().getClassName() );
    // The PDF viewer is started only after the download has completed.
    AppHost.waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
    Intent pdf = next();
    assertEquals( MuPDFActivity.class.getName(), pdf.getComponent().getClassName() );
    assertEquals( "Autumn newsletter", pdf.getStringExtra( "title" ) );
    assertEquals( 635, new File( pdf.getData().getPath() ).length() );
    // Two more taps, first online and then offline, each reopen the same file from the cache with
    // no ProgressActivity.
    for( int i = 0; i < 2; i++ )
    {
      List<Intent> started = tap( choices, "Autumn newsletter" );
      assertEquals( 1, started.size() );
      assertEquals( pdf.getData(), started.get( 0 ).getData() );
      offline();
    }
  }

  @Test
  public void aPdfThatCannotBeHadSaysWhy() throws Exception
  {
    press( menu(), "Newsletters" );
    Activity choices = opened();
    tap( choices, "Summer newsletter" );
    // The failure toast follows the server's reply, so the test waits for it instead of reading it
    // at once.
    AppHost.waitFor( () -> choices.getString( R.string.notavailable ).equals( ShadowToast.getTextOfLatestToast() ) );
    offline();
    // Offline, the tap starts nothing, and the toast names the missing network instead.
    assertTrue( tap( choices, "Summer newsletter" ).isEmpty() );
    assertEquals( choices.getString( R.string.nonetwork ), ShadowToast.getTextOfLatestToast() );
  }

  @Test
  public void aWebLinkAndANoteOpenTheirScreens() throws Exception
  {
    press( menu(), "About Us" );
    Activity choices = opened();
    Intent web = tap( choices, "Our website" ).get( 0 );
    assertEquals( WebViewActivity.class.getName(), web.getComponent().getClassName() );
    assertEquals( "Our website", web.getStringExtra( "name" ) );
    // A relative url resolves against the app's content root on the local server.
    assertEquals( AppHost.gStub.address() + "/content/s-hollybrook-primary/welcome.html", web.getStringExtra( "uri" ) );
    Intent note = tap( choices, "Welcome" ).get( 0 );
    assertEquals( NoteviewActivity.class.getName(), note.getComponent().getClassName() );
    assertEquals( "Welcome", note.getStringExtra( "name" ) );
    // A note carries its text in the "uri" extra rather than an address.
    assertTrue( note.getStringExtra( "uri" ).startsWith( "Hollybrook is a small primary school" ) );
  }

  @Test
  public void appLinksCallMailMapAndOpenFamilyDocuments() throws Exception
  {
    press( menu(), "About Us" );
    Activity choices = opened();
    tap( choices, "Call the office" );
    // Without CALL_PHONE, the first tap only asks for the permission.
    assertArrayEquals( new String[]{ Manifest.permission.CALL_PHONE }, shadowOf( choices ).getLastRequestedPermission().requestedPermissions );
    shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CALL_PHONE );
    // After the grant, the same tap places the call directly.
    Intent call = tap( choices, "Call the office" ).get( 0 );
    assertEquals( Intent.ACTION_CALL, call.getAction() );
    assertEquals( "tel:028 9000 1111", call.getDataString() );
    // The email row starts a chooser, which holds the mail intent in its EXTRA_INTENT.
    Intent mail = tap( choices, "Email the office" ).get( 0 ).getParcelableExtra( Intent.EXTRA_INTENT );
    assertArrayEquals( new String[]{ "office@hollybrook.example" }, mail.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
    // A map link shows its place, and opens the map at its position; the location link the app's address
    String[] geo = { "geo:54.5973,-5.9301", "geo:0,0?q=12%20Orchard%20Road%2C%20Eastvale" };
    String[] names = { "Find us", "Where we are" };
    for( int i = 0; i < 2; i++ )
    {
      Intent place = tap( choices, names[i] ).get( 0 );
      // The map screen is built by hand from the intent the row started.
      Activity map = Robolectric.buildActivity( ResultMapViewActivity.class, place ).setup().get();
      ListView places = map.findViewById( R.id.info_list );
      assertEquals( "Hollybrook Primary School\n12 Orchard Road\nEastvale", places.getAdapter().getItem( 0 ) );
      shadowOf( places ).performItemClick( 0 );
      assertEquals( geo[i], next().getDataString() );
    }
    // Family documents in the list opens the documents login screen, as the menu button does.
    assertEquals( DocsLoginActivity.class.getName(), tap( choices, "Family documents" ).get( 0 ).getComponent().getClassName() );
  }

  @Test
  public void aCalendarShowsItsEventsFromTheMenuAndFromAList() throws Exception
  {
    Activity menu = menu();
    press( menu, "Calendar" );
    Activity cal = opened();
    assertEquals( "Calendar", cal.getIntent().getStringExtra( "title" ) );
    assertEquals( EVENTS, rows( cal ) );
    // The date view shows the row's date text, which parsing keeps in the icon field (see the
    // parsing test).
    assertEquals( "Mon 2 Sep", ( (TextView) row( cal, 0 ).findViewById( R.id.iv_date ) ).getText().toString() );
    assertTrue( description( cal ).contains( "Hollybrook term dates" ) );
    press( menu, "About Us" );
    Activity choices = opened();
    // In a list, a calendar row replaces the rows with its events once they arrive, hence the
    // wait.
    tap( choices, "Term dates" );
    AppHost.waitFor( () -> EVENTS.equals( rows( choices ) ) );
    choices.onBackPressed();
    assertEquals( ABOUT, rows( choices ) );
  }

  @Test
  public void theWebPageAndFamilyDocumentsButtonsOpenTheirScreens() throws Exception
  {
    Activity menu = menu();
    press( menu, "Website" );
    // A plain link button starts WebViewActivity at once, without a list.
    Intent web = next();
    assertEquals( WebViewActivity.class.getName(), web.getComponent().getClassName() );
    assertEquals( "Website", web.getStringExtra( "name" ) );
    assertTrue( web.getStringExtra( "uri" ).endsWith( "/welcome.html" ) );
    press( menu, "Family Documents" );
    assertEquals( DocsLoginActivity.class.getName(), next().getComponent().getClassName() );
    offline();
    // Offline, the documents button opens nothing and explains why in a toast.
    press( menu, "Family Documents" );
    assertNull( next() );
    assertTrue( ShadowToast.getTextOfLatestToast().contains( "cannot show documents" ) );
  }

  @Test
  public void modelParsingPreparesUrlsAndKeepsLevelsFoldersAndCalendarRows() throws Exception
  {
    // A fresh AppDefaults with a server root, so that relative urls in the model resolve against
    // it.
    StartActivity.gAD = new AppDefaults();
    StartActivity.gAD.setServerroot( "http://host/root" );
    Vector<Link> links = Model.getInstance().linksOf( new JSONObject( "{'folder': 'docs', 'desc': 'D', 'level1': ["
        + "{'name': 'A', 'url': 'a.pdf', 'icon': 'i.png', 'filesize': '12', 'usertypes': '2'},"
        + "{'name': 'W', 'url': 'https://x.example/p'},"
        + "{'name': 'Off', 'url': 'o.pdf', 'disabled': 'true'}, {'name': 'On', 'disabled': 'false'},"
        + "{'name': 'F', 'level2': [{'name': 'C', 'text': ' t '}, {'name': 'Off2', 'disabled': 'yes'}]},"
        + "{'name': 'E', 'level2': []}, {'name': 'Ev', 'icon': 'Mon 2 Sep', 'Calendar': 'true', 'leaf': 'true'}]}" ) );
    // Seven level1 rows give six links, because "Off" is disabled by "true" while "On" with
    // "false" stays.
    assertEquals( 6, links.size() );
    Link a = links.get( 0 );
    // The full url joins the server root, the folder and the url with '/'; the relative forms keep
    // only the folder prefix.
    assertEquals( "http://host/root/docs/a.pdf", a.mUrlString );
    assertEquals( "docs/a.pdf", a.mRelativeUrlString );
    assertEquals( "docs/i.png", a.mRelativeIconName );
    // filesize and usertypes arrive as strings and are read as numbers.
    assertEquals( 12, a.mSize );
    assertEquals( 2, a.mUserTypes );
    assertEquals( "D", a.getDescription() );
    // An absolute url is kept as given.
    assertEquals( "https://x.example/p", links.get( 1 ).mUrlString );
    assertEquals( "On", links.get( 2 ).mName );
    assertNull( links.get( 2 ).mUrlString );
    // With no icon, the relative icon name is empty rather than the folder prefix.
    assertEquals( "", links.get( 2 ).mRelativeIconName );
    Link folder = links.get( 3 );
    // "yes" also disables a row, leaving F with one child.
    assertEquals( 1, folder.mLinks.size() );
    // Text is trimmed, and level2 links get no description.
    assertEquals( "t", folder.mLinks.get( 0 ).getText() );
    assertNull( folder.mLinks.get( 0 ).getDescription() );
    // An empty level2 gives an empty child list rather than null.
    assertTrue( links.get( 4 ).mLinks.isEmpty() );
    Link ev = links.get( 5 );
    assertTrue( ev.isCalendar() && ev.isLeaf() );
    // A calendar row keeps its date text in the icon field, without the folder prefix.
    assertEquals( "Mon 2 Sep", ev.mRelativeIconName );
  }

  @Test
  public void keyLinesAreDrawnOnlyForTrue()
  {
    // "TRUE" counts as true regardless of case, and "false" gives false.
    AppDefaults ad = new Gson().fromJson( "{\"key1LineAbove\": \"false\", \"key1LineBelow\": \"TRUE\"}", AppDefaults.class );
    assertFalse( ad.getKey1LineAbove() );
    assertTrue( ad.getKey1LineBelow() );
  }

  @Test
  public void aListKeepsItsTitleWhenRecreated() throws Exception
  {
    // Runs the menu so that an app is selected before a ChoicesActivity is built by hand.
    menu();
    StartActivity.gCurrentChoicesList = Model.getInstance().linksOf( new JSONObject( "{'level1': [{'name': 'Nothing'}]}" ) );
    Intent intent = new Intent( RuntimeEnvironment.getApplication(), ChoicesActivity.class ).putExtra( "title", "Policies" );
    ActivityController<ChoicesActivity> choices = Robolectric.buildActivity( ChoicesActivity.class, intent ).setup();
    // recreate destroys the activity and rebuilds it; the title must survive from the intent.
    choices.recreate();
    assertEquals( "Policies", ( (Toolbar) choices.get().findViewById( R.id.choicetoolbar ) ).getTitle() );
  }

  /** A download cancelled before its first bytes leaves no file under the cache name. */
  @Test
  public void aCancelledDownloadLeavesNoFile() throws Exception
  {
    // asked tells the test that the request has reached the server; answer holds the reply back
    // until the task has been cancelled.
    CountDownLatch asked = new CountDownLatch( 1 ), answer = new CountDownLatch( 1 );
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/", ex -> {
      asked.countDown();
      try { answer.await(); } catch( InterruptedException e ) { }
      ex.sendResponseHeaders( 200, 4 );
      ex.getResponseBody().write( "body".getBytes() );
      ex.close();
    } );
    // The handler blocks, so it runs on a pool thread rather than on the server's dispatcher
    // thread.
    server.setExecutor( Executors.newCachedThreadPool() );
    server.start();
    File file = new File( RuntimeEnvironment.getApplication().getCacheDir(), "letter.txt" );
    FileDownload download = new FileDownload();
    download.initialize( "s-hollybrook-primary", null, 4 );
    download.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "http://127.0.0.1:" + server.getAddress().getPort() + "/letter.txt", file.getPath() );
    asked.await();
    // Cancels after the request has arrived but before any byte of the body is sent.
    download.cancel( false );
    answer.countDown();
    // FINISHED is reached after the task's completion runs on the main looper, which waitFor
    // idles.
    AppHost.waitFor( () -> download.getStatus() == AsyncTask.Status.FINISHED );
    server.stop( 0 );
    assertFalse( file.exists() );
  }

  @Test
  public void aLinkWithoutUrlAndAnEmptyFolderOnlySaySo() throws Exception
  {
    menu();
    StartActivity.gCurrentChoicesList = Model.getInstance().linksOf( new JSONObject(
        "{'level1': [{'name': 'Nothing'}, {'name': 'Empty', 'level2': []}]}" ) );
    // Built without an intent, so the screen has no title extra.
    Activity choices = Robolectric.buildActivity( ChoicesActivity.class ).setup().get();
    // A row without a url starts nothing and says so in a toast.
    assertTrue( tap( choices, "Nothing" ).isEmpty() );
    assertEquals( "Missing Document Link", ShadowToast.getTextOfLatestToast() );
    tap( choices, "Empty" );
    // An empty folder shows no rows and the noitems toast.
    assertEquals( "", rows( choices ) );
    assertEquals( choices.getString( R.string.noitems ), ShadowToast.getTextOfLatestToast() );
    // Back from the empty folder restores the top level.
    choices.onBackPressed();
    assertEquals( "Nothing\nEmpty\n", rows( choices ) );
  }

  @Test
  public void theCacheServesItsCopyElseAssetsAndOfflineNothingMore() throws Exception
  {
    menu();
    MoCache cache = MoCache.getInstance();
    String ac = StartActivity.gAppCode;
    // Not cached, a file comes from the app's assets (its only ones are fonts)
    assertNotNull( cache.getFileAsString( ac, "fonts/Lato-Bold.ttf", SearchOrder.CHECKCACHEFIRST ) );
    // LOADCACHEONLY skips the assets, so the same font is not found.
    assertNull( cache.getFileAsString( ac, "fonts/Lato-Bold.ttf", SearchOrder.LOADCACHEONLY ) );
    // The defaults come from the cache only
    assertNull( cache.getFileAsString( ac, "json/defaults.json", SearchOrder.CHECKCACHEFIRST ) );
    cache.saveToCache( ac, "{}", "json/defaults.json" );
    // After saving, the cache returns the text with a newline appended.
    assertEquals( "{}\n", cache.getFileAsString( ac, "json/defaults.json", SearchOrder.LOADCACHEONLY ) );
    offline();
    // Offline, requestFile reports false for this file.
    assertFalse( cache.requestFile( ac, "files/prospectus.pdf", null, 0, null ) );
  }
}
