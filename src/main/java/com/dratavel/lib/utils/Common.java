/*
 * Static helpers for the screens: toRGB turns colour text into an Android colour int, logging and
 * returning -1 when it can't, and saveStringUsingKey stores a string through Data under the given
 * key.
 */
package com.dratavel.lib.utils;

import android.graphics.Color;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

/**
 * Colour parsing and stored settings shared by the screens.
 */
public class Common {
    private final static String mClass = "Common";

    /**
     * "#RRGGBB" or "#AARRGGBB" to a colour int; null or unreadable text gives -1 (unset).
     */
    public static int toRGB(String colour, String label) {
        Logger logger = new Logger(mClass, "toRGB");
        if (colour == null) return -1;
        try {
            // trim lets " #FF0000 " parse; Color.parseColor throws IllegalArgumentException for
            // text it doesn't recognise, which the catch turns into -1.
            return Color.parseColor(colour.trim());
        } catch (Exception e) {
            logger.warn(label + ": bad colour >" + colour + "<");
            return -1;
        }
    }

    public static void saveStringUsingKey(String key, String value) {
        Data.writeString(key, value);
    }
}
