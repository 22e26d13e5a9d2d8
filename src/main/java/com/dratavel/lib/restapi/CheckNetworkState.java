/*
 * Two static queries that read connectivity at the moment of the call; nothing is cached or
 * watched, so each call reflects the networks of that instant.
 */
package com.dratavel.lib.restapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager whether the device has a network.
 */
public class CheckNetworkState
{
  public static boolean isOnline( Context context )
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    // A missing ConnectivityManager and no active network both count as offline.
    NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  /**
   * The type names of the connected networks, e.g. "WIFI MOBILE"; "" when none.
   */
  public static String availConnections( Context context )
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    StringBuilder sb = new StringBuilder();
    for( NetworkInfo info : cm.getAllNetworkInfo() )
    {
      if( info.isConnected() )
        sb.append( info.getTypeName() ).append( ' ' );
    }
    // Each name is followed by a space, and trim drops the last one.
    return sb.toString().trim();
  }
}
