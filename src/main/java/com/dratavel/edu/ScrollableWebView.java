/*
 * Feeds every touch to a GestureDetector and also to the normal WebView handling, so double taps
 * are spotted without taking scrolling or link taps away from the page. Until setCallBack supplies
 * a callback, double taps are detected and dropped.
 */
package com.dratavel.edu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view of the menu's notification panel. A double tap on it is reported to its callback
 * as eventReceived(0, "DoubleTap", null).
 */
public class ScrollableWebView extends WebView {
    private Callback mCallBack;
    /**
     * Built in a field initializer, which runs after the WebView constructor, so getContext()
     * already returns the view's context.
     */
    private final GestureDetector mDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mCallBack != null) {
                mCallBack.eventReceived(0, "DoubleTap", null);
            }
            return true;
        }
    });

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallBack(Callback callBack) {
        mCallBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        // The detector's result is ignored and the event always reaches the WebView, so a double
        // tap is reported and also handled by the page.
        return super.onTouchEvent(event);
    }
}
