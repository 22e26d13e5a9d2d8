package com.dratavel.edu;

/**
 * Progress of a background job (a download, a cache request, a double tap on the push panel).
 */
public interface Callback {

    /**
     * progress is -1 on failure and 100 when done; reference is a cache path, a URL or "DoubleTap".
     */
    void eventReceived(int progress, String reference, String param);
}
