/*
 * Runs two start scenarios against the stub server, each launching the app and handing the opened
 * activity to show(). show() prints the toolbar, school list, buttons and notification, saves a
 * drawing of the screen and then reports each further screen it starts. a_newDevice runs before
 * b_secondStart because methods run in name order, and the stub is started once for both.
 */
package com.dratavel.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric is the Android host and AppHost the rest of it, with the
 * API stand-in. Prints each screen the app opens and writes a PNG of it to target/. Not named *Test,
 * so only runs when named.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h720dp" )
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartApp
{
  @BeforeClass
  public static void stub() throws Exception { AppHost.startStub(); }

  @AfterClass
  public static void stop() { AppHost.stopStub(); }

  @Test
  public void a_newDevice() throws Exception
  {
    AppHost.device( "new-device-1" );
    show( "A new device", AppHost.launch( null ), "start-screen.png" );
  }

  @Test
  public void b_secondStart() throws Exception
  {
    StartActivity.gApp = null;   // another install, in a new process
    AppHost.device( "demo-device" );
    // Finishing the first menu leaves only the second launch's screen open when the stored code is
    // changed.
    show( "demo-device (follows two schools), first start", AppHost.launch( null ), "start-screen-first.png" ).finish();
    // The user switched to the other school, left the app and starts it again
    Data.writeString( "dratavel_appcode", "s-ashgrove-college" );
    show( "demo-device, second start, last app used s-ashgrove-college", AppHost.launch( null ), "start-screen-second.png" );
  }

  /** Waits for the icons and the messages reply, prints the screen, follows what it opens, draws a PNG. */
  private static Activity show( String what, Activity a, String png ) throws Exception
  {
    AppHost.waitFor( () -> !AppHost.captions( a ).isEmpty() );
    // No single signal marks the messages reply, so once the buttons appear the wait also runs a
    // fixed 2000 ms past that moment.
    long settle = System.currentTimeMillis() + 2000;
    AppHost.waitFor( () -> System.currentTimeMillis() > settle );
    System.out.println( "== " + what + ": " + a.getClass().getSimpleName() + ", app " + StartActivity.gAppCode );
    Toolbar tb = a.findViewById( R.id.pv_toolbar );
    System.out.println( "toolbar title: " + ( tb != null ? tb.getTitle() : null ) );
    Spinner sp = a.findViewById( R.id.pv_toolbar_spinner );
    StringBuilder apps = new StringBuilder();
    // The loop stops on a missing spinner or adapter; items are joined with " | " before every one
    // but the first, so three schools print as "A | B | C".
    for( int i = 0; sp != null && sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++ )
      apps.append( i > 0 ? " | " : "" ).append( sp.getAdapter().getItem( i ) );
    System.out.println( "app spinner: " + apps );
    System.out.println( "buttons: " + String.join( " | ", AppHost.captions( a ) ) );
    TextView title = a.findViewById( R.id.pv_notificationtitle );
    WebView text = a.findViewById( R.id.pv_notificationtextwv );
    // The panel text is whatever was last loaded into the WebView, or an empty string if nothing
    // was.
    String html = text != null && shadowOf( text ).getLastLoadData() != null ? shadowOf( text ).getLastLoadData().data : "";
    // Tags are stripped for printing, so "<p>Late</p>" prints as "Late".
    System.out.println( "notification: " + ( title != null ? title.getText() : null ) + ": " + html.replaceAll( "<[^>]*>", "" ) );
    View root = a.getWindow().getDecorView();
    // The bitmap matches the decor view's laid-out size, which follows the w360dp-h720dp
    // qualifiers; NATIVE graphics mode lets draw() render real pixels.
    Bitmap bmp = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
    root.draw( new Canvas( bmp ) );
    // FileOutputStream fails if target/ does not exist, and try-with-resources closes the stream
    // even when compress throws.
    try( FileOutputStream out = new FileOutputStream( "target/" + png ) )
    {
      bmp.compress( Bitmap.CompressFormat.PNG, 100, out );
    }
    System.out.println( "screen: target/" + png );
    // follow() is called until it returns null, printing the name and uri extras of each started
    // screen.
    for( Activity next = AppHost.follow(); next != null; next = AppHost.follow() )
      System.out.println( "then opens " + next.getClass().getSimpleName() + ": " + next.getIntent().getStringExtra( "name" )
          + " " + next.getIntent().getStringExtra( "uri" ) );
    // Returned so that a caller can finish the screen, as b_secondStart does.
    return a;
  }
}
