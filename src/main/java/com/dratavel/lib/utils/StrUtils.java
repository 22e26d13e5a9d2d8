/*
 * Stateless string helpers. The number parsers log the caller's name and fall back to 0 instead of
 * throwing, and the path helpers use '/' as the separator.
 */
package com.dratavel.lib.utils;

import com.dratavel.lib.diag.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * String helpers: number parsing with a logged fallback, path parts and small clean-ups.
 */
public class StrUtils {
    private final static String mClass = "StrUtils";

    /**
     * Text whose chars are the bytes of UTF-8 (read as Latin-1) is decoded, e.g. "Ã©" gives "é".
     * Any other text, and null, is returned as given.
     */
    public static String convertUTF8ToString(String s) {
        if (s == null) return null;
        for (int i = 0; i < s.length(); i++) {
            // A char above 0xFF can't be a Latin-1 byte, so such text can't be misread UTF-8 and
            // is returned unchanged.
            if (s.charAt(i) > 0xFF) return s;
        }
        try {
            // A fresh decoder throws on malformed input, so "café" in plain Latin-1, whose é byte
            // is not valid UTF-8, falls to the catch and stays as given; ASCII decodes to itself.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (Exception e) {
            return s;
        }
    }

    // Text that is not a number gives 0
    public static int getInt(String value, String caller) {
        return (int) getLong(value, caller);
    }

    public static long getLong(String value, String caller) {
        Logger logger = new Logger(mClass, "getLong");
        try {
            // Null or blank text throws and lands in the catch, so it also gives 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            logger.warn(caller + ": not a number >" + value + "<");
            return 0;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // "json/aboutus.json" gives "aboutus.json"
    public static String lastPathComponent(String path) {
        // Without a '/', lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // "json/aboutus.json" gives "json/aboutus"; a dot before the last '/' is not an extension
    public static String stringByDeletingPathExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    public static String stripChar(String s, char c) {
        return s.replace(String.valueOf(c), "");
    }

    // \" becomes "
    public static String stripEscapedQuotes(String s) {
        return s == null ? "" : s.replace("\\\"", "\"");
    }
}
