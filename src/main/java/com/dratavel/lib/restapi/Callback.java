package com.dratavel.lib.restapi;

import org.json.JSONObject;

/**
 * Receives the outcome of a Restapi request.
 */
public interface Callback
{
  /**
   * resultCode is 1 on success, else the HTTP status of the failure (0 when there was none); json
   * is what NetworkRequest made of the reply, or null.
   */
  void onRestapiResult( int requestCode, int resultCode, JSONObject json );
}
