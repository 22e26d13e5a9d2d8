/*
 * Builds its tag once at construction and passes it to android.util.Log at every level, so one
 * instance serves all the lines from one method.
 */
package com.dratavel.lib.diag;

import android.util.Log;

/**
 * Tagged logging for one method of one class: each line is prefixed with "class.method".
 */
public class Logger
{
  private final String mTag;

  public Logger( String className, String method )
  {
    // For example, new Logger("Data", "open") tags its lines "Data.open".
    mTag = className + "." + method;
  }

  public void info( String msg )
  {
    // String.valueOf turns a null message into the text "null".
    Log.i( mTag, String.valueOf( msg ) );
  }

  public void warn( String msg )
  {
    Log.w( mTag, String.valueOf( msg ) );
  }

  public void error( String msg )
  {
    Log.e( mTag, String.valueOf( msg ) );
  }

  /**
   * Logs the exception and at most depth lines of its stack trace.
   */
  public void logExc( String msg, Exception e, int depth )
  {
    error( msg + " " + e );
    StackTraceElement[] trace = e.getStackTrace();
    // A depth of 0 or less logs only the exception line.
    for( int i = 0; i < trace.length && i < depth; i++ )
      error( "  at " + trace[i] );
  }
}
