/*
 * Robolectric tests for the family documents flow: a login screen that routes to the password,
 * one-time-key or auto-login screen according to the server's reply, and a documents list that
 * opens PDFs and notes. Before each test AppHost.startStub runs, but the app is launched on the
 * demo device only while StartActivity.gApp is null, so stored logins, flags and cached documents
 * from earlier tests in the run carry over. The helpers act like a user: visit opens the login as
 * the menu does, type fills a field and presses the Continue button after it, and AppHost.followTo
 * moves to the next screen started. parse calls NetworkRequest's parseNetworkResponse by
 * reflection, so the effect of a reply on StartActivity's globals and on MoCache can be checked
 * with no request made.
 */
package com.dratavel.edu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.restapi.NetworkRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

@RunWith( RobolectricTestRunner.class )
public class FamilyDocsTest
{
  /** A fresh stand-in; the demo device started once from the launcher on its school's menu. */
  @Before
  public void start() throws Exception
  {
    AppHost.startStub();
    // The launch is guarded, so only the first test to get here pays for it, and later tests find
    // the app already on its school's menu.
    if( StartActivity.gApp == null )
    {
      AppHost.device( "demo-device" );
      AppHost.launch( null );
    }
    // Drops screens queued by the launch or by an earlier test, so that followTo in a test sees
    // only the screens that test causes.
    shadowOf( RuntimeEnvironment.getApplication() ).clearNextStartedActivities();
  }

  @After
  public void stop() { AppHost.stopStub(); }

  /** The documents login as the menu opens it, with cat when given. */
  private static DocsLoginActivity visit( String cat )
  {
    // These are the extras the menu's intent carries; a non-null cat makes the login start its
    // next screen for a result, as catReturnsTheResult checks with request code 50.
    Intent intent = new Intent( RuntimeEnvironment.getApplication(), DocsLoginActivity.class )
        .putExtra( "title", "Family Correspondence" ).putExtra( "cat", cat );
    // setup() takes the activity through create, start and resume, so its layout exists before any
    // field is looked up.
    return Robolectric.buildActivity( DocsLoginActivity.class, intent ).setup().get();
  }

  private static String text( View v, int id )
  {
    return ( (TextView) v.findViewById( id ) ).getText().toString();
  }

  /** Types text into the field id of a; presses Continue when it follows the field. */
  private static void type( Activity a, int id, String text )
  {
    // The field's id is looked up on the activity, so it must be unique in the current layout.
    TextView field = a.findViewById( id );
    field.setText( text );
    ViewGroup form = (ViewGroup) field.getParent();
    // Only the sibling directly after the field in the same parent counts; if the field is last,
    // indexOfChild + 1 is past the end, getChildAt gives null, and only the text is set.
    View next = form.getChildAt( form.indexOfChild( field ) + 1 );
    // On the reset form only the email field is followed by its submit button, so typing the two
    // passwords sets text and typing the email submits, which is why oneTimeKeySetsThePassword
    // types the email twice.
    if( next instanceof Button )
      next.performClick();
  }

  /** Waits, letting the bars' animations run, until a's latest snackbar starts with text. */
  private static void snack( Activity a, String text ) throws Exception
  {
    // The first child of the content frame is the layout the snackbars are added to, and the
    // newest bar is always its last child.
    ViewGroup cl = (ViewGroup) ( (ViewGroup) a.findViewById( android.R.id.content ) ).getChildAt( 0 );
    AppHost.waitFor( () -> {
      // Each poll moves the paused main looper on 300 ms, so the bar's show animation and any
      // posted work run; without it the bar would never appear.
      shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 300 ) );
      View bar = cl.getChildAt( cl.getChildCount() - 1 );
      // The id check passes over polls where the last child is still ordinary page content rather
      // than a bar.
      return bar.findViewById( com.google.android.material.R.id.snackbar_text ) != null
          && text( bar, com.google.android.material.R.id.snackbar_text ).startsWith( text );
    } );
  }

  /** Logs in with a password from a new visit; returns the documents list. */
  private static Activity passwordLogin( String login, String password ) throws Exception
  {
    // Assumes the login check leads to the password screen, which holds for kearney7 and for
    // walsh5 once its password is set.
    type( visit( null ), R.id.di_login, login );
    type( AppHost.followTo( DocsPasswordActivity.class ), R.id.do_otk, password );
    return AppHost.followTo( DocsViewActivity.class );
  }

  /** Logs out from the documents list's menu, which leads to the menu screen. */
  private static void logout( Activity docs ) throws Exception
  {
    shadowOf( docs ).clickMenuItem( R.id.logout );
    ( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
    AppHost.followTo( V2MenuViewActivity.class );
  }

  /** The drawable shown as the read / unread sign of row pos of the documents list. */
  private static int sign( ListView lv, int pos )
  {
    // A null convertView makes the adapter build a fresh row, so the sign reflects the current
    // read state rather than a recycled view.
    ImageView iv = lv.getAdapter().getView( pos, null, lv ).findViewById( R.id.iv_doc_type );
    return shadowOf( iv.getDrawable() ).getCreatedFromResId();
  }

  /** The JSON NetworkRequest hands on for a reply body to request code, with a Content-Disposition. */
  @SuppressWarnings( "unchecked" )
  private static JSONObject parse( int code, String body, String disposition ) throws Exception
  {
    // Only the context and the request code matter here; parseNetworkResponse picks its handling
    // by the code given.
    NetworkRequest req = new NetworkRequest( RuntimeEnvironment.getApplication(), "", 0, null, null, code, null, null );
    // getDeclaredMethod with setAccessible reaches the method whatever its access; a later rename
    // of it would surface as NoSuchMethodException.
    Method m = NetworkRequest.class.getDeclaredMethod( "parseNetworkResponse", NetworkResponse.class );
    m.setAccessible( true );
    // The status is always 200; singletonMap accepts the null disposition that most tests pass.
    return ( (Response<JSONObject>) m.invoke( req, new NetworkResponse( 200, body.getBytes( StandardCharsets.UTF_8 ),
        Collections.singletonMap( "Content-Disposition", disposition ), false ) ) ).result;
  }

  @Test
  public void loginCheckLeadsByStatus() throws Exception
  {
    type( visit( null ), R.id.di_login, "kearney7" );
    AppHost.followTo( DocsPasswordActivity.class );
    // kearney7's reply records a reset email, while boyle3's (next) leaves gResetEmail null even
    // though both lead to the password screen.
    assertEquals( "kearney.family@example.org", StartActivity.gResetEmail );
    type( visit( null ), R.id.di_login, "boyle3" );
    assertEquals( "Login: boyle3", text( AppHost.followTo( DocsPasswordActivity.class ).getWindow().getDecorView(), R.id.do_login ) );
    assertNull( StartActivity.gResetEmail );
    type( visit( null ), R.id.di_login, "walsh5" );
    AppHost.followTo( DocsOTKActivity.class );
    DocsLoginActivity login = visit( null );
    type( login, R.id.di_login, "nobody1" );
    snack( login, "Unrecognised Login" );
    // An unrecognised login is still stored, so the next visit fills it in.
    assertEquals( "nobody1", text( visit( null ).getWindow().getDecorView(), R.id.di_login ) );
  }

  @Test
  public void emptyLoginAndEmailAreRefused() throws Exception
  {
    DocsLoginActivity login = visit( null );
    // A login of spaces only counts as empty, and a login in email form is refused; neither is
    // stored under docslogin.
    type( login, R.id.di_login, "  " );
    snack( login, "Please enter your login" );
    type( login, R.id.di_login, "kearney.family@example.org" );
    snack( login, "You must use the login provided by the school" );
    assertNull( Data.getString( "docslogin" ) );
  }

  @Test
  public void passwordLoginOpensTheDocuments() throws Exception
  {
    type( visit( null ), R.id.di_login, "kearney7" );
    Activity pw = AppHost.followTo( DocsPasswordActivity.class );
    type( pw, R.id.do_otk, "" );
    snack( pw, "Please enter your password" );
    type( pw, R.id.do_otk, "pear" );
    snack( pw, "The password is incorrect" );
    ( (TextView) pw.findViewById( R.id.do_otk ) ).setText( "appletree22" );
    shadowOf( pw ).clickMenuItem( R.id.savepassword );
    AppHost.followTo( DocsViewActivity.class );
    // kearney7's reply is expected to hold two documents.
    assertEquals( 2, StartActivity.gDocs.size() );
  }

  @Test
  public void catReturnsTheResult() throws Exception
  {
    DocsLoginActivity login = visit( "P7" );
    type( login, R.id.di_login, "boyle3" );
    // With a cat the password screen is started for a result, so it is queued as a result start
    // rather than a plain one.
    AppHost.waitFor( () -> shadowOf( login ).peekNextStartedActivityForResult() != null );
    ShadowActivity.IntentForResult started = shadowOf( login ).peekNextStartedActivityForResult();
    assertEquals( 50, started.requestCode );
    Activity pw = AppHost.follow();
    type( pw, R.id.do_otk, "riverside9" );
    AppHost.waitFor( pw::isFinishing );
    assertEquals( Activity.RESULT_OK, shadowOf( pw ).getResultCode() );
    // Robolectric does not pass a result between activities, so the password screen's RESULT_OK is
    // delivered to the login by hand; the login then finishes, passing RESULT_OK on.
    shadowOf( login ).receiveResult( started.intent, Activity.RESULT_OK, new Intent() );
    assertTrue( login.isFinishing() );
    assertEquals( Activity.RESULT_OK, shadowOf( login ).getResultCode() );
  }

  @Test
  public void oneTimeKeySetsThePassword() throws Exception
  {
    type( visit( null ), R.id.di_login, "walsh5" );
    Activity otk = AppHost.followTo( DocsOTKActivity.class );
    type( otk, R.id.do_otk, "XXXXX" );
    snack( otk, "The One-Time-Key is incorrect" );
    type( otk, R.id.do_otk, "W5R4N" );
    // The right key leads to setting a new password rather than to the documents.
    Activity reset = AppHost.followTo( DocsResetPasswordActivity.class );
    type( reset, R.id.drp_pwd1, "greenfield55" );
    type( reset, R.id.drp_pwd2, "greenfield56" );
    type( reset, R.id.drp_email, "walsh@example.org" );
    snack( reset, "Passwords do not match" );
    type( reset, R.id.drp_pwd2, "greenfield55" );
    type( reset, R.id.drp_email, "walsh@example.org" );
    logout( AppHost.followTo( DocsViewActivity.class ) );
    // The new password now opens the list, which is expected to hold one document for walsh5.
    assertEquals( 1, ( (ListView) passwordLogin( "walsh5", "greenfield55" ).findViewById( R.id.docs_lv_results ) ).getCount() );
  }

  @Test
  public void autoLoginUntilLogout() throws Exception
  {
    passwordLogin( "kearney7", "appletree22" );
    visit( null );
    // After a password login a new visit goes straight to DocsAutologinActivity.
    assertTrue( AppHost.follow() instanceof DocsAutologinActivity );
    logout( AppHost.followTo( DocsViewActivity.class ) );
    // Logout stores autologin as "false" for the current app, yet the login stays filled in on the
    // next visit.
    assertEquals( "false", StartActivity.getDataForAC( StartActivity.gAppCode, "autologin" ) );
    assertEquals( "kearney7", text( visit( null ).getWindow().getDecorView(), R.id.di_login ) );
  }

  @Test
  public void documentsOpenAndComeFromTheCacheNextTime() throws Exception
  {
    ListView lv = passwordLogin( "kearney7", "appletree22" ).findViewById( R.id.docs_lv_results );
    View row = lv.getAdapter().getView( 1, null, lv );
    assertEquals( "A note from the class teacher", text( row, R.id.doc_title ) );
    assertEquals( "04-09-25 - Aoife Kearney", text( row, R.id.doc_detail ) );
    // Before row 1 is opened its sign is the closed-envelope drawable; after it is opened it turns
    // to the open one.
    assertEquals( R.drawable.fdmsgclose64, sign( lv, 1 ) );
    shadowOf( lv ).performItemClick( 0 );
    // A PDF document opens MuPDFActivity with a file whose path ends in the document's name, while
    // a note opens NoteviewActivity with its text in the uri extra.
    assertTrue( AppHost.followTo( MuPDFActivity.class ).getIntent().getData().getPath().endsWith( "trip-letter.pdf" ) );
    shadowOf( lv ).performItemClick( 1 );
    assertTrue( AppHost.followTo( NoteviewActivity.class ).getIntent().getStringExtra( "uri" ).contains( "Reading books go home" ) );
    assertEquals( R.drawable.fdmsgopen64, sign( lv, 1 ) );
    // From the cache: the viewers open at once, with no request
    shadowOf( lv ).performItemClick( 0 );
    // follow takes the screen started at once, with no waiting for a reply, because both documents
    // are now in the cache.
    assertTrue( AppHost.follow() instanceof MuPDFActivity );
    shadowOf( lv ).performItemClick( 1 );
    assertTrue( AppHost.follow() instanceof NoteviewActivity );
  }

  @Test
  public void docsReplySetsTheFamily() throws Exception
  {
    // Code 3 is the documents reply: noofdocs counts the docs array, gDocs and gStudentId are set,
    // and householdId and yearTags are stored as FID and as "P5,P7", joined by commas.
    JSONObject json = parse( 3, "{\"email\":\"a@b.org\",\"householdId\":41007,\"studentId\":51007,\"yearTags\":[\"P5\",\"P7\"],"
        + "\"docs\":[{\"docId\":9001,\"docPath\":\"trip-letter.pdf\"}]}", null );
    assertEquals( 1, json.getInt( "noofdocs" ) );
    assertEquals( "trip-letter.pdf", StartActivity.gDocs.get( 0 ).getDocPath() );
    assertEquals( 51007, StartActivity.gStudentId );
    assertEquals( "41007", StartActivity.getDataForAC( StartActivity.gAppCode, "FID" ) );
    assertEquals( "P5,P7", StartActivity.getDataForAC( StartActivity.gAppCode, "YEARTAGS" ) );
    // A household id of 0 keeps the stored FID
    assertEquals( 0, parse( 28, "{\"householdId\":0}", null ).getInt( "noofdocs" ) );
    assertEquals( "41007", StartActivity.getDataForAC( StartActivity.gAppCode, "FID" ) );
  }

  @Test
  public void oneTimeKeyReplySetsTheIds() throws Exception
  {
    // Code 9 is the one-time-key reply, split on slashes: with four parts, 51005 becomes
    // gStudentId and 41005 gHouseholdId.
    parse( 9, "s-hollybrook-primary/51005/41005/Walsh", null );
    assertEquals( 51005, StartActivity.gStudentId );
    assertEquals( 41005, StartActivity.gHouseholdId );
    parse( 9, "51006/41006", null );
    // A two-part reply leaves gHouseholdId at 41005.
    assertEquals( 41005, StartActivity.gHouseholdId );
  }

  @Test
  public void documentReplyIsPdfOrHtml() throws Exception
  {
    // Code 4 is a document: a body starting %PDF is put under "pdf", any other under "html", and
    // the file is cached under gAppCode by the name taken from Content-Disposition.
    assertEquals( "a.pdf", parse( 4, "%PDF-1.4 body", "a.pdf" ).getString( "pdf" ) );
    assertTrue( MoCache.getInstance().docExists( StartActivity.gAppCode, "a.pdf" ) );
    assertEquals( "n.html", parse( 4, "<p>Note</p>", "n.html" ).getString( "html" ) );
    assertTrue( MoCache.getInstance().docExists( StartActivity.gAppCode, "n.html" ) );
    assertEquals( "attachment; filename=\"b.pdf\"", parse( 4, "%PDF-1.4 body", "attachment; filename=\"b.pdf\"" ).getString( "pdf" ) );
  }

  @Test
  public void loginCheckReplyKeepsItsStatus() throws Exception
  {
    // Code 19, the login check, keeps the HTTP status under httpcode.
    assertEquals( 200, parse( 19, "{}", null ).getInt( "httpcode" ) );
  }

  @Test
  public void valuesAreKeptPerApp()
  {
    // setDataForAC stores a value per app code, so another app reading the same key gets null.
    StartActivity.setDataForAC( "s-a", "41007", "FID", "test" );
    assertEquals( "41007", StartActivity.getDataForAC( "s-a", "FID" ) );
    assertNull( StartActivity.getDataForAC( "s-b", "FID" ) );
    // A value under the plain key goes to the first app that reads it
    Data.writeString( "autologin", "true" );
    // A key missing for an app falls back to the plain key, and the first app that reads it takes
    // the value over, so s-a then finds nothing.
    assertEquals( "true", StartActivity.getDataForAC( "s-b", "autologin" ) );
    assertNull( StartActivity.getDataForAC( "s-a", "autologin" ) );
  }
}
