/*
 * Turns a request code into a URL on the API server and queues it on one lazily built Volley queue
 * that the whole process shares. Restapi calls send directly, giving its own path and Volley
 * listeners. connect wraps send with a progress dialog and turns both outcomes into one
 * ResultListener call that also receives the dialog. The singleton from getInstance owns the
 * queue, so every request shares its disk cache and dispatcher threads. The first send must bring
 * a Context whose cache directory can hold that cache.
 */
package com.dratavel.lib.restapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends NetworkRequests to the API server through one Volley queue. connect shows a progress
 * dialog while the request runs and hands it to the listener with the outcome.
 */
public class NetworkController
{
  private static final String mClass = "NetworkController";
  private static NetworkController mInstance;
  /**
   * Null until the first getQueue call builds and starts it; it is read and written only inside
   * the synchronized getQueue.
   */
  private RequestQueue mQueue;

  // Paths of the requests that borrow the handler of another code (see Restapi)
  static final String GCAL_PATH = "/api/gcal";
  static final String CLEARDATA_PATH = "/api/cleardata";

  public interface ResultListener
  {
    /**
     * On failure json is null and error carries the HTTP status, if any. The listener dismisses pd.
     */
    void onResult( int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd );
  }

  /**
   * Synchronized so that two threads calling at once cannot each create a controller with its own
   * queue.
   */
  public static synchronized NetworkController getInstance()
  {
    if( mInstance == null )
      mInstance = new NetworkController();
    return mInstance;
  }

  /**
   * The API server's path for a request code; null for a code it does not serve.
   */
  static String pathFor( int requestCode )
  {
    // Codes 2 and 3 share the login path; requests that Restapi sends with GCAL_PATH or
    // CLEARDATA_PATH skip this table.
    switch( requestCode )
    {
      case 2:
      case 3:  return "/api/docs/login";
      case 4:  return "/api/docs/doc";
      case 9:  return "/api/docs/otk";
      case 10: return "/api/msgs";
      case 15: return "/api/model";
      case 19: return "/api/docs/check";
      case 21: return "/api/docs/password";
      case 28: return "/api/docs/autologin";
      case 29: return "/api/transfer";
      case 31: return "/api/apps";
      default: return null;
    }
  }

  /**
   * Sends the request for requestCode (httpMethod a Volley Request.Method) and reports to
   * listener. The context, when an OnCancelListener, hears the dialog's cancel.
   */
  public void connect( Context context, final int requestCode, int httpMethod, Map<String, String> headers,
                       Map<String, String> params, final ResultListener listener )
  {
    // The dialog is indeterminate and cancelable; the context becomes its cancel listener only
    // when it implements OnCancelListener, otherwise a cancel just closes the dialog.
    final ProgressDialog pd = ProgressDialog.show( context, null, "Please wait...", true, true,
        context instanceof DialogInterface.OnCancelListener ? (DialogInterface.OnCancelListener) context : null );
    // Each Volley callback is bound here to requestCode and pd, so one listener can tell
    // concurrent requests apart by their code.
    send( context, requestCode, pathFor( requestCode ), httpMethod, headers, params,
        json -> listener.onResult( requestCode, true, json, null, pd ),
        error -> listener.onResult( requestCode, false, null, error, pd ) );
  }

  /**
   * The server comes from Restapi.getApiServer on every call, so a change of server or property
   * takes effect on the next request.
   */
  void send( Context context, int requestCode, String path, int httpMethod, Map<String, String> headers,
             Map<String, String> params, Response.Listener<JSONObject> listener,
             Response.ErrorListener errorListener )
  {
    final Logger L = new Logger( mClass, "send" );
    String url = Restapi.getApiServer() + path;
    L.info( "ReqCode " + requestCode + " >" + url + "<" );
    // add only enqueues the request; Volley later runs the listeners on the main thread when the
    // reply or error is delivered.
    getQueue( context ).add( new NetworkRequest( context, url, httpMethod, headers, params, requestCode,
        listener, errorListener ) );
  }

  /**
   * Built by hand on first use: Volley.newRequestQueue fails off a device (no Apache HTTP classes).
   */
  private synchronized RequestQueue getQueue( Context context )
  {
    // context is used only here, on the first call, for its cache directory; later calls ignore
    // it.
    if( mQueue == null )
    {
      mQueue = new RequestQueue( new DiskBasedCache( new File( context.getCacheDir(), "volley" ) ),
          new BasicNetwork( new HurlStack()
          {
            // The JVM's connection has no error stream for an error reply without a body, which
            // would lose its status (a 401 of a login check)
            @Override
            protected InputStream createInputStream( Request<?> request, HttpURLConnection connection )
            {
              try
              {
                // HttpURLConnection throws here for a status of 400 or more, which is the case
                // this override exists for.
                return connection.getInputStream();
              }
              catch( IOException e )
              {
                InputStream err = connection.getErrorStream();
                // An empty stream rather than null lets a bodiless error reply be read as zero
                // bytes, so its status still reaches the VolleyError.
                return err != null ? err : new ByteArrayInputStream( new byte[0] );
              }
            }
          } ) );
      // start launches Volley's cache and network dispatcher threads; without it, queued requests
      // would never run.
      mQueue.start();
    }
    return mQueue;
  }
}
