/*
 * Forwards an exception, with the caller's tag and a stack-depth limit, to a Logger created under
 * this class's name.
 */
package com.dratavel.lib.utils;

import com.dratavel.lib.diag.Logger;

/**
 * Diagnostics helpers.
 */
public class DU {
    private final static String mClass = "DU";

    // Logs the exception with at most depth lines of its stack trace
    public static void logExc(String tag, Exception e, int depth) {
        Logger logger = new Logger(mClass, "logExc");
        logger.logExc(tag, e, depth);
    }
}
