/*
 * Static holder that the application fills in; getContext returns null until setContext has been
 * called.
 */
package com.dratavel.lib.utils;

import android.content.Context;

/**
 * Holds the application context and package name for code that has no context of its own.
 */
public class Utils {
    private static Context mContext = null;
    private static String mAppPackageName = null;

    /**
     * Restapi passes this to NetworkController, whose first request builds its queue from the
     * context's cache directory, so the context must be set before the first API call.
     */
    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void setAppPackageName(String name) {
        mAppPackageName = name;
    }

    public static String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
