/*
 * Drives the app under Robolectric the way a device and its launcher would. startStub brings up
 * the local API server and points the dratavel.api property at it. device sets ANDROID_ID and
 * builds the Restapi, launch starts StartActivity, and follow or followTo turn each started intent
 * into a created, resumed activity. Replies arrive on the main looper, so waitFor must run between
 * an action and any check on its outcome. startStub must run before the first request.
 */
package com.dratavel.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dratavel.stubs.ApiStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests and the start command: the API stand-in on 127.0.0.1 with the
 * app's API setting pointed at it, a device id, the launcher start, and starting each activity the
 * app asks for the way Android would.
 */
public class AppHost
{
  public static ApiStub gStub;

  public static void startStub() throws Exception
  {
    // Port 0 lets the operating system pick a free port, so address() carries the real one.
    gStub = ApiStub.start( 0 );
    // getApiServer reads this property ahead of the selected app's server, so every request goes
    // to the local server.
    System.setProperty( "dratavel.api", gStub.address() );
  }

  public static void stopStub()
  {
    gStub.stop();
    System.clearProperty( "dratavel.api" );
  }

  /** Gives the device its id, as Android does, and lets the application build its Restapi with it. */
  public static void device( String udid )
  {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString( app.getContentResolver(), Settings.Secure.ANDROID_ID, udid );
    ( (Dratavel) app ).initRestApi();
  }

  /** Runs the main looper, where the stand-in's replies are delivered, until cond holds. */
  public static void waitFor( BooleanSupplier cond ) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 15000;
    // The looper is idled once before the first check, so a condition met by queued main-thread
    // work passes without sleeping; waitFor(() -> true) is therefore a single idle.
    shadowOf( Looper.getMainLooper() ).idle();
    while( !cond.getAsBoolean() )
    {
      // Fails the test after 15 seconds instead of letting it hang.
      if( System.currentTimeMillis() > end )
        throw new AssertionError( "timed out" );
      Thread.sleep( 20 );
      shadowOf( Looper.getMainLooper() ).idle();
    }
  }

  /** The next activity the app started, created and resumed as Android would; null when none. */
  @SuppressWarnings( "unchecked" )
  public static Activity follow() throws Exception
  {
    // getNextStartedActivity removes the intent from the queue, so each started activity is
    // followed only once.
    Intent next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    if( next == null )
      return null;
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName( next.getComponent().getClassName() );
    // setup runs create, start, postCreate and resume with the intent the app sent.
    return Robolectric.buildActivity( cls, next ).setup().get();
  }

  /** Follows to the next activity of class c that the app starts, passing over any others. */
  public static <T extends Activity> T followTo( Class<T> c ) throws Exception
  {
    ShadowApplication app = shadowOf( RuntimeEnvironment.getApplication() );
    waitFor( () -> {
      // Discards other classes' intents from the queue until one of class c is next, so followTo
      // also consumes those activities without following them.
      while( app.peekNextStartedActivity() != null && !app.peekNextStartedActivity().getComponent().getClassName().equals( c.getName() ) )
        app.getNextStartedActivity();
      return app.peekNextStartedActivity() != null;
    } );
    return c.cast( follow() );
  }

  /** Starts the app from the launcher and follows it to the screen it opens. */
  public static Activity launch( Intent extras ) throws Exception
  {
    Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
        .setClassName( RuntimeEnvironment.getApplication(), StartActivity.class.getName() );
    if( extras != null )
      intent.putExtras( extras );
    Robolectric.buildActivity( StartActivity.class, intent ).setup();
    // Waits until StartActivity has started the screen it forwards to; it times out if none is
    // ever started.
    waitFor( () -> shadowOf( RuntimeEnvironment.getApplication() ).peekNextStartedActivity() != null );
    return follow();
  }

  /** The captions of the menu buttons shown, in slot order (a button shows once its icon arrived). */
  public static List<String> captions( Activity menu )
  {
    List<String> list = new ArrayList<>();
    // Checks slots 0 to 8; an id missing from the layout gives null and is skipped.
    for( int i = 0; i < 9; i++ )
    {
      View b = menu.findViewById( menu.getResources().getIdentifier( "menu_button" + i, "id", menu.getPackageName() ) );
      if( b != null && b.getVisibility() == View.VISIBLE )
        list.add( ( (MoButtonView) b ).getCaption() );
    }
    return list;
  }
}
